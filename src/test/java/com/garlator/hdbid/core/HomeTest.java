/*
 * Tests MainActivity's home tab against the test server: the help link, the scan button with its
 * unit menu and the routing of scanned text, the certificate renewal list, the unit and order
 * entries, and the real-name gate in front of scan, units and orders. home() grants camera and
 * storage before opening Main so that the scanner's result reaches Main. zhangWithCertificate
 * prepares the admin with unit A as the only unit, a paid order and a certificate of chosen
 * validity issued through the app. scanned drives the scanner and feeds a code back, and outcomes
 * are checked through started intents, toasts and assertNoScreen.
 */
package com.garlator.hdbid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertBatchSignActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.cert.CertDetailActivity;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.activity.home.order.OrderListNewActivity;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.activity.home.unit.UnitListActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.activity.mine.MineAuthOCRActivity;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.zxing.QRScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home: help, scan to sign, the renewal list, the entries; the login and real-name gate. */
public class HomeTest extends CoreTest {

    private static void click(Activity a, int id) {
        later();
        a.findViewById(id).performClick();
    }

    /**
     * Main with camera and storage allowed. An unanswered permission request would stay first in the
     * FragmentManager's queue of launches and take the scanner's result.
     */
    private static MainActivity home() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return main(0);
    }

    private static void scan(MainActivity m) {
        click(m, R.id.home_scan_fl);
    }

    /** Logs in; a local certificate that an earlier test left is forgotten. */
    private void loginClean(String phone) {
        login(phone);
        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(UNIT_A));
    }

    /** Picks the unit in the scan's MenuDialog. */
    private static void pick(String name) {
        // Rows are matched by their text; a missing name fails the test instead of silently
        // clicking nothing.
        ViewGroup items = dialogWith(R.id.menu_items_ll).findViewById(R.id.menu_items_ll);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.menu_item_tv)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** 张明, unit A only, with a paid order and a certificate issued through the app (PIN twice). */
    private void zhangWithCertificate(int validityDays) {
        loginClean(ZHANG);
        // Removing ZHANG from the three other seeded units leaves unit A as the only one, so a
        // later scan goes to the certificate check without offering the MenuDialog.
        for (String other : new String[]{"91310101MA1HCXX27K", "91440101MA5HXMY85Q", "91440300MA5JHJS19D"}) {
            server.units.removeMember(ZHANG, other);
        }
        paid(1);
        // Sets the issued certificate's validity on the server: 10 days puts it in the renewal
        // list, 365 days keeps the list hidden.
        server.certs.validityDays = validityDays;
        CertApplyActivity a = open(CertApplyActivity.class, intent(CertApplyActivity.class)
                .putExtra("unitCode", UNIT_A).putExtra("unitName", NAME_A).putExtra("taxNo", UNIT_A));
        a.findViewById(R.id.cert_apply_submit_tv).performClick();
        // Two rounds of six clicks on grid positions 0 to 5 enter the PIN twice; by the mapping in
        // CertsTest.pin, positions 0 to 5 are the digits 1 to 6, so the PIN is 123456.
        for (int n = 0; n < 2; n++) {
            GridView keys = dialogWith(R.id.keyboard_gv).findViewById(R.id.keyboard_gv);
            for (int i = 0; i < 6; i++) {
                keys.performItemClick(null, i, i);
            }
        }
        assertScreen(CertDetailActivity.class, waitForStarted(a));
    }

    /**
     * Seeds an order of the given type for unit A and marks it paid at once: type 1 before the
     * certificate is issued, type 2 before the renewal list is opened.
     */
    private void paid(int type) {
        server.orders.setPaid(server.orders.unpaidOrder(server.state.user(ZHANG), UNIT_A, NAME_A, type, null, 1,
                UNIT_A, "a@b.cn").orderNo);
    }

    @Test
    public void helpOpensTheHelpPageWithoutLogin() {
        MainActivity m = home();
        click(m, R.id.home_help_fl);
        Intent web = waitForStarted(m);
        assertScreen(WebViewActivity.class, web);
        assertEquals("使用帮助", web.getStringExtra("title"));
        assertEquals(server.url() + "/static/help.html", web.getStringExtra("url"));

        // Blanking helpUrl in the server seed makes the next click toast the empty-address message
        // and start nothing.
        server.state.seed.getAsJsonObject("resources").addProperty("helpUrl", "");
        click(m, R.id.home_help_fl);
        waitForToast("使用帮助地址为空");
        assertNoScreen(m);
    }

    /** A help reply that arrives after Main has closed is dropped. */
    @Test
    public void helpReplyAfterMainClosedIsDropped() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                intent(MainActivity.class).putExtra("intoType", 0)).setup();
        // The help request is sent first, then Main is destroyed and a wall-clock second passes
        // inside waitFor, so a late reply has had time to arrive and must start no screen.
        click(c.get(), R.id.home_help_fl);
        c.pause().stop().destroy();
        long t = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - t > 1000);
        assertNoScreen(c.get());
    }

    /** Scan with several units: the MenuDialog; a unit to create, then one whose certificate must be bought. */
    @Test
    public void scanOffersTheUnitsAndFollowsTheChosenOne() {
        loginClean(ZHANG);
        MainActivity m = home();
        scan(m);
        pick("上海华创信息技术有限公司");
        // Picking a unit that has no company yet leads, after confirming, to UnitJoinActivity with
        // userType 1 and that unit's code and license number from the seed.
        answer("还未创建企业，是否创建", true);
        Intent join = waitForStarted(m);
        assertScreen(UnitJoinActivity.class, join);
        assertEquals(1, join.getIntExtra("userType", 0));
        assertEquals("91310101MA1HCXX27K", join.getStringExtra("unitCode"));
        assertEquals("310101000654321", join.getStringExtra("unitLicense"));

        scan(m);
        // Picking unit A, which has no certificate here, opens the buy screen in apply mode with a
        // price of 300.
        pick(NAME_A);
        Intent buy = waitForStarted(m);
        assertScreen(CertBuyActivity.class, buy);
        assertEquals(CertBuyActivity.CERT_BUY_APPLY, buy.getIntExtra("intoType", 0));
        assertEquals(UNIT_A, buy.getStringExtra("unitCode"));
        assertEquals("300", buy.getStringExtra("certPrice"));
    }

    @Test
    public void verifiedUserWithoutUnitsIsToldToJoinOne() {
        // A new user given authStatus 3 has no units, so the scan only toasts the hint to create
        // or join one.
        server.state.userOrNew("13900000009").authStatus = 3;
        login("13900000009");
        MainActivity m = home();
        scan(m);
        waitForToast("请先在首页->我的单位中创建或加入单位");
        assertNoScreen(m);
    }

    /** Scans once more: the certificate check, the scanner, then the scanned text comes back. */
    private static void scanned(MainActivity m, String code) {
        scan(m);
        Intent scanner = waitForStarted(m);
        assertScreen(QRScanActivity.class, scanner);
        // receiveResult hands Main the scanner's result with the code extra, as the real scanner
        // would.
        shadowOf(m).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("code", code));
    }

    /** Scan with a valid certificate: the scanner, then where each kind of scanned text leads. */
    @Test
    public void scannedCodeIsRouted() {
        zhangWithCertificate(365);
        MainActivity m = home();
        // With 365 days of validity left, the renewal list stays GONE.
        assertEquals(View.GONE, m.findViewById(R.id.home_cert_update_rv).getVisibility());
        scanned(m, "batch-ztb-42");
        // Routing the batch code sets unit A, the only unit, as the signing unit.
        assertEquals(UNIT_A, AppMgr.getInstance().getSignUnitInfo().getUniCreditCode());
        Intent batch = waitForStarted(m);
        assertScreen(CertBatchSignActivity.class, batch);
        // The whole scanned text is passed on as qrcodeId.
        assertEquals("batch-ztb-42", batch.getStringExtra("qrcodeId"));
        scanned(m, "https://a.example/x");
        Intent web = waitForStarted(m);
        assertScreen(WebViewActivity.class, web);
        assertEquals("https://a.example/x", web.getStringExtra("url"));
        // Plain text is toasted back, an empty code gives the failure toast, and neither starts a
        // screen.
        scanned(m, "hello");
        assertEquals("扫码信息: hello", ShadowToast.getTextOfLatestToast());
        scanned(m, "");
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        assertNoScreen(m);
    }

    /** A certificate with 10 days left is listed; with its renewal paid, a tap opens the activation. */
    @Test
    public void renewalListLeadsToActivationOnceRenewalIsPaid() {
        zhangWithCertificate(10);
        paid(2);
        MainActivity m = home();
        RecyclerView rv = m.findViewById(R.id.home_cert_update_rv);
        // The list is filled after a server reply, so the test waits until it shows exactly one
        // row.
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() == 1);
        TextView title = rv.getChildAt(0).findViewById(R.id.unit_cert_update_title_tv);
        String text = title.getText().toString();
        // For a certificate issued with 10 days of validity, either 9 or 10 remaining days is
        // accepted.
        assertTrue(text, text.matches("「" + NAME_A + "」的证书还有(9|10)天失效，请进行更新"));
        // With the type 2 order paid, tapping the row opens CertApplyActivity for unit A.
        rv.getChildAt(0).performClick();
        Intent apply = waitForStarted(m);
        assertScreen(CertApplyActivity.class, apply);
        assertEquals(UNIT_A, apply.getStringExtra("unitCode"));
    }

    @Test
    public void entriesOpenUnitsAndOrders() {
        loginClean(ZHANG);
        MainActivity m = home();
        click(m, R.id.home_unit_fl);
        assertScreen(UnitListActivity.class, waitForStarted(m));
        click(m, R.id.home_order_fl);
        assertScreen(OrderListNewActivity.class, waitForStarted(m));
    }

    /** The gate of scan, units and orders: an unverified user is asked to verify; 确定 opens OCR. */
    @Test
    public void unverifiedUserIsAskedToVerifyFirst() {
        login(WANG);
        MainActivity m = home();
        scan(m);
        // Declining the prompt on scan starts nothing; the same prompt then guards the order
        // entry.
        answer("您未实名认证，请先实名认证", false);
        click(m, R.id.home_order_fl);
        answer("您未实名认证，请先实名认证", true);
        assertScreen(MineAuthOCRActivity.class, waitForStarted(m));
        // Accepting opens the OCR screen and leaves authType at 2; assertNoScreen then checks that
        // no further screen followed.
        assertEquals(2, AppMgr.getInstance().getAuthType());
        assertNoScreen(m);
    }
}
