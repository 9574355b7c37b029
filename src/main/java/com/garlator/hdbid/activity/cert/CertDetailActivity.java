/*
 * Shows the certificate stored on the device for one unit and offers four actions on it. The cert
 * store is keyed by a user id derived from the unit code taken from the intent, and every store
 * call rebuilds that same id. Loading fills the detail views and sets mDay, the number of days
 * left, which drives the expiry banner and decides whether renewal may start. Changing the PIN
 * chains three PIN dialogs, each opened from the previous one's callback. Reactivation revokes on
 * the server, deletes the local copy and downloads again under one loading spinner. Renewal checks
 * the order's pay status, then opens either the purchase screen or the application screen.
 */
package com.garlator.hdbid.activity.cert;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.CertPriceResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.certificate.KSCertInfo;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.DateUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.PinDialog;
import com.garlator.hdbid.widget.PinView;

/**
 * loadCertInfo writes into the views looked up in initializeViews, so those views must be bound
 * before initializeData runs.
 */
public class CertDetailActivity extends BaseActivity implements View.OnClickListener{
    private RelativeLayout mTipRL;
    private TextView mTipTv;
    private TextView mSnTv;
    private TextView mSubjectTv;
    private TextView mIssuerTv;
    private TextView mStartTv;
    private TextView mEndTv;
    private TextView mStatusTv;
    private LinearLayout mDetailLl;

    /**
     * Set only when loadCertInfo finds a certificate; the action handlers read its serial, so a
     * failed lookup finishes the activity instead of leaving this null.
     */
    private KSCertInfo mCertInfo;
    private Integer mUserType;
    private String mUnitCode;
    private String mUnitName;
    private String mTaxNo;
    /**
     * Days until the end date, as DateUtil.getDays computes it; zero or less means expired. It
     * stays 0 until certExpiredTip runs, and the update action compares it with 30.
     */
    private long mDay;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cert_detail);
    }

    @Override
    protected void initializeViews() {
        showTitle("证书管理");
        mTipRL = (RelativeLayout) findViewById(R.id.cert_detail_tip_rl);
        mTipTv = (TextView) findViewById(R.id.cert_detail_tip_tv);
        mSnTv = (TextView) findViewById(R.id.cert_detail_sn_tv);
        mSubjectTv = (TextView) findViewById(R.id.cert_detail_subject_tv);
        mIssuerTv = (TextView) findViewById(R.id.cert_detail_issuer_tv);
        mStartTv = (TextView) findViewById(R.id.cert_detail_start_tv);
        mEndTv = (TextView) findViewById(R.id.cert_detail_end_tv);
        mStatusTv = (TextView) findViewById(R.id.cert_detail_status_tv);
        mDetailLl = (LinearLayout) findViewById(R.id.cert_detail_ll);

        findViewById(R.id.cert_verify_ll).setOnClickListener(this);
        findViewById(R.id.cert_modify_ll).setOnClickListener(this);
        findViewById(R.id.cert_forgot_ll).setOnClickListener(this);
        findViewById(R.id.cert_update_ll).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        // When the extra is missing the user type falls back to 2; it is only forwarded to the
        // purchase screen.
        mUserType = getIntent().getIntExtra("userType", 2);
        mUnitCode = getIntent().getStringExtra("unitCode");
        mUnitName = getIntent().getStringExtra("unitName");
        mTaxNo = getIntent().getStringExtra("taxNo");
        loadCertInfo();
    }

    /**
     * 获取证书详情
     */
    private void loadCertInfo() {
        // The same unit code always gives the same user id, so viewing, PIN checks, deletion and
        // reactivation all reach one store entry.
        String userId = CertUtil.genCertUserId(mUnitCode);
        KSCertInfo certInfo = KSCertificate.getInstance().getCertInfo(userId);
        // With no certificate, the activity shows a toast and closes; the detail container stays
        // hidden because only the success branch makes it visible.
        if (certInfo == null) {
            T.showShort("获取证书失败");
            finishActivity();
        } else {
            mCertInfo = certInfo;
            // The status and banner are set before the fields are filled. This method also runs
            // again after reactivation, so the views then show the new certificate.
            certExpiredTip(mCertInfo.getEndDate());
            mSubjectTv.setText(certInfo.getCertSubject());
            mIssuerTv.setText(certInfo.getCertIssuer());
            mStartTv.setText(certInfo.getStartDate());
            mEndTv.setText(certInfo.getEndDate());
            mSnTv.setText(certInfo.getCertSn().toUpperCase());
            mDetailLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 证书有效性通知，过期前30天通知更新
     */
    private void certExpiredTip(String endDate) {
        // Boundaries: 31 days shows "正常" with no banner, 30 days shows the "还有30天失效" banner, and 0
        // or a negative count shows "过期" in red with the renewal banner.
        mDay = DateUtil.getDays(endDate);
        if (mDay <= 0) {
            mStatusTv.setText("过期");
            mStatusTv.setTextColor(Color.RED);
            mTipTv.setText("证书已经失效，请进行证书更新");
            mTipRL.setVisibility(View.VISIBLE);
        } else {
            mStatusTv.setText("正常");
            mStatusTv.setTextColor(getResources().getColor(R.color.dark_cyan));
            if(mDay > 0 && mDay <= 30){
                mTipTv.setText("证书还有"+mDay+"天失效，请及时进行证书更新");
                mTipRL.setVisibility(View.VISIBLE);
            }else{
                mTipRL.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view within the debounce window are dropped, so a double tap
        // cannot open two PIN dialogs or send two requests.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        if (v.getId() == R.id.cert_verify_ll) {
            verifyCertPin();
        } else if (v.getId() == R.id.cert_modify_ll) {
            modifyPinVerifyPin();
        } else if (v.getId() == R.id.cert_update_ll) {
            // Renewal is blocked only while more than 30 days remain. With mDay 45 the user gets a
            // toast; with 30, 1, 0 or a negative value the pay-status check starts, so expired
            // certificates can renew too.
            if (mDay > 30) {
                T.showShort("证书过期前30天才能进行更新");
            }else{
                certDelay(mUnitName, mUnitCode, mUserType, mCertInfo.getCertSn());
            }
        } else if (v.getId() == R.id.cert_forgot_ll) {
            // Reactivation asks for confirmation first; the cancel listener has an empty body, and
            // only the confirm button calls revokeCert.
            new AlertDialog(this).builder()
                    .setTitle("重新激活")
                    .setMessage("是否重新激活证书")
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            revokeCert();
                        }
                    }).show();
        }
    }

    /**
     * 验证证书密码
     */
    private void verifyCertPin() {
        PinDialog dialog = new PinDialog(this);
        dialog.showPinDlg("验证证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String pin) {
                // Only OK and cancel are handled; any other result code from the PIN view ends the
                // flow with no message.
                if (ret == PinView.PIN_RESULT_OK) {
                    KSCertificate ca = KSCertificate.getInstance();
                    String userId = CertUtil.genCertUserId(mUnitCode);
                    int nRet = ca.verifyPin(userId, pin);
                    // Result codes: 0 means the PIN matched, 0x2210 means locked, and 0x2201 to
                    // 0x220F mean wrong with retries left in the low bits. For example, 0x2203
                    // gives a count of 3. Any other non-zero code shows a generic error.
                    if (nRet == 0) {
                        T.showShort("验证密码成功");
                    } else if (nRet == 0x2210) {
                        T.showShort("证书密码锁死");
                    } else if (nRet > 0x2200 && nRet < 0x2210) {
                        int count = nRet - 0x2200;
                        T.showShort("证书密码错误，剩余输入" + count + "次");
                    } else {
                        T.showShort("证书密码错误");
                    }
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    T.showShort("取消输入密码");
                }
            }
        });
    }

    /**
     * 修改证书密码
     */
    private void modifyPinVerifyPin() {
        PinDialog dialog = new PinDialog(this);
        dialog.showPinDlg("验证证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String pin) {
                if (ret == PinView.PIN_RESULT_OK) {
                    KSCertificate ca = KSCertificate.getInstance();
                    String userId = CertUtil.genCertUserId(mUnitCode);
                    int nRet = ca.verifyPin(userId, pin);
                    // On success the verified PIN moves on as the old PIN, because the store's
                    // modifyPin needs it. Failures are reported with the same code mapping as
                    // verifyCertPin.
                    if (nRet == 0) {
                        modifyPinSetPin(pin);
                    } else if (nRet == 0x2210) {
                        T.showShort("证书密码锁死");
                    } else if (nRet > 0x2200 && nRet < 0x2210) {
                        int count = nRet - 0x2200;
                        T.showShort("证书密码错误，剩余输入" + count + "次");
                    } else {
                        T.showShort("证书密码错误");
                    }
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    T.showShort("取消输入密码");
                }
            }
        });
    }

    /**
     * 设置证书密码
     */
    private void modifyPinSetPin(String oldPin) {
        PinDialog dialog = new PinDialog(this);
        dialog.showPinDlg("设置证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String pin) {
                if (ret == PinView.PIN_RESULT_OK) {
                    // The first entry of the new PIN is carried into a second dialog so the two
                    // entries can be compared before anything changes.
                    modifyPinConfirmPin(oldPin, pin);
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    T.showShort("取消输入密码");
                }
            }
        });
    }

    /**
     * 确认新证书密码，修改证书密码
     */
    private void modifyPinConfirmPin(String oldPin, String inputPin) {
        PinDialog dialog = new PinDialog(this);
        dialog.showPinDlg("设置证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String pin) {
                if (ret == PinView.PIN_RESULT_OK) {
                    // If the two entries differ, the old PIN stays and the flow ends with a toast;
                    // the user must start again from the verify step.
                    if (inputPin.equals(pin)) {
                        KSCertificate ca = KSCertificate.getInstance();
                        String userId = CertUtil.genCertUserId(mUnitCode);
                        // Any non-zero return counts as failure; only 0 reports success.
                        int nRet = ca.modifyPin(userId, oldPin, pin);
                        if (nRet != 0) {
                            T.showShort("修改密码失败");
                        } else {
                            T.showShort("修改密码成功");
                        }
                    } else {
                        T.showShort(getString(R.string.tip_pwd_twice_error));
                    }
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    T.showShort("取消输入密码");
                }
            }
        });
    }

    /**
     * 证书撤销
     */
    private void revokeCert() {
        startLoading();
        // Loading started here is stopped in downloadCert's callback, so the spinner covers
        // revoke, local delete and re-download as one step. A failed revoke stops it here and
        // keeps the local certificate.
        CertService.revokeCert(mCertInfo.getCertSn(), new BaseCallBack() {
            @Override
            public void onResult(Integer resultCode, String errorMsg) {
                if (resultCode != 0) {
                    stopLoading();
                    T.showShort(errorMsg);
                    return;
                }
                // 删除旧证书
                KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(mUnitCode));
                downloadCert();
            }
        });
    }

    /**
     * 下载证书
     */
    private void downloadCert() {
        CertUtil.downloadCertSetPin(this, mUnitCode, mUnitName, "", new BaseCallBack() {
            @Override
            public void onResult(Integer resultCode, String errorMsg) {
                // This ends the loading spinner started in revokeCert, on both success and
                // failure.
                stopLoading();
                if (resultCode != 0) {
                    T.showShort(errorMsg);
                } else {
                    // Reloading refreshes every detail field, the status, the banner and mDay from
                    // the new certificate.
                    loadCertInfo();
                    T.showShort("重新激活成功");
                }
            }
        });
    }

    /**
     * 证书续费
     */
    private void certDelay(final String unitName, final String unitCode, Integer userType, final String certSn) {
        startLoading();
        OrderServer.getOrderPayStatus(unitCode,
                "2",
                new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer resultCode, String errorMsg, Object obj) {
                        // The spinner stops before the branch is chosen; the price lookup overload
                        // starts its own.
                        stopLoading();
                        if (resultCode != 0) {
                            T.showShort(errorMsg);
                        } else {
                            OrderPayStatusResponse.OrderPayStatus payStatus = (OrderPayStatusResponse.OrderPayStatus) obj;
                            if (payStatus == null) {
                                T.showShort("服务返回数据为空");
                            } else {
                                // Pay status 0 or 2 leads to a price lookup and the purchase
                                // screen, and 1 opens the application screen. Any other value
                                // stops the spinner and does nothing else.
                                if (payStatus.getPayStatus() == 0
                                        || payStatus.getPayStatus() == 2) {
                                    // 查看证书价格信息
                                    certDelay(unitCode);
                                } else if (payStatus.getPayStatus() == 1) {
                                    // 进入证书受理
                                    Intent intent = new Intent(CertDetailActivity.this, CertApplyActivity.class);
                                    // These extras come from the fields, not the method
                                    // parameters; onClick passes the same field values, so they
                                    // match.
                                    intent.putExtra("unitCode", mUnitCode);
                                    intent.putExtra("unitName", mUnitName);
                                    intent.putExtra("taxNo", mTaxNo);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 证书过期重新购买
     */
    private void certDelay(final String unitCode) {
        // The single-argument overload fetches the price for the unit and forwards it to the
        // purchase screen.
        startLoading();
        CertService.certPrice(unitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer resultCode, String errorMsg, Object obj) {
                stopLoading();
                if (resultCode != 0) {
                    T.showShort(errorMsg);
                } else {
                    // A successful response with no price object is reported as empty data and no
                    // screen opens.
                    CertPriceResponse.PriceInfo priceInfo = (CertPriceResponse.PriceInfo) obj;
                    if (priceInfo == null) {
                        T.showShort("服务返回数据为空");
                    } else {
                        Intent intent = new Intent(CertDetailActivity.this, CertBuyActivity.class);
                        intent.putExtra("unitName", mUnitName);
                        intent.putExtra("unitCode", unitCode);
                        intent.putExtra("userType", mUserType);
                        intent.putExtra("certPrice", priceInfo.getPrice());
                        intent.putExtra("taxNo", mTaxNo);
                        // CERT_BUY_DELAY tells the purchase screen it was opened from this renewal
                        // path, along with the unit, user type, price and tax number.
                        intent.putExtra("intoType", CertBuyActivity.CERT_BUY_DELAY);
                        startActivity(intent);
                    }
                }
            }
        });
    }
}
