/*
 * Form view for entering a company's name, type, credit code and address, and for showing two
 * contact ID photos. The constructor inflates the layout, binds the fields and preloads any ID
 * photos that AppMgr holds as Base64 text. Taps on the photos go to the host as request tag 1000
 * or 1001. setImage takes the same tag with a file path and shows that file in the matching photo.
 * setUnitInfo prefills and locks fields, and getUnitInfo checks the text and hands back either an
 * error message or a CreateUnitData.CreateUnitInfoData.
 */
package com.garlator.hdbid.widget.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.CreateUnitData;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.widget.MenuDialog;

public class CreateUnitInfoView extends LinearLayout implements View.OnClickListener {

    /**
     * Request tags for the front and back ID photos. onClick sends them to the listener, and
     * setImage uses them to pick which ImageView to update.
     */
    public static final int LXRSFZZM_REQUEST_TAG = 1000;
    public static final int LXRSFZFM_REQUEST_TAG = 1001;

    /**
     * Host callback, null until setOnInfoClickListener is called. Every use in onClick checks for
     * null, so taps made before then do nothing.
     */
    private OnInfoClickListener mListener;

    private EditText
            mUnitNameET,
            mUnitTypeET,
            mUnitCreditCodeET,
            mUnitAddressET;

    private ImageView
            mIdFrontIV,
            mIdBackIV;

    /**
     * These labels appear in the type menu and are stored in the type field. getUnitInfo maps them
     * back to the codes below by exact string match, so each label and its code must stay paired,
     * for example 境外企业 with 2.
     */
    private static final String UNIT_TYPE_INSIDE_S = "境内企业";
    private static final String UNIT_TYPE_OUTSIDE_S = "境外企业";
    private static final String UNIT_TYPE_PERSON_S = "个体户";
    private static final Integer UNIT_TYPE_INSIDE = 1;
    private static final Integer UNIT_TYPE_OUTSIDE = 2;
    private static final Integer UNIT_TYPE_PERSON = 3;

    public CreateUnitInfoView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and binds the fields, and all other methods
     * dereference those fields. The view therefore needs to be built through this constructor, as
     * layout inflation does.
     */
    public CreateUnitInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_create_unit_info, this);

        mUnitNameET = findViewById(R.id.create_unit_name_et);
        mUnitTypeET = findViewById(R.id.create_unit_type_et);
        mUnitCreditCodeET = findViewById(R.id.create_unit_credit_code_et);
        mUnitAddressET = findViewById(R.id.create_unit_address_et);
        mIdFrontIV = findViewById(R.id.create_unit_id_front_iv);
        mIdBackIV = findViewById(R.id.create_unit_id_back_iv);

        //公司类型EditText不可输入，初始化为false
        mUnitTypeET.setFocusable(false);
        // With focus disabled, a tap does not raise the keyboard but still reaches onClick, which
        // builds the type menu.
        mUnitTypeET.setOnClickListener(this);

        mIdFrontIV.setOnClickListener(this);
        mIdBackIV.setOnClickListener(this);

        // Taps on the background container ask the host to hide the keyboard.
        findViewById(R.id.create_unit_info_ll).setOnClickListener(this);

        String idFrontContent = AppMgr.getInstance().getAuthContactIdFront();
        // The preload is skipped when nothing is stored. BitmapFactory returns null for bytes it
        // cannot decode, and that leaves the ImageView empty.
        if(idFrontContent != null && !idFrontContent.isEmpty()) {
            //将Base64字符换转成Bitmap对象
            byte[] idFrontBitmapArr = Base64.decode(idFrontContent, Base64.NO_WRAP);
            mIdFrontIV.setImageBitmap(BitmapFactory.decodeByteArray(idFrontBitmapArr, 0, idFrontBitmapArr.length));
        }
        String idBackContent = AppMgr.getInstance().getAuthContactIdBack();
        if(idBackContent != null && !idBackContent.isEmpty()) {
            //将Base64字符换转成Bitmap对象
            byte[] idBackBitmapArr = Base64.decode(idBackContent, Base64.NO_WRAP);
            mIdBackIV.setImageBitmap(BitmapFactory.decodeByteArray(idBackBitmapArr, 0, idBackBitmapArr.length));
        }
    }

    @Override
    public void onClick(View v) {
        // Drops a repeated tap on the same view id that ButtonUtil judges too fast, so one tap
        // does not open two pickers or menus.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.create_unit_id_front_iv:
                if(mListener != null){
                    mListener.onInfoClick(LXRSFZZM_REQUEST_TAG);
                }
                break;
            case R.id.create_unit_id_back_iv:
                if(mListener != null){
                    mListener.onInfoClick(LXRSFZFM_REQUEST_TAG);
                }
                break;
            case R.id.create_unit_info_ll:
                if(mListener != null){
                    mListener.onHideKeyBoard();
                }
                break;
            case R.id.create_unit_type_et:
                // The menu reports a position into this same array, so the order here decides
                // which label each entry writes.
                final String[] list = {UNIT_TYPE_INSIDE_S, UNIT_TYPE_OUTSIDE_S, UNIT_TYPE_PERSON_S};
                MenuDialog mMenuDialog = new MenuDialog(getContext(),"取消", list,true);
                mMenuDialog.setOnMyPopClickListener(new MenuDialog.MenuClickListener() {

                    @Override
                    public void onItemClick(int position, String content) {
                        mUnitTypeET.setText(list[position]);
                    }

                    // Cancelling leaves the type field as it was.
                    @Override
                    public void onCancelClick(String title) {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Prefills from existing data. Each non-empty value is written and its field locked, while a
     * null or empty value leaves the field editable. The address is written but always stays
     * editable.
     */
    public void setUnitInfo(String unitName, Integer unitType, String unitCreditCode, String unitAddress) {

        if(unitName != null && !unitName.isEmpty()) {
            mUnitNameET.setText(unitName);
            mUnitNameET.setEnabled(false);
        }
        // The type field is locked first and unlocked again only for a code other than 1, 2 or 3.
        // For example, code 4 leaves the text unchanged and the field editable.
        if(unitType != null) {
            mUnitTypeET.setEnabled(false);
            if(unitType == UNIT_TYPE_INSIDE) {
                mUnitTypeET.setText(UNIT_TYPE_INSIDE_S);
            } else if(unitType == UNIT_TYPE_OUTSIDE) {
                mUnitTypeET.setText(UNIT_TYPE_OUTSIDE_S);
            } else if(unitType == UNIT_TYPE_PERSON) {
                mUnitTypeET.setText(UNIT_TYPE_PERSON_S);
            } else {
                mUnitTypeET.setEnabled(true);
            }
        }
        if(unitCreditCode != null && !unitCreditCode.isEmpty()) {
            mUnitCreditCodeET.setText(unitCreditCode);
            mUnitCreditCodeET.setEnabled(false);
        }
        if(unitAddress != null && !unitAddress.isEmpty()) {
            mUnitAddressET.setText(unitAddress);
        }
    }

    /**
     * Checks the form and packs it for the callback; with a null callback nothing happens.
     */
    public void getUnitInfo(BaseValueCallBack callBack) {

        if(callBack != null) {

            String unitName = mUnitNameET.getText().toString();
            String unitType = mUnitTypeET.getText().toString();
            String unitCreditCode = mUnitCreditCodeET.getText().toString();
            String unitAddress = mUnitAddressET.getText().toString();

            // Fields are checked in the order name, type, credit code, address. The first empty
            // one ends the call with code 1, its message and null data. Text is not trimmed, so a
            // field holding only spaces passes.
            if(unitName.isEmpty()) {
                callBack.onResult(1, "企业名称不能为空", null);
                return;
            }
            if(unitType.isEmpty()) {
                callBack.onResult(1, "企业类型不能为空", null);
                return;
            }
            if(unitCreditCode.isEmpty()) {
                callBack.onResult(1, "企业信用代码不能为空", null);
                return;
            }
            if(unitAddress.isEmpty()) {
                callBack.onResult(1, "企业地址不能为空", null);
                return;
            }

            CreateUnitData.CreateUnitInfoData unitData = new CreateUnitData.CreateUnitInfoData();
            unitData.setUnitName(unitName);
            unitData.setUnitCreditCode(unitCreditCode);
            // Maps the label back to its code. Any text other than the inside or outside label
            // becomes 3; for example, 个体户 gives 3.
            if(unitType.equals(UNIT_TYPE_INSIDE_S)) {
                unitData.setUnitType(UNIT_TYPE_INSIDE);
            } else if(unitType.equals(UNIT_TYPE_OUTSIDE_S)) {
                unitData.setUnitType(UNIT_TYPE_OUTSIDE);
            } else {
                unitData.setUnitType(UNIT_TYPE_PERSON);
            }
            unitData.setUnitAddress(unitAddress);

            // Code 0 together with the filled data signals success.
            callBack.onResult(0, "完成", unitData);
        }

    }

    /**
     * 设置企业信息回调接口
     * @param listener OnInfoClickListener
     */
    public void setOnInfoClickListener(OnInfoClickListener listener) {
        mListener = listener;
    }

    public interface OnInfoClickListener {
        /**
         * 企业信息界面点击回调接口
         * @param tag requestCode
         */
        void onInfoClick(int tag);
        /**
         * 企业信息界面点击回调接口,专用于隐藏键盘
         */
        void onHideKeyBoard();
    }

    /**
     * Shows a picked file in the ID ImageView chosen by tag. Tags other than 1000 and 1001 are
     * ignored.
     */
    public void setImage(int imageClickTag, String filePath) {
        if(imageClickTag == LXRSFZZM_REQUEST_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            mIdFrontIV.setImageBitmap(image);
        } else if(imageClickTag == LXRSFZFM_REQUEST_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            mIdBackIV.setImageBitmap(image);
        }
    }

}
