/*
 * Collects invoice details for buying or renewing a unit's certificate, creates a payment order on
 * the server, hands the returned payment data to PayService.payByWeChat and then checks the result
 * with the server. Unit code, name, price, tax number, user type and entry mode all arrive as
 * intent extras in initializeData, so nothing is fetched before the form is shown. Tapping the
 * confirm button validates the fields and opens a PayDialog, whose pay action routes by mIntoType
 * to certBuyPay or certDelayPay. Two seconds after the payment hand-off, payConfirm asks whether
 * payment finished, and getOrderPayStatus queries the order with type "1" for purchase or "2" for
 * renewal.
 */
package com.garlator.hdbid.activity.cert;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.bean.response.WxPayResponse;
import com.garlator.hdbid.certificate.KSCertInfo;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.PayService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.NetUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.PayDialog;

public class CertBuyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "intoType" extra. CERT_BUY_APPLY selects certBuyPay and order type "1"; any
     * other value, not only CERT_BUY_DELAY, takes the renewal path with certDelayPay and order
     * type "2".
     */
    public static final int CERT_BUY_APPLY = 1;
    public static final int CERT_BUY_DELAY = 2;

    private ImageView mLoadingIV;
    private LinearLayout mBuyLL;
    private TextView mUnitNameTV;
    private TextView mUnitPriceTV;
    private TextView orderInvoiceStateTV;
    private TextView mInvoiceNameTV;
    private EditText mInvoiceLicenseET;
    private TextView mInvoicePriceTV;
    private EditText mInvoiceEmailTV;
    private EditText mInvoiceAddressTV;
    private Button mOKBtn;

    /**
     * Entry mode read from the intent; it picks the title, the pay call and the order type used
     * later by payConfirm.
     */
    private int mIntoType;
    private int mUserType;
    private String mUnitCode;
    private String mUnitName;
    private String mCertPrice;
    private String mTaxNo;

    private LinearLayout mMoreInfoLL;
    private EditText mBankET;
    private EditText mBankAccountET;
    private EditText mAddressET;
    private EditText mPhoneET;
    private ImageView mMoreIV;
    /**
     * Tracks whether the optional bank, account, address and phone section is expanded, so onClick
     * can toggle it and swap the arrow icon.
     */
    private boolean mIsOpenMoreInfo;


    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_cert_buy);
    }

    @Override
    protected void initializeViews() {
        // initializeData sets the title again, choosing it from mIntoType.
        showTitle("证书续费");

        mLoadingIV = (ImageView) findViewById(R.id.cert_buy_loading_iv);
        mBuyLL = (LinearLayout) findViewById(R.id.cert_buy_ll);
        mUnitNameTV = (TextView) findViewById(R.id.cert_buy_name_tv);
        mUnitPriceTV = (TextView) findViewById(R.id.cert_buy_price_tv);
        orderInvoiceStateTV = (TextView) findViewById(R.id.order_invoice_state_tv);
        mInvoiceNameTV = (TextView) findViewById(R.id.cert_buy_invoice_name_tv);
        mInvoiceLicenseET = (EditText) findViewById(R.id.cert_buy_invoice_license_et);
        mInvoicePriceTV = (TextView) findViewById(R.id.cert_buy_invoice_price_tv);
        mInvoiceEmailTV = (EditText) findViewById(R.id.cert_buy_invoice_email_et);
        mInvoiceAddressTV = (EditText) findViewById(R.id.cert_buy_invoice_address_et);
        mOKBtn = (Button) findViewById(R.id.cert_buy_ok_btn);
        mBuyLL.setOnClickListener(this);
        mOKBtn.setOnClickListener(this);

        mMoreIV = (ImageView) findViewById(R.id.order_invoice_more_iv);
        mMoreInfoLL = (LinearLayout) findViewById(R.id.order_invoice_more_info_ll);
        mAddressET = (EditText) findViewById(R.id.order_invoice_addr_et);
        mPhoneET = (EditText) findViewById(R.id.order_invoice_phone_et);
        mBankET = (EditText) findViewById(R.id.order_invoice_bank_et);
        mBankAccountET = (EditText) findViewById(R.id.order_invoice_bank_account_et);
        findViewById(R.id.order_invoice_more_ll).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        // The optional invoice section starts collapsed, matching mIsOpenMoreInfo = false so the
        // first tap expands it.
        mIsOpenMoreInfo = false;
        mMoreInfoLL.setVisibility(View.GONE);

        // Without a "userType" extra the user type falls back to 2, and it is passed unchanged to
        // both pay requests.
        mUserType = getIntent().getIntExtra("userType", 2);
        mUnitCode= getIntent().getStringExtra("unitCode");
        mUnitName= getIntent().getStringExtra("unitName");
        mCertPrice = getIntent().getStringExtra("certPrice");
        mTaxNo = getIntent().getStringExtra("taxNo");

        // A missing "intoType" extra is treated as a new purchase.
        mIntoType = getIntent().getIntExtra("intoType", CERT_BUY_APPLY);
        showTitle(mIntoType == CERT_BUY_APPLY ? "证书购买" : "证书续费");

        mUnitNameTV.setText(mUnitName);
        mInvoiceNameTV.setText(mUnitName);
        // A missing tax number leaves the license field empty, so validation in onClick forces the
        // user to enter one.
        mInvoiceLicenseET.setText(mTaxNo == null ? "" : mTaxNo);
        mUnitPriceTV.setText(mCertPrice);
        mInvoicePriceTV.setText(mCertPrice);

        // Every value shown comes from the intent, so the loading image is hidden and the form and
        // button are revealed at once.
        mLoadingIV.setVisibility(View.GONE);
        mBuyLL.setVisibility(View.VISIBLE);
        mOKBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the double-click check, so even an ignored repeat tap
        // closes it.
        hideKeyBoard();
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        // The two id checks are separate ifs, but a view has a single id, so at most one branch
        // runs per tap.
        if (v.getId() == R.id.order_invoice_more_ll) {
            if (mIsOpenMoreInfo) {
                mIsOpenMoreInfo = false;
                mMoreInfoLL.setVisibility(View.GONE);
                mMoreIV.setBackgroundResource(R.mipmap.ico_right_arrow);
            } else {
                mIsOpenMoreInfo = true;
                mMoreInfoLL.setVisibility(View.VISIBLE);
                mMoreIV.setBackgroundResource(R.mipmap.ico_down_arrow);
            }
        }
        if (v.getId() == R.id.cert_buy_ok_btn) {
            // The credit code is upper-cased before checking and sending, so lowercase letters
            // typed by the user are accepted.
            String strLicense = mInvoiceLicenseET.getText().toString().toUpperCase();
            String strEmail = mInvoiceEmailTV.getText().toString();
            String strAddress = mAddressET.getText().toString();
            String strPhone = mPhoneET.getText().toString();
            String strBank = mBankET.getText().toString();
            String strBankAccount = mBankAccountET.getText().toString();

            if (strLicense.isEmpty()) {
                T.showShort("请输入统一社会信用代码");
                return;
            }
            // Length must be between 15 and 20 inclusive: an 18-character code passes, while 14 or
            // 21 characters show the tax_no_tips message.
            if (strLicense.length() < 15 || strLicense.length() > 20) {
                String tax_no_tips = getResources().getString(R.string.tax_no_tips);
                T.showShort(tax_no_tips);
                return;
            }
            // Only the email is required besides the code; address, phone, bank and account may be
            // empty strings and are passed as they are.
            if (strEmail.isEmpty()) {
                T.showShort("请输入接收发票邮箱");
                return;
            }
            // The validated strings are captured by the dialog callback, so later edits to the
            // fields do not change what is paid for. Cancelling does nothing and leaves the form
            // open.
            new PayDialog(this).showPayDlg(new PayDialog.OnPayCallBack() {
                @Override
                public void onPayClick() {
                    if (mIntoType == CERT_BUY_APPLY) {
                        certBuyPay(strLicense, strEmail, strAddress, strPhone, strBank, strBankAccount);
                    } else {
                        certDelayPay(strLicense, strEmail, strAddress, strPhone, strBank, strBankAccount);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void certBuyPay(String license, String email, String address, String phone, String bank, String bankAccount) {
        // The loading indicator is cleared first thing in the callback, so every outcome,
        // including errors, dismisses it.
        startLoading();
        CertService.certBuyPay(mUnitCode, mUserType, license, email, address, phone, bank, bankAccount,
                NetUtil.getIPAddress(this), new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object data) {
                        stopLoading();
                        if (ret != 0) {
                            T.showShort(msg);
                            return;
                        }
                        // The response is treated as usable only if it has a data object with a
                        // non-empty partner id; otherwise a message is shown and no payment
                        // starts.
                        WxPayResponse result = (WxPayResponse) data;
                        if (result.getData() == null) {
                            T.showShort("服务返回数据为空");
                            return;
                        }
                        if (TextUtils.isEmpty(result.getData().getPartnerId())) {
                            T.showShort("支付信息返回为空");
                            return;
                        }
                        PayService.payByWeChat(CertBuyActivity.this, result.getData());

                        //延迟后询问用户是否已完成支付
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                payConfirm("1");
                            }
                        }, 2000);
                    }
                });
    }

    private void certDelayPay(String license, String email, String address, String phone, String bank, String bankAccount) {
        // The current certificate's serial number is looked up by a user id derived from the unit
        // code; when no certificate is found, an empty serial is sent.
        KSCertInfo certInfo = KSCertificate.getInstance().getCertInfo(CertUtil.genCertUserId(mUnitCode));
        String serialNum = "";
        if (certInfo != null) {
            serialNum = certInfo.getCertSn();
        }
        CertService.certDelayPay(mUnitCode, mUserType, serialNum, license, email, address, phone, bank, bankAccount,
                NetUtil.getIPAddress(this), new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object data) {
                        if (ret != 0) {
                            T.showShort(msg);
                            return;
                        }
                        WxPayResponse result = (WxPayResponse) data;
                        if (result.getData() == null) {
                            T.showShort("服务返回数据为空");
                            return;
                        }
                        if (TextUtils.isEmpty(result.getData().getPartnerId())) {
                            T.showShort("支付信息返回为空");
                            return;
                        }
                        PayService.payByWeChat(CertBuyActivity.this, result.getData());

                        //延迟后询问用户是否已完成支付
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // "2" marks the order as a renewal when its status is queried.
                                payConfirm("2");
                            }
                        }, 2000);
                    }
                });
    }

    /**
     * orderType is passed through to getOrderPayStatus. Cancelling closes the activity without
     * querying the server.
     */
    private void payConfirm(final String orderType) {
        new AlertDialog(this).builder()
                .setTitle("确认支付是否已完成")
                .setMessage("如果您已打开微信支付完成，请点击“已完成付款”按钮")
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        T.showShort("取消支付");
                        finishActivity();
                    }
                })
                .setPositiveButton("已完成付款", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOrderPayStatus(orderType);
                    }
                }).show();
    }

    private void getOrderPayStatus(String orderType) {
        startLoading();
        OrderServer.getOrderPayStatus(mUnitCode, orderType,
                new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object data) {
                        stopLoading();
                        if (ret != 0) {
                            T.showShort(msg);
                            return;
                        }
                        OrderPayStatusResponse.OrderPayStatus result = (OrderPayStatusResponse.OrderPayStatus) data;
                        if (result == null) {
                            T.showShort("服务返回数据为空");
                            return;
                        }
                        // Status 0 or 2 means no payment was found, and the activity is closed;
                        // any status other than 0, 1 or 2 only clears the loading indicator.
                        if (result.getPayStatus() == 0 || result.getPayStatus() == 2) {
                            T.showShort("没有查询到支付信息");
                            finishActivity();
                        } else if (result.getPayStatus() == 1) {
                            T.showShort("支付成功");

                            // On success the original intent's tax number is forwarded, not the
                            // possibly edited license text, and this activity is not finished.
                            Intent intent = new Intent(CertBuyActivity.this, CertApplyActivity.class);
                            intent.putExtra("unitCode", mUnitCode);
                            intent.putExtra("unitName", mUnitName);
                            intent.putExtra("taxNo", mTaxNo);
                            startActivity(intent);
                        }
                    }
                });
    }

}
