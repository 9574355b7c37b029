/*
 * Requests permission to use a unit's certificate, with a reason the user types. The unit name,
 * unit code, admin name and user type arrive as intent extras; user type defaults to 2 when the
 * extra is absent. On submit the reason is checked and sent with the unit code and user type
 * through CertService.certApplyRequest. On ret 0 a success dialog appears, and closing it ends the
 * screen.
 */
package com.garlator.hdbid.activity.cert;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.SuccessAlertDialog;

public class CertAuthApplyActivity extends BaseActivity implements View.OnClickListener {

    private String mUnitName;
    private String mUnitCode;
    private String mAdminName;
    /**
     * Boxed from getIntExtra, so it is never null; 2 is used when the caller sends no userType.
     */
    private Integer mUserType;

    private TextView mUnitNameTV;
    private TextView mAdminNameTV;
    private EditText mReasonET;
    private TextView mTipTV;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cert_auth_apply);
    }

    @Override
    protected void initializeViews() {
        showTitle("证书授权申请");

        mUnitNameTV = findViewById(R.id.cert_auth_apply_unit_tv);
        mAdminNameTV = findViewById(R.id.cert_auth_apply_admin_tv);

        mReasonET = findViewById(R.id.cert_auth_apply_reason_et);

        mTipTV = findViewById(R.id.cert_auth_apply_tip_tv);

        // Both the container and the submit button go to onClick, but only the submit id sends a
        // request; tapping the container only hides the keyboard.
        findViewById(R.id.cert_auth_apply_ll).setOnClickListener(this);
        findViewById(R.id.cert_auth_apply_submit_tv).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        mUserType = intent.getIntExtra("userType", 2);
        mUnitName = intent.getStringExtra("unitName");
        mUnitCode = intent.getStringExtra("unitCode");
        mAdminName = intent.getStringExtra("adminName");

        mUnitNameTV.setText(mUnitName);
        mAdminNameTV.setText(mAdminName);

        mTipTV.setText("如紧急请联系单位管理员" + mAdminName);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the double-click check, so even a dropped tap closes it.
        hideKeyBoard();
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }

        if (v.getId() == R.id.cert_auth_apply_submit_tv) {
            String reason = mReasonET.getText().toString();
            // Only an empty string is rejected; a reason of just spaces is sent as typed.
            if (reason.isEmpty()) {
                T.showShort("请输入申请原因");
                return;
            }
            applyCertRequest(reason);
        }
    }

    private void applyCertRequest(String reason) {
        startLoading();
        CertService.certApplyRequest(mUnitCode, mUserType, reason, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                stopLoading();

                // Any non-zero code shows the server message and leaves the form open for another
                // try.
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                new SuccessAlertDialog(CertAuthApplyActivity.this, "您已申请证书使用权限，请等待贵单位授权联系人审核", new SuccessAlertDialog.CommonDialogCallBack() {
                    @Override
                    public void onResult(boolean isAgree) {
                        // The dialog's answer is ignored; however it closes, the screen ends.
                        finishActivity();
                    }
                }).show();
            }
        });
    }
}
