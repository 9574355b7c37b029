package com.garlator.hdbid.server;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints and state of certificates and keys: use-right applications, the
 * two-party SM2 keys (the server keeps d2 of each key), an SM2 CA made at start that issues X.509
 * certificates from the app's PKCS#10 requests, the server's half of every signature (/key/sign),
 * the QR sessions that a portal creates and the app scans, and the sign logs.
 *
 * Plain stand-ins for outside parties: the certificate authority (the SM2 CA made here) and the tender
 * portal's side of the QR sessions (/portal/qrcode/create, /callback and /result, outside the app's prefix).
 */
public class CertsApi {

    /** A request to use the unit's certificate (staff). auditStatus 1 pending, 2 approved, 3 refused. */
    public static class Application {
        public int logId;
        public String phone;
        public String unit;
        public String applyReason;
        public int auditStatus;
        public String reason = "";
        public int isUnread = 1;
        public String time;
    }

    /** One two-party key: the server's share d2, its holder and unit, the certificate issued for it. */
    public static class Key {
        public String keyId;
        public BigInteger d2;
        public String phone;
        public String unit;
        public String certSn;
    }

    /** An issued certificate. status 1 normal, 2 stopped, 3 revoked. */
    public static class Cert {
        public String certSn;
        public String keyId;
        public String phone;
        public String unit;
        public int status = 1;
        public Date notBefore;
        public Date notAfter;
        public String der;
    }

    /** One item to sign in a QR session. */
    public static class Item {
        public String bizSn;
        public String msg;
        public String msgWrapper;
        public String signValue;
        public String certSn;
    }

    /**
     * A QR session made by the portal: type "1" callback, "2" confirm, "3" signdata; action "1"
     * login, "2" sign; mode "redirect" or "direct". state created → scanned → confirmed/done.
     */
    public static class QrSession {
        public String random;
        public boolean batch;
        public String type;
        public String appId;
        public String appName;
        public String action;
        public String mode;
        public String url;
        public String state = "created";
        public String phone;
        public String unit;
        public String certSn;
        public final List<Item> items = new ArrayList<>();
    }

    static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters CURVE = new ECNamedDomainParameters(
            GMObjectIdentifiers.sm2p256v1, X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    static final BigInteger N = X9.getN();
    static final byte[] SM2_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    static final String CALLBACK = "/portal/qrcode/callback";

    final StubServer server;
    /** Days from issue to expiry of new certificates; tests may lower it (0: expired at once). */
    public volatile int validityDays = 365;
    public final List<Application> applications = new ArrayList<>();
    public final Map<String, Key> keys = new ConcurrentHashMap<>();
    /** certSn (serial, lower-case hex) → certificate. */
    public final Map<String, Cert> certs = new ConcurrentHashMap<>();
    /** random → session. */
    public final Map<String, QrSession> sessions = new ConcurrentHashMap<>();
    final ECPrivateKeyParameters caKey;
    final X500Name caName = new X500Name("C=CN,O=HDBID,CN=HDBID SM2 CA");
    /** The CA's self-signed certificate, Base64 DER. */
    public final String caCert;
    private int nextLogId = 1;

    CertsApi(StubServer server) {
        this.server = server;
        caKey = new ECPrivateKeyParameters(randomScalar(), CURVE);
        ECPublicKeyParameters caPub = new ECPublicKeyParameters(CURVE.getG().multiply(caKey.getD()).normalize(), CURVE);
        try {
            Date now = new Date();
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, BigInteger.ONE, now,
                    new Date(now.getTime() + 20L * 365 * 86400000L), caName,
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(caPub));
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            caCert = Base64.toBase64String(b.build(new Sm2Signer(caKey)).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.units.applicationOf = (phone, unit) -> {
            Application a = application(phone, unit);
            if (a == null) {
                return null;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("logId", a.logId);
            m.put("applyReason", a.applyReason);
            m.put("auditStatus", a.auditStatus);
            return m;
        };

        server.on("/cert/auth", this::auth);
        server.on("/cert/apply", this::apply);
        server.on("/cert/price", r -> {
            unitOf(r.user(), r.p("uniCreditCode"));
            return Map.of("price", server.orders.prices.get(1));
        });
        server.on("/cert/pay", r -> pay(r, 1));
        server.on("/cert/paydelay", r -> pay(r, 2));
        server.on("/cert/paystatus", this::payStatus);
        server.on("/key/gen", this::keyGen);
        server.on("/cert/download", this::download);
        server.on("/cert/status", this::status);
        server.on("/cert/revoke", this::revoke);
        server.on("/key/sign", this::keySign);
        server.on("/qrcode/data", this::qrData);
        server.on("/qrcode/userid", this::qrUserId);
        server.on("/qrcode/signdata", r -> {
            signOutcome(r, r.user(), r.enc("msg"), true);
            return null;
        });
        server.on("/sign/redirect", this::redirect);
        server.on("/sign/log", this::signLog);
        server.onRoot("/portal/qrcode/create", this::portalCreate);
        server.onRoot("/portal/qrcode/callback", this::portalCallback);
        server.onRoot("/portal/qrcode/result", r -> result(r.p("random")));
    }

    // ---- public methods for other areas and tests ----

    /** The latest application of (phone, unit), or null. */
    public synchronized Application application(String phone, String unit) {
        Application last = null;
        for (Application a : applications) {
            if (a.phone.equals(phone) && a.unit.equals(unit)) {
                last = a;
            }
        }
        return last;
    }

    public synchronized Application applicationById(int logId) {
        for (Application a : applications) {
            if (a.logId == logId) {
                return a;
            }
        }
        return null;
    }

    /** A new pending application of (phone, unit), or its refused one re-opened (also for tests). */
    public synchronized Application addApplication(String phone, String unit, String reason) {
        linkOrders();
        Application a = application(phone, unit);
        if (a == null || a.auditStatus != 3) {
            a = new Application();
            a.logId = nextLogId++;
            a.phone = phone;
            a.unit = unit;
            applications.add(a);
        }
        a.applyReason = reason;
        a.auditStatus = 1;
        a.reason = "";
        a.isUnread = 1;
        a.time = now();
        return a;
    }

    /** The /cert/auth code of that user in that unit (0 = may download the certificate). */
    public int authCode(String phone, String unit) {
        UnitsApi.Member m = server.units.member(phone, unit);
        if (m != null && m.userType != 1) {
            Application a = application(phone, unit);
            if (a == null) {
                return 1084;
            }
            if (a.auditStatus == 1) {
                return 1083;
            }
            if (a.auditStatus == 3) {
                return 1082;
            }
        }
        UnitsApi.Unit u = server.units.unit(unit);
        if (u != null && u.change != null && u.change.submitted) {
            return 1081;
        }
        if (!server.orders.hasPaid(unit, 1)) {
            return 1080;
        }
        return 0;
    }

    /**
     * Creates a QR session as the portal would. items: for a batch, each {bizSn?, msg, msgWrapper};
     * else null and msg/msgWrapper describe the one item. Returns the session ("ztb-…" or "batch-ztb-…").
     */
    public synchronized QrSession createSession(String type, String action, String mode, String appId,
                                                String msg, String msgWrapper, List<Map<String, String>> items) {
        QrSession s = new QrSession();
        s.batch = items != null;
        s.random = (s.batch ? "batch-ztb-" : "ztb-") + hex(8);
        s.type = type;
        s.action = action == null || action.isEmpty() ? "1" : action;
        s.mode = mode == null || mode.isEmpty() ? "redirect" : mode;
        s.appId = appId == null || appId.isEmpty() ? "portal" : appId;
        s.appName = "招标平台";
        s.url = CALLBACK;
        if (s.batch) {
            for (Map<String, String> m : items) {
                s.items.add(item(m.get("bizSn"), m.get("msg"), m.get("msgWrapper")));
            }
        } else {
            s.items.add(item(null, msg, msgWrapper));
        }
        sessions.put(s.random, s);
        return s;
    }

    /** The session's state for the portal: state, user, unit, certSn, items with their signatures. */
    public synchronized Map<String, Object> result(String random) throws StubServer.Fail {
        QrSession s = sessions.get(random);
        if (s == null) {
            throw new StubServer.Fail(1320, "二维码不存在");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", s.state);
        m.put("user", s.phone);
        m.put("unit", s.unit);
        m.put("certSn", s.certSn);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Item i : s.items) {
            Map<String, Object> im = new LinkedHashMap<>();
            im.put("bizSn", i.bizSn);
            im.put("signValue", i.signValue);
            list.add(im);
        }
        m.put("items", list);
        return m;
    }

    // ---- applications and orders ----

    private Object auth(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        unitOf(user, unit);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", authCode(user.phone, unit));
        m.put("msg", "");
        return m;
    }

    private Object apply(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        UnitsApi.Member m = unitOf(user, unit);
        if (m.userType == 1) {
            throw new StubServer.Fail(1303, "单位管理员无需申请证书使用权限");
        }
        synchronized (this) {
            Application a = application(user.phone, unit);
            if (a != null && a.auditStatus == 1) {
                throw new StubServer.Fail(1304, "您的申请正在审核中");
            }
            if (a != null && a.auditStatus == 2) {
                throw new StubServer.Fail(1305, "您已获得证书使用权限");
            }
            addApplication(user.phone, unit, r.enc("applyReason"));
        }
        r.msg = "申请已提交";
        return null;
    }

    private Object pay(StubServer.Req r, int type) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        unitOf(user, unit);
        String taxNo = r.p("taxno");
        if (taxNo.length() < 15 || taxNo.length() > 20) {
            throw new StubServer.Fail(1306, "统一社会信用代码格式错误");
        }
        if (r.p("email").isEmpty()) {
            throw new StubServer.Fail(1307, "请输入接收发票邮箱");
        }
        String certSn = null;
        if (type == 2) {
            certSn = r.p("certSn");
            Cert c = certs.get(certSn.toLowerCase());
            if (c == null || !c.unit.equals(unit)) {
                throw new StubServer.Fail(1302, "证书不存在");
            }
        }
        return server.orders.wxPayData(server.orders.unpaidOrder(r, user, unit,
                server.units.unit(unit).entName, type, null));
    }

    private Object payStatus(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        unitOf(user, unit);
        if (server.orders.latest(unit, 1) == null && server.orders.latest(unit, 2) == null) {
            throw new StubServer.Fail(1116, "该单位未申请");
        }
        OrdersApi.Order o = server.orders.latest(unit, 2);
        int status = o == null ? 0 : "1".equals(o.payStatus) ? ("1".equals(o.status) ? 1 : 0) : "2".equals(o.payStatus) ? 2 : 0;
        return Map.of("paystatus", status);
    }

    // ---- keys and certificates ----

    private Object keyGen(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        unitOf(user, unit);
        byte[] d2 = b64(r.enc("key"));
        byte[] keyId = b64(r.enc("keyId"));
        if (!"SM2".equals(r.p("alg")) || d2 == null || d2.length != 32 || keyId == null || keyId.length != 32) {
            throw new StubServer.Fail(1308, "密钥参数错误");
        }
        BigInteger d = new BigInteger(1, d2);
        if (d.signum() == 0 || d.compareTo(N) >= 0) {
            throw new StubServer.Fail(1308, "密钥参数错误");
        }
        Key k = new Key();
        k.keyId = Base64.toBase64String(keyId);
        k.d2 = d;
        k.phone = user.phone;
        k.unit = unit;
        keys.put(k.keyId, k);
        return null;
    }

    private Object download(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        unitOf(user, unit);
        Key k = keys.get(r.enc("keyId"));
        if (k == null || !k.phone.equals(user.phone) || !k.unit.equals(unit) || k.certSn != null) {
            throw new StubServer.Fail(1309, "密钥不存在，请重新下载");
        }
        int code = authCode(user.phone, unit);
        if (code != 0) {
            throw new StubServer.Fail(1310, "没有证书下载权限[" + code + "]");
        }
        byte[] p10 = b64(r.enc("p10"));
        PKCS10CertificationRequest csr;
        ECPoint pub;
        try {
            csr = new PKCS10CertificationRequest(p10);
            pub = CURVE.getCurve().decodePoint(csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        } catch (Exception e) {
            throw new StubServer.Fail(1311, "证书请求格式错误");
        }
        if (!GMObjectIdentifiers.sm2sign_with_sm3.equals(csr.getSignatureAlgorithm().getAlgorithm())
                || !verify(pub, der(csr.toASN1Structure().getCertificationRequestInfo()), csr.getSignature())) {
            throw new StubServer.Fail(1312, "证书请求签名无效");
        }
        if (!Base64.toBase64String(sha256(pub.getEncoded(false))).equals(k.keyId)) {
            throw new StubServer.Fail(1313, "证书请求与密钥不匹配");
        }
        Cert c = new Cert();
        BigInteger serial = new BigInteger(64, State.RANDOM).setBit(63);
        c.certSn = serial.toString(16);
        c.keyId = k.keyId;
        c.phone = user.phone;
        c.unit = unit;
        long now = System.currentTimeMillis() / 1000 * 1000;
        c.notBefore = new Date(now);
        c.notAfter = new Date(now + validityDays * 86400000L);
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(new ECPublicKeyParameters(pub, CURVE));
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, serial, c.notBefore, c.notAfter,
                    csr.getSubject(), spki);
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            c.der = Base64.toBase64String(b.build(new Sm2Signer(caKey)).getEncoded());
        } catch (Exception e) {
            throw new StubServer.Fail(1314, "证书签发失败");
        }
        certs.put(c.certSn, c);
        k.certSn = c.certSn;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.orders.certIssued(unit, f.format(c.notBefore), f.format(c.notAfter));
        String mail = r.enc("mailAddress");
        if (!mail.isEmpty()) {
            user.mailAddress = mail;
        }
        System.out.println("[certs] issued " + c.certSn + " to " + user.phone + " for " + unit);
        return Map.of("cert", c.der);
    }

    private Object status(StubServer.Req r) throws StubServer.Fail {
        r.user();
        Cert c = certs.get(r.p("certSn").toLowerCase());
        if (c == null) {
            throw new StubServer.Fail(1302, "证书不存在");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", c.status);
        m.put("isOverdue", c.notAfter.getTime() <= System.currentTimeMillis() ? 1 : 0);
        return m;
    }

    private Object revoke(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Cert c = certs.get(r.p("certSn").toLowerCase());
        if (c == null || !c.phone.equals(user.phone)) {
            throw new StubServer.Fail(1302, "证书不存在");
        }
        if (!"3".equals(r.p("status"))) {
            throw new StubServer.Fail(1315, "状态参数错误");
        }
        c.status = 3;
        r.msg = "证书已注销";
        return null;
    }

    /** The server's half of a two-party SM2 signature: random k2, k3; r from k3*Q1 + k2*G. */
    private Object keySign(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        Key k = keys.get(r.enc("keyId"));
        String certSn = r.enc("certSn").toLowerCase();
        if (k == null || !k.phone.equals(user.phone) || k.certSn == null || !k.certSn.equals(certSn)) {
            throw new StubServer.Fail(1309, "密钥不存在，请重新下载");
        }
        Cert c = certs.get(certSn);
        if (c.status != 1) {
            throw new StubServer.Fail(1316, "证书已停用或注销");
        }
        if (c.notAfter.getTime() <= System.currentTimeMillis()) {
            throw new StubServer.Fail(1317, "证书已过期");
        }
        byte[] q1b = b64(r.enc("strSign"));
        byte[] eb = b64(r.enc("msg"));
        ECPoint q1;
        try {
            q1 = CURVE.getCurve().decodePoint(q1b).normalize();
        } catch (Exception e) {
            q1 = null;
        }
        if (q1 == null || q1.isInfinity() || !q1.isValid() || eb == null || eb.length != 32 || !"SM3".equals(r.p("alg"))) {
            throw new StubServer.Fail(1318, "签名参数错误");
        }
        BigInteger e = new BigInteger(1, eb);
        BigInteger rr;
        BigInteger k2;
        BigInteger k3;
        do {
            k2 = randomScalar();
            k3 = randomScalar();
            BigInteger x1 = q1.multiply(k3).add(CURVE.getG().multiply(k2)).normalize().getAffineXCoord().toBigInteger();
            rr = e.add(x1).mod(N);
        } while (rr.signum() == 0);
        BigInteger s2 = k.d2.multiply(k3).mod(N);
        BigInteger s3 = k.d2.multiply(rr.add(k2)).mod(N);
        byte[] out = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rr),
                BigIntegers.asUnsignedByteArray(32, s2), BigIntegers.asUnsignedByteArray(32, s3));
        return Map.of("signValue", List.of(Base64.toBase64String(out)));
    }

    // ---- QR sessions ----

    private Object qrData(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        boolean batch = "1".equals(r.p("type"));
        synchronized (this) {
            QrSession s = sessions.get(r.p("random"));
            if (s == null || s.batch != batch) {
                throw new StubServer.Fail(1320, "二维码不存在");
            }
            if ("done".equals(s.state) || "confirmed".equals(s.state)) {
                throw new StubServer.Fail(1321, "二维码已失效");
            }
            s.state = "scanned";
            s.phone = user.phone;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", s.type);
            m.put("appId", s.appId);
            m.put("action", s.action);
            m.put("mode", s.mode);
            m.put("url", s.url);
            if (batch) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Item i : s.items) {
                    Map<String, Object> im = new LinkedHashMap<>();
                    im.put("bizSn", i.bizSn);
                    im.put("msg", i.msg);
                    im.put("msgWrapper", i.msgWrapper);
                    list.add(im);
                }
                m.put("data", list);
            } else {
                Item i = s.items.get(0);
                m.put("bizSn", i.bizSn);
                m.put("msg", i.msg);
                m.put("msgWrapper", i.msgWrapper);
            }
            return m;
        }
    }

    private Object qrUserId(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        String unit = r.p("uniCreditCode");
        unitOf(user, unit);
        UnitsApi.Unit u = server.units.unitByCode(r.p("code"));
        if (u == null || !u.uniCreditCode.equals(unit)) {
            throw new StubServer.Fail(1322, "单位信息不匹配");
        }
        synchronized (this) {
            QrSession s = sessionOf(r.p("bizSn"), r.p("appId"));
            if (!"2".equals(s.type) || !"scanned".equals(s.state)) {
                throw new StubServer.Fail(1321, "二维码已失效");
            }
            s.state = "confirmed";
            s.phone = user.phone;
            s.unit = unit;
        }
        return null;
    }

    private Object redirect(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        if ("6".equals(r.p("action"))) {
            synchronized (this) {
                QrSession s = sessionOf(r.p("bizSn"), r.p("appId"));
                if ("created".equals(s.state)) {
                    s.state = "scanned";
                }
                s.phone = user.phone;
            }
            return null;
        }
        signOutcome(r, user, r.p("msg"), false);
        return null;
    }

    private Object signLog(StubServer.Req r) throws StubServer.Fail {
        State.User user = r.user();
        QrSession s = sessions.values().stream()
                .filter(x -> x.items.stream().anyMatch(i -> i.bizSn.equals(r.p("bizSn")))).findFirst().orElse(null);
        server.orders.addSignLog(user.phone, r.p("action"), s == null ? r.p("appId") : s.appName,
                r.enc("msg"), r.enc("strSign"));
        return null;
    }

    private Object portalCreate(StubServer.Req r) throws StubServer.Fail {
        List<Map<String, String>> items = null;
        if (!r.p("items").isEmpty()) {
            items = new ArrayList<>();
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(r.p("items")).getAsJsonArray()) {
                Map<String, String> m = new LinkedHashMap<>();
                e.getAsJsonObject().entrySet().forEach(en -> m.put(en.getKey(), en.getValue().getAsString()));
                items.add(m);
            }
        }
        if (!List.of("1", "2", "3").contains(r.p("type"))) {
            throw new StubServer.Fail(1323, "二维码类型错误");
        }
        QrSession s = createSession(r.p("type"), r.p("action"), r.p("mode"), r.p("appId"), r.p("msg"), r.p("msgWrapper"), items);
        return Map.of("random", s.random, "bizSn", s.items.get(0).bizSn);
    }

    /** Direct mode: the app posts here without a token; the user comes from id (uuid). */
    private Object portalCallback(StubServer.Req r) throws StubServer.Fail {
        State.User user = null;
        for (State.User u : server.state.users) {
            if (u.uuid.equals(r.p("id"))) {
                user = u;
            }
        }
        if (user == null) {
            throw new StubServer.Fail(1324, "用户不存在");
        }
        if ("6".equals(r.p("action"))) {
            synchronized (this) {
                QrSession s = sessionOf(r.p("bizSn"), null);
                if ("created".equals(s.state)) {
                    s.state = "scanned";
                }
                s.phone = user.phone;
            }
            return null;
        }
        signOutcome(r, user, null, false);
        return null;
    }

    /**
     * Checks a posted signature against the session's item and records it: certificate issued
     * here, SN matches, status 1, holder = user, SM3withSM2 over the item's message.
     */
    private void signOutcome(StubServer.Req r, State.User user, String postedMsg, boolean log) throws StubServer.Fail {
        String certB64 = r.enc("cert");
        String sn = r.p("certSn");
        Cert c = null;
        for (Cert x : certs.values()) {
            if (x.der.equals(certB64.trim())) {
                c = x;
            }
        }
        if (c == null || (!sn.isEmpty() && !sn.equalsIgnoreCase(c.certSn))) {
            throw new StubServer.Fail(1325, "证书不是本平台签发");
        }
        if (c.status != 1 || c.notAfter.getTime() <= System.currentTimeMillis()) {
            throw new StubServer.Fail(1316, "证书已停用或注销");
        }
        if (!c.phone.equals(user.phone)) {
            throw new StubServer.Fail(1326, "证书持有人不匹配");
        }
        synchronized (this) {
            QrSession s = sessionOf(r.p("bizSn"), r.p("appId").isEmpty() ? null : r.p("appId"));
            Item item = null;
            for (Item i : s.items) {
                if (i.bizSn.equals(r.p("bizSn"))) {
                    item = i;
                }
            }
            if (item.signValue != null) {
                throw new StubServer.Fail(1321, "二维码已失效");
            }
            if (postedMsg != null && !postedMsg.equals(item.msg)) {
                throw new StubServer.Fail(1327, "签名原文不匹配");
            }
            byte[] msg = "1".equals(item.msgWrapper) ? b64(item.msg) : item.msg.getBytes(StandardCharsets.UTF_8);
            ECPoint pub;
            try {
                pub = CURVE.getCurve().decodePoint(Certificate.getInstance(Base64.decode(c.der))
                        .getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
            } catch (Exception e) {
                throw new StubServer.Fail(1310, "验签失败");
            }
            byte[] sig = b64(r.enc("signValue"));
            if (msg == null || sig == null || !verify(pub, msg, sig)) {
                throw new StubServer.Fail(1310, "验签失败");
            }
            item.signValue = r.enc("signValue");
            item.certSn = c.certSn;
            s.phone = user.phone;
            s.unit = c.unit;
            s.certSn = c.certSn;
            boolean all = true;
            for (Item i : s.items) {
                all &= i.signValue != null;
            }
            if (all) {
                s.state = "done";
            }
            if (log) {
                server.orders.addSignLog(user.phone, s.action, s.appName, item.msg, item.signValue);
            }
        }
    }

    // ---- helpers ----

    /**
     * Lets OrdersApi (/cert/applylist, /cert/auditing) see the applications. OrdersApi is built
     * after this class, so the link is made at the first /cert/apply, which makes the first one.
     */
    private void linkOrders() {
        if (server.orders.applications != null) {
            return;
        }
        server.orders.applications = new OrdersApi.Applications() {
            @Override
            public List<Map<String, Object>> all() {
                synchronized (CertsApi.this) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Application a : applications) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("logId", a.logId);
                        m.put("phone", a.phone);
                        m.put("uniCreditCode", a.unit);
                        m.put("applyReason", a.applyReason);
                        m.put("auditStatus", a.auditStatus);
                        m.put("reason", a.reason);
                        m.put("isUnread", a.isUnread);
                        list.add(m);
                    }
                    return list;
                }
            }

            @Override
            public void audit(int logId, int auditStatus, String reason) {
                synchronized (CertsApi.this) {
                    Application a = applicationById(logId);
                    if (a != null) {
                        a.auditStatus = auditStatus;
                        a.reason = reason;
                        a.isUnread = 1;
                    }
                }
            }
        };
    }

    /** The user's joined membership of the unit; ret ≠ 0 when he isn't a member. */
    private UnitsApi.Member unitOf(State.User user, String unit) throws StubServer.Fail {
        UnitsApi.Member m = server.units.member(user.phone, unit);
        if (m == null || m.addStatus != 2 || server.units.unit(unit) == null) {
            throw new StubServer.Fail(1301, "您不是该单位成员");
        }
        return m;
    }

    private QrSession sessionOf(String bizSn, String appId) throws StubServer.Fail {
        for (QrSession s : sessions.values()) {
            for (Item i : s.items) {
                if (i.bizSn.equals(bizSn) && (appId == null || s.appId.equals(appId))) {
                    return s;
                }
            }
        }
        throw new StubServer.Fail(1320, "二维码不存在");
    }

    private static Item item(String bizSn, String msg, String msgWrapper) {
        Item i = new Item();
        i.bizSn = bizSn == null || bizSn.isEmpty() ? "BIZ" + State.digits(12) : bizSn;
        i.msg = msg == null ? "" : msg;
        i.msgWrapper = msgWrapper == null || msgWrapper.isEmpty() ? "0" : msgWrapper;
        return i;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        State.RANDOM.nextBytes(b);
        return org.bouncycastle.util.encoders.Hex.toHexString(b);
    }

    static BigInteger randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(N.bitLength(), State.RANDOM);
        } while (k.signum() == 0 || k.compareTo(N) >= 0);
        return k;
    }

    static byte[] b64(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] sha256(byte[] data) {
        SHA256Digest d = new SHA256Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    static byte[] der(org.bouncycastle.asn1.ASN1Object o) throws StubServer.Fail {
        try {
            return o.getEncoded("DER");
        } catch (Exception e) {
            throw new StubServer.Fail(1311, "证书请求格式错误");
        }
    }

    /** SM3withSM2 with the default ID, DER signature. */
    static boolean verify(ECPoint pub, byte[] data, byte[] sig) {
        try {
            SM2Signer s = new SM2Signer();
            s.init(false, new ParametersWithID(new ECPublicKeyParameters(pub, CURVE), SM2_ID));
            s.update(data, 0, data.length);
            return s.verifySignature(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** SM3withSM2 content signer over BouncyCastle's lightweight SM2Signer. */
    static class Sm2Signer implements ContentSigner {
        private final ECPrivateKeyParameters key;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Sm2Signer(ECPrivateKeyParameters key) {
            this.key = key;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        }

        @Override
        public OutputStream getOutputStream() {
            return buf;
        }

        @Override
        public byte[] getSignature() {
            try {
                SM2Signer s = new SM2Signer();
                s.init(true, new ParametersWithID(new ParametersWithRandom(key, State.RANDOM), SM2_ID));
                byte[] data = buf.toByteArray();
                s.update(data, 0, data.length);
                return s.generateSignature();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
