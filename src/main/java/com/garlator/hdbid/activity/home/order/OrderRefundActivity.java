/*
 * Lets the user submit a refund request for one order. initializeData fills the screen from the
 * extras sent by the order list. The button checks the reason and sends it with the stored order
 * id, and the screen closes only when the server reports success.
 */
package com.garlator.hdbid.activity.home.order;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.util.T;

public class OrderRefundActivity extends BaseActivity implements View.OnClickListener {

    private TextView mOrderNoTV;
    private EditText mRefundReasonET;
    private TextView mRefundOpinionTV;

    private String mOrderId;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_refund);
    }

    @Override
    protected void initializeViews() {
        showTitle("退款申请");
        mOrderNoTV = findViewById(R.id.order_invoice_no_tv);
        mRefundReasonET = findViewById(R.id.order_refund_reason_et);
        mRefundOpinionTV = findViewById(R.id.order_refund_opinion_tv);

        View refundBtn = findViewById(R.id.order_refund_btn);
        refundBtn.setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        // mOrderId is kept in a field because refundApply sends it later, when the button is
        // pressed.
        mOrderId = getIntent().getStringExtra("orderId");
        String orderNo = getIntent().getStringExtra("orderNo");
        String reason = getIntent().getStringExtra("reason");
        String opinion = getIntent().getStringExtra("opinion");
        mOrderNoTV.setText(orderNo);
        // The reason field starts with the earlier reason, so the user edits it rather than
        // retyping it.
        mRefundReasonET.setText(reason);
        mRefundOpinionTV.setText(opinion);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.order_refund_btn) {
            String reason = mRefundReasonET.getText().toString();
            // isEmpty only rejects zero-length text, so a reason made only of spaces is still
            // sent.
            if (TextUtils.isEmpty(reason)) {
                T.showShort("请填写退款原因");
                return;
            }
            refundApply(reason);
        }
    }

    /**
     * 退款申请
     * @param reason 申请原因
     */
    private void refundApply(String reason) {
        startLoading();
        OrderServer.refundApply(mOrderId, reason, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object obj) {
                stopLoading();
                // On failure the screen stays open with the server message so the user can retry.
                // On success the server message is shown and the screen closes.
                if (ret != 0) {
                    T.showShort(msg);
                    return;
                }
                T.showShort(msg);
                finishActivity();
            }
        });
    }
}
