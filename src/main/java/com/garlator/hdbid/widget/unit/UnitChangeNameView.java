/*
 * Lays out a form for a unit name change and reports what the user does through
 * UnitChangClickListener. The form is built from layout XML through the two-argument constructor,
 * which inflates it and binds the fields. A tap on an image slot sends that slot's tag to the
 * host. The host picks a file and hands the tag and path back to setImage. The host reads the
 * entered name through getNewUnitInfo.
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

/**
 * Form for changing the unit name, with license and seal image slots. In each slot, the
 * placeholder and the image view open the same picker through UnitChangClickListener.
 */
public class UnitChangeNameView extends LinearLayout implements View.OnClickListener {

    /**
     * These tags go out through onUnitChangeClick and must come back unchanged in setImage to
     * choose the slot. The two values only need to differ from each other.
     */
    public static final int UNIT_CHANGE_NAME_LICENSE_TAG = 1000;
    public static final int UNIT_CHANGE_NAME_SEAL_TAG = 1001;

    private TextView mUnitNameTV;
    private EditText mUnitNameET;

    private RelativeLayout
            mLicenseRL,
            mSealRL;

    private ImageView
            mLicenseIV,
            mSealIV;

    /**
     * Stays null until setOnChangeNameClickListener is called, and every click is dropped while it
     * is null.
     */
    private UnitChangClickListener mListener;

    public UnitChangeNameView(Context context) {
        super(context);
    }

    public UnitChangeNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's children to this LinearLayout, so
        // the findViewById calls in initView find them here.
        LayoutInflater.from(context).inflate(R.layout.layout_unit_change_name, this);
        initView();
    }

    private void initView() {
        mUnitNameTV = findViewById(R.id.unit_change_name_tv);
        mUnitNameET = findViewById(R.id.unit_change_name_et);
        mLicenseRL = findViewById(R.id.unit_change_name_license_rl);
        mLicenseIV = findViewById(R.id.unit_change_name_license_iv);
        mSealRL = findViewById(R.id.unit_change_name_seal_rl);
        mSealIV = findViewById(R.id.unit_change_name_seal_iv);

        // A tap on the form's background container asks the host to hide the keyboard, since this
        // view holds no reference to it.
        findViewById(R.id.unit_change_name_ll).setOnClickListener(this);
        mLicenseRL.setOnClickListener(this);
        mLicenseIV.setOnClickListener(this);
        mSealRL.setOnClickListener(this);
        mSealIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The guard is keyed by view id, so a second tap on the same view inside its window is
        // dropped before the switch.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.unit_change_name_ll:
                if(mListener != null) {
                    mListener.onUnitChangeHideKeyBoard();
                }
                break;
            // The placeholder and the image view share a case, so the slot can be picked again
            // after an image replaces its placeholder.
            case R.id.unit_change_name_license_rl:
            case R.id.unit_change_name_license_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_NAME_LICENSE_TAG);
                }
                break;
            case R.id.unit_change_name_seal_rl:
            case R.id.unit_change_name_seal_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_NAME_SEAL_TAG);
                }
                break;
        }
    }

    public void setOnChangeNameClickListener(UnitChangClickListener listener) {
        mListener = listener;
    }

    /**
     * oldName goes only to a read-only label. A non-null new name is written and its field locked.
     */
    public void setUnitInfo(String oldName, String newUnitName) {
        if(oldName != null) {
            mUnitNameTV.setText(oldName);
        }
        if(newUnitName != null) {
            mUnitNameET.setText(newUnitName);
            // Disabling the field keeps the preset name, so getNewUnitInfo later returns exactly
            // this text.
            mUnitNameET.setEnabled(false);
        }
    }

    /**
     * An empty name gives code 1 with a message; otherwise code 0 with the new name as a String.
     * Nothing happens when callBack is null.
     */
    public void getNewUnitInfo(BaseValueCallBack callBack) {
        if(callBack != null) {
            String unitName = mUnitNameET.getText().toString();
            // Only a zero-length name is refused: "  " passes and is returned as it stands.
            if(unitName.isEmpty()) {
                callBack.onResult(1, "请输入变更信息", null);
                return;
            }
            callBack.onResult(0, "完成", unitName);
        }
    }

    /**
     * A slot switches from placeholder to image only when a bitmap was read. Unknown tags are
     * ignored.
     */
    public void setImage(int imageClickTag, String filePath) {
        if(imageClickTag == UNIT_CHANGE_NAME_LICENSE_TAG) {
            // A null bitmap leaves the placeholder showing, and tapping it again reopens the
            // picker.
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mLicenseIV.setImageBitmap(image);
                mLicenseIV.setVisibility(VISIBLE);
                mLicenseRL.setVisibility(GONE);
            }
        } else if(imageClickTag == UNIT_CHANGE_NAME_SEAL_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mSealIV.setImageBitmap(image);
                mSealIV.setVisibility(VISIBLE);
                mSealRL.setVisibility(GONE);
            }
        }
    }

}
