/*
 * Stand-in for the maker's native key store and signer (a JNI library that no registry serves).
 * Real work with BouncyCastle's lightweight API, no JCA provider lookups: a store is the folder
 * given to initialize, holding a PIN file (salted hashes, tries left), per container the client's
 * part of a two-party SM2 key (d1, the public key P, keyId = SHA-256(P)) and the certificate.
 * The full private key d = (d1*d2)^-1 - 1 is used once, to sign the PKCS#10 request, and is not
 * kept; d2 goes to the server (/key/gen), and signatures are made jointly (sm2PartSign*).
 * Error codes: 0x2201-0x220F wrong PIN with tries left, 0x2210 locked, 0x2001 no store,
 * 0x2002 bad argument, 0x2003 not logged in, 0x2004 certificate/key mismatch,
 * 0x2005 sign/verify failed, 0x2006 unsupported.
 */
package com.garlator.security;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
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
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class KSSecurity {

    private static final int USER_PIN = 1;
    private static final int MAX_TRIES = 6;
    private static final String SO_PIN_DEFAULT = "000000";
    private static final byte[] SM2_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    private static final String PIN_FILE = "pin.properties";

    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters CURVE = new ECNamedDomainParameters(
            GMObjectIdentifiers.sm2p256v1, X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    private static final BigInteger N = X9.getN();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An open store: its folder, whether the user PIN (or SO PIN) logged in, the last error. */
    private static class Handle {
        final String path;
        boolean login;
        boolean soLogin;
        int lastError;

        Handle(String path) {
            this.path = path;
        }
    }

    /** A two-party signing session (sm2PartSignInit .. S3). */
    private static class SignSession {
        final String path;
        final String cont;
        BigInteger k1;

        SignSession(String path, String cont) {
            this.path = path;
            this.cont = cont;
        }
    }

    private static final Map<Long, Handle> HANDLES = new ConcurrentHashMap<>();
    private static final Map<Long, SignSession> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public static long initialize(String path, int algVersion) {
        long id = NEXT_ID.getAndIncrement();
        HANDLES.put(id, new Handle(path));
        return id;
    }

    public static void release(long handle) {
        HANDLES.remove(handle);
    }

    public static int getLastErrorCode(long handle) {
        Handle h = HANDLES.get(handle);
        return h == null ? 0x2002 : h.lastError;
    }

    public static int login(long handle, String pin, int pinType) {
        Handle h = HANDLES.get(handle);
        if (h == null) {
            return 0x2002;
        }
        Properties p = readPins(h.path);
        if (p == null) {
            return fail(h, 0x2001);
        }
        if (pinType != USER_PIN) {
            if (!hash(p.getProperty("salt"), pin).equals(p.getProperty("so"))) {
                return fail(h, 0x2200);
            }
            h.soLogin = true;
            return ok(h);
        }
        int code = checkUserPin(h, p, pin);
        if (code == 0) {
            h.login = true;
        }
        return code;
    }

    public static int logout(long handle) {
        Handle h = HANDLES.get(handle);
        if (h == null) {
            return 0x2002;
        }
        h.login = false;
        h.soLogin = false;
        return ok(h);
    }

    public static int setPin(long handle, String cont, String pin, int pinType) {
        Handle h = HANDLES.get(handle);
        if (h == null) {
            return 0x2002;
        }
        if (pin == null || pin.isEmpty()) {
            return fail(h, 0x2002);
        }
        Properties p = readPins(h.path);
        if (p == null) {
            File dir = new File(h.path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return fail(h, 0x2002);
            }
            p = new Properties();
            String salt = Hex.toHexString(randomBytes(16));
            p.setProperty("salt", salt);
            p.setProperty("so", hash(salt, pinType == USER_PIN ? SO_PIN_DEFAULT : pin));
            p.setProperty("user", hash(salt, pin));
            p.setProperty("tries", String.valueOf(MAX_TRIES));
        } else {
            if (!h.soLogin) {
                return fail(h, 0x2003);
            }
            p.setProperty(pinType == USER_PIN ? "user" : "so", hash(p.getProperty("salt"), pin));
            p.setProperty("tries", String.valueOf(MAX_TRIES));
        }
        return writePins(h, p) ? ok(h) : fail(h, 0x2002);
    }

    public static int modifyPin(long handle, String cont, String oldPin, String newPin, int pinType) {
        Handle h = HANDLES.get(handle);
        if (h == null) {
            return 0x2002;
        }
        Properties p = readPins(h.path);
        if (p == null) {
            return fail(h, 0x2001);
        }
        if (newPin == null || newPin.isEmpty()) {
            return fail(h, 0x2002);
        }
        if (pinType != USER_PIN) {
            if (!hash(p.getProperty("salt"), oldPin).equals(p.getProperty("so"))) {
                return fail(h, 0x2200);
            }
            p.setProperty("so", hash(p.getProperty("salt"), newPin));
            return writePins(h, p) ? ok(h) : fail(h, 0x2002);
        }
        int code = checkUserPin(h, p, oldPin);
        if (code != 0) {
            return code;
        }
        p.setProperty("user", hash(p.getProperty("salt"), newPin));
        return writePins(h, p) ? ok(h) : fail(h, 0x2002);
    }

    /** Makes the two-party key and returns Base64(d2 32 bytes || keyId 32 bytes || CSR DER). */
    public static String makeP10(long handle, String cont, String dn, int algId) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return null;
        }
        if (algId != 2 || dn == null) {
            fail(h, 0x2002);
            return null;
        }
        try {
            X500Name subject = new X500Name(BCStyle.INSTANCE, dn);
            BigInteger d1;
            BigInteger d2;
            do {
                d1 = randomScalar();
                d2 = randomScalar();
            } while (d1.multiply(d2).mod(N).equals(BigInteger.ONE));
            BigInteger d = d1.multiply(d2).modInverse(N).subtract(BigInteger.ONE).mod(N);
            ECPoint pub = CURVE.getG().multiply(d).normalize();
            byte[] pubBytes = pub.getEncoded(false);
            byte[] keyId = sha256(pubBytes);

            ECPublicKeyParameters pubKey = new ECPublicKeyParameters(pub, CURVE);
            ECPrivateKeyParameters privKey = new ECPrivateKeyParameters(d, CURVE);
            byte[] csr = new PKCS10CertificationRequestBuilder(subject,
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pubKey))
                    .build(new Sm2ContentSigner(privKey)).getEncoded();

            Properties key = new Properties();
            key.setProperty("d1", d1.toString(16));
            key.setProperty("pub", Hex.toHexString(pubBytes));
            key.setProperty("keyId", Hex.toHexString(keyId));
            if (!writeProps(new File(h.path, cont + ".key"), key)) {
                fail(h, 0x2002);
                return null;
            }
            new File(h.path, cont + ".cer").delete();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(BigIntegers.asUnsignedByteArray(32, d2));
            out.write(keyId);
            out.write(csr);
            ok(h);
            return Base64.toBase64String(out.toByteArray());
        } catch (Exception e) {
            fail(h, 0x2002);
            return null;
        }
    }

    public static boolean saveCert(long handle, String cont, String cert) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return false;
        }
        Properties key = readProps(new File(h.path, cont + ".key"));
        Certificate c = parseCert(cert);
        if (key == null || c == null) {
            fail(h, key == null ? 0x2001 : 0x2002);
            return false;
        }
        byte[] certPub = c.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        if (!Hex.toHexString(certPub).equals(key.getProperty("pub"))) {
            fail(h, 0x2004);
            return false;
        }
        if (!writeFile(new File(h.path, cont + ".cer"), cert.trim().getBytes(StandardCharsets.US_ASCII))) {
            fail(h, 0x2002);
            return false;
        }
        ok(h);
        return true;
    }

    /** The stored certificate (Base64 DER), or null when there is none. Needs no login. */
    public static String getCert(long handle, String cont) {
        Handle h = HANDLES.get(handle);
        if (h == null) {
            return null;
        }
        byte[] b = readFile(new File(h.path, cont + ".cer"));
        if (b == null) {
            fail(h, 0x2001);
            return null;
        }
        ok(h);
        return new String(b, StandardCharsets.US_ASCII);
    }

    /** 2 serial (lower-case hex), 8 issuer CN, 17 subject CN, 11/12 validity "yyyyMMddHHmmssZ" (UTC). */
    public static String getCertItem(long handle, String cert, int item) {
        Handle h = HANDLES.get(handle);
        Certificate c = parseCert(cert);
        if (c == null) {
            if (h != null) {
                fail(h, 0x2002);
            }
            return "";
        }
        String value;
        switch (item) {
            case 2:
                value = c.getSerialNumber().getValue().toString(16);
                break;
            case 8:
                value = commonName(c.getIssuer());
                break;
            case 17:
                value = commonName(c.getSubject());
                break;
            case 11:
                value = utc(c.getStartDate().getDate());
                break;
            case 12:
                value = utc(c.getEndDate().getDate());
                break;
            default:
                if (h != null) {
                    fail(h, 0x2006);
                }
                return "";
        }
        if (h != null) {
            ok(h);
        }
        return value;
    }

    /** Base64(SM3(Z_A || M)), Z_A from the container's public key and the default SM2 ID. */
    public static String hashForSign(long handle, String cont, String data) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return null;
        }
        Properties key = readProps(new File(h.path, cont + ".key"));
        byte[] msg = message(data);
        if (key == null || msg == null) {
            fail(h, key == null ? 0x2001 : 0x2002);
            return null;
        }
        ECPoint pub = CURVE.getCurve().decodePoint(Hex.decode(key.getProperty("pub")));
        SM3Digest sm3 = new SM3Digest();
        byte[] z = za(pub);
        sm3.update(z, 0, z.length);
        sm3.update(msg, 0, msg.length);
        byte[] e = new byte[32];
        sm3.doFinal(e, 0);
        ok(h);
        return Base64.toBase64String(e);
    }

    public static String getKeyId(long handle, String cont) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return null;
        }
        Properties key = readProps(new File(h.path, cont + ".key"));
        if (key == null) {
            fail(h, 0x2001);
            return null;
        }
        ok(h);
        return Base64.toBase64String(Hex.decode(key.getProperty("keyId")));
    }

    public static long sm2PartSignInit(long handle, String cont) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return -1;
        }
        if (!new File(h.path, cont + ".key").isFile()) {
            fail(h, 0x2001);
            return -1;
        }
        long id = NEXT_ID.getAndIncrement();
        SESSIONS.put(id, new SignSession(h.path, cont));
        ok(h);
        return id;
    }

    /** Picks k1 and returns Base64(Q1 = k1*G, uncompressed). */
    public static String sm2PartSignS1(long handle, long signHandle) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return null;
        }
        SignSession s = SESSIONS.get(signHandle);
        if (s == null) {
            fail(h, 0x2002);
            return null;
        }
        s.k1 = randomScalar();
        ok(h);
        return Base64.toBase64String(CURVE.getG().multiply(s.k1).normalize().getEncoded(false));
    }

    /** s2 = Base64(r || s2' || s3); returns the DER SM2 signature of the full key, s = d1*k1*s2' + d1*s3 - r. */
    public static String sm2PartSignS3(long handle, long signHandle, String s2) {
        Handle h = loggedIn(handle);
        if (h == null) {
            return null;
        }
        SignSession s = SESSIONS.remove(signHandle);
        byte[] b = decodeB64(s2);
        if (s == null || s.k1 == null || b == null || b.length != 96) {
            fail(h, 0x2002);
            return null;
        }
        Properties key = readProps(new File(s.path, s.cont + ".key"));
        if (key == null) {
            fail(h, 0x2001);
            return null;
        }
        BigInteger d1 = new BigInteger(key.getProperty("d1"), 16);
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(b, 0, 32));
        BigInteger sp2 = new BigInteger(1, java.util.Arrays.copyOfRange(b, 32, 64));
        BigInteger s3 = new BigInteger(1, java.util.Arrays.copyOfRange(b, 64, 96));
        BigInteger sig = d1.multiply(s.k1).multiply(sp2).add(d1.multiply(s3)).subtract(r).mod(N);
        if (r.signum() == 0 || sig.signum() == 0 || r.add(sig).mod(N).signum() == 0) {
            fail(h, 0x2005);
            return null;
        }
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(sig));
            ok(h);
            return Base64.toBase64String(new DERSequence(v).getEncoded());
        } catch (Exception e) {
            fail(h, 0x2005);
            return null;
        }
    }

    public static String sm2PartSignKey3Ex(long handle, String cont, String key1, String key2) {
        Handle h = HANDLES.get(handle);
        if (h != null) {
            fail(h, 0x2006);
        }
        return null;
    }

    /** SM3withSM2 (default ID) of data under the certificate's key; the signature is DER, Base64. */
    public static boolean verify(long handle, String data, String cert, String signature, int algId) {
        Handle h = HANDLES.get(handle);
        Certificate c = parseCert(cert);
        byte[] msg = message(data);
        byte[] sig = decodeB64(signature);
        boolean result = false;
        if (algId == 2 && c != null && msg != null && sig != null) {
            try {
                ECPoint pub = CURVE.getCurve().decodePoint(c.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
                SM2Signer signer = new SM2Signer();
                signer.init(false, new ParametersWithID(new ECPublicKeyParameters(pub, CURVE), SM2_ID));
                signer.update(msg, 0, msg.length);
                result = signer.verifySignature(sig);
            } catch (Exception e) {
                result = false;
            }
        }
        if (h != null) {
            if (result) {
                ok(h);
            } else {
                fail(h, 0x2005);
            }
        }
        return result;
    }

    // ---- helpers ----

    /** Signs with the full SM2 key (used for the certificate request only). */
    private static class Sm2ContentSigner implements ContentSigner {
        private final ECPrivateKeyParameters key;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Sm2ContentSigner(ECPrivateKeyParameters key) {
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
                SM2Signer signer = new SM2Signer();
                signer.init(true, new ParametersWithID(new ParametersWithRandom(key, RANDOM), SM2_ID));
                byte[] data = buf.toByteArray();
                signer.update(data, 0, data.length);
                return signer.generateSignature();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int checkUserPin(Handle h, Properties p, String pin) {
        int tries = Integer.parseInt(p.getProperty("tries", "0"));
        if (tries <= 0) {
            return fail(h, 0x2210);
        }
        if (pin == null || !hash(p.getProperty("salt"), pin).equals(p.getProperty("user"))) {
            tries--;
            p.setProperty("tries", String.valueOf(tries));
            writePins(h, p);
            return fail(h, tries == 0 ? 0x2210 : 0x2200 + tries);
        }
        if (tries != MAX_TRIES) {
            p.setProperty("tries", String.valueOf(MAX_TRIES));
            writePins(h, p);
        }
        return ok(h);
    }

    private static Handle loggedIn(long handle) {
        Handle h = HANDLES.get(handle);
        if (h == null) {
            return null;
        }
        if (!h.login) {
            fail(h, 0x2003);
            return null;
        }
        return h;
    }

    private static int ok(Handle h) {
        h.lastError = 0;
        return 0;
    }

    private static int fail(Handle h, int code) {
        h.lastError = code;
        return code;
    }

    private static BigInteger randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(N.bitLength(), RANDOM);
        } while (k.signum() == 0 || k.compareTo(N) >= 0);
        return k;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] sha256(byte[] data) {
        SHA256Digest d = new SHA256Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private static String hash(String salt, String pin) {
        byte[] b = (salt + ":" + (pin == null ? "" : pin)).getBytes(StandardCharsets.UTF_8);
        return Hex.toHexString(sha256(b));
    }

    /** Z_A = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    private static byte[] za(ECPoint pub) {
        SM3Digest d = new SM3Digest();
        int bits = SM2_ID.length * 8;
        d.update((byte) (bits >> 8));
        d.update((byte) bits);
        d.update(SM2_ID, 0, SM2_ID.length);
        ECPoint g = CURVE.getG().normalize();
        byte[][] parts = {
                BigIntegers.asUnsignedByteArray(32, CURVE.getCurve().getA().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, CURVE.getCurve().getB().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, g.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, g.getAffineYCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, pub.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, pub.getAffineYCoord().toBigInteger())};
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** "KSBASE64:" + Base64 → the decoded bytes; else the UTF-8 bytes. */
    private static byte[] message(String data) {
        if (data == null) {
            return null;
        }
        if (data.startsWith("KSBASE64:")) {
            return decodeB64(data.substring("KSBASE64:".length()));
        }
        return data.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] decodeB64(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Base64.decode(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static Certificate parseCert(String cert) {
        byte[] der = decodeB64(cert);
        if (der == null || der.length == 0) {
            return null;
        }
        try {
            return Certificate.getInstance(der);
        } catch (Exception e) {
            return null;
        }
    }

    private static String commonName(X500Name name) {
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date) + "Z";
    }

    private static Properties readPins(String path) {
        return readProps(new File(path, PIN_FILE));
    }

    private static boolean writePins(Handle h, Properties p) {
        return writeProps(new File(h.path, PIN_FILE), p);
    }

    private static Properties readProps(File f) {
        byte[] b = readFile(f);
        if (b == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(new java.io.ByteArrayInputStream(b));
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeProps(File f, Properties p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (Exception e) {
            return false;
        }
        return writeFile(f, out.toByteArray());
    }

    private static byte[] readFile(File f) {
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeFile(File f, byte[] data) {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
