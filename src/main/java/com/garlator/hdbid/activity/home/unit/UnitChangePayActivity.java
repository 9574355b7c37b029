/*
 * Collects invoice details for a unit information change, starts a WeChat payment for it, and then
 * asks the user to confirm the payment. The unit code, name, price and tax number come in through
 * the Intent and fill the form. The OK button validates the input and shows a pay dialog, whose
 * pay action calls changePay. changePay requests payment data, hands it to PayService, and two
 * seconds later opens payConfirm. From there, getOrderPayStatus queries the result and then sends
 * the user back to UnitListActivity.
 */
package com.garlator.hdbid.activity.home.unit;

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
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.PayService;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.NetUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.AlertDialog;
import com.garlator.hdbid.widget.PayDialog;

/**
 * 单位信息变更支付
 */

public class UnitChangePayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The first group of fields is the invoice form that is always shown; mUnitName, mPrice,
     * mUnitCode and mTaxNo hold the Intent extras read in initializeData.
     */
    private LinearLayout mBuyLL;
    private TextView mInvoiceNameTV;
    private EditText mInvoiceLicenseET;
    private TextView mInvoicePriceTV;
    private EditText mInvoiceEmailTV;
    private EditText mInvoiceAddressTV;
    private ImageView mLoadingIV;
    private Button mOKBtn;
    private String mUnitName;
    private String mPrice;
    private String mUnitCode;
    private String mTaxNo;

    /**
     * These fields belong to the optional block with address, phone, bank and bank account, which
     * the order_invoice_more_ll row shows and hides.
     */
    private LinearLayout mMoreInfoLL;
    private ImageView mMoreIV;
    /**
     * Tracks whether the optional block is expanded, so a click on the row knows which way to
     * toggle it and which arrow icon to set.
     */
    private boolean mIsOpenMoreInfo;
    private EditText mAddressET;
    private EditText mPhoneET;
    private EditText mBankET;
    private EditText mBankAccountET;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_change_pay);
        // The activity is registered with ActivityMgr under its local class name so that
        // closeAllActivity can finish it later; onDestroy removes the same key.
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
    }

    @Override
    protected void initializeViews() {
        showTitle("信息变更支付");
        mLoadingIV = (ImageView) findViewById(R.id.order_buy_loading_iv);
        mBuyLL = (LinearLayout) findViewById(R.id.order_buy_ll);
        mInvoiceNameTV = (TextView) findViewById(R.id.order_buy_invoice_name_tv);
        mInvoiceLicenseET = (EditText) findViewById(R.id.order_buy_invoice_license_et);
        mInvoicePriceTV = (TextView) findViewById(R.id.order_buy_invoice_price_tv);
        mInvoiceEmailTV = (EditText) findViewById(R.id.order_buy_invoice_email_et);
        mInvoiceAddressTV = (EditText) findViewById(R.id.order_buy_invoice_address_et);
        mOKBtn = (Button) findViewById(R.id.order_buy_ok_btn);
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
        // Every time data is initialized, the optional block starts out collapsed.
        mIsOpenMoreInfo = false;
        mUnitCode = getIntent().getStringExtra("unitCode");
        mUnitName = getIntent().getStringExtra("unitName");
        mPrice = getIntent().getStringExtra("price");
        mTaxNo = getIntent().getStringExtra("taxNo");
        mInvoiceNameTV.setText(mUnitName);
        // Only the tax number is guarded against a missing extra and replaced with an empty
        // string; the unit name and price are set exactly as received.
        mInvoiceLicenseET.setText(mTaxNo == null ? "" : mTaxNo);
        mInvoicePriceTV.setText(mPrice);

        // The loading image is hidden and the form and button are shown straight away, because no
        // request is made before the user acts.
        mLoadingIV.setVisibility(View.GONE);
        mBuyLL.setVisibility(View.VISIBLE);
        mOKBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before the double-click check, so even a click that is ignored as
        // too fast still hides it.
        hideKeyBoard();
        if (ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }
        if (view.getId() == R.id.order_invoice_more_ll) {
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
        if (view.getId() == R.id.order_buy_ok_btn) {
            // The tax number is upper-cased before it is checked and sent. Its length must be
            // between 15 and 20 characters inclusive: 18 characters pass, while 14 or 21 show the
            // tax_no_tips message.
            final String strTaxNo = mInvoiceLicenseET.getText().toString().toUpperCase();
            final String strEmail = mInvoiceEmailTV.getText().toString();
            final String strAddress = mAddressET.getText().toString();
            final String telphone = mPhoneET.getText().toString();
            final String openBank = mBankET.getText().toString();
            final String bankAccount = mBankAccountET.getText().toString();
            if (strTaxNo.isEmpty()) {
                T.showShort("请输入统一社会信用代码");
                return;
            }
            if (strTaxNo.length() < 15 || strTaxNo.length() > 20) {
                T.showShort(getResources().getString(R.string.tax_no_tips));
                return;
            }
            // An invoice email is required, but the optional address, phone and bank fields are
            // sent as they are, even when empty.
            if (strEmail.isEmpty()) {
                T.showShort("请输入接收发票邮箱");
                return;
            }
            // All values are read into final locals before the dialog opens, so the pay action
            // uses what was typed at the moment of the click. Cancelling the dialog does nothing.
            new PayDialog(UnitChangePayActivity.this).showPayDlg(new PayDialog.OnPayCallBack() {
                @Override
                public void onPayClick() {
                    UnitChangePayActivity.this.changePay(strTaxNo, strEmail, strAddress, telphone, openBank, bankAccount);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void changePay(String strTaxNo, String email, String address, String telphone, String openBank, String bankAccount) {
        // startLoading is matched by the stopLoading call at the start of the callback, so the
        // loading state ends on every result path.
        startLoading();
        // The request also sends this device's IP address from NetUtil together with the unit code
        // and the form values.
        UnitService.unitInfoChangePay(mUnitCode, strTaxNo, email, address, telphone, openBank, bankAccount,
                NetUtil.getIPAddress(UnitChangePayActivity.this), new BaseValueCallBack() {
                    @Override
                    public void onResult(Integer ret, String msg, Object object) {
                        stopLoading();
                        // A nonzero ret means the request failed, and only the server message is
                        // shown.
                        if (ret != 0) {
                            T.showShort(msg);
                        } else {
                            // On success, the object is cast to WxPayResponse. Both a missing data
                            // block and an empty partner id stop the flow before WeChat is
                            // launched.
                            WxPayResponse wxPayResponse = (WxPayResponse) object;
                            if (wxPayResponse.getData() == null) {
                                T.showShort("服务返回数据为空");
                                return;
                            }
                            if (TextUtils.isEmpty(wxPayResponse.getData().getPartnerId())) {
                                T.showShort("支付信息返回为空");
                                return;
                            }
                            PayService.payByWeChat(UnitChangePayActivity.this, wxPayResponse.getData());
                            // After the WeChat payment is started, the confirmation dialog is
                            // posted with a 2000 ms delay on a Handler bound to the looper of the
                            // thread running this callback. The order type "3" is passed through
                            // to the status query.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    payConfirm("3");
                                }
                            }, 2000);
                        }
                    }
                });
    }

    /**
     * 支付确认
     */
    private void payConfirm(final String orderType) {
        // Cancel clears UnitMgr's unit list, opens UnitListActivity and then closes every activity
        // registered with ActivityMgr. "Payment completed" checks the order status first.
        new AlertDialog(UnitChangePayActivity.this).builder().
                setTitle("确认支付是否已完成").
                setMessage("如果您已打开微信支付完成，请点击“已完成付款”按钮").
                setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        T.showShort("取消支付");
                        UnitMgr.getInstance().clearUnitList();
                        Intent intent = new Intent(UnitChangePayActivity.this, UnitListActivity.class);
                        startActivity(intent);
                        ActivityMgr.getInstance().closeAllActivity();
                    }
                }).
                setPositiveButton("已完成付款", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOrderPayStatus(orderType);
                    }
                }).show();
    }


    /**
     * 查看支付结果
     */
    private void getOrderPayStatus(String orderType) {
        startLoading();
        // The status is looked up by the same unit code that was used for the payment request,
        // together with the given order type.
        OrderServer.getOrderPayStatus(mUnitCode, orderType, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                stopLoading();
                // A failed query shows the server message but still falls through to the
                // navigation below.
                if (ret != 0) {
                    T.showShort(msg);
                } else {
                    OrderPayStatusResponse.OrderPayStatus data = (OrderPayStatusResponse.OrderPayStatus) object;
                    // A null result returns early, which skips the navigation, so the user stays
                    // on this screen.
                    if (data == null) {
                        T.showShort("服务返回数据为空");
                        return;
                    }
                    // Status 0 or 2 shows "no payment information found", status 1 shows the
                    // server message, and any other value shows nothing.
                    if (data.getPayStatus() == 0 || data.getPayStatus() == 2)
                        T.showShort("没有查询到支付信息");
                    else if (data.getPayStatus() == 1)
                        T.showShort(msg);
                }
                // Reached both after a failed query and after any non-null result: the unit list
                // is cleared, UnitListActivity is opened, and the registered activities are
                // closed.
                UnitMgr.getInstance().clearUnitList();
                Intent intent = new Intent(UnitChangePayActivity.this, UnitListActivity.class);
                startActivity(intent);
                ActivityMgr.getInstance().closeAllActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry that setContentView registered, so ActivityMgr does not keep this
        // finished activity.
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
