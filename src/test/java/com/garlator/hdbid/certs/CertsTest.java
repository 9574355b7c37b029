package com.garlator.hdbid.certs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.garlator.hdbid.R;
import com.garlator.hdbid.ServerTest;
import com.garlator.hdbid.activity.cert.CertApplyActivity;
import com.garlator.hdbid.activity.cert.CertDetailActivity;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.server.CertsApi;
import com.garlator.hdbid.server.OrdersApi;
import com.garlator.hdbid.util.CertUtil;




/** Helpers of the certificate tests: seeded units, PIN entry, a certificate issued through the app's own screens. */
public abstract class CertsTest extends ServerTest {

    /** 北京明远科技有限公司: 张明 (…001) admin, 李华 (…002) staff. */
    static final String UNIT_A = "91110105MA01MYKJ3X";
    static final String NAME_A = "北京明远科技有限公司";
    static final String ZHANG = "13800000001";
    static final String LI = "13800000002";

    /** Logs in and clears what earlier tests left in the key store. */
    protected void loginClean(String phone) {
        login(phone);
        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(UNIT_A));
    }

    /** A paid certificate order (type 1) of the unit, as a payment would leave it. */
    protected OrdersApi.Order paidOrder(String phone, String unit, int type) {
        OrdersApi.Order o = server.orders.unpaidOrder(server.state.user(phone), unit, NAME_A, type, null, 1,
                unit, "a@b.cn");
        server.orders.setPaid(o.orderNo);
        return o;
    }

    /** Types a six-digit PIN on the PIN dialog. */
    protected static void pin(String digits) {
        GridView gv = dialogWith(R.id.keyboard_gv).findViewById(R.id.keyboard_gv);
        for (char c : digits.toCharArray()) {
            int pos = c == '0' ? 10 : c - '1';
            gv.performItemClick(null, pos, pos);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent unitIntent(Class<? extends Activity> cls) {
        return intent(cls).putExtra("unitCode", UNIT_A).putExtra("unitName", NAME_A).putExtra("taxNo", UNIT_A);
    }

    /** The activation path: CertApplyActivity → PIN twice → /key/gen → /cert/download → saved; returns the server's certificate. */
    protected CertsApi.Cert issue(String pin) {
        CertApplyActivity a = open(CertApplyActivity.class, unitIntent(CertApplyActivity.class));
        a.findViewById(R.id.cert_apply_submit_tv).performClick();
        pin(pin);
        pin(pin);
        Intent next = waitForStarted(a);
        assertEquals(CertDetailActivity.class.getName(), next.getComponent().getClassName());
        return server.certs.certs.get(CertUtil.getCertSn(UNIT_A));
    }
}
