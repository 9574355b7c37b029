package com.garlator.hdbid.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.home.order.OrderDetailNewActivity;
import com.garlator.hdbid.activity.home.order.OrderInvoiceActivity;
import com.garlator.hdbid.activity.home.order.OrderListNewActivity;
import com.garlator.hdbid.activity.home.order.OrderRefundActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.server.OrdersApi;
import com.garlator.hdbid.util.CertUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The tabbed order centre and the screens its rows open. */
public class OrderCentreTest extends OrdersTestBase {

    private OrderListNewActivity centre() {
        // Each call opens a new centre instance, so a test can see fresh lists after changing
        // server data.
        OrderListNewActivity a = open(OrderListNewActivity.class, intent(OrderListNewActivity.class));
        later();
        return a;
    }

    /** Shows the tab and waits for its list to load. */
    private void tab(OrderListNewActivity a, int radioId) {
        // Clicking the radio selects the matching page.
        a.findViewById(radioId).performClick();
        later();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensCentreWithTodoRows() {
        loginZhang();
        // order(1, false) adds an unpaid order, shown as "证书申请" at 300元. Orders created with 2
        // show as "证书续费".
        order(1, false);
        MainActivity main = open(MainActivity.class, intent(MainActivity.class).putExtra("intoType", 0));
        main.findViewById(R.id.home_order_fl).performClick();
        // The home button only has to start the centre; the rows are checked on a separately
        // opened instance.
        Intent next = waitForStarted(main);
        assertEquals(OrderListNewActivity.class.getName(), next.getComponent().getClassName());

        OrderListNewActivity a = centre();
        View row = row(a, R.id.rv_order_todo, 0);
        assertEquals(NAME_A, text(row, R.id.item_tv_ent_name));
        assertEquals("证书申请", text(row, R.id.item_tv_order_type));
        assertEquals("300元", text(row, R.id.item_tv_order_coast));
        assertEquals("未支付", text(row, R.id.item_tv_order_payment));
        // An unpaid row offers pay and hides refund.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_btn_order_pay).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_btn_order_refund).getVisibility());
    }

    @Test
    public void tabsFollowRadiosAndEmptyListShowsTip() {
        loginZhang();
        order(1, true);
        OrderListNewActivity a = centre();
        tab(a, R.id.rb_orderDone);
        // The done radio selects ViewPager2 item 2.
        assertEquals(2, ((androidx.viewpager2.widget.ViewPager2) a.findViewById(R.id.vp)).getCurrentItem());
        waitFor(() -> tip(a, R.id.rv_order_done).getVisibility() == View.VISIBLE);
        // A paid order with no issued certificate does not appear on the done page, so its tip
        // shows "暂无订单".
        assertEquals("暂无订单", tip(a, R.id.rv_order_done).getText().toString());

        SPMgr.setUserToken("unknown");
        OrderListNewActivity b = centre();
        TextView tip = tip(b, R.id.rv_order_todo);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        // When loading fails, the page tip shows the server's error message.
        assertEquals("登录已失效，请重新登录", tip.getText().toString());
    }

    /** The tip of the page that holds the list (each page has its own). */
    private static TextView tip(OrderListNewActivity a, int listId) {
        // Every page has its own tip with the same id, and a search from the activity would stop
        // at the first match. Going two parents up from the list reaches that page's root, so the
        // search finds the right tip.
        return ((View) a.findViewById(listId).getParent().getParent()).findViewById(R.id.order_list_tip_iv);
    }

    /** 李华's orders of unit A show on each page; once 张明 has left the unit, a refresh empties each page. */
    @Test
    public void emptyRefreshClearsEarlierRows() {
        loginZhang();
        // LI's type-1 order is paid and its certificate issued; a type-2 order stays unpaid. Each
        // page then has at least one row for unit A.
        OrdersApi.Order paid = server.orders.unpaidOrder(server.state.user(LI), UNIT_A, NAME_A, 1, null, 2, UNIT_A, "a@b.cn");
        server.orders.setPaid(paid.orderNo);
        server.orders.certIssued(UNIT_A, "2025-01-01 00:00:00", "2026-01-01 00:00:00");
        server.orders.unpaidOrder(server.state.user(LI), UNIT_A, NAME_A, 2, null, 2, UNIT_A, "a@b.cn");
        OrderListNewActivity a = centre();
        int[][] pages = {{R.id.rb_orderTodo, R.id.rv_order_todo}, {R.id.rb_orderInvoice, R.id.rv_order_invoice},
                {R.id.rb_orderDone, R.id.rv_order_done}};
        for (int[] page : pages) {
            tab(a, page[0]);
            // The first row of each page is read before the removal.
            row(a, page[1], 0);
        }
        // Removing ZHANG from UNIT_A makes every refreshed list come back empty.
        server.units.removeMember(ZHANG, UNIT_A);
        for (int[] page : pages) {
            tab(a, page[0]);
            // Both conditions must hold, so a page that shows the tip but keeps rows from before
            // the refresh still fails.
            waitFor(() -> count(a, page[1]) == 0 && tip(a, page[1]).getVisibility() == View.VISIBLE);
            assertEquals("暂无订单", tip(a, page[1]).getText().toString());
        }
    }

    @Test
    public void payUnpaidOrderFindsNoPayment() {
        loginZhang();
        order(1, false);
        OrderListNewActivity a = centre();
        row(a, R.id.rv_order_todo, 0).findViewById(R.id.item_btn_order_pay).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CertBuyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UNIT_A, next.getStringExtra("unitCode"));
        assertEquals("300", next.getStringExtra("certPrice"));
        // Paying starts CertBuyActivity with unitCode, the price as the string "300", and intoType
        // 1.
        assertEquals(1, next.getIntExtra("intoType", 0));

        CertBuyActivity buy = open(CertBuyActivity.class, next);
        ((EditText) buy.findViewById(R.id.cert_buy_invoice_email_et)).setText("pay@b.cn");
        buy.findViewById(R.id.cert_buy_ok_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_ok_btn).performClick();
        // The order was never marked paid on the server, so the payment query finds nothing.
        confirmPaid();
        waitForToast("没有查询到支付信息");
    }

    @Test
    public void paidOrderOpensCertDownload() {
        loginZhang();
        order(1, true);
        OrderListNewActivity a = centre();
        View row = row(a, R.id.rv_order_todo, 0);
        assertEquals("已支付", text(row, R.id.item_tv_order_payment));
        assertEquals(View.GONE, row.findViewById(R.id.item_btn_order_pay).getVisibility());
        row.findViewById(R.id.item_btn_cert_download).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CertApplyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NAME_A, next.getStringExtra("unitName"));
        assertEquals(UNIT_A, next.getStringExtra("taxNo"));

        // Downloading there (PIN twice) finishes the order; a later paid renewal shows no download button.
        CertApplyActivity apply = open(CertApplyActivity.class, next);
        apply.findViewById(R.id.cert_apply_submit_tv).performClick();
        // The same PIN is typed on two successive dialogs. The test then waits until CertUtil
        // reports a non-empty certificate serial for UNIT_A.
        pin("135790");
        pin("135790");
        waitFor(() -> !CertUtil.getCertSn(UNIT_A).isEmpty());
        order(2, true);
        View renewal = row(centre(), R.id.rv_order_todo, 0);
        assertEquals("证书续费", text(renewal, R.id.item_tv_order_type));
        // A paid renewal offers refund but no download button.
        assertEquals(View.VISIBLE, renewal.findViewById(R.id.item_btn_order_refund).getVisibility());
        assertEquals(View.GONE, renewal.findViewById(R.id.item_btn_cert_download).getVisibility());
    }

    /** Types a six-digit PIN on the latest PIN dialog. */
    private static void pin(String digits) {
        // Idling first lets the PIN dialog be shown before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView gv = ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_gv);
        for (char c : digits.toCharArray()) {
            // '1' to '9' map to grid positions 0 to 8 and '0' to position 10, so "135790" clicks
            // 0, 2, 4, 6, 8 and 10; no digit uses position 9.
            int pos = c == '0' ? 10 : c - '1';
            // The clicked view is passed as null, and the id equals the position.
            gv.performItemClick(null, pos, pos);
        }
        // Idling afterwards lets the dialog act on the typed digits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doneRowShowsDetailWithoutRequest() {
        loginZhang();
        OrdersApi.Order o = order(1, true);
        // Issuing the certificate moves the order to the done page and sets its download time and
        // period.
        server.orders.certIssued(UNIT_A, "2025-01-01 00:00:00", "2026-01-01 00:00:00");
        OrderListNewActivity a = centre();
        tab(a, R.id.rb_orderDone);
        View row = row(a, R.id.rv_order_done, 0);
        assertEquals("2026-01-01 00:00:00", text(row, R.id.item_tv_order_cert_period));
        assertEquals("未开具", text(row, R.id.item_tv_order_invoice_state));
        row.findViewById(R.id.item_btn_order_refund).performClick();
        // The refund refusal is asserted right after the click, with no wait, and matched by
        // substring.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("证书已下载，不能办理退款申请"));
        row.findViewById(R.id.item_btn_order_detail).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        OrderDetailNewActivity d = open(OrderDetailNewActivity.class, next);
        assertEquals(o.orderNo, ((TextView) d.findViewById(R.id.order_detail_sn_tv)).getText().toString());
        assertEquals("300元", ((TextView) d.findViewById(R.id.order_detail_price_tv)).getText().toString());
        assertEquals("2025-01-01 00:00:00", ((TextView) d.findViewById(R.id.order_detail_down_time_tv)).getText().toString());
        // The period drops the time part of both dates and joins them with " 至 ".
        assertEquals("2025-01-01 至 2026-01-01", ((TextView) d.findViewById(R.id.order_detail_period_tv)).getText().toString());
    }

    @Test
    public void emptyValuesShowNone() {
        // Empty orderNo and price show "暂无". orderType 2 shows the renewal label and invoiceStatus
        // "2" shows "已开具".
        OrderListResponse.OrderInfo info = new com.google.gson.Gson().fromJson(
                "{\"orderNo\":\"\",\"orderType\":2,\"price\":\"\",\"invoiceStatus\":\"2\",\"status\":\"2\"}",
                OrderListResponse.OrderInfo.class);
        OrderDetailNewActivity d = open(OrderDetailNewActivity.class,
                intent(OrderDetailNewActivity.class).putExtra("orderInfo", info));
        assertEquals("暂无", ((TextView) d.findViewById(R.id.order_detail_sn_tv)).getText().toString());
        assertEquals("暂无", ((TextView) d.findViewById(R.id.order_detail_price_tv)).getText().toString());
        assertEquals("证书续费", ((TextView) d.findViewById(R.id.order_detail_type_tv)).getText().toString());
        assertEquals("已开具", ((TextView) d.findViewById(R.id.order_detail_invoice_state_tv)).getText().toString());
    }

    @Test
    public void refundPaidOrder() {
        loginZhang();
        OrdersApi.Order o = order(1, true);
        OrderListNewActivity a = centre();
        row(a, R.id.rv_order_todo, 0).findViewById(R.id.item_btn_order_refund).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The refund button passes the order's orderId.
        assertEquals(o.orderId, next.getStringExtra("orderId"));
        OrderRefundActivity r = open(OrderRefundActivity.class, next);
        assertEquals(o.orderNo, ((TextView) r.findViewById(R.id.order_invoice_no_tv)).getText().toString());
        r.findViewById(R.id.order_refund_btn).performClick();
        assertEquals("请填写退款原因", ShadowToast.getTextOfLatestToast());
        // An empty reason is refused on the screen, so the server order's reason stays "".
        assertEquals("", o.reason);

        ((EditText) r.findViewById(R.id.order_refund_reason_et)).setText("单位不再需要");
        r.findViewById(R.id.order_refund_btn).performClick();
        waitForToast("退款申请已提交");
        assertTrue(r.isFinishing());
        // The reason arrives on the very object the server holds, which is why o shows it without
        // a lookup.
        assertEquals("单位不再需要", o.reason);
    }

    @Test
    public void refundRules() {
        loginZhang();
        OrdersApi.Order unpaid = order(1, false);
        // The server refuses three cases: an unpaid order, an order whose certificate was
        // downloaded, and an unknown id.
        refund(unpaid.orderId, "订单未支付，不能申请退款");
        OrdersApi.Order paid = order(2, true);
        server.orders.certIssued(UNIT_A, "2025-01-01 00:00:00", "2026-01-01 00:00:00");
        refund(paid.orderId, "证书已下载，不能办理退款");
        refund("9999", "订单不存在");
    }

    private void refund(String orderId, String expected) {
        OrderRefundActivity r = open(OrderRefundActivity.class, intent(OrderRefundActivity.class).putExtra("orderId", orderId));
        ((EditText) r.findViewById(R.id.order_refund_reason_et)).setText("原因");
        r.findViewById(R.id.order_refund_btn).performClick();
        waitForToast(expected);
        // After a refused refund the screen stays open.
        assertFalse(r.isFinishing());
    }

    @Test
    public void issueInvoiceFromInvoiceTab() {
        loginZhang();
        OrdersApi.Order o = order(1, true);
        OrderListNewActivity a = centre();
        tab(a, R.id.rb_orderInvoice);
        View row = row(a, R.id.rv_order_invoice, 0);
        // An order not yet invoiced shows "去开票" and hides the invoice download; one with
        // invoiceStatus "2" shows "详情".
        assertEquals("去开票", text(row, R.id.item_btn_order_pay));
        assertEquals(View.GONE, row.findViewById(R.id.item_btn_invoice_download).getVisibility());
        row.findViewById(R.id.item_btn_order_pay).performClick();
        OrderInvoiceActivity inv = open(OrderInvoiceActivity.class, shadowOf(a).getNextStartedActivity());
        // The tax number field is prefilled with UNIT_A.
        assertEquals(UNIT_A, ((EditText) inv.findViewById(R.id.order_invoice_number_et)).getText().toString());
        inv.findViewById(R.id.order_invoice_more_ll).performClick();
        // The more row reveals the extra fields, including the email field filled next.
        assertEquals(View.VISIBLE, inv.findViewById(R.id.order_invoice_more_info_ll).getVisibility());
        ((EditText) inv.findViewById(R.id.order_invoice_email_et)).setText("fp@b.cn");
        inv.findViewById(R.id.order_invoice_btn).performClick();
        // The check passes once the server has marked the invoice issued and a dialog with
        // common_ok_btn is showing; the null checks cover the time before that dialog exists.
        waitFor(() -> "2".equals(o.invoiceStatus) && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.common_ok_btn) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_tip_tv)).getText().toString().startsWith("开票成功"));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_ok_btn).performClick();
        assertTrue(inv.isFinishing());
        assertEquals(1, server.orders.invoicesOf(UNIT_A).size());
        // Issuing records one invoice for UNIT_A and a mail entry of the form
        // email|orderNo|invoice.
        assertTrue(server.orders.mails.contains("fp@b.cn|" + o.orderNo + "|invoice"));
    }

    @Test
    public void invoiceChecksTaxNoAndEmail() {
        loginZhang();
        OrdersApi.Order o = order(1, true);
        // The server's order is turned into JSON with StubServer.GSON and parsed back as
        // OrderInfo, so the screen gets the same fields a list row would pass.
        OrderListResponse.OrderInfo info = new com.google.gson.Gson().fromJson(
                com.garlator.hdbid.server.StubServer.GSON.toJson(o), OrderListResponse.OrderInfo.class);
        OrderInvoiceActivity inv = open(OrderInvoiceActivity.class, intent(OrderInvoiceActivity.class).putExtra("orderInfo", info));
        EditText tax = inv.findViewById(R.id.order_invoice_number_et);
        later();
        // An empty tax number is refused first.
        tax.setText("");
        inv.findViewById(R.id.order_invoice_btn).performClick();
        assertEquals("请输入统一社会信用代码", ShadowToast.getTextOfLatestToast());
        later();
        // A 14-character value is refused with tax_no_tips, while the 18-character one passes on
        // to the email check.
        tax.setText("91110105ma01my");
        inv.findViewById(R.id.order_invoice_btn).performClick();
        assertEquals(inv.getString(R.string.tax_no_tips), ShadowToast.getTextOfLatestToast());
        later();
        tax.setText("91110105ma01mykj3x");
        ((EditText) inv.findViewById(R.id.order_invoice_email_et)).setText("");
        inv.findViewById(R.id.order_invoice_btn).performClick();
        assertEquals("请输入接收发票的邮箱", ShadowToast.getTextOfLatestToast());
        // All three attempts stopped before issuing, so invoiceStatus is still "1".
        assertEquals("1", o.invoiceStatus);
    }

    @Test
    public void sendIssuedInvoiceToEmail() {
        loginZhang();
        OrdersApi.Order o = order(1, true);
        // Setting invoiceStatus on the server's object marks the invoice as already issued.
        o.invoiceStatus = "2";
        OrderListNewActivity a = centre();
        tab(a, R.id.rb_orderInvoice);
        View row = row(a, R.id.rv_order_invoice, 0);
        assertEquals("详情", text(row, R.id.item_btn_order_pay));
        row.findViewById(R.id.item_btn_invoice_download).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("电子发票接收邮箱", ((TextView) d.findViewById(R.id.input_title_tv)).getText().toString());
        d.findViewById(R.id.input_positive_btn).performClick();
        // An empty email is refused with a toast, and the button is clicked again to get a new
        // dialog.
        assertEquals("请输入接收邮箱", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.item_btn_invoice_download).performClick();
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_content_et)).setText("cw@b.cn");
        d.findViewById(R.id.input_positive_btn).performClick();
        waitForToast("发票已发送到cw@b.cn邮箱");
        // Resending adds a mail entry of the form email|orderNo|resend.
        assertTrue(server.orders.mails.contains("cw@b.cn|" + o.orderNo + "|resend"));
    }
}
