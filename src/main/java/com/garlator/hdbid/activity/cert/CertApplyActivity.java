/*
 * Asks for an optional mailing address, then has CertUtil download the certificate and set its PIN
 * for the unit named in the intent extras. When that succeeds, it opens CertDetailActivity with
 * the same unit code, name and tax number and closes itself. Whether an address is required comes
 * from mailStatus in the cached UserInfo, read once in initializeData.
 */
package com.garlator.hdbid.activity.cert;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.UserInfo;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.T;

import java.util.Objects;

public class CertApplyActivity extends BaseActivity implements View.OnClickListener {

    private String mUnitName;
    private String mUnitCode;
    private String mTaxNo;

    /**
     * True only when mailStatus is 1; then the address row is shown and an empty address blocks
     * submission.
     */
    private boolean certMailPost;
    private LinearLayout mMailAddressLL;
    private EditText mMailAddressET;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cert_apply);
    }

    @Override
    protected void initializeViews() {
        showTitle("证书下载");

        mMailAddressLL = findViewById(R.id.cert_mail_address_ll);
        mMailAddressET = findViewById(R.id.cert_mail_address_et);
        findViewById(R.id.cert_apply_submit_tv).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {

        Intent intent = getIntent();
        mUnitName = intent.getStringExtra("unitName");
        mUnitCode = intent.getStringExtra("unitCode");
        mTaxNo = intent.getStringExtra("taxNo");

        certMailPost = false;
        UserInfo userInfo = UserMgr.getInstance().getUserInfo();
        // Objects.equals keeps a null mailStatus from throwing; it just leaves the address row
        // hidden and mail posting off.
        if (Objects.equals(1, userInfo.mailStatus)) {
            certMailPost = true;
            mMailAddressLL.setVisibility(View.VISIBLE);
            // Prefills the saved address so the user only edits it; an empty saved address leaves
            // the field blank.
            if (!TextUtils.isEmpty(userInfo.mailAddress)) {
                mMailAddressET.setText(userInfo.mailAddress);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view within the double-click window are dropped, so one tap
        // starts only one download.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }

        // Stays null when mail posting is off, so downloadCert passes null instead of an address.
        String address = null;
        if (certMailPost) {
            address = mMailAddressET.getText().toString();
            if (TextUtils.isEmpty(address)) {
                T.showShort("请输入证书邮寄地址");
                return;
            }
        }
        downloadCert(address);
    }

    private void downloadCert(String address) {
        startLoading();
        // The tax number is not sent with the download; it is only carried on to the detail
        // screen.
        CertUtil.downloadCertSetPin(this, mUnitCode, mUnitName, address, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                // Loading is stopped before the result is checked, so the spinner closes on both
                // failure and success.
                stopLoading();
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }

                Intent certDetailIntent = new Intent(CertApplyActivity.this, CertDetailActivity.class);
                certDetailIntent.putExtra("unitCode", mUnitCode);
                certDetailIntent.putExtra("unitName", mUnitName);
                certDetailIntent.putExtra("taxNo", mTaxNo);
                startActivity(certDetailIntent);
                // Finishing here means back from the detail screen skips this form.
                finish();
            }
        });
    }
}
