/*
 * Shows an order's details from an OrderInfo passed in the "orderInfo" intent extra, with no
 * network request. initializeViews binds the text views and initializeData fills them, so binding
 * must come first. If the extra is missing, nothing is filled. Empty string fields show the
 * placeholder "暂无" instead of blank text.
 */
package com.garlator.hdbid.activity.home.order;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.OrderListResponse;

public class OrderDetailNewActivity extends BaseActivity {

    private ImageView mLoadingIV;

    private LinearLayout mOrderLL;

    private TextView tvUnitName,
            tvOrderNo,
            tvOrderType,
            tvCertPrice,
            tvApplyTime,
            tvPayTime,
            tvDownTime,
            tvCertPeriod,
            tvInvoiceState;

    /**
     * Deserialized from the intent; null when the caller sent no "orderInfo" extra.
     */
    private OrderListResponse.OrderInfo orderInfo = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_detail_new);
    }

    @Override
    protected void initializeViews() {
        showTitle("订单详情");
        mLoadingIV = (ImageView) findViewById(R.id.order_detail_loading_iv);
        mOrderLL = (LinearLayout) findViewById(R.id.order_detail_ll);

        tvUnitName        = (TextView) findViewById(R.id.order_detail_unit_name_tv);
        tvOrderNo         = (TextView) findViewById(R.id.order_detail_sn_tv);
        tvOrderType       = (TextView) findViewById(R.id.order_detail_type_tv);
        tvCertPrice       = (TextView) findViewById(R.id.order_detail_price_tv);
        tvApplyTime       = (TextView) findViewById(R.id.order_detail_apply_time_tv);
        tvPayTime         = (TextView) findViewById(R.id.order_detail_pay_time_tv);
        tvDownTime        = (TextView) findViewById(R.id.order_detail_down_time_tv);
        tvCertPeriod      = (TextView) findViewById(R.id.order_detail_period_tv);
        tvInvoiceState    = (TextView) findViewById(R.id.order_detail_invoice_state_tv);
    }

    @Override
    protected void initializeData() {

        orderInfo = (OrderListResponse.OrderInfo) getIntent().getSerializableExtra("orderInfo");

        if (orderInfo != null) {
            tvUnitName.setText(TextUtils.isEmpty(orderInfo.getEntName()) ? "暂无" : orderInfo.getEntName());
            tvOrderNo.setText(TextUtils.isEmpty(orderInfo.getOrderNo()) ? "暂无" : orderInfo.getOrderNo());

            // Codes 1 to 3 get their own labels; every other value, 4 included, falls through to
            // the transfer label.
            Integer orderType = orderInfo.getOrderType();
            if (orderType == 1) {
                tvOrderType.setText("证书申请");
            } else if (orderType == 2) {
                tvOrderType.setText("证书续费");
            } else if (orderType == 3) {
                tvOrderType.setText("信息变更");
            } else {
                tvOrderType.setText("证书转增");
            }

            // The yuan suffix is added only to a non-empty price, so "200" shows as "200元", while
            // an empty price shows just the placeholder.
            tvCertPrice.setText(TextUtils.isEmpty(orderInfo.getPrice()) ? "暂无" : orderInfo.getPrice() + "元");
            tvApplyTime.setText(TextUtils.isEmpty(orderInfo.getInsertTime()) ? "暂无" : orderInfo.getInsertTime());
            tvPayTime.setText(TextUtils.isEmpty(orderInfo.getPayDate()) ? "暂无" : orderInfo.getPayDate());
            tvDownTime.setText(TextUtils.isEmpty(orderInfo.getNotBefore()) ? "暂无" : orderInfo.getNotBefore());
            tvCertPeriod.setText(TextUtils.isEmpty(orderInfo.getUserDate()) ? "暂无" : orderInfo.getUserDate());
            // Only the string "1" means not yet invoiced, shown in red; any other value, null
            // included, reads as issued in the normal black font.
            if ("1".equals(orderInfo.getInvoiceStatus())) {
                tvInvoiceState.setText("未开具");
                tvInvoiceState.setTextColor(getResources().getColor(R.color.red));
            } else {
                tvInvoiceState.setText("已开具");
                tvInvoiceState.setTextColor(getResources().getColor(R.color.font_black));
            }

        }
    }
}
