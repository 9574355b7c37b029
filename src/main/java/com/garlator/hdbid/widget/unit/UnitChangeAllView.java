/*
 * Form view for a change of company name and legal representative. It shows the old name, takes
 * the new name plus the legal person's name and ID number, and collects three pictures. Taps on a
 * picture area or its image go to a UnitChangClickListener as tag 3000, 3001 or 3002. setImage
 * takes the same tag with a file path and shows the file. setUnitInfo prefills and locks fields,
 * and getNewUnitInfo checks them and returns them as a map.
 */
package com.garlator.hdbid.widget.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.UnitChangClickListener;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;

import java.util.HashMap;
import java.util.Map;

public class UnitChangeAllView extends LinearLayout implements View.OnClickListener {

    /**
     * Request tags for the license, seal and legal-person pictures. Their values differ from the
     * 1000 and 2000 tags of the other unit views here, so they can be told apart.
     */
    public static final int UNIT_CHANGE_ALL_LICENSE_TAG = 3000;
    public static final int UNIT_CHANGE_ALL_SEAL_TAG = 3001;
    public static final int UNIT_CHANGE_ALL_LEGAL_TAG = 3002;

    /**
     * Shows the old name only; the new name is typed into mUnitNameET.
     */
    private TextView
            mUnitNameTV;
    private EditText
            mUnitNameET,
            mLegalNameET,
            mLegalIdET;

    /**
     * Placeholder areas shown before a picture is chosen. setImage hides each one once its image
     * loads.
     */
    private RelativeLayout
            mLicenseRL,
            mSealRL,
            mLegalRL;

    private ImageView
            mLicenseIV,
            mSealIV,
            mLegalIV;


    private UnitChangClickListener mListener;

    public UnitChangeAllView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and calls initView, which binds every field the
     * other methods use.
     */
    public UnitChangeAllView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_unit_change_all, this);
        initView();
    }

    private void initView() {
        mUnitNameTV = findViewById(R.id.unit_change_all_name_tv);
        mUnitNameET = findViewById(R.id.unit_change_all_name_et);
        mLegalNameET = findViewById(R.id.unit_change_all_legal_name_et);
        mLegalIdET = findViewById(R.id.unit_change_all_legal_id_et);
        mLicenseRL = findViewById(R.id.unit_change_all_license_rl);
        mLicenseIV = findViewById(R.id.unit_change_all_license_iv);
        mSealRL = findViewById(R.id.unit_change_all_seal_rl);
        mSealIV = findViewById(R.id.unit_change_all_seal_iv);
        mLegalRL = findViewById(R.id.unit_change_all_legal_rl);
        mLegalIV = findViewById(R.id.unit_change_all_legal_iv);

        // Both the placeholder area and the image are listened to. setImage hides the area, which
        // leaves only the image to tap when picking again.
        findViewById(R.id.unit_change_all_ll).setOnClickListener(this);
        mLicenseRL.setOnClickListener(this);
        mLicenseIV.setOnClickListener(this);
        mSealRL.setOnClickListener(this);
        mSealIV.setOnClickListener(this);
        mLegalRL.setOnClickListener(this);
        mLegalIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Drops a repeated tap on the same view id that ButtonUtil judges too fast.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            // Tapping the background asks the host to hide the keyboard.
            case R.id.unit_change_all_ll:
                if(mListener != null) {
                    mListener.onUnitChangeHideKeyBoard();
                }
                break;
            case R.id.unit_change_all_license_rl:
                case R.id.unit_change_all_license_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_ALL_LICENSE_TAG);
                }
                break;
            case R.id.unit_change_all_seal_rl:
            case R.id.unit_change_all_seal_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_ALL_SEAL_TAG);
                }
                break;
            case R.id.unit_change_all_legal_rl:
            case R.id.unit_change_all_legal_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_ALL_LEGAL_TAG);
                }
                break;
        }
    }

    public void setOnChangeAllClickListener(UnitChangClickListener listener) {
        mListener = listener;
    }

    /**
     * Each non-null value is written and its field locked, and only null leaves a field editable,
     * so an empty string still locks an empty field. The old name only fills the label.
     */
    public void setUnitInfo(String oldName, String newUnitName, String legalName, String legalId) {
        if(oldName != null) {
            mUnitNameTV.setText(oldName);
        }
        if(newUnitName != null) {
            mUnitNameET.setText(newUnitName);
            mUnitNameET.setEnabled(false);
        }
        if(legalName != null) {
            mLegalNameET.setText(legalName);
            mLegalNameET.setEnabled(false);
        }
        if(legalId != null) {
            mLegalIdET.setText(legalId);
            mLegalIdET.setEnabled(false);
        }
    }

    /**
     * Checking stops at the first empty field, in the order new name, legal name, legal ID, and
     * reports code 1 with a message and null data. Nothing happens for a null callback.
     */
    public void getNewUnitInfo(BaseValueCallBack callBack) {
        if(callBack != null) {
            String unitName = mUnitNameET.getText().toString();
            String legalName = mLegalNameET.getText().toString();
            String legalId = mLegalIdET.getText().toString();

            if(unitName.isEmpty()) {
                callBack.onResult(1, "请输入变更信息", null);
                return;
            }
            if(legalName.isEmpty()) {
                callBack.onResult(1, "请输入法人变更信息", null);
                return;
            }
            if(legalId.isEmpty()) {
                callBack.onResult(1, "请输入新法人证件号", null);
                return;
            }

            // On success the callback gets code 0 and a map under the keys unitName, legalName and
            // legalId. The receiver must read these exact names.
            Map<String, String> map = new HashMap<>();
            map.put("unitName", unitName);
            map.put("legalName", legalName);
            map.put("legalId", legalId);
            callBack.onResult(0, "完成", map);
        }
    }

    /**
     * Swaps a placeholder for the loaded picture, chosen by tag. When readImageFile gives null, or
     * the tag is unknown, the view stays as it was.
     */
    public void setImage(int imageClickTag, String filePath) {
        if(imageClickTag == UNIT_CHANGE_ALL_LICENSE_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mLicenseIV.setImageBitmap(image);
                mLicenseIV.setVisibility(VISIBLE);
                mLicenseRL.setVisibility(GONE);
            }
        } else if(imageClickTag == UNIT_CHANGE_ALL_SEAL_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mSealIV.setImageBitmap(image);
                mSealIV.setVisibility(VISIBLE);
                mSealRL.setVisibility(GONE);
            }
        } else if(imageClickTag == UNIT_CHANGE_ALL_LEGAL_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mLegalIV.setImageBitmap(image);
                mLegalIV.setVisibility(VISIBLE);
                mLegalRL.setVisibility(GONE);
            }
        }
    }

}
