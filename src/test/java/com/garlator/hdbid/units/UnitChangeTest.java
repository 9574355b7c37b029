/*
 * Walks the unit change screen through the cases the test server can hold for a unit: a paid name
 * change, a name and legal-person change applied at once, a legal-person change that goes to
 * payment, and no recorded change. Each case opens UnitChangeActivity with the unit's code and
 * name and supplies the required photos through pick. It then checks a validation toast, the start
 * of UnitChangePayActivity, or the applied result. In the pay tests, the answer to the payment
 * question leads to the unit list, and the change only shows there once the server's type 3 order
 * is marked paid.
 */
package com.garlator.hdbid.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.home.unit.UnitChangeActivity;
import com.garlator.hdbid.activity.home.unit.UnitChangePayActivity;
import com.garlator.hdbid.activity.home.unit.UnitListActivity;
import com.garlator.hdbid.server.OrdersApi;

import org.junit.Test;

/** Changing a unit's registered details, and paying for the change. */
public class UnitChangeTest extends UnitsTestBase {

    /**
     * Passes the unit code also as taxNo, then waits until the screen shows either its OK button
     * or its tip, the two ways loading can end.
     */
    private UnitChangeActivity openChange(String unitCode, String unitName) {
        login(ZHANG);
        UnitChangeActivity a = open(UnitChangeActivity.class, intent(UnitChangeActivity.class)
                .putExtra("unitCode", unitCode).putExtra("unitName", unitName).putExtra("taxNo", unitCode));
        waitFor(() -> a.findViewById(R.id.unit_change_ok_btn).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.unit_change_tip_iv).getVisibility() == View.VISIBLE);
        return a;
    }

    /** The OK button ignores a second tap within 10 s. */
    private static void ok(UnitChangeActivity a) {
        click(a, R.id.unit_change_ok_btn);
        // Advancing the clock past that window lets the next ok() call be handled.
        idle(10000);
    }

    private UnitListActivity openList() {
        UnitListActivity l = open(UnitListActivity.class, intent(UnitListActivity.class));
        // Waiting for the list to become visible lets callers read rows straight away.
        waitFor(() -> l.findViewById(R.id.home_unit_list_rv).getVisibility() == View.VISIBLE);
        return l;
    }

    /** Pays through the pay dialog and waits for the question whether the payment is done. */
    private static void pay(UnitChangePayActivity p) {
        click(p, R.id.order_buy_ok_btn);
        dialogClick(R.id.pay_ok_btn);
        // Each round moves the main clock on by half a second so that the delayed question dialog
        // can appear.
        waitFor(() -> {
            idle(500);
            return "确认支付是否已完成".equals(dialogText(R.id.alert_title_tv));
        });
    }

    @Test
    public void paidNameChangeIsPaidThenApplied() throws Exception {
        UnitChangeActivity a = openChange(UNIT_D, "深圳嘉禾建设有限公司");
        View root = a.getWindow().getDecorView();
        assertEquals(View.VISIBLE, a.findViewById(R.id.unit_change_name_view).getVisibility());
        assertEquals("深圳嘉禾建设有限公司", text(root, R.id.unit_change_name_tv));
        // The old name is shown as text, and the registered new name fills a disabled input, so it
        // cannot be edited.
        assertEquals("深圳嘉禾建设集团有限公司", text(root, R.id.unit_change_name_et));
        assertFalse(a.findViewById(R.id.unit_change_name_et).isEnabled());
        ok(a);
        waitForToast("请上传营业执照");
        pick(a, R.id.unit_change_name_license_rl, 1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.unit_change_name_license_iv).getVisibility());
        pick(a, R.id.unit_change_name_seal_rl, 1001);
        // With licence and seal photos, the server marks the change as submitted and the pay
        // screen opens with the new name and a price of 100.
        ok(a);
        Intent i = waitForStarted(a);
        assertEquals(UnitChangePayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("深圳嘉禾建设集团有限公司", i.getStringExtra("unitName"));
        assertEquals("100", i.getStringExtra("price"));
        assertTrue(server.units.unit(UNIT_D).change.submitted);

        UnitChangePayActivity p = open(UnitChangePayActivity.class, i);
        View proot = p.getWindow().getDecorView();
        assertEquals("100", text(proot, R.id.order_buy_invoice_price_tv));
        // The tax number is filled in with the unit code; a shortened one is refused with the
        // tax-number hint, and an empty invoice e-mail is refused next.
        assertEquals(UNIT_D, text(proot, R.id.order_buy_invoice_license_et));
        type(p, R.id.order_buy_invoice_license_et, "91440300MA5JHJ");
        click(p, R.id.order_buy_ok_btn);
        waitForToast(p.getString(R.string.tax_no_tips));
        type(p, R.id.order_buy_invoice_license_et, UNIT_D);
        click(p, R.id.order_buy_ok_btn);
        waitForToast("请输入接收发票邮箱");
        type(p, R.id.order_buy_invoice_email_et, "fin@jiahe.example");
        pay(p);
        dialogClick(R.id.alert_positive_btn);
        // The order is not paid yet, so the payment query fails, but the screen still moves on to
        // the unit list.
        waitForToast("没有查询到支付信息");
        assertEquals(UnitListActivity.class.getName(), waitForStarted(p).getComponent().getClassName());

        // The latest type 3 order of unit D is the one just made; once it is marked paid, the
        // reopened list shows the new name and no change tag on unit D's row, the fourth.
        OrdersApi.Order order = server.orders.latest(UNIT_D, 3);
        assertEquals("fin@jiahe.example", order.email);
        server.orders.setPaid(order.orderNo);
        RecyclerView rv = openList().findViewById(R.id.home_unit_list_rv);
        assertEquals("深圳嘉禾建设集团有限公司", text(row(rv, 3), R.id.unit_item_name_tv));
        assertEquals(View.GONE, row(rv, 3).findViewById(R.id.unit_item_check_tv).getVisibility());
    }

    @Test
    public void statusCheckClosesThePayScreenAndReloadsTheList() {
        login(ZHANG);
        // Setting the flag on the server gives unit D's row the change tag without going through
        // the change screen.
        server.units.unit(UNIT_D).change.submitted = true;
        assertEquals("企业信息变更", text(row(openList().findViewById(R.id.home_unit_list_rv), 3), R.id.unit_item_check_tv));
        // These extras match what the change screen passes, as the previous test's intent shows.
        UnitChangePayActivity p = open(UnitChangePayActivity.class, intent(UnitChangePayActivity.class)
                .putExtra("unitCode", UNIT_D).putExtra("unitName", "深圳嘉禾建设集团有限公司").putExtra("price", "100")
                .putExtra("taxNo", UNIT_D));
        type(p, R.id.order_buy_invoice_email_et, "fin@jiahe.example");
        pay(p);
        // Marking the order paid before answering makes the status check succeed, which finishes
        // the pay screen and starts the unit list.
        server.orders.setPaid(server.orders.latest(UNIT_D, 3).orderNo);
        dialogClick(R.id.alert_positive_btn);
        UnitListActivity l = open(UnitListActivity.class, waitForStarted(p));
        assertTrue(p.isFinishing());
        RecyclerView rv = l.findViewById(R.id.home_unit_list_rv);
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        assertEquals("深圳嘉禾建设集团有限公司", text(row(rv, 3), R.id.unit_item_name_tv));
        assertEquals(View.GONE, row(rv, 3).findViewById(R.id.unit_item_check_tv).getVisibility());
    }

    @Test
    public void freeChangeOfNameAndLegalPersonIsAppliedAtOnce() throws Exception {
        // The pending change holds a new name, legal name and ID number; with the last argument
        // true, the screen shows the combined form and, as this test shows, applies the change
        // without a pay screen.
        server.units.setPendingChange(UNIT_A, "北京明远智能科技有限公司", "王强", "110101198001011234", true);
        login(ZHANG);
        RecyclerView before = openList().findViewById(R.id.home_unit_list_rv);
        assertEquals("企业信息变更", text(row(before, 0), R.id.unit_item_check_tv));

        UnitChangeActivity a = openChange(UNIT_A, "北京明远科技有限公司");
        View root = a.getWindow().getDecorView();
        assertEquals(View.VISIBLE, a.findViewById(R.id.unit_change_all_view).getVisibility());
        assertEquals("王强", text(root, R.id.unit_change_all_legal_name_et));
        pick(a, R.id.unit_change_all_license_rl, 3000);
        pick(a, R.id.unit_change_all_legal_rl, 3002);
        ok(a);
        // With only the licence and legal-person photos, OK asks for the seal.
        waitForToast("请上传单位公章");
        pick(a, R.id.unit_change_all_seal_rl, 3001);
        ok(a);
        waitForToast("变更成功");
        assertEquals(UnitListActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
        assertEquals("北京明远智能科技有限公司", server.units.unit(UNIT_A).entName);
        assertEquals("110101198001011234", server.units.unit(UNIT_A).legalIdno);

        RecyclerView after = openList().findViewById(R.id.home_unit_list_rv);
        assertEquals("北京明远智能科技有限公司", text(row(after, 0), R.id.unit_item_name_tv));
        assertEquals(View.GONE, row(after, 0).findViewById(R.id.unit_item_check_tv).getVisibility());
    }

    @Test
    public void legalChangeKeepsTheOldNameForPayment() throws Exception {
        // A null name with false gives the legal-person form, and this change goes on to payment.
        server.units.setPendingChange(UNIT_A, null, "王强", "110101198001011234", false);
        UnitChangeActivity a = openChange(UNIT_A, "北京明远科技有限公司");
        assertEquals(View.VISIBLE, a.findViewById(R.id.unit_change_legal_view).getVisibility());
        assertEquals("110101198001011234", text(a.getWindow().getDecorView(), R.id.unit_change_legal_id_et));
        pick(a, R.id.unit_change_legal_license_rl, 2000);
        ok(a);
        // The licence photo alone is not enough; OK asks for the legal-person seal photo.
        waitForToast("请上传法人章");
        pick(a, R.id.unit_change_legal_legal_rl, 2001);
        ok(a);
        Intent i = waitForStarted(a);
        // The pay screen gets the unchanged name, and the server keeps the old name.
        assertEquals("北京明远科技有限公司", i.getStringExtra("unitName"));
        assertEquals("北京明远科技有限公司", server.units.unit(UNIT_A).entName);
    }

    @Test
    public void noRegisteredChangeShowsTheTip() {
        UnitChangeActivity a = openChange(UNIT_A, "北京明远科技有限公司");
        // With no recorded change, the tip shows, the OK button stays hidden, and nothing is
        // started.
        assertEquals("平台暂无该企业的信息变更记录", text(a.getWindow().getDecorView(), R.id.unit_change_tip_iv));
        assertEquals(View.GONE, a.findViewById(R.id.unit_change_ok_btn).getVisibility());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
