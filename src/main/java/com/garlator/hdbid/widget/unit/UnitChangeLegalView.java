/*
 * Form view for a change of legal representative. It takes the new legal person's name and ID
 * number and collects a license picture and a legal-person picture. Taps on a picture area or its
 * image reach a UnitChangClickListener as tag 2000 or 2001. setImage takes the same tag with a
 * file path and shows the image in place of its placeholder. setUnitInfo prefills and locks
 * fields, and getNewUnitInfo checks them and returns them as a map.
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

import com.garlator.hdbid.R;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.UnitChangClickListener;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;

import java.util.HashMap;
import java.util.Map;

public class UnitChangeLegalView extends LinearLayout implements View.OnClickListener {

    /**
     * These tags share the values 2000 and 2001 with CreateUnitLicenseView's tags. A host that
     * owns both views must therefore track which view asked before passing a tag to setImage.
     */
    public static final int UNIT_CHANGE_LEGAL_LICENSE_TAG = 2000;
    public static final int UNIT_CHANGE_LEGAL_LEGAL_TAG = 2001;

    private EditText
            mLegalNameET,
            mLegalIdET;

    private RelativeLayout
            mLicenseRL,
            mLegalRL;

    private ImageView
            mLicenseIV,
            mLegalIV;

    private UnitChangClickListener mListener;

    public UnitChangeLegalView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and runs initView, which binds the fields the
     * other methods rely on.
     */
    public UnitChangeLegalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_unit_change_legal, this);
        initView();
    }

    private void initView() {
        mLegalNameET = findViewById(R.id.unit_change_legal_name_et);
        mLegalIdET = findViewById(R.id.unit_change_legal_id_et);
        mLicenseRL = findViewById(R.id.unit_change_legal_license_rl);
        mLicenseIV = findViewById(R.id.unit_change_legal_license_iv);
        mLegalRL = findViewById(R.id.unit_change_legal_legal_rl);
        mLegalIV = findViewById(R.id.unit_change_legal_legal_iv);

        // Both the placeholder area and its image are listened to, because setImage hides the area
        // once a picture is shown.
        findViewById(R.id.unit_change_legal_ll).setOnClickListener(this);
        mLicenseRL.setOnClickListener(this);
        mLicenseIV.setOnClickListener(this);
        mLegalRL.setOnClickListener(this);
        mLegalIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores a repeated tap on the same view id that ButtonUtil judges too fast.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            // Tapping the background asks the host to hide the keyboard.
            case R.id.unit_change_legal_ll:
                if(mListener != null) {
                    mListener.onUnitChangeHideKeyBoard();
                }
                break;
            case R.id.unit_change_legal_license_rl:
                case R.id.unit_change_legal_license_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_LEGAL_LICENSE_TAG);
                }
                break;
            case R.id.unit_change_legal_legal_rl:
            case R.id.unit_change_legal_legal_iv:
                if(mListener != null) {
                    mListener.onUnitChangeClick(UNIT_CHANGE_LEGAL_LEGAL_TAG);
                }
                break;
        }
    }

    /**
     * Non-null values are written and their fields locked. Null keeps a field editable, while an
     * empty string locks it empty.
     */
    public void setUnitInfo(String legalName, String legalId) {
        if(legalName != null) {
            mLegalNameET.setText(legalName);
            mLegalNameET.setEnabled(false);
        }
        if(legalId != null) {
            mLegalIdET.setText(legalId);
            mLegalIdET.setEnabled(false);
        }
    }

    public void setOnChangeLegalClickListener(UnitChangClickListener listener) {
        mListener = listener;
    }

    /**
     * Checks the name, then the ID; the first empty one yields code 1, its message and null data.
     * Success yields code 0 and a map keyed legalName and legalId. A null callback does nothing.
     */
    public void getNewUnitInfo(BaseValueCallBack callBack) {
        if(callBack != null) {
            String legalName = mLegalNameET.getText().toString();
            String legalId = mLegalIdET.getText().toString();

            if(legalName.isEmpty()) {
                callBack.onResult(1, "请输入法人变更信息", null);
                return;
            }
            if(legalId.isEmpty()) {
                callBack.onResult(1, "请输入新法人证件号", null);
                return;
            }

            Map<String, String> map = new HashMap<>();
            map.put("legalName", legalName);
            map.put("legalId", legalId);
            callBack.onResult(0, "完成", map);
        }
    }

    /**
     * Loads the file for the tagged slot. If a bitmap comes back, it is shown and the placeholder
     * hidden; a null bitmap or an unknown tag changes nothing.
     */
    public void setImage(int imageClickTag, String filePath) {
        if(imageClickTag == UNIT_CHANGE_LEGAL_LICENSE_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mLicenseIV.setImageBitmap(image);
                mLicenseIV.setVisibility(VISIBLE);
                mLicenseRL.setVisibility(GONE);
            }
        } else if(imageClickTag == UNIT_CHANGE_LEGAL_LEGAL_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            if(image != null) {
                mLegalIV.setImageBitmap(image);
                mLegalIV.setVisibility(VISIBLE);
                mLegalRL.setVisibility(GONE);
            }
        }
    }

}
