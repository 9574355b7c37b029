/*
 * Lets the user ask for their unit's invite code to be sent again by SMS. A license code is
 * entered or passed in, then submitted through UnitService.forgetUnitInviteCode, and the screen
 * closes once the server reports success.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.AppUtil;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;

public class UnitInviteCodeForgotActivity extends BaseActivity implements View.OnClickListener {
    private EditText mUnitLicenseET;

    private String mUnitLicense;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_invite_code_forgot);
    }

    @Override
    protected void initializeViews() {
        showTitle("获取邀请码");

        mUnitLicenseET = findViewById(R.id.unit_invite_unit_code_et);
        findViewById(R.id.unit_invite_code_ll).setOnClickListener(this);
        findViewById(R.id.unit_invite_code_btn).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        mUnitLicense = intent.getStringExtra("unitLicense");
        // A null or empty extra leaves the field editable. UnitJoinActivity passes "" when it has
        // no license, which lands here.
        if(mUnitLicense != null && mUnitLicense.length() != 0) {
            mUnitLicenseET.setText(mUnitLicense);
            mUnitLicenseET.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, including the container click, which does nothing
        // else.
        hideKeyBoard();
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }

        if (v.getId() == R.id.unit_invite_code_btn) {
            // The login check runs before the input is read, so a user who is not logged in never
            // reaches the empty-field message.
            if (! AppUtil.isLoginWithAuth(this)) {
                return;
            }

            String licenseCode = mUnitLicenseET.getText().toString();
            if(licenseCode.isEmpty()) {
                T.showShort("请输入企业营业执照编码");
                return;
            }

            forgetInviteCode(licenseCode);

        }
    }

    private void forgetInviteCode(String licenseCode) {
        startLoading();
        UnitService.forgetUnitInviteCode(licenseCode, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                stopLoading();
                // Only ret 0 counts as success. Any other value shows the server message and keeps
                // the screen open for a retry. Loading is stopped first in both cases.
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                T.showShort("邀请码已短信发送，请注意查收");
                finish();
            }
        });
    }
}
