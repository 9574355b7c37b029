/*
 * Shows a pending certificate application for review and sends an approve or refuse decision for
 * it to the server. The log id, unit code, applicant name, unit name and reason come from intent
 * extras and are displayed as they are. Approving sends status "2" with an empty reason at once.
 * Refusing first asks for a reason through an InputDialog and sends status "3". A successful call
 * shows a toast and closes the screen.
 */
package com.garlator.hdbid.activity.cert;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.InputDialog;

public class CertCheckActivity extends BaseActivity implements View.OnClickListener {

    private TextView mUserNameTV;
    private TextView mUnitNameTV;
    private TextView mReasonTV;

    private String mUnitCode;
    /**
     * Identifies the application record; it becomes 0 when the "logId" extra is missing and is
     * sent with every decision.
     */
    private Integer mLogId;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cert_check);
    }

    @Override
    protected void initializeViews() {
        showTitle("证书申请审核");

        mUserNameTV = (TextView) findViewById(R.id.cert_check_user_name_tv);
        mUnitNameTV = (TextView) findViewById(R.id.cert_check_unit_name_tv);
        mReasonTV = (TextView) findViewById(R.id.cert_check_reason_tv);
        findViewById(R.id.cert_check_agree_btn).setOnClickListener(this);
        findViewById(R.id.cert_check_refuse_btn).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        mLogId = intent.getIntExtra("logId", 0);
        mUnitCode = intent.getStringExtra("unitCode");
        String userName = intent.getStringExtra("userName");
        String unitName = intent.getStringExtra("unitName");
        String reason = intent.getStringExtra("reason");
        mUserNameTV.setText(userName);
        mUnitNameTV.setText(unitName);
        mReasonTV.setText(reason);
    }

    @Override
    public void onClick(View v) {
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        if (v.getId() == R.id.cert_check_agree_btn) {
            // Status "2" is the approval code, matching the check in unitCertCheck that picks the
            // success toast.
            unitCertCheck(String.valueOf(2), "");
        } else if (v.getId() == R.id.cert_check_refuse_btn) {
            refuseReason();
        }
    }

    /**
     * 拒绝操作
     */
    private void refuseReason() {
        // The dialog is kept in a final local so the positive-button lambda can read the entered
        // text.
        final InputDialog dialog = new InputDialog(this).builder();
        dialog.setTitle("拒绝原因")
                  .setInputType(false)
                  .setHint("请简洁说明拒绝原因")
                  .setPositiveButton(getString(R.string.app_ok), v -> {
                String text = dialog.getText();
                // An empty reason is not sent; the method calls itself to open a new dialog, which
                // repeats until text is given or the user cancels.
                if (!TextUtils.isEmpty(text)) {
                    unitCertCheck(String.valueOf(3), text);
                } else {
                    T.showShort(getApplicationContext(), "请填写拒绝原因");
                    refuseReason();
                }
            })
                  .setNegativeButton(getString(R.string.app_cancel), v -> { })
                  .show();
    }

    private void unitCertCheck(String verifyStatus, String refuseReason) {
        startLoading();
        UnitService.unitUserCertCheck(mLogId, mUnitCode, verifyStatus, refuseReason, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                // Loading is stopped before the result is checked; on failure the activity stays
                // open with the server message so the decision can be retried.
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }
                // Any status other than "2" is reported as a refusal.
                if (verifyStatus.equals(String.valueOf(2))) {
                    T.showShort("审核通过");
                } else {
                    T.showShort("审核拒绝");
                }
                finishActivity();
            }
        });
    }

}
