/*
 * Drives the certificate request screens under Robolectric against the in-process test server,
 * checking both the UI and what the server recorded. A staff account asks for the right to use
 * unit A's certificate, an admin account approves or refuses such applications, and the admin buys
 * a certificate and confirms the payment. Each test logs in, opens the activity with the extras it
 * reads, clicks through its views and dialogs, then asserts on toasts, dialog text, whether the
 * screen is finishing and the server's stored application or orders. Empty or malformed input is
 * checked to leave the server unchanged.
 */
package com.garlator.hdbid.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertAuthApplyActivity;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.cert.CertCheckActivity;
import com.garlator.hdbid.server.CertsApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Ask for the use right, review it, buy the certificate. */
public class CertRequestTest extends CertsTest {

    /**
     * Opens the authorization request screen for unit A; the adminName extra is the name the tip
     * text shows, as the first test asserts.
     */
    private CertAuthApplyActivity authApply() {
        return open(CertAuthApplyActivity.class, intent(CertAuthApplyActivity.class).putExtra("unitCode", UNIT_A)
                .putExtra("unitName", NAME_A).putExtra("adminName", "张明"));
    }

    @Test
    public void staffAsksForTheUseRight() {
        loginClean(LI);
        // The server's auth code for this user and unit is compared as a raw value, 1084 before
        // the request and 1083 after it.
        assertEquals(1084, server.certs.authCode(LI, UNIT_A));
        CertAuthApplyActivity a = authApply();
        assertEquals("如紧急请联系单位管理员张明", ((TextView) a.findViewById(R.id.cert_auth_apply_tip_tv)).getText().toString());
        ((EditText) a.findViewById(R.id.cert_auth_apply_reason_et)).setText("投标需要");
        a.findViewById(R.id.cert_auth_apply_submit_tv).performClick();
        // Fetches the confirmation dialog by its OK button before reading the server state, so the
        // stored application is checked after the submit produced its dialog.
        Dialog d = dialogWith(R.id.common_ok_btn);
        assertEquals("投标需要", server.certs.application(LI, UNIT_A).applyReason);
        assertEquals(1083, server.certs.authCode(LI, UNIT_A));
        assertEquals("您已申请证书使用权限，请等待贵单位授权联系人审核",
                ((TextView) d.findViewById(R.id.alert_tip_tv)).getText().toString());
        // Confirming the dialog is what finishes the screen.
        d.findViewById(R.id.common_ok_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyReasonSendsNothing() {
        loginClean(LI);
        CertAuthApplyActivity a = authApply();
        // With the reason field left empty, submit only shows the prompt toast.
        a.findViewById(R.id.cert_auth_apply_submit_tv).performClick();
        assertEquals("请输入申请原因", ShadowToast.getTextOfLatestToast());
        // The main looper is idled a further second so that any delayed request would already have
        // reached the server before the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(server.certs.application(LI, UNIT_A));
    }

    /**
     * Opens the review screen for an existing application; logId and reason are taken from that
     * application, so the shown reason must equal its applyReason.
     */
    private CertCheckActivity check(CertsApi.Application app) {
        return open(CertCheckActivity.class, intent(CertCheckActivity.class).putExtra("logId", app.logId)
                .putExtra("unitCode", UNIT_A).putExtra("userName", "李华").putExtra("unitName", NAME_A)
                .putExtra("reason", app.applyReason));
    }

    @Test
    public void adminApprovesAndRefuses() {
        // The application is seeded directly on the server, so the review side is tested without
        // going through the staff screen.
        CertsApi.Application app = server.certs.addApplication(LI, UNIT_A, "投标需要");
        loginClean(ZHANG);
        CertCheckActivity c = check(app);
        assertEquals("投标需要", ((TextView) c.findViewById(R.id.cert_check_reason_tv)).getText().toString());
        c.findViewById(R.id.cert_check_agree_btn).performClick();
        waitForToast("审核通过");
        assertTrue(c.isFinishing());
        // Approval leaves auditStatus at 2.
        assertEquals(2, app.auditStatus);
        // A second review screen for the same, already decided application: agreeing again yields
        // the already-reviewed toast and the screen stays open.
        CertCheckActivity again = check(app);
        later();
        again.findViewById(R.id.cert_check_agree_btn).performClick();
        waitForToast("该申请已审核");
        assertFalse(again.isFinishing());

        // A fresh application from another phone number is needed for refusal, since the first one
        // is already decided.
        app = server.certs.addApplication("13800000003", UNIT_A, "x");
        c = check(app);
        c.findViewById(R.id.cert_check_refuse_btn).performClick();
        // Refusing opens an input dialog; the text typed there is stored as app.reason and
        // auditStatus becomes 3.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_content_et)).setText("不需要");
        d.findViewById(R.id.input_positive_btn).performClick();
        waitForToast("审核拒绝");
        assertEquals(3, app.auditStatus);
        assertEquals("不需要", app.reason);
    }

    @Test
    public void emptyRefusalReasonSendsNothing() {
        CertsApi.Application app = server.certs.addApplication(LI, UNIT_A, "投标需要");
        loginClean(ZHANG);
        CertCheckActivity c = check(app);
        c.findViewById(R.id.cert_check_refuse_btn).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // Pressing the positive button with no text only toasts the prompt.
        first.findViewById(R.id.input_positive_btn).performClick();
        assertEquals("请填写拒绝原因", ShadowToast.getTextOfLatestToast());
        // The latest dialog is then a different one that is showing, so the reason is asked for
        // again instead of the old dialog being kept.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        // The application keeps its initial auditStatus of 1.
        assertEquals(1, app.auditStatus);
    }

    private CertBuyActivity buy() {
        // Opens the buy screen in apply mode with userType 1 and a price of 300; unitIntent adds
        // unitCode, unitName and taxNo for unit A.
        return open(CertBuyActivity.class, unitIntent(CertBuyActivity.class).putExtra("userType", 1)
                .putExtra("certPrice", "300").putExtra("intoType", CertBuyActivity.CERT_BUY_APPLY));
    }

    @Test
    public void buyThenConfirmThePayment() {
        loginClean(ZHANG);
        CertBuyActivity b = buy();
        ((EditText) b.findViewById(R.id.cert_buy_invoice_email_et)).setText("fin@example.cn");
        b.findViewById(R.id.cert_buy_ok_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_ok_btn).performClick();
        // The order must exist on the server before the payment confirmation is answered.
        waitFor(() -> server.orders.latest(UNIT_A, 1) != null);
        // Confirming while the order is still unpaid makes the app report that no payment was
        // found and close the screen.
        dialogWith(R.id.alert_positive_btn).findViewById(R.id.alert_positive_btn).performClick();
        waitForToast("没有查询到支付信息");
        assertTrue(b.isFinishing());

        // Orders are cleared so that latest() in the second round can only return the new order.
        server.orders.orders.clear();
        b = buy();
        ((EditText) b.findViewById(R.id.cert_buy_invoice_email_et)).setText("fin@example.cn");
        later();
        b.findViewById(R.id.cert_buy_ok_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_ok_btn).performClick();
        waitFor(() -> server.orders.latest(UNIT_A, 1) != null);
        // Marking the new order paid before confirming makes the confirmation succeed and the app
        // move on to CertApplyActivity.
        server.orders.setPaid(server.orders.latest(UNIT_A, 1).orderNo);
        dialogWith(R.id.alert_positive_btn).findViewById(R.id.alert_positive_btn).performClick();
        Intent next = waitForStarted(b);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(CertApplyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void licenseAndEmailAreChecked() {
        loginClean(ZHANG);
        CertBuyActivity b = buy();
        ((EditText) b.findViewById(R.id.cert_buy_invoice_license_et)).setText("91110105ma01my");
        b.findViewById(R.id.cert_buy_ok_btn).performClick();
        // A 14-character license number is rejected with the tax-number tip.
        assertEquals(b.getString(R.string.tax_no_tips), ShadowToast.getTextOfLatestToast());
        ((EditText) b.findViewById(R.id.cert_buy_invoice_license_et)).setText("91110105ma01mykj3x");
        later();
        b.findViewById(R.id.cert_buy_ok_btn).performClick();
        // The full 18-character number passes that check, so the next one, the empty invoice
        // email, is reported.
        assertEquals("请输入接收发票邮箱", ShadowToast.getTextOfLatestToast());
        // Neither failed check creates an order for the unit.
        assertTrue(server.orders.ordersOf(UNIT_A).isEmpty());
    }
}
