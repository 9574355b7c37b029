/*
 * Manages a per-user software certificate store through the KSSecurity library. Each user's store
 * is a directory under the app's files directory holding one key container, "cont1". Most
 * operations open a fresh handle with initialize, log in with the user PIN when needed, make one
 * library call, copy the library's last error code into mLastErrCode, and release the handle.
 * Enrolment runs makeP10, then saveCert or saveUpdateCert. Split SM2 signing uses sm2PartSignInit,
 * whose sign handle is then passed to sm2PartSignS1 and sm2PartSignS3. A single instance serves
 * the whole app, so mLastErrCode is shared, and each call overwrites it.
 */
package com.garlator.hdbid.certificate;

import com.garlator.hdbid.MyApplication;
import com.garlator.hdbid.util.DateUtil;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.security.KSSecurity;

import java.text.ParseException;

public class KSCertificate {

    /**
     * Role selector passed to login and setPin; unlockPin logs in with SO_PIN before it resets the
     * USER_PIN.
     */
    public static final int SO_PIN = 0;

    public static final int USER_PIN = 1;

    /**
     * Algorithm ids for KSSecurity; in this class only ALGID_SM2 is passed, to makeP10 and verify.
     */
    public static final int ALGID_RSA2048 = 1;
    public static final int ALGID_SM2 = 2;

    // 证书版本号
    public static final int X509_CERT_VERSION = 1;

    // 证书序列号
    public static final int X509_CERT_SN = 2;

    // 证书签名算法
    public static final int X509_CERT_SIGNALG = 3;

    // 证书颁发者country
    public static final int X509_CERT_ISSUER_C = 4;

    // 证书颁发者organization
    public static final int X509_CERT_ISSUER_O = 5;

    // 证书颁发者organization unit
    public static final int X509_CERT_ISSUER_OU = 6;

    // 证书颁发者state
    public static final int X509_CERT_ISSUER_S = 7;

    // 证书颁发者common name
    public static final int X509_CERT_ISSUER_CN = 8;

    // 证书颁发者location
    public static final int X509_CERT_ISSUER_L = 9;

    // 证书颁发者email
    public static final int X509_CERT_ISSUER_E = 10;

    // 证书有效期开始时间
    public static final int X509_CERT_NOTBEFORE = 11;

    // 证书有效期结束时间
    public static final int X509_CERT_NOTAFTER = 12;

    // 证书主体country
    public static final int X509_CERT_SUBJECT_C = 13;

    // 证书主体organization
    public static final int X509_CERT_SUBJECT_O = 14;

    // 证书主体organization unit
    public static final int X509_CERT_SUBJECT_OU = 15;

    // 证书主体state
    public static final int X509_CERT_SUBJECT_S = 16;

    // 证书主体common name
    public static final int X509_CERT_SUBJECT_CN = 17;

    // 证书主体location
    public static final int X509_CERT_SUBJECT_L = 18;

    // 证书主体email
    public static final int X509_CERT_SUBJECT_E = 19;

    // 证书颁发者DN
    public static final int X509_CERT_ISSUER_DN = 20;

    // 证书主体DN
    public static final int X509_CERT_SUBJECT_DN = 21;

    /**
     * Like the X509_CERT_ ids above, this selects which field KSSecurity.getCertItem extracts.
     * getCertInfo reads the serial number, issuer CN, subject CN and both validity bounds.
     */
    public static final int X509_CERT_DER_PUBKEY = 22;

    /**
     * Name of the one key container inside every user's store; every container-level call uses it.
     */
    private static final String DEFAULT_CONT = "cont1";

    /**
     * A user's store path is filesDir + DEFAULT_PATH + userId, with no separator after userId.
     */
    private static final String DEFAULT_PATH = "/garlator.cert/";

    /**
     * Passed to every initialize call.
     */
    private static final int ALG_VERSION = 2;

    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile KSCertificate certificate = null;

    /**
     * Computed once, when the singleton is built, so MyApplication's context must be available
     * before the first getInstance call.
     */
    private String mRootPath = MyApplication.getContext().getFilesDir().getAbsolutePath()
            + DEFAULT_PATH;
    /**
     * Set by almost every operation, successful or not. saveUpdateCert writes its own -10 when a
     * file step fails.
     */
    private int mLastErrCode = 0;

    public static KSCertificate getInstance() {
        if (certificate == null) {
            synchronized (KSCertificate.class) {
                if (certificate == null) {
                    certificate = new KSCertificate();
                }
            }
        }
        return certificate;
    }

    /**
     * Reads the stored certificate without logging in. getCertInfo treats a null or empty result
     * as "no certificate".
     */
    public String getCert(String userId) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        String cert = KSSecurity.getCert(handle, DEFAULT_CONT);
        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.release(handle);
        return cert;
    }

    /**
     * Returns null when no certificate is stored. Otherwise it fills in the certificate, serial,
     * issuer and subject common names, and both validity times after convertTime.
     */
    public KSCertInfo getCertInfo(String userId) {
        KSCertInfo certInfo = null;

        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        String cert = KSSecurity.getCert(handle, DEFAULT_CONT);
        if (cert != null && !"".equals(cert)) {
            certInfo = new KSCertInfo();
            certInfo.setCert(cert);
            certInfo.setCertSn(KSSecurity.getCertItem(handle, cert,
                    X509_CERT_SN));
            certInfo.setCertIssuer(KSSecurity.getCertItem(handle, cert,
                    X509_CERT_ISSUER_CN));
            certInfo.setCertSubject(KSSecurity.getCertItem(
                    handle, cert, X509_CERT_SUBJECT_CN));
            certInfo.setStartDate(convertTime(KSSecurity
                    .getCertItem(handle, cert, X509_CERT_NOTBEFORE)));
            certInfo.setEndDate(convertTime(KSSecurity
                    .getCertItem(handle, cert, X509_CERT_NOTAFTER)));
        }
        // Recorded after every getCertItem call, so the code reflects the last item read, not the
        // getCert call.
        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.release(handle);

        return certInfo;
    }

    /**
     * Returns the login result (0 means success, matching the != 0 checks elsewhere). Logout runs
     * whether or not the login succeeded.
     */
    public int verifyPin(String userId, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        int code = KSSecurity.login(handle, pin, USER_PIN);
        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);
        return code;
    }

    public int modifyPin(String userId, String oldPin, String newPin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        int code = KSSecurity.modifyPin(handle, DEFAULT_CONT, oldPin,
                newPin, USER_PIN);
        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);
        return code;
    }

    /**
     * Logs in as the SO with a fixed PIN, then stores newPin as the user PIN. If the SO login
     * fails, the method returns at once without calling logout.
     */
    public int unlockPin(String userId, String newPin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        // 验证超级管理员口令
        int code = KSSecurity.login(handle, "000000", SO_PIN);
        if (code != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return code;
        }
        // 设置新口令
        code = KSSecurity.setPin(handle, DEFAULT_CONT, newPin, USER_PIN);
        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);
        return code;
    }

    /**
     * Deletes the user's whole store before creating a new container, so any earlier key and
     * certificate are gone even if a later step fails. On success it returns the request generated
     * for dn with an SM2 key; on failure it returns null with mLastErrCode set.
     */
    public String makeP10(String userId, String dn, String pin) {
        String path = mRootPath + userId;
        FileUtil.deleteDirectory(path);

        long handle = KSSecurity.initialize(path, ALG_VERSION);
        // 生成所需算法密钥容器
        int code = KSSecurity.setPin(handle, DEFAULT_CONT, pin, USER_PIN);
        if (code != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        code = KSSecurity.login(handle, pin, USER_PIN);
        if (code != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        String p10 = KSSecurity.makeP10(handle, DEFAULT_CONT, dn,
                ALGID_SM2);
        if (p10 == null || "".equals(p10)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.logout(handle);
            KSSecurity.release(handle);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);
        return p10;
    }

    /**
     * Needs a successful user login before saveCert. It returns false on either failure, with the
     * library's error code kept.
     */
    public boolean saveCert(String userId, String cert, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return false;
        }
        if (!KSSecurity.saveCert(handle, DEFAULT_CONT, cert)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return false;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        return true;
    }

    /**
     * Saves the certificate into the store at tempId, then replaces the user's store with a copy
     * of it. If the delete succeeds but the copy fails, destPath is left missing or partial and
     * the temp store is kept. The final temp delete's result is ignored.
     */
    public boolean saveUpdateCert(String userId, String tempId,
                                  String cert, String pin) {
        String tempPath = mRootPath + tempId;
        long handle = KSSecurity.initialize(tempPath, ALG_VERSION);

        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return false;
        }
        if (!KSSecurity.saveCert(handle, DEFAULT_CONT, cert)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return false;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        String destPath = mRootPath + userId;
        if (!FileUtil.deleteDirectory(destPath)) {
            // -10 is this class's own code for a failed file step, not a value from KSSecurity.
            mLastErrCode = -10;
            return false;
        }

        if (!FileUtil.copyFolder(tempPath, destPath)) {
            mLastErrCode = -10;
            return false;
        }

        FileUtil.deleteDirectory(tempPath);

        return true;
    }

    /**
     * Removes the user's whole store directory and reports FileUtil's result; mLastErrCode is left
     * unchanged.
     */
    public boolean deleteCert(String userId) {
        return FileUtil.deleteDirectory(mRootPath + userId);
    }

    /**
     * Logs in, then asks the library to compute the signing hash of data with the container's key.
     * Returns null when the login or the hash fails.
     */
    public String hashForSign(String userId, String data, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);

        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        String hash = KSSecurity.hashForSign(handle, DEFAULT_CONT, data);
        if (hash == null || "".equals(hash)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        return hash;
    }

    /**
     * Same login-then-call pattern as hashForSign; a null or empty key id from the library becomes
     * null.
     */
    public String getKeyId(String userId, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);

        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        String keyId = KSSecurity.getKeyId(handle, DEFAULT_CONT);
        if (keyId == null || "".equals(keyId)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        return keyId;
    }

    /**
     * Returns -1 when the login fails. Otherwise it returns the library's sign handle, which the
     * caller passes to sm2PartSignS1 and then sm2PartSignS3.
     */
    public long sm2PartSignInit(String userId, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return -1;
        }

        long signHandle = KSSecurity.sm2PartSignInit(handle, DEFAULT_CONT);

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);
        return signHandle;
    }

    /**
     * Each split-signing step opens its own store handle and logs in again with the PIN; only
     * signHandle links the steps.
     */
    public String sm2PartSignS1(String userId, long signHandle, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        String data = KSSecurity.sm2PartSignS1(handle, signHandle);
        if (data == null || "".equals(data)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.logout(handle);
            KSSecurity.release(handle);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        return data;
    }

    /**
     * signS2 comes from outside this class. The result is the library's output for this step, or
     * null on failure.
     */
    public String sm2PartSignS3(String userId, long signHandle,
                                String signS2, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        String data = KSSecurity.sm2PartSignS3(handle, signHandle, signS2);
        if (data == null || "".equals(data)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        return data;
    }

    /**
     * Combines signKey1 and signKey2 with the container's key to produce a signature; returns null
     * when the login or the call fails.
     */
    public String sm2PartSignKey3Ex(String userId, String signKey1,
                                    String signKey2, String pin) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);
        if (KSSecurity.login(handle, pin, USER_PIN) != 0) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        String signature = KSSecurity.sm2PartSignKey3Ex(handle,
                DEFAULT_CONT, signKey1, signKey2);
        if (signature == null || "".equals(signature)) {
            mLastErrCode = KSSecurity.getLastErrorCode(handle);
            KSSecurity.release(handle);
            return null;
        }

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.logout(handle);
        KSSecurity.release(handle);

        return signature;
    }

    /**
     * Needs no login. It verifies against the certificate passed in, not the stored one; userId
     * only selects which store is opened.
     */
    public boolean verifySignature(String userId, String data,
                                   String signature, String cert) {
        long handle = KSSecurity
                .initialize(mRootPath + userId, ALG_VERSION);

        boolean result = KSSecurity.verify(handle, data, cert, signature,
                ALGID_SM2);

        mLastErrCode = KSSecurity.getLastErrorCode(handle);
        KSSecurity.release(handle);
        return result;
    }

    /**
     * Holds the error code from whichever operation last ran on this shared instance.
     */
    public int getLastErrorCode() {
        return mLastErrCode;
    }

    // 去掉末尾时区标识并加8小时，格式化为 yyyy-MM-dd HH:mm:ss；解析失败时原样返回
    private String convertTime(String time) {
        // Parses everything but the last character as yyyyMMddHHmmss, adds 480 minutes, and
        // reformats the result. For example, an input with hour 16 comes out as hour 00 of the
        // next day. Only ParseException is caught: a null time throws, and so does an empty one
        // from substring.
        try {
            time = DateUtil.dateToString(DateUtil.addMinute(8 * 60,
                    DateUtil.stringToDate(time.substring(0, time.length() - 1),
                            "yyyyMMddHHmmss")),
                    "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
        }

        return time;
    }
}
