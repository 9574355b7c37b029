/*
 * Covers the certificate life cycle against the test server. Each test starts from a clean login,
 * and where a certificate is needed it adds a paid order for UNIT_A and a certificate issued with
 * PIN 123456. Screens are opened directly, buttons are clicked, and pin answers each PIN prompt.
 * Results are checked in toasts, views, the local KSCertificate store and the server's own
 * records. later() separates repeated clicks on the same view so the double-click guard lets them
 * through.
 */
package com.garlator.hdbid.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.cert.CertDetailActivity;
import com.garlator.hdbid.activity.cert.CertUpdateActivity;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.server.CertsApi;
import com.garlator.hdbid.util.CertUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Download (activate) the certificate, see it, check and change its PIN, reactivate, renew. */
public class CertIssueTest extends CertsTest {

    @Test
    public void downloadSavesTheIssuedCertificate() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        CertsApi.Cert c = issue("123456");
        assertNotNull(c);
        assertEquals(ZHANG, c.phone);
        // The DER bytes saved under the unit's certificate user id must equal what the server
        // issued.
        assertEquals(KSCertificate.getInstance().getCert(CertUtil.genCertUserId(UNIT_A)), c.der);
        // The download also moves the server's latest order for UNIT_A to status "2".
        assertEquals("2", server.orders.latest(UNIT_A, 1).status);
    }

    @Test
    public void pinsThatDifferSendNothing() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        CertApplyActivity a = open(CertApplyActivity.class, unitIntent(CertApplyActivity.class));
        a.findViewById(R.id.cert_apply_submit_tv).performClick();
        // Two different PINs stop the flow at the mismatch toast before any key is sent, so the
        // server's key store stays empty.
        pin("123456");
        pin("654321");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(server.certs.keys.isEmpty());
    }

    @Test
    public void mailOnNeedsAnAddress() {
        loginClean(LI);
        CertApplyActivity a = open(CertApplyActivity.class, unitIntent(CertApplyActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cert_mail_address_ll).getVisibility());
        ((EditText) a.findViewById(R.id.cert_mail_address_et)).setText("");
        a.findViewById(R.id.cert_apply_submit_tv).performClick();
        assertEquals("请输入证书邮寄地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPaymentTheServerRefuses() {
        loginClean(ZHANG);
        CertApplyActivity a = open(CertApplyActivity.class, unitIntent(CertApplyActivity.class));
        a.findViewById(R.id.cert_apply_submit_tv).performClick();
        pin("123456");
        pin("123456");
        // The refusal comes back from the server after the PINs, so the toast is awaited, and only
        // its start is matched.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("没有证书下载权限"));
        assertTrue(server.certs.certs.isEmpty());
    }

    @Test
    public void detailShowsTheCertificateAndChecksThePin() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        CertsApi.Cert c = issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        // The screen shows the serial upper-cased, so the server's serial is upper-cased before
        // comparing.
        assertEquals(c.certSn.toUpperCase(), ((TextView) d.findViewById(R.id.cert_detail_sn_tv)).getText().toString());
        assertEquals(NAME_A, ((TextView) d.findViewById(R.id.cert_detail_subject_tv)).getText().toString());
        assertEquals("HDBID SM2 CA", ((TextView) d.findViewById(R.id.cert_detail_issuer_tv)).getText().toString());
        TextView status = d.findViewById(R.id.cert_detail_status_tv);
        assertEquals("正常", status.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.cert_detail_tip_rl).getVisibility());

        d.findViewById(R.id.cert_verify_ll).performClick();
        // One wrong PIN leaves 5 tries, so six are allowed in all, which lockedAfterSixWrongPins
        // uses up.
        pin("111111");
        assertEquals("证书密码错误，剩余输入5次", ShadowToast.getTextOfLatestToast());
        // Waits out the 500 ms double-click guard before the same button is clicked again.
        later();
        d.findViewById(R.id.cert_verify_ll).performClick();
        pin("123456");
        assertEquals("验证密码成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockedAfterSixWrongPins() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        // later() comes before each click because every round clicks the same verify button. After
        // the sixth wrong PIN, the toast reports the lock.
        for (int i = 0; i < 6; i++) {
            later();
            d.findViewById(R.id.cert_verify_ll).performClick();
            pin("111111");
        }
        assertEquals("证书密码锁死", ShadowToast.getTextOfLatestToast());
        later();
        d.findViewById(R.id.cert_verify_ll).performClick();
        // Once locked, even the right PIN is refused with the same lock toast.
        pin("123456");
        assertEquals("证书密码锁死", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLocalCertificateCloses() {
        loginClean(ZHANG);
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        assertEquals("获取证书失败", ShadowToast.getTextOfLatestToast());
        // With no local certificate, the detail screen reports failure and finishes itself.
        assertTrue(d.isFinishing());
    }

    @Test
    public void expiredCertificateShowsRed() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        // A validity of 0 issues a certificate that the screen reports as expired, in red, with
        // the tip row shown.
        server.certs.validityDays = 0;
        issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        TextView status = d.findViewById(R.id.cert_detail_status_tv);
        assertEquals("过期", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(View.VISIBLE, d.findViewById(R.id.cert_detail_tip_rl).getVisibility());
    }

    @Test
    public void modifyPin() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        d.findViewById(R.id.cert_modify_ll).performClick();
        // Modify asks three times: the current PIN, then the new PIN twice.
        pin("123456");
        pin("246802");
        pin("246802");
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, KSCertificate.getInstance().verifyPin(CertUtil.genCertUserId(UNIT_A), "246802"));

        later();
        d.findViewById(R.id.cert_modify_ll).performClick();
        pin("246802");
        pin("135791");
        pin("135790");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // A mismatched confirmation leaves the PIN from the first change valid.
        assertEquals(0, KSCertificate.getInstance().verifyPin(CertUtil.genCertUserId(UNIT_A), "246802"));
    }

    @Test
    public void reactivateRevokesAndIssuesANewCertificate() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        CertsApi.Cert old = issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        d.findViewById(R.id.cert_forgot_ll).performClick();
        // A confirm dialog comes first; the new PIN is asked twice only after its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
        pin("888888");
        pin("888888");
        waitForToast("重新激活成功");
        // old is read again after the flow and is expected to have changed to status 3. The serial
        // now stored locally must be status 1 on the server and shown on screen.
        assertEquals(3, old.status);
        String sn = CertUtil.getCertSn(UNIT_A);
        assertEquals(1, server.certs.certs.get(sn).status);
        assertEquals(sn.toUpperCase(), ((TextView) d.findViewById(R.id.cert_detail_sn_tv)).getText().toString());
    }

    @Test
    public void refusedRevokeKeepsTheCertificate() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        issue("123456");
        String sn = CertUtil.getCertSn(UNIT_A);
        // With the serial gone from the server, the server refuses the flow, and the local
        // certificate must keep its old serial.
        server.certs.certs.remove(sn);
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        d.findViewById(R.id.cert_forgot_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
        waitForToast("证书不存在");
        assertEquals(sn, CertUtil.getCertSn(UNIT_A));
    }

    @Test
    public void cancelThePinDialog() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        d.findViewById(R.id.cert_forgot_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
        // dialogWith waits until the PIN keyboard dialog is showing before its cancel icon is
        // clicked; the idle then delivers the toast.
        dialogWith(R.id.keyboard_gv).findViewById(R.id.cancel_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消输入密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renewOpensTheRenewalPurchase() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        issue("123456");
        CertDetailActivity d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class));
        d.findViewById(R.id.cert_update_ll).performClick();
        // A fresh certificate is not yet within 30 days of expiry, so renewal is refused with a
        // toast.
        assertEquals("证书过期前30天才能进行更新", ShadowToast.getTextOfLatestToast());

        server.certs.validityDays = 10;
        // The current local certificate is deleted and a 10-day one is issued in its place.
        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(UNIT_A));
        issue("123456");
        // A new screen is opened so it reads the 10-day certificate, this time with userType 1.
        d = open(CertDetailActivity.class, unitIntent(CertDetailActivity.class).putExtra("userType", 1));
        assertEquals(View.VISIBLE, d.findViewById(R.id.cert_detail_tip_rl).getVisibility());
        d.findViewById(R.id.cert_update_ll).performClick();
        Intent buy = waitForStarted(d);
        assertEquals(CertBuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(CertBuyActivity.CERT_BUY_DELAY, buy.getIntExtra("intoType", 0));
        assertEquals("300", buy.getStringExtra("certPrice"));
    }

    @Test
    public void updateScreenOpensWithItsLayout() {
        CertUpdateActivity a = open(CertUpdateActivity.class, intent(CertUpdateActivity.class));
        // base_content_fl must hold exactly one child, the update screen's own layout.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.base_content_fl)).getChildCount());
    }
}
