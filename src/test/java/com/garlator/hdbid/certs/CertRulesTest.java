package com.garlator.hdbid.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.garlator.hdbid.bean.response.ApplyCertAuthResponse;
import com.garlator.hdbid.bean.response.CertPayResponse;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.server.CertsApi;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.util.CertUtil;

import org.junit.Test;

/** The server rules the jobs rest on, through the app's own service calls. */
public class CertRulesTest extends CertsTest {

    private Object[] call(java.util.function.Consumer<com.garlator.hdbid.interfaces.BaseValueCallBack> c) {
        Object[] r = new Object[3];
        c.accept((ret, msg, data) -> {
            r[0] = ret;
            r[1] = msg;
            r[2] = data == null ? "" : data;
        });
        waitFor(() -> r[2] != null);
        return r;
    }

    private int authCode() {
        return ((ApplyCertAuthResponse.AuthData) call(cb -> CertService.applyCertAuth(UNIT_A, 2, cb))[2]).getCode();
    }

    @Test
    public void authCodeFollowsTheApplicationThenThePayment() {
        loginClean(LI);
        assertEquals(1084, authCode());
        CertsApi.Application a = server.certs.addApplication(LI, UNIT_A, "r");
        assertEquals(1083, authCode());
        a.auditStatus = 3;
        assertEquals(1082, authCode());
        a.auditStatus = 2;
        assertEquals(1080, authCode());
        paidOrder(ZHANG, UNIT_A, 1);
        assertEquals(0, authCode());
        Object[] r = call(cb -> CertService.applyCertAuth("91440300MA5JHJS19D", 2, cb));
        assertNotEquals(0, r[0]);
    }

    @Test
    public void keysSignOnlyForTheirHolder() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        CertsApi.Cert c = issue("123456");
        String keyId = KSCertificate.getInstance().getKeyId(CertUtil.genCertUserId(UNIT_A), "123456");
        login(LI);
        Object[] r = call(cb -> CertService.certServerPartSign(keyId, c.certSn, "AAAA", "AAAA", cb));
        assertEquals("密钥不存在，请重新下载", r[1]);
    }

    @Test
    public void tamperedRequestIsRefused() {
        loginClean(ZHANG);
        paidOrder(ZHANG, UNIT_A, 1);
        String p10 = KSCertificate.getInstance().makeP10(CertUtil.genCertUserId(UNIT_A), "C=CN,CN=" + NAME_A, "123456");
        String keyId = CertUtil.getP10Item(p10, 2);
        byte[] csr = Base64.decode(CertUtil.getP10Item(p10, 3), Base64.NO_WRAP);
        csr[csr.length - 1] ^= 1;
        Object[] gen = new Object[1];
        CertService.certDownloadKeyGen(CertUtil.getP10Item(p10, 1), keyId, UNIT_A, (ret, msg) -> gen[0] = ret);
        waitFor(() -> gen[0] != null);
        assertEquals(0, gen[0]);
        Object[] r = call(cb -> CertService.certDownload(Base64.encodeToString(csr, Base64.NO_WRAP), keyId, UNIT_A, "", cb));
        assertEquals("证书请求签名无效", r[1]);
        assertEquals(0, server.certs.certs.size());
    }

    @Test
    public void payStatusIsTheRenewalOrders() {
        loginClean(ZHANG);
        assertEquals(1116, call(cb -> CertService.certPayStatus(UNIT_A, cb))[0]);
        paidOrder(ZHANG, UNIT_A, 1);
        assertEquals(0, ((CertPayResponse.PayInfo) call(cb -> CertService.certPayStatus(UNIT_A, cb))[2]).getPaystatus());
        paidOrder(ZHANG, UNIT_A, 2);
        assertEquals(1, ((CertPayResponse.PayInfo) call(cb -> CertService.certPayStatus(UNIT_A, cb))[2]).getPaystatus());
    }
}
