/*
 * Each test builds the same Home screen. ZHANG logs in clean and keeps membership only in UNIT_A,
 * with a paid order and a certificate issued with 10 days of validity, so the renewal list holds
 * exactly one row. The tests then click that row or the scan button and check which activity
 * starts, which toast shows, and which unit the app records for signing.
 */
package com.garlator.hdbid.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.cert.CertBuyActivity;
import com.garlator.hdbid.activity.main.MainActivity;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.zxing.QRScanActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Renewal reminders on Home, and Home's scan button with a local certificate. */
public class CertHomeTest extends CertsTest {

    /** 张明 with unit A only and a certificate of it that expires in 10 days. */
    private MainActivity homeWithShortCertificate() {
        loginClean(ZHANG);
        // Three other units are dropped from ZHANG's memberships, so only UNIT_A can give a
        // reminder row.
        for (String other : new String[]{"91310101MA1HCXX27K", "91440101MA5HXMY85Q", "91440300MA5JHJS19D"}) {
            server.units.removeMember(ZHANG, other);
        }
        paidOrder(ZHANG, UNIT_A, 1);
        // Validity is set before issuing, so the certificate that is issued expires in 10 days.
        server.certs.validityDays = 10;
        issue("123456");
        return open(MainActivity.class, intent(MainActivity.class).putExtra("intoType", 0));
    }

    private static TextView row(MainActivity m) {
        RecyclerView rv = m.findViewById(R.id.home_cert_update_rv);
        // The list fills only after the app handles the server's answers on the main looper, so
        // the row is awaited rather than read right after open.
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() == 1);
        return rv.getChildAt(0).findViewById(R.id.unit_cert_update_title_tv);
    }

    @Test
    public void reminderOpensTheRenewalPurchase() {
        MainActivity m = homeWithShortCertificate();
        TextView title = row(m);
        String text = title.getText().toString();
        assertTrue(text, text.startsWith("「" + NAME_A + "」的证书还有") && text.endsWith("天失效，请进行更新"));
        ((View) title.getParent()).performClick();
        Intent buy = waitForStarted(m);
        assertEquals(CertBuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(CertBuyActivity.CERT_BUY_DELAY, buy.getIntExtra("intoType", 0));
    }

    @Test
    public void reminderWithoutLocalCertificateIsRemoved() {
        MainActivity m = homeWithShortCertificate();
        TextView title = row(m);
        // The local certificate is deleted after the row shows, so the click finds none. The
        // asserts expect the frozen-or-revoked toast and the list hidden.
        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(UNIT_A));
        ((View) title.getParent()).performClick();
        assertEquals(NAME_A + "证书已被冻结或注销", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, m.findViewById(R.id.home_cert_update_rv).getVisibility());
    }

    @Test
    public void scanWithACertificateOpensTheScanner() {
        MainActivity m = homeWithShortCertificate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Drains every intent already started, so waitForStarted below sees only what the scan
        // click starts.
        while (shadowOf(m).getNextStartedActivity() != null) {
            // the storage permission request of MainActivity's start
        }
        m.findViewById(R.id.home_scan_fl).performClick();
        Intent scanner = waitForStarted(m);
        assertEquals(QRScanActivity.class.getName(), scanner.getComponent().getClassName());
        // The scan click also records UNIT_A as the unit to sign for.
        assertEquals(UNIT_A, com.garlator.hdbid.model.AppMgr.getInstance().getSignUnitInfo().getUniCreditCode());
    }
}
