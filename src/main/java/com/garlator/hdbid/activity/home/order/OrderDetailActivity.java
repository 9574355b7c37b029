/*
 * Shows one order's details, fetched by id from OrderServer. initializeData reads the "orderId"
 * intent extra and starts getOrderDetail, which spins the loading image while the request runs.
 * Its callback either toasts the server message and closes the screen, or fills the text views and
 * reveals the order layout. The callback writes to the views bound in initializeViews, so those
 * must be bound before the request starts.
 */
package com.garlator.hdbid.activity.home.order;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.OrderDetailResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.util.T;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {

    /* 订单id */
    private String mOrderId;

    private ImageView mLoadingIV;

    /**
     * Made visible only after a successful response has filled the fields.
     */
    private LinearLayout mOrderLL;

    private TextView mOrderSnTV, mUnitNameTV, mOrderTypeTV, mOrderPriceTV, mUnitLicenseTV, mEmailTV;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_detail);
    }

    @Override
    protected void initializeViews() {
        showTitle("订单详情");
        mLoadingIV = (ImageView) findViewById(R.id.order_detail_loading_iv);
        mOrderLL = (LinearLayout) findViewById(R.id.order_detail_ll);
        mOrderSnTV = (TextView) findViewById(R.id.order_detail_sn_tv);
        mUnitNameTV = (TextView) findViewById(R.id.order_detail_unit_name_tv);
        mOrderTypeTV = (TextView) findViewById(R.id.order_detail_type_tv);
        mOrderPriceTV = (TextView) findViewById(R.id.order_detail_price_tv);
        mUnitLicenseTV = (TextView) findViewById(R.id.order_detail_license_tv);
        mEmailTV = (TextView) findViewById(R.id.order_detail_email_tv);
    }

    @Override
    protected void initializeData() {
        // Null when the launching intent has no "orderId" extra; the value is passed to
        // OrderServer as it is.
        mOrderId = getIntent().getStringExtra("orderId");

        getOrderDetail();
    }

    // 获取订单详情
    private void getOrderDetail() {
        // The rotation keeps running until the callback clears it, whatever the result.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        mLoadingIV.startAnimation(operatingAnim);
        mLoadingIV.setVisibility(View.VISIBLE);
        OrderServer.getOrderDetail(mOrderId, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);

                // Any non-zero ret is an error: the server message is toasted and the screen
                // closes, so the details layout is never revealed on this path.
                if (ret != 0) {
                    T.showShort(msg);
                    finish();
                    return;
                }

                // On success the third callback argument is expected to be an OrderDetail; any
                // other type would fail this cast.
                OrderDetailResponse.OrderDetail orderDetail = (OrderDetailResponse.OrderDetail) object;

                mOrderSnTV.setText(orderDetail.getOrderNo());
                mUnitNameTV.setText(orderDetail.getEntName());

                Integer orderType = orderDetail.getOrderType();
                // Codes 1 to 4 map to the apply, renew, change-info and transfer labels; any other
                // code, for example 7, shows "未知类型[7]".
                if (orderType == 1) {
                    mOrderTypeTV.setText("证书申请");
                } else if (orderType == 2) {
                    mOrderTypeTV.setText("证书续订");
                } else if (orderType == 3) {
                    mOrderTypeTV.setText("信息变更");
                } else if (orderType == 4) {
                    mOrderTypeTV.setText("证书转赠");
                } else {
                    mOrderTypeTV.setText("未知类型[" + orderDetail.getOrderType() + "]");
                }

                mOrderPriceTV.setText(orderDetail.getPrice());
                mUnitLicenseTV.setText(orderDetail.getTaxNo());
                mEmailTV.setText(orderDetail.getEmail());

                mOrderLL.setVisibility(View.VISIBLE);
            }
        });
    }
}
