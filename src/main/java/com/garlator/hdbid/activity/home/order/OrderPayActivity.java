/*
 * Shows the order payment screen: it sets the layout and the title and loads no data.
 */
package com.garlator.hdbid.activity.home.order;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;

public class OrderPayActivity extends BaseActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_pay);
    }

    @Override
    protected void initializeViews() {
        showTitle("订单支付");
    }

    @Override
    protected void initializeData() {

    }
}
