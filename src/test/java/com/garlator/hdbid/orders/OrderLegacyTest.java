/*
 * Drives the order list screen and the screens its rows open against the in-process test server.
 * Each test logs in, seeds unit A's orders through the order helper of OrdersTestBase, and opens
 * OrderListActivity by intent. It then waits for rows with row() and checks a row's button label,
 * the next started intent, or what the opened screen shows. Orders live on the shared server
 * object, so a test can change an order's fields right after creating it and the list shows the
 * new values when it loads.
 */
package com.garlator.hdbid.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.home.order.OrderDetailActivity;
import com.garlator.hdbid.activity.home.order.OrderInvoiceActivity;
import com.garlator.hdbid.activity.home.order.OrderListActivity;
import com.garlator.hdbid.activity.home.order.OrderPayActivity;
import com.garlator.hdbid.activity.home.order.OrderRefundActivity;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.server.OrdersApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The legacy order list that nothing starts, and the OrderDetailActivity it opens. */
public class OrderLegacyTest extends OrdersTestBase {

    /**
     * Reads the caption of a row's action button; the routing tests use it to tell which status a
     * row took.
     */
    private static String label(View row) {
        return ((Button) row.findViewById(R.id.order_item_btn)).getText().toString();
    }

    @Test
    public void rowsRouteByStatus() {
        loginZhang();
        // Rows come newest first: the unpaid type 3 order made last is row 0, the paid type 1
        // order is row 1, and this paid type 2 order is row 2, as the assertions below show.
        OrdersApi.Order done = order(2, true);
        server.orders.certIssued(UNIT_A, "2025-01-01 00:00:00", "2026-01-01 00:00:00");
        OrdersApi.Order paid = order(1, true);
        order(3, false);
        OrderListActivity a = open(OrderListActivity.class, intent(OrderListActivity.class));
        assertEquals("去支付", label(row(a, R.id.order_list_rv, 0)));
        assertEquals(View.VISIBLE, row(a, R.id.order_list_rv, 0).findViewById(R.id.order_item_time_iv).getVisibility());
        assertEquals("去下载", label(row(a, R.id.order_list_rv, 1)));
        assertEquals("去开票", label(row(a, R.id.order_list_rv, 2)));

        // getNextStartedActivity consumes the recorded start, so each click is checked right after
        // it and the refund and invoice checks see their own intents.
        row(a, R.id.order_list_rv, 1).findViewById(R.id.order_item_btn).performClick();
        assertEquals(CertApplyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        row(a, R.id.order_list_rv, 1).findViewById(R.id.order_item_refund).performClick();
        Intent refund = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderRefundActivity.class.getName(), refund.getComponent().getClassName());
        // The refund screen gets only the order id, as a string extra.
        assertEquals(paid.orderId, refund.getStringExtra("orderId"));

        // The invoice screen gets the whole order
        row(a, R.id.order_list_rv, 2).findViewById(R.id.order_item_btn).performClick();
        Intent inv = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderInvoiceActivity.class.getName(), inv.getComponent().getClassName());
        assertEquals(done.orderId, ((OrderListResponse.OrderInfo) inv.getSerializableExtra("orderInfo")).getOrderId());
        OrderInvoiceActivity screen = open(OrderInvoiceActivity.class, inv);
        // The invoice screen shows the order number taken from the passed OrderInfo.
        assertEquals(done.orderNo, ((TextView) screen.findViewById(R.id.order_invoice_no_tv)).getText().toString());
    }

    @Test
    public void unpaidRowPaysInMiniProgram() {
        loginZhang();
        order(3, false);
        OrderListActivity a = open(OrderListActivity.class, intent(OrderListActivity.class));
        row(a, R.id.order_list_rv, 0).findViewById(R.id.order_item_btn).performClick();
        // The pay dialog may not exist right after the click, so the test waits until it is there
        // with its confirm button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pay_ok_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_ok_btn).performClick();
        confirmPaid();
        // The order was never marked paid on the server, so the payment query finds nothing and
        // the screen says so.
        waitForToast("没有查询到支付信息");
    }

    @Test
    public void failedLoadShowsMessage() {
        login(ZHANG);
        // Replacing the token after login makes the server reject the list request, which gives
        // the session-expired text in the tip view.
        SPMgr.setUserToken("unknown");
        OrderListActivity a = open(OrderListActivity.class, intent(OrderListActivity.class));
        TextView tip = a.findViewById(R.id.order_list_tip_iv);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("登录已失效，请重新登录", tip.getText().toString());
        // The loading view is hidden again once the error shows.
        assertEquals(View.GONE, a.findViewById(R.id.order_list_loading_iv).getVisibility());
    }

    @Test
    public void refundedRowOpensDetail() {
        loginZhang();
        OrdersApi.Order o = order(2, true);
        // Setting payStatus to "2" on the server's order object is enough for the list to give the
        // row the detail label.
        o.payStatus = "2";
        OrderListActivity a = open(OrderListActivity.class, intent(OrderListActivity.class));
        assertEquals("详情", label(row(a, R.id.order_list_rv, 0)));
        row(a, R.id.order_list_rv, 0).findViewById(R.id.order_item_btn).performClick();
        OrderDetailActivity d = open(OrderDetailActivity.class, shadowOf(a).getNextStartedActivity());
        waitFor(() -> d.findViewById(R.id.order_detail_ll).getVisibility() == View.VISIBLE);
        assertEquals(o.orderNo, ((TextView) d.findViewById(R.id.order_detail_sn_tv)).getText().toString());
        // Type 2 shows as 证书续订; the price and e-mail are the seed values of the order helper.
        assertEquals("证书续订", ((TextView) d.findViewById(R.id.order_detail_type_tv)).getText().toString());
        assertEquals("300", ((TextView) d.findViewById(R.id.order_detail_price_tv)).getText().toString());
        assertEquals("a@b.cn", ((TextView) d.findViewById(R.id.order_detail_email_tv)).getText().toString());
    }

    @Test
    public void unknownOrderClosesDetail() {
        loginZhang();
        OrdersApi.Order o = order(1, false);
        // The order belongs to unit A, and removing LI from unit A after logging LI in puts it out
        // of the viewer's reach.
        login(LI);
        server.units.removeMember(LI, UNIT_A);
        OrderDetailActivity d = open(OrderDetailActivity.class, intent(OrderDetailActivity.class).putExtra("orderId", o.orderId));
        waitForToast("订单不存在");
        assertTrue(d.isFinishing());
        assertEquals(View.GONE, d.findViewById(R.id.order_detail_ll).getVisibility());
    }

    @Test
    public void payScreenShowsItsTitle() {
        // The intent carries no extras; only the title is checked.
        OrderPayActivity a = open(OrderPayActivity.class, intent(OrderPayActivity.class));
        assertEquals("订单支付", ((TextView) a.findViewById(R.id.base_title_tv)).getText().toString());
    }
}
