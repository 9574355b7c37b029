/*
 * Covers the QR-session screens: CertSignActivity for identity confirmation, scan login and single
 * signing, and CertBatchSignActivity for batch signing. Most tests first call ready(), which logs
 * in the admin, seeds a paid order, issues a certificate through the app with PIN 123456 and
 * selects unit A as the signing unit. A session is then created on the test server and the screen
 * is opened with that session's random value as qrcodeId. The tests wait until the server marks
 * the session scanned, type the PIN and check the session state, each item's signValue and the
 * toasts.
 */
package com.garlator.hdbid.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertBatchSignActivity;
import com.garlator.hdbid.activity.cert.CertSignActivity;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.server.CertsApi;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Scan to confirm, to log in, to sign; batch sign. */
public class CertSignTest extends CertsTest {

    /** 张明 with a certificate of unit A, that unit chosen for signing (as Home does before scanning). */
    private CertsApi.Cert ready() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        CertsApi.Cert c = issue("123456");
        // A one-element array lets the callback lambda set the flag that waitFor polls, because a
        // captured local variable must be effectively final.
        boolean[] done = new boolean[1];
        UnitMgr.getInstance().getUnitList((ret, msg, list) -> {
            // Only unit A is set as the signing unit; if the returned list lacked it, nothing
            // would be set.
            list.stream().filter(u -> u.getUniCreditCode().equals(UNIT_A)).forEach(u -> AppMgr.getInstance().setSignUnitInfo(u));
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return c;
    }

    private CertSignActivity scan(CertsApi.QrSession s) {
        return open(CertSignActivity.class, intent(CertSignActivity.class).putExtra("qrcodeId", s.random));
    }

    @Test
    public void confirmIdentity() {
        ready();
        // With this session the app confirms the identity without any PIN being typed.
        CertsApi.QrSession s = server.certs.createSession("2", "1", "redirect", "bid", "", "", null);
        CertSignActivity a = scan(s);
        waitForToast("确认成功");
        assertTrue(a.isFinishing());
        // The server records the confirmation together with the unit chosen in ready().
        assertEquals("confirmed", s.state);
        assertEquals(UNIT_A, s.unit);
    }

    @Test
    public void noQrcodeId() {
        // Without a qrcodeId extra the screen toasts and finishes at once.
        CertSignActivity a = open(CertSignActivity.class, intent(CertSignActivity.class));
        assertEquals("扫码标识为空", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginByScanRedirect() {
        CertsApi.Cert c = ready();
        // The login data carries the s() suffix so that it differs between runs.
        CertsApi.QrSession s = server.certs.createSession("1", "1", "redirect", "bid", "login-" + s(), "", null);
        CertSignActivity a = scan(s);
        TextView button = a.findViewById(R.id.cert_sign_btn);
        // Waiting for both the login label and the scanned state ensures the PIN dialog is up
        // before the digits are typed.
        waitFor(() -> "登录".equals(button.getText().toString()) && "scanned".equals(s.state));
        pin("123456");
        waitForToast("登录成功");
        assertEquals("done", s.state);
        // The session holds the issued certificate's serial number, and exactly one sign log is
        // stored.
        assertEquals(c.certSn, s.certSn);
        assertEquals(1, server.orders.signLogs.size());
    }

    @Test
    public void wrongPinSendsNothing() {
        ready();
        CertsApi.QrSession s = server.certs.createSession("1", "1", "redirect", "bid", "m", "", null);
        scan(s);
        waitFor(() -> "scanned".equals(s.state));
        // A wrong PIN only toasts the remaining attempts; the first item's signValue stays null,
        // so nothing was signed on the server.
        pin("000000");
        assertEquals("证书密码错误，剩余输入5次", ShadowToast.getTextOfLatestToast());
        assertNull(s.items.get(0).signValue);
    }

    @Test
    public void signBase64DataDirectMode() {
        ready();
        // In direct mode the data is sent as Base64 of the text's UTF-8 bytes.
        String msg = Base64.toBase64String("合同正文".getBytes(StandardCharsets.UTF_8));
        CertsApi.QrSession s = server.certs.createSession("1", "2", "direct", "bid", msg, "1", null);
        scan(s);
        waitFor(() -> "scanned".equals(s.state));
        pin("123456");
        waitForToast("签名成功");
        assertEquals("done", s.state);
    }

    @Test
    public void signDataType3() {
        ready();
        CertsApi.QrSession s = server.certs.createSession("3", "2", "redirect", "bid", "报价 100 万", "0", null);
        scan(s);
        waitFor(() -> "scanned".equals(s.state));
        pin("123456");
        waitForToast("签名成功");
        assertNotNull(s.items.get(0).signValue);
    }

    @Test
    public void revokedCertificateIsRefused() {
        CertsApi.Cert c = ready();
        // Changing the server-side certificate status after issue makes signing fail after the PIN
        // is entered.
        c.status = 3;
        CertsApi.QrSession s = server.certs.createSession("3", "2", "redirect", "bid", "x", "0", null);
        scan(s);
        waitFor(() -> "scanned".equals(s.state));
        pin("123456");
        waitForToast("证书已停用或注销");
        assertNull(s.items.get(0).signValue);
    }

    @Test
    public void batchSign() {
        ready();
        // Batch items are maps; the second one carries Base64 bytes with msgWrapper set, while the
        // session's single-message arguments are null.
        CertsApi.QrSession s = server.certs.createSession("3", "2", "redirect", "bid", null, null,
                List.of(Map.of("msg", "第一项"), Map.of("msg", Base64.toBase64String(new byte[]{1, 2, 3}), "msgWrapper", "1")));
        CertBatchSignActivity a = open(CertBatchSignActivity.class, intent(CertBatchSignActivity.class).putExtra("qrcodeId", s.random));
        waitFor(() -> "scanned".equals(s.state));
        pin("123456");
        waitForToast("批量签名完成");
        assertTrue(a.isFinishing());
        assertEquals("done", s.state);
    }

    @Test
    public void failedItemsAreListed() {
        CertsApi.Cert c = ready();
        CertsApi.QrSession s = server.certs.createSession("3", "2", "redirect", "bid", null, null,
                List.of(Map.of("msg", "a", "bizSn", "B1"), Map.of("msg", "b", "bizSn", "B2")));
        // The status is changed after the session exists, so every item fails and the failure
        // dialog lists each bizSn with its error description.
        c.status = 2;
        CertBatchSignActivity a = open(CertBatchSignActivity.class, intent(CertBatchSignActivity.class).putExtra("qrcodeId", s.random));
        waitFor(() -> "scanned".equals(s.state));
        pin("123456");
        waitForToast("批量签名完成");
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.batch_sign_fail_msg_tv)).getText().toString();
        assertTrue(text, text.contains("流水号:B1  错误描述:证书已停用或注销") && text.contains("B2"));
        d.findViewById(R.id.batch_sign_fail_ok_btn).performClick();
        assertTrue(a.isFinishing());
    }

    /** Leaving while a batch signs: the item in flight completes, the last one is not signed. */
    @Test
    public void leavingMidBatchStopsAfterTheItemInFlight() {
        ready();
        CertsApi.QrSession s = server.certs.createSession("3", "2", "redirect", "bid", null, null,
                List.of(Map.of("msg", "a"), Map.of("msg", "b"), Map.of("msg", "c")));
        // Keeping the controller from buildActivity().setup() lets the test destroy the screen in
        // the middle of the batch.
        ActivityController<CertBatchSignActivity> c = Robolectric.buildActivity(CertBatchSignActivity.class,
                intent(CertBatchSignActivity.class).putExtra("qrcodeId", s.random)).setup();
        waitFor(() -> "scanned".equals(s.state));
        pin("123456");
        // The screen is destroyed right after the PIN; the test waits until the first item is
        // signed and the signing unit is cleared, then expects the third item unsigned.
        c.pause().stop().destroy();
        waitFor(() -> s.items.get(0).signValue != null && AppMgr.getInstance().getSignUnitInfo() == null);
        assertNull(s.items.get(2).signValue);
    }

    @Test
    public void batchOfTypeTwoIsRefused() {
        ready();
        // A batch session created with a first argument of 2 is refused and the screen finishes.
        CertsApi.QrSession s = server.certs.createSession("2", "1", "redirect", "bid", null, null, List.of(Map.of("msg", "a")));
        CertBatchSignActivity a = open(CertBatchSignActivity.class, intent(CertBatchSignActivity.class).putExtra("qrcodeId", s.random));
        waitForToast("批量签名类型错误");
        assertTrue(a.isFinishing());
    }

    /**
     * Returns the current nanoTime as text, used as a suffix that differs from call to call.
     */
    private static String s() {
        return Long.toString(System.nanoTime());
    }
}
