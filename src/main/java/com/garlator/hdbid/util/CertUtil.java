/*
 * Issues, renews and uses a certificate held by the KSCertificate singleton for the logged-in user
 * and one unit, always looked up under the id built by genCertUserId. Enrollment is a chain of
 * asynchronous steps: a set-PIN dialog, a confirm dialog, local request generation with makeP10, a
 * key-gen call, the certificate download and a local save. Renewal follows the same chain, but
 * first verifies the existing PIN and builds its key under a "_UD" id before saveUpdateCert.
 * Signing is split between device and server: local hash and S1, server part-sign, local S3, local
 * verification, then a post chosen by the QR type. Each step ends the chain on its first failure,
 * forwarding that code through BaseCallBack; success reaches the callback as 0.
 */
package com.garlator.hdbid.util;

import android.content.Context;
import android.util.Base64;

import com.garlator.hdbid.R;
import com.garlator.hdbid.bean.QrcodeDataBean;
import com.garlator.hdbid.bean.response.CertDownloadResponse;
import com.garlator.hdbid.bean.response.SignValueResponse;
import com.garlator.hdbid.certificate.KSCertInfo;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.widget.PinDialog;
import com.garlator.hdbid.widget.PinView;

public class CertUtil {

    // 生成用户唯一标识
    public static String genCertUserId(String unitCode) {
        // The same uuid and unit code always give the same hex id, so this id ties together the
        // stored certificate, its key and the "_UD" renewal key; changing the format would make
        // lookups miss certificates saved under the old id.
        return SSLUtil.sha256Hex(UserMgr.getInstance().getUserInfo().getUuid() + "_" + unitCode);
    }

    // 证书是否已存在
    public static boolean isCertExist(String unitCode) {
        KSCertificate certificate = KSCertificate.getInstance();

        String unitCert = certificate.getCert(CertUtil.genCertUserId(unitCode));
        // A null and an empty certificate string both count as absent.
        if (unitCert == null || unitCert.length() == 0) {
            return false;
        }

        return true;
    }

    // 获取证书序列号
    public static String getCertSn(String unitCode) {
        KSCertificate certificate = KSCertificate.getInstance();

        KSCertInfo certInfo = certificate.getCertInfo(CertUtil.genCertUserId(unitCode));
        // A missing info object, a null serial and an empty serial all yield "", never null.
        if (certInfo == null || certInfo.getCertSn() == null || certInfo.getCertSn().isEmpty()) {
            return "";
        }

        return certInfo.getCertSn();
    }

    // 证书是否有效
    public static boolean isCertValid(String unitCode) {
        KSCertificate certificate = KSCertificate.getInstance();

        KSCertInfo certInfo = certificate.getCertInfo(CertUtil.genCertUserId(unitCode));
        if (certInfo == null || certInfo.getEndDate() == null || certInfo.getEndDate().isEmpty()) {
            return false;
        }

        // Only a positive day count from DateUtil.getDays counts as valid; a result of 0 or below
        // is treated as invalid.
        return DateUtil.getDays(certInfo.getEndDate()) > 0 ? true : false;
    }

    // 获取生成证书请求p10的各个参数
    public static String getP10Item(String p10, int nItemType) {
        // The decoded request is read as three fixed parts: bytes 0-31 (item 1), bytes 32-63 (item
        // 2) and everything from byte 64 (item 3), each re-encoded separately. For example, a
        // 300-byte blob gives a 236-byte item 3.
        byte[] byteP10 = Base64.decode(p10, Base64.NO_WRAP);
        // At 64 bytes or fewer, every item is null, because item 3 would be empty; any nItemType
        // other than 1, 2 or 3 also returns null.
        if(byteP10.length <= 64){
            return null;
        }

        String value = null;
        if( nItemType == 1 ){
            value = Base64.encodeToString(byteP10, 0, 32, Base64.NO_WRAP);
        } else if( nItemType == 2 ){
            value = Base64.encodeToString(byteP10, 32, 32, Base64.NO_WRAP);
        } else if( nItemType == 3 ){
            value = Base64.encodeToString(byteP10, 64, byteP10.length - 64, Base64.NO_WRAP);
        }

        return value;
    }

    // 下载证书输入证书密码
    public static void downloadCertSetPin(Context context, String unitCode, String unitName, String mailAddress, BaseCallBack callBack) {
        new PinDialog(context).showPinDlg("设置证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String data) {
                if (ret == PinView.PIN_RESULT_OK) {
                    // The first PIN is held only in this closure; nothing is stored until the
                    // confirm dialog matches it.
                    downloadCertConfirmPin(context, unitCode, unitName, mailAddress, data, callBack);
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    if (callBack != null) {
                        // Cancel reports 1. Any other dialog result calls nothing, so the callback
                        // is never invoked.
                        callBack.onResult(1, "取消输入密码");
                    }
                }
            }
        });
    }

    private static void downloadCertConfirmPin(Context context, String unitCode, String unitName, String mailAddress, String certPin, BaseCallBack callBack) {
        new PinDialog(context).showPinDlg("确认证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String data) {
                if (ret == PinView.PIN_RESULT_OK) {
                    // A mismatch ends the flow with -1002, and the user has to start again from
                    // downloadCertSetPin.
                    if (!certPin.equals(data)) {
                        if (callBack != null) {
                            callBack.onResult(-1002, context.getString(R.string.tip_pwd_twice_error));
                        }
                        return;
                    }

                    downloadCertRequestCert(unitCode, unitName, mailAddress, data, callBack);
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    if (callBack != null) {
                        callBack.onResult(1, "取消确认密码");
                    }
                }
            }
        });
    }

    private static void downloadCertRequestCert(String unitCode, String unitName, String mailAddress, String password, BaseCallBack baseCallBack) {
        KSCertificate certificate = KSCertificate.getInstance();
        String subject = "C=CN,CN=" + unitName;
        // The key is generated under the plain user id with the confirmed PIN, and the subject is
        // "C=CN,CN=" followed by the unit name.
        String p10 = certificate.makeP10(genCertUserId(unitCode), subject, password);
        if (p10 == null || p10.isEmpty()) {
            if (baseCallBack != null) {
                baseCallBack.onResult(-1002, "产生证书请求失败，请重试");
            }
            return;
        }

        // Items 1 and 2 go to the key-gen call. The csr and keyId are kept in the closure, because
        // certDownload may start only after key-gen returns 0.
        String b64Sign = getP10Item(p10, 1);
        String keyId = getP10Item(p10, 2);
        String csr = getP10Item(p10, 3);
        CertService.certDownloadKeyGen(b64Sign, keyId, unitCode, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String data) {
                // Any nonzero service code is forwarded unchanged, and the download is not
                // attempted.
                if (ret != 0) {
                    if (baseCallBack != null) {
                        baseCallBack.onResult(ret, data);
                    }
                    return;
                }

                downloadCert(unitCode, csr, keyId, mailAddress, password, baseCallBack);
            }
        });
    }

    private static void downloadCert(String unitCode, String csr, String csrKeyId, String mailAddress, String password, BaseCallBack callBack) {
        CertService.certDownload(csr, csrKeyId, unitCode, mailAddress, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String data, Object obj) {
                if (ret != 0) {
                    if (callBack != null) {
                        callBack.onResult(ret, data);
                    }
                    return;
                }

                // On success the payload is cast to CertData; a null payload is reported as -1002.
                CertDownloadResponse.CertData certData = (CertDownloadResponse.CertData) obj;
                if (certData == null) {
                    if (callBack != null) {
                        callBack.onResult(-1002, "服务返回数据为空");
                    }
                    return;
                }

                downloadCertSave(unitCode, certData.getCert(), password, callBack);
            }
        });
    }

    private static void downloadCertSave(String unitCode, String cert, String password, BaseCallBack callBack) {
        // The certificate is saved under the same id that makeP10 used, so it pairs with the key
        // generated there, and the PIN set earlier is passed with it. The callback gets 0 on
        // success and 1 on failure.
        boolean ret = KSCertificate.getInstance().saveCert(genCertUserId(unitCode), cert, password);
        if (callBack != null) {
            if (ret) {
                callBack.onResult(0, "证书申请成功");
            } else {
                callBack.onResult(1, "证书申请失败");
            }
        }
    }

    // 下载更新证书验证证书密码
    public static void downloadUpdateCerVerifyPin(Context context, String unitName, String unitCode, String certSn, BaseCallBack callBack) {
        new PinDialog(context).showPinDlg("验证证书密码", new PinView.OnResultCallBack() {
            @Override
            public void onResult(Integer ret, String data) {
                if (ret == PinView.PIN_RESULT_OK) {
                    // A result of 0 means the PIN matched and renewal continues; every other value
                    // is mapped to an error below.
                    int verifyRet = KSCertificate.getInstance().verifyPin(genCertUserId(unitCode), data);
                    if (verifyRet == 0) {
                        downloadUpdateCertRequestCert(unitName, unitCode, certSn, data, callBack);
                    } else if (verifyRet == 8720) {
                        if (callBack != null) {
                            callBack.onResult(8720, "证书密码锁死");
                        }
                    } else if (verifyRet > 8704 && verifyRet < 8720) {
                        // 错误码高于8704的部分为剩余可输入次数
                        if (callBack != null) {
                            // The count is the offset above 8704, and the reported code is
                            // normalised to 8704; for example, 8707 gives "3 remaining" with code
                            // 8704.
                            callBack.onResult(8704, "证书密码错误，剩余输入" + (verifyRet - 8704) + "次");
                        }
                    } else {
                        if (callBack != null) {
                            // Every other nonzero result lands here with code 8704 and no count:
                            // 8704 itself, values above 8720 and negative values.
                            callBack.onResult(8704, "证书密码错误");
                        }
                    }
                } else if (ret == PinView.PIN_RESULT_CANCEL) {
                    if (callBack != null) {
                        // Cancelling here reports 2, which sets it apart from the 1 used when
                        // enrollment is cancelled.
                        callBack.onResult(2, "取消输入密码");
                    }
                }
            }
        });
    }

    private static void downloadUpdateCertRequestCert(String unitName, String unitCode, String certSn, String password, BaseCallBack baseCallBack) {
        KSCertificate certificate = KSCertificate.getInstance();
        String subject = "C=CN,CN=" + unitName;
        // The renewal key is created under the "_UD" id, so the current certificate and key under
        // the plain id stay untouched until saveUpdateCert. The already-verified old PIN is
        // reused.
        String p10 = certificate.makeP10(genCertUserId(unitCode) + "_UD", subject, password);
        if (p10 == null || p10.isEmpty()) {
            if (baseCallBack != null) {
                baseCallBack.onResult(-1002, "产生证书请求失败，请重试");
            }
            return;
        }

        String b64Sign = getP10Item(p10, 1);
        String keyId = getP10Item(p10, 2);
        String csr = getP10Item(p10, 3);
        CertService.certDownloadKeyGen(b64Sign, keyId, unitCode, new BaseCallBack() {
            @Override
            public void onResult(Integer ret, String data) {
                if (ret != 0) {
                    if (baseCallBack != null) {
                        baseCallBack.onResult(ret, data);
                    }
                    return;
                }

                // The serial of the certificate being replaced is carried through to
                // certUpdateDownload.
                downloadUpdateCert(unitCode, certSn, csr, keyId, password, baseCallBack);
            }
        });
    }

    private static void downloadUpdateCert(String unitCode, String certSn, String csr, String keyId, String password, BaseCallBack callBack) {
        CertService.certUpdateDownload(certSn, csr, keyId, unitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String data, Object obj) {
                if (ret != 0) {
                    if (callBack != null) {
                        callBack.onResult(ret, data);
                    }
                    return;
                }

                CertDownloadResponse.CertData certData = (CertDownloadResponse.CertData) obj;
                if (certData == null) {
                    if (callBack != null) {
                        callBack.onResult(-1002, "服务返回数据为空");
                    }
                    return;
                }

                downloadUpdateCertSaveCert(unitCode, certData.getCert(), password, callBack);
            }
        });
    }

    private static void downloadUpdateCertSaveCert(String unitCode, String cert, String password, BaseCallBack callBack) {
        KSCertificate certificate = KSCertificate.getInstance();
        String userId = genCertUserId(unitCode);
        // Both the plain id and the "_UD" id holding the new key are passed. The callback gets 0
        // on success and 1 on failure.
        boolean ret = certificate.saveUpdateCert(userId, userId + "_UD", cert, password);
        if (callBack != null) {
            if (ret) {
                callBack.onResult(0, "证书更新成功");
            } else {
                callBack.onResult(1, "证书更新失败");
            }
        }
    }

    // 证书签名
    public static void certSign(String password, QrcodeDataBean qrcodeDataBean, String unitCode, BaseCallBack callBack) {
        // When msgWrapper is "1", the message is prefixed, so "abc" becomes "KSBASE64:abc". The
        // same signData is used for both the hash and the final verification.
        String signData = qrcodeDataBean.getMsgWrapper() != null && qrcodeDataBean.getMsgWrapper().equals("1")
                ? "KSBASE64:" + qrcodeDataBean.getMsg() : qrcodeDataBean.getMsg();

        KSCertificate certificate = KSCertificate.getInstance();

        String signCertId = CertUtil.genCertUserId(unitCode);
        // The hash, the key id and every later KSCertificate call take the same PIN.
        String b64Sign = certificate.hashForSign(signCertId, signData, password);
        String keyId = certificate.getKeyId(signCertId, password);

        KSCertInfo certInfo = certificate.getCertInfo(signCertId);
        // The handle from the init call is used by S1 here and again by S3 inside the callback, so
        // both parts of the signature come from one session.
        long hKey = certificate.sm2PartSignInit(signCertId, password);
        String s1 = certificate.sm2PartSignS1(signCertId, hKey, password);

        // The server receives the key id, the certificate serial, S1 and the hash; on success it
        // returns SignData.
        CertService.certServerPartSign(keyId, certInfo.getCertSn(), s1, b64Sign, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String data, Object obj) {
                if (ret != 0) {
                    if (callBack != null) {
                        callBack.onResult(ret, data);
                    }
                    return;
                }

                SignValueResponse.SignData signDataResponse = (SignValueResponse.SignData) obj;
                // Only the first entry of the sign-value list is used; a null response or an empty
                // list reports -1101.
                if (signDataResponse == null || signDataResponse.getSignValue().size() == 0) {
                    if (callBack != null) {
                        callBack.onResult(-1101, "服务返回数据为空");
                    }
                    return;
                }

                // S3 combines the server's part with the local handle to produce the final
                // signature value.
                String signValue = certificate.sm2PartSignS3(signCertId, hKey, signDataResponse.getSignValue().get(0), password);
                if (signValue == null || signValue.length() == 0) {
                    if (callBack != null) {
                        callBack.onResult(-1101, "服务端签名值为空");
                    }
                    return;
                }

                // The signature is checked locally against the stored certificate before anything
                // is posted; a failure reports 10000 and nothing is sent.
                if (!certificate.verifySignature(signCertId, signData, signValue, certInfo.getCert())) {
                    if (callBack != null) {
                        callBack.onResult(10000, "验签失败");
                    }
                    return;
                }

                certSignPost(qrcodeDataBean, certInfo.getCert(), certInfo.getCertSn(), signValue, callBack);
            }
        });
    }

    private static void certSignPost(QrcodeDataBean qcodeDataBean, String cert, String certSn, String sign, BaseCallBack callBack) {
        // Both branches forward a nonzero code unchanged. On success they report the login message
        // when action is "1" and the signing message otherwise.
        if (qcodeDataBean.getType().equals("1")) {
            // The log post is sent with no callback, so its outcome has no effect and certSignMode
            // starts regardless.
            CertService.certSignLogPost(qcodeDataBean, certSn, sign);

            CertService.certSignMode(qcodeDataBean, qcodeDataBean.getAction(), cert, sign, new BaseCallBack() {
                @Override
                public void onResult(Integer ret, String data) {
                    if (ret != 0) {
                        if (callBack != null) {
                            callBack.onResult(ret, data);
                        }
                        return;
                    }

                    if (qcodeDataBean.getAction().equals("1")) {
                        if (callBack != null) {
                            callBack.onResult(ret, "登录成功");
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(ret, "签名成功");
                        }
                    }
                }
            });
        } else {
            // Every type other than "1" sends the certificate, serial and signature in a single
            // call.
            CertService.postScanSign(qcodeDataBean, cert, certSn, sign, new BaseCallBack() {
                @Override
                public void onResult(Integer ret, String data) {
                    if (ret != 0) {
                        if (callBack != null) {
                            callBack.onResult(ret, data);
                        }
                        return;
                    }

                    if (qcodeDataBean.getAction().equals("1")) {
                        if (callBack != null) {
                            callBack.onResult(ret, "登录成功");
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(ret, "签名成功");
                        }
                    }
                }
            });
        }
    }
}
