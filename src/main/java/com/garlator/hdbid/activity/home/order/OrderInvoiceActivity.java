/*
 * Lets the user request an invoice for an order passed in the "orderInfo" intent extra.
 * initializeData copies the order into read-only labels and pre-fills the tax number and email. It
 * makes the input fields editable only when the invoice status is "1". onClick either toggles the
 * optional details panel or validates the form and hands it to makeOrderInvoice. That method calls
 * OrderServer and shows a result dialog that closes the screen. mOrderId and mIsOpenMoreInfo are
 * the state shared between these steps.
 */
package com.garlator.hdbid.activity.home.order;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.SuccessAlertDialog;

/**
 * 开票
 */
public class OrderInvoiceActivity extends BaseActivity implements View.OnClickListener {

    private TextView mOrderNOTV, mOrderPaymentTV, mUnitNameTV, mOrderPriceTV, orderInvoiceStateTV;

    private EditText mUnitNumberET, mEmailET, mAddressET, mPhoneET, mBankET, mBankAccountET;

    private ImageView mMoreIV;

    private LinearLayout mMoreInfoLL;

    /**
     * Mirrors whether mMoreInfoLL is shown; onClick flips both together, so they must always be
     * changed as a pair.
     */
    private boolean mIsOpenMoreInfo;

    /* 订单id */
    private String mOrderId;

    private OrderListResponse.OrderInfo orderInfo = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_invoice);
    }

    @Override
    protected void initializeViews() {
        showTitle("开票");

        mOrderNOTV = (TextView) findViewById(R.id.order_invoice_no_tv);
        mOrderPaymentTV = (TextView) findViewById(R.id.order_invoice_payment_tv);
        mUnitNameTV = (TextView) findViewById(R.id.order_invoice_name_tv);
        mUnitNumberET = (EditText) findViewById(R.id.order_invoice_number_et);
        mOrderPriceTV = (TextView) findViewById(R.id.order_invoice_price_tv);
        orderInvoiceStateTV = (TextView) findViewById(R.id.order_invoice_state_tv);
        mEmailET = (EditText) findViewById(R.id.order_invoice_email_et);
        mMoreIV = (ImageView) findViewById(R.id.order_invoice_more_iv);
        mMoreInfoLL = (LinearLayout) findViewById(R.id.order_invoice_more_info_ll);
        mAddressET = (EditText) findViewById(R.id.order_invoice_addr_et);
        mPhoneET = (EditText) findViewById(R.id.order_invoice_phone_et);
        mBankET = (EditText) findViewById(R.id.order_invoice_bank_et);
        mBankAccountET = (EditText) findViewById(R.id.order_invoice_bank_account_et);

        findViewById(R.id.order_invoice_ll).setOnClickListener(this);
        findViewById(R.id.order_invoice_more_ll).setOnClickListener(this);
        findViewById(R.id.order_invoice_btn).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {

        // The optional details panel starts collapsed, matching mIsOpenMoreInfo being false.
        mIsOpenMoreInfo = false;
        mMoreInfoLL.setVisibility(View.GONE);

        orderInfo = (OrderListResponse.OrderInfo) getIntent().getSerializableExtra("orderInfo");

        if (orderInfo != null) {
            mOrderId = orderInfo.getOrderId();
            mOrderNOTV.setText(orderInfo.getOrderNo());
            mUnitNameTV.setText(orderInfo.getEntName());
            mOrderPriceTV.setText(orderInfo.getPrice());

            // A null or empty tax number becomes "", so the field always gets a non-null string.
            String taxNum = "";
            if (!TextUtils.isEmpty(orderInfo.getTaxNo())) {
                taxNum = orderInfo.getTaxNo();
            }
            mUnitNumberET.setText(taxNum);

            mEmailET.setText(orderInfo.getEmail());

            // Only "1" counts as paid, shown in black; any other value shows as unpaid in red.
            if ("1".equals(orderInfo.getPayStatus())) {
                mOrderPaymentTV.setText("已支付");
                mOrderPaymentTV.setTextColor(getResources().getColor(R.color.font_black));
            } else {
                mOrderPaymentTV.setText("未支付");
                mOrderPaymentTV.setTextColor(getResources().getColor(R.color.red));
            }

            // Status "1" (not yet invoiced) makes all six input fields editable by touch. Any
            // other status leaves them showing their values with no cursor and no touch focus.
            if ("1".equals(orderInfo.getInvoiceStatus())) {
                mUnitNumberET.setFocusableInTouchMode(true);
                mUnitNumberET.setCursorVisible(true);
                mEmailET.setFocusableInTouchMode(true);
                mEmailET.setCursorVisible(true);
                mAddressET.setFocusableInTouchMode(true);
                mAddressET.setCursorVisible(true);
                mPhoneET.setFocusableInTouchMode(true);
                mPhoneET.setCursorVisible(true);
                mBankET.setFocusableInTouchMode(true);
                mBankET.setCursorVisible(true);
                mBankAccountET.setFocusableInTouchMode(true);
                mBankAccountET.setCursorVisible(true);
            } else {
                mUnitNumberET.setFocusableInTouchMode(false);
                mUnitNumberET.setCursorVisible(false);
                mEmailET.setFocusableInTouchMode(false);
                mEmailET.setCursorVisible(false);
                mAddressET.setFocusableInTouchMode(false);
                mAddressET.setCursorVisible(false);
                mPhoneET.setFocusableInTouchMode(false);
                mPhoneET.setCursorVisible(false);
                mBankET.setFocusableInTouchMode(false);
                mBankET.setCursorVisible(false);
                mBankAccountET.setFocusableInTouchMode(false);
                mBankAccountET.setCursorVisible(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click. order_invoice_ll has no case below, so tapping it
        // only dismisses the keyboard.
        hideKeyBoard();

        switch (v.getId()) {
            // Toggles the optional address, phone and bank fields, swapping the arrow icon between
            // right (collapsed) and down (expanded).
            case R.id.order_invoice_more_ll:
                // 详细信息
                if (mIsOpenMoreInfo) {
                    mIsOpenMoreInfo = false;
                    mMoreInfoLL.setVisibility(View.GONE);
                    mMoreIV.setBackgroundResource(R.mipmap.ico_right_arrow);
                } else {
                    mIsOpenMoreInfo = true;
                    mMoreInfoLL.setVisibility(View.VISIBLE);
                    mMoreIV.setBackgroundResource(R.mipmap.ico_down_arrow);
                }

                break;

            case R.id.order_invoice_btn:

                // A tap that ButtonUtil reports as a fast repeat is ignored, so a rapid second tap
                // does not submit again.
                if (ButtonUtil.isFastDoubleClick()) {
                    return;
                }

                String orderId = mOrderId;
                // The tax number is upper-cased before it is checked and sent, so "ab12" goes out
                // as "AB12". The other fields are sent as typed and may be empty.
                String taxNo = mUnitNumberET.getText().toString().toUpperCase();
                String email = mEmailET.getText().toString();
                String addr = mAddressET.getText().toString();
                String phone = mPhoneET.getText().toString();
                String bank = mBankET.getText().toString();
                String bankAccount = mBankAccountET.getText().toString();

                if (taxNo.isEmpty()) {
                    T.showShort("请输入统一社会信用代码");
                    return;
                }
                // The length must be 15 to 20 characters inclusive: 18 passes, while 14 or 21
                // shows the tax_no_tips message. Only the tax number and email are required. The
                // checks run in this order and stop at the first failure.
                if (taxNo.length() < 15 || taxNo.length() > 20) {
                    T.showShort(getResources().getString(R.string.tax_no_tips));
                    return;
                }
                if (email.isEmpty()) {
                    T.showShort("请输入接收发票的邮箱");
                    return;
                }

                makeOrderInvoice(orderId, taxNo, email, addr, phone, bank, bankAccount);
                break;
        }
    }

    // 开票
    public void makeOrderInvoice(String orderId, String taxNo, String email, String addr, String phone, String bank, String bankAccount) {
        startLoading();

        OrderServer.makeOrderInvoice(orderId, taxNo, email, addr, phone, bank, bankAccount, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String msg) {
                // Loading stops before either dialog appears, on success and failure alike.
                stopLoading();
                if (ret == 0) {
                    new SuccessAlertDialog(OrderInvoiceActivity.this, "开票成功\n发票已发送到您的邮箱\n请注意查收",
                            R.color.font_main, true, new SuccessAlertDialog.CommonDialogCallBack() {
                        @Override
                        public void onResult(boolean isEnsure) {
                            finishActivity();
                        }
                    }).show();

                } else {
                    new SuccessAlertDialog(OrderInvoiceActivity.this, msg, R.color.font_gray,
                            false, new SuccessAlertDialog.CommonDialogCallBack() {
                        @Override
                        public void onResult(boolean isEnsure) {
                            finishActivity();
                        }
                    }).show();
                }
            }
        });
    }
}
