/*
 * Wraps the certificate server's HTTP endpoints as static, asynchronous calls, each sending one
 * form POST through OkHttpUtils and reporting back through a callback. Most methods build the
 * address from SPMgr.getServerUrl(), Util.getServerVersion() and a fixed path, and add the stored
 * user token as a "token" header; certSignMode's non-redirect branch posts to a URL taken from the
 * scanned QR data without that header. Every reply body is URL-decoded as UTF-8, parsed by
 * JsonUtil into a response bean, and its ret, msg and data are passed to a BaseCallBack or
 * BaseValueCallBack; transport errors arrive as -1000, and parse errors as -1001 or -1000
 * depending on the method. The class holds no state of its own and reads shared state from SPMgr,
 * AppMgr and UserMgr. getCertStatus can also delete the locally stored certificate through
 * KSCertificate.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.QrcodeDataBean;
import com.garlator.hdbid.bean.response.ApplyCertAuthResponse;
import com.garlator.hdbid.bean.response.BaseResponse;
import com.garlator.hdbid.bean.response.BatchQrcodeDataResponse;
import com.garlator.hdbid.bean.response.CertBuyResponse;
import com.garlator.hdbid.bean.response.CertCheckReadResponse;
import com.garlator.hdbid.bean.response.CertDelayResponse;
import com.garlator.hdbid.bean.response.CertDownloadResponse;
import com.garlator.hdbid.bean.response.CertPayResponse;
import com.garlator.hdbid.bean.response.CertPriceResponse;
import com.garlator.hdbid.bean.response.CertStatusResponse;
import com.garlator.hdbid.bean.response.QrcodeDataResponse;
import com.garlator.hdbid.bean.response.SignValueResponse;
import com.garlator.hdbid.bean.response.WxPayResponse;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.builder.PostFormBuilder;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * Has no fields and only static methods; each method returns as soon as the request is queued, so
 * its result reaches the caller only through the callback argument, never as a return value.
 */
public class CertService {

    /**
     * Posts the unit's credit code and user type to /cert/auth and hands the parsed
     * ApplyCertAuthResponse data to the callback.
     */
    public static void applyCertAuth(final String unitCode, Integer userType, final BaseValueCallBack callBack) {
        // Plain string concatenation with no separator handling: every path constant in this class
        // begins with "/", so the root and version strings must join cleanly without one.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/auth";

        Util.logDebug("applyCertAuth url: /cert/auth");
        Util.logDebug("applyCertAuth request: uniCreditCode=" + unitCode + "&userType=" + userType);

        // The token is read from SPMgr on each call, so a call made before a token is stored sends
        // whatever SPMgr returns at that moment.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("userType", String.valueOf(userType))
                .build()
                .execute(new StringCallback() {

                    // Network-level failures, such as a refused connection or a timeout, arrive
                    // here rather than in onResponse and are reported with the fixed code -1000
                    // and the exception's message.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("applyCertAuth response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            // The body is URL-decoded before JSON parsing; URLDecoder turns every
                            // "+" into a space, so a JSON value containing "a+b" reaches the
                            // parser as "a b", and a malformed "%" escape throws
                            // IllegalArgumentException into the catch below.
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("applyCertAuth response: " + response);

                            // JsonUtil may return null for a body it cannot map, and in that case
                            // the callback is not called at all, so the caller waits with no
                            // result.
                            ApplyCertAuthResponse baseResponse = JsonUtil.toObject(response, ApplyCertAuthResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            // Decoding and parsing failures use -1001, which lets callers of this
                            // method tell a bad reply apart from a -1000 network failure.
                            Util.logDebug("applyCertAuth response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Submits a certificate application to /cert/apply; the reply is read only as a BaseResponse,
     * so the caller gets just ret and msg with no data object.
     */
    public static void certApplyRequest(final String unitCode, Integer userType, final String applyReason, final BaseCallBack callBack) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/apply";

        Util.logDebug("certApplyRequest url: /cert/apply");
        // The logged request shows applyReason before encoding, while the form below carries the
        // Util.urlEncode form of it.
        Util.logDebug("certApplyRequest request: uniCreditCode=" + unitCode + "&userType=" + userType + "&applyReason=" + applyReason);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("userType", String.valueOf(userType))
                .addParams("applyReason", Util.urlEncode(applyReason))
                .build()
                .execute(new StringCallback() {

                    // Callbacks of type BaseCallBack take only a code and a message, so error
                    // paths here pass two arguments, unlike the three-argument value callbacks.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certApplyRequest response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certApplyRequest response: " + response);

                            BaseResponse baseResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certApplyRequest response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    //生成密钥对及P10
    public static void certDownloadKeyGen(final String key, final String keyId, final String unitCode, final BaseCallBack callBack) {
        // Posts key and keyId, both passed through Util.urlEncode, with the credit code to
        // /key/gen; the algorithm is fixed to "SM2" and client to "1" in the form.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/key/gen";

        Util.logDebug("certDownloadKeyGen url: /key/gen");
        // The fixed alg and client values are written into the log text by hand, so changing the
        // form fields below also means changing this string to keep the log accurate.
        Util.logDebug("certDownloadKeyGen request: key=" + key + "&keyId=" + keyId + "&uniCreditCode=" + unitCode + "&alg=SM2&client=1");

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("key", Util.urlEncode(key))
                .addParams("keyId", Util.urlEncode(keyId))
                .addParams("uniCreditCode", unitCode)
                .addParams("alg", "SM2")
                .addParams("client", "1")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certDownloadKeyGen response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    // Only the outcome code and message come back from key generation; nothing
                    // from the reply body beyond those reaches the caller.
                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certDownloadKeyGen response: " + response);

                            BaseResponse baseResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certDownloadKeyGen response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    //下载证书
    public static void certDownload(final String p10, final String keyId, final String unitCode, String mailAddress, final BaseValueCallBack callBack) {
        // Posts a p10 string and keyId to /cert/download and returns the CertDownloadResponse
        // data; mailAddress is sent encoded but is left out of the debug log line.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/download";

        Util.logDebug("certDownload url: /cert/download");
        Util.logDebug("certDownload request: p10=" + p10 + "&keyId=" + keyId + "&uniCreditCode=" + unitCode);

        // This request overrides connect, write and read timeouts with 180000 ms each, that is 3
        // minutes per phase, much longer than the defaults used by the other calls here.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("p10", Util.urlEncode(p10))
                .addParams("keyId", Util.urlEncode(keyId))
                .addParams("uniCreditCode", unitCode)
                .addParams("client", "1")
                .addParams("mailAddress", Util.urlEncode(mailAddress))
                .build()
                .connTimeOut(180000l)
                .writeTimeOut(180000l)
                .readTimeOut(180000l)
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certDownload response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            // Because decoding runs on the whole body, any percent escapes inside
                            // the returned certificate text are decoded here as well, before the
                            // JSON parser sees it.
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certDownload response: " + response);

                            CertDownloadResponse baseResponse = JsonUtil.toObject(response, CertDownloadResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certDownload response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //证书换发
    public static void certUpdateDownload(final String certSn, final String p10, final String keyId, final String unitCode, final BaseValueCallBack callBack) {
        // Same flow as certDownload but against /cert/update, adding the existing certSn (sent
        // unencoded) and omitting mailAddress; the reply is also read as a CertDownloadResponse.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/update";

        Util.logDebug("certUpdateDownload url: /cert/update");
        Util.logDebug("certUpdateDownload request: p10=" + p10 + "&keyId=" + keyId + "&uniCreditCode=" + unitCode);

        // The same 3-minute timeouts as certDownload apply to this request.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("certSn", certSn)
                .addParams("p10", Util.urlEncode(p10))
                .addParams("keyId", Util.urlEncode(keyId))
                .addParams("uniCreditCode", unitCode)
                .addParams("client", "1")
                .build()
                .connTimeOut(180000l)
                .writeTimeOut(180000l)
                .readTimeOut(180000l)
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certUpdateDownload response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certUpdateDownload response: " + response);

                            CertDownloadResponse baseResponse = JsonUtil.toObject(response, CertDownloadResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certUpdateDownload response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //获取二维码数据
    public static void getQrcodeData(final String qrcodeId, final BaseValueCallBack callBack) {
        // Sends the scanned QR identifier as the form field "random" to /qrcode/data and returns
        // the single-item QrcodeDataResponse data.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/qrcode/data";

        Util.logDebug("getQrcodeData url: /qrcode/data");
        // The log labels the value "random" to match the form field, not the parameter name.
        Util.logDebug("getQrcodeData request: random=" + qrcodeId);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("random", qrcodeId)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getQrcodeData response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("getQrcodeData response: " + response);

                            QrcodeDataResponse baseResponse = JsonUtil.toObject(response, QrcodeDataResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getQrcodeData response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //获取批量二维码数据
    public static void getBatchQrcodeData(final String qrcode, final BaseValueCallBack callBack) {
        // Hits the same /qrcode/data endpoint as getQrcodeData; the only request difference is the
        // extra field type=1, and the reply is parsed as BatchQrcodeDataResponse instead.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/qrcode/data";

        Util.logDebug("getBatchQrcodeData url: /qrcode/data");
        Util.logDebug("getBatchQrcodeData request: random=" + qrcode);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("random", qrcode)
                .addParams("type", "1")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getBatchQrcodeData response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("getBatchQrcodeData response: " + response);

                            // If the batch reply is shaped like a single-item one, the mismatch
                            // surfaces through this parse step, either as missing data or as the
                            // -1001 path.
                            BatchQrcodeDataResponse baseResponse = JsonUtil.toObject(response, BatchQrcodeDataResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getBatchQrcodeData response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Posts the scanned business serial and app id together with the current sign unit's code and
     * credit code to /qrcode/userid.
     */
    public static void postScanUserId(final QrcodeDataBean qrcodeDataBean, final BaseCallBack callBack) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/qrcode/userid";

        Util.logDebug("postScanUserId url: /qrcode/userid");
        // The whole bean is serialised for the log, so qrcodeDataBean must be non-null before
        // anything is sent.
        Util.logDebug("postScanUserId request: " + JsonUtil.toJson(qrcodeDataBean));

        // AppMgr.getInstance().getSignUnitInfo() is dereferenced while the form is built on the
        // caller's thread, so it must already be set; if it is null the NullPointerException is
        // thrown to the caller instead of reaching the callback.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("bizSn", qrcodeDataBean.getBizSn())
                .addParams("appId", qrcodeDataBean.getAppId())
                .addParams("code", AppMgr.getInstance().getSignUnitInfo().getCode())
                .addParams("uniCreditCode", AppMgr.getInstance().getSignUnitInfo().getUniCreditCode())
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("postScanUserId response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("postScanUserId response: " + response);

                            // Only ret and msg matter for this call; any data in the reply is
                            // ignored.
                            BaseResponse baseResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("postScanUserId response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    //签发提交
    public static void postScanSign(final QrcodeDataBean qrcodeDataBean, final String certBase64, final String certSn,
                                    final String strSign, final BaseCallBack callBack) {
        // Submits a signed scan result to /qrcode/signdata: business fields come from the QR bean,
        // the signature, certificate serial and base64 certificate come from the arguments.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/qrcode/signdata";

        Util.logDebug("postScanSign url: /qrcode/signdata");
        Util.logDebug("postScanSign request: " + JsonUtil.toJson(qrcodeDataBean));

        // relative urls are resolved against the server root
        String serverUrl = qrcodeDataBean.getUrl();
        // Resolution rule: null stays null, any value beginning with the four letters "http" is
        // kept unchanged, and anything else is appended to the server root, so a root R and a QR
        // url "/cb" give "R/cb".
        if (serverUrl != null) {
            if (!serverUrl.startsWith("http")) {
                // Only the server root is prefixed here, without Util.getServerVersion(), unlike
                // the request URLs built at the top of each method.
                String serverRootUrl = SPMgr.getServerUrl();
                serverUrl = serverRootUrl + serverUrl;
            }
        }

        // msg, url, signValue and cert go through Util.urlEncode, while bizSn, appId, action and
        // certSn are sent as they are; signAlg is fixed to "SM3withSM2".
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("bizSn", qrcodeDataBean.getBizSn())
                .addParams("appId", qrcodeDataBean.getAppId())
                .addParams("action", qrcodeDataBean.getAction())
                .addParams("code", AppMgr.getInstance().getSignUnitInfo().getCode())
                .addParams("msg", Util.urlEncode(qrcodeDataBean.getMsg()))
                .addParams("url", Util.urlEncode(serverUrl))
                .addParams("signAlg", "SM3withSM2")
                .addParams("signValue", Util.urlEncode(strSign))
                .addParams("certSn", certSn)
                .addParams("cert", Util.urlEncode(certBase64))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("postScanSign response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("postScanSign response: " + response);

                            // A non-null parse result is required for the callback to fire;
                            // otherwise the method ends silently.
                            BaseResponse baseResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("postScanSign response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    //签名
    public static void certSignMode(final QrcodeDataBean qrcodeDataBean, String action, String certBase64, String strSign, final BaseCallBack callBack) {
        // Sends a signature result using one of two routes chosen by the QR bean's mode: through
        // the server's /sign/redirect endpoint, or straight to the URL carried in the QR data.
        String url = null;

        // relative urls are resolved against the server root
        String serverUrl = qrcodeDataBean.getUrl();
        // Uses the same relative-to-root resolution as postScanSign, and it runs before the branch
        // so both routes see the resolved value.
        if (serverUrl != null) {
            if (!serverUrl.startsWith("http")) {
                String serverRootUrl = SPMgr.getServerUrl();
                serverUrl = serverRootUrl + serverUrl;
            }
        }

        PostFormBuilder formBuilder;
        // getMode() must be non-null because equals is called on it; only the exact string
        // "redirect" selects the server route, and any other mode posts directly to serverUrl.
        if (qrcodeDataBean.getMode().equals("redirect")) {
            url =  SPMgr.getServerUrl() + Util.getServerVersion() + "/sign/redirect";
            Util.logDebug("certSignMode url: /sign/redirect");
            Util.logDebug("certSignMode request: " + JsonUtil.toJson(qrcodeDataBean));

            // The redirect route carries the token header, the app id, and msg without
            // Util.urlEncode, and forwards the resolved target as an encoded "url" field for the
            // server to use.
            formBuilder = OkHttpUtils
                    .post()
                    .url(url)
                    .addHeader("token", SPMgr.getUserToken())
                    .addParams("appId", qrcodeDataBean.getAppId())
                    .addParams("action", action)
                    .addParams("bizSn", qrcodeDataBean.getBizSn())
                    .addParams("code", AppMgr.getInstance().getSignUnitInfo().getCode())
                    .addParams("msg", qrcodeDataBean.getMsg())
                    .addParams("url", Util.urlEncode(serverUrl));
        } else {
            // On the direct route the request target is the resolved QR url itself, so a relative
            // url in the QR data is posted to the server root plus that path.
            url = serverUrl;
            // The log shows the raw QR url, not the resolved one that is actually requested.
            Util.logDebug("certSignMode url: " + qrcodeDataBean.getUrl());
            Util.logDebug("certSignMode request: " + JsonUtil.toJson(qrcodeDataBean));

            // This route sends no token header and no appId or msg; instead it identifies the user
            // by the uuid from UserMgr, which must be loaded, or a NullPointerException is thrown
            // while building the form.
            formBuilder = OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("action", action)
                    .addParams("bizSn", qrcodeDataBean.getBizSn())
                    .addParams("code", AppMgr.getInstance().getSignUnitInfo().getCode())
                    .addParams("id", UserMgr.getInstance().getUserInfo().getUuid());
        }

        // The certificate is attached only when a non-empty value is passed, so callers can omit
        // it by passing null or "".
        if (certBase64 != null && certBase64.length() != 0) {
            formBuilder.addParams("cert", Util.urlEncode(certBase64));
        }

        // signAlg and signValue are added as a pair: with no signature the request carries neither
        // field, and with one it always states SM3withSM2.
        if (strSign != null && strSign.length() != 0) {
            formBuilder.addParams("signAlg", "SM3withSM2");
            formBuilder.addParams("signValue", Util.urlEncode(strSign));
        }

        // Optional fields are added to formBuilder before build(), so every conditional field
        // above is part of the request.
        formBuilder.build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                Util.logDebug("certSignMode response: " + e.getLocalizedMessage());
                if (callBack != null) {
                    callBack.onResult(-1000, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    response = URLDecoder.decode(response, "UTF-8");
                    Util.logDebug("certSignMode response: " + response);

                    // There is no null check on the parsed object here: a null result makes
                    // getRet() throw inside the try, and the caller receives -1001 with that
                    // exception's message.
                    BaseResponse baseResponse = JsonUtil.toObject(response, BaseResponse.class);
                    if (callBack != null) {
                        callBack.onResult(baseResponse.getRet(), baseResponse.getMsg());
                    }
                } catch (Exception e) {
                    Util.logDebug("certSignMode response: " + e.getLocalizedMessage());
                    if (callBack != null) {
                        callBack.onResult(-1001, e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Asks the server at /key/sign to complete a signature for keyId and certSn; signData is sent
     * as "strSign" with alg fixed to "SM3", and the returned SignValueResponse data is passed on.
     */
    public static void certServerPartSign(final String keyId, final String certSn, final String signData, String msg,
                                          final BaseValueCallBack callBack) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/key/sign";

        Util.logDebug("certServerPartSign url: /key/sign");
        // The request line deliberately logs nothing after the label, so key and signature values
        // stay out of the debug output.
        Util.logDebug("certServerPartSign request: ");

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("keyId", Util.urlEncode(keyId))
                .addParams("certSn", Util.urlEncode(certSn))
                .addParams("strSign", Util.urlEncode(signData))
                .addParams("alg", "SM3")
                .addParams("msg", Util.urlEncode(msg))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certServerPartSign response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certServerPartSign response: " + response);

                            // The signature value reaches the caller only through getData(), so
                            // callers should read the value from the third callback argument.
                            SignValueResponse baseResponse = JsonUtil.toObject(response, SignValueResponse.class);
                            if (baseResponse != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certServerPartSign response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Records a completed signature at /sign/log; there is no callback, so the caller cannot learn
     * whether the log entry was stored.
     */
    public static void certSignLogPost(final QrcodeDataBean qrcodeDataBean, String certSn, String signValue) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/sign/log";

        Util.logDebug("certSignLogPost url: /sign/log");
        Util.logDebug("certSignLogPost request: " + JsonUtil.toJson(qrcodeDataBean));

        // action comes from the QR bean here, whereas certSignMode takes it as an argument, so the
        // two can differ for the same scan.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("bizSn", qrcodeDataBean.getBizSn())
                .addParams("appId", qrcodeDataBean.getAppId())
                .addParams("action", qrcodeDataBean.getAction())
                .addParams("msg", Util.urlEncode(qrcodeDataBean.getMsg()))
                .addParams("certSn", Util.urlEncode(certSn))
                .addParams("strSign", Util.urlEncode(signValue))
                .addParams("alg", "SM3withSM2")
                .build()
                .execute(new StringCallback() {

                    // Failures are only written to the debug log and go no further.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certSignLogPost response: " + e.getLocalizedMessage());
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            // The reply is decoded only so it can be logged; it is never parsed.
                            Util.logDebug("certSignLogPost response: " + response);
                        } catch (Exception e) {
                            Util.logDebug("certSignLogPost response: " + e.getLocalizedMessage());
                        }
                    }
                });
    }

    //作废证书
    public static void revokeCert(final String certSn, final BaseCallBack callBack) {
        // Revokes a certificate by posting its serial with status fixed to "3", the value the
        // getCertStatus comment lists as cancelled.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/revoke";

        Util.logDebug("revokeCert url: /cert/revoke");
        Util.logDebug("revokeCert request: certSn" + certSn);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("status", "3")
                .addParams("certSn", certSn)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("revokeCert response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("revokeCert response: " + response);

                            // The callback fires even when parsing returns null; the resulting
                            // NullPointerException is caught and reported below.
                            BaseResponse baseResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg());
                            }
                        } catch (Exception e) {
                            // Unlike the earlier methods, parse failures here reuse -1000, so the
                            // caller cannot tell them apart from network errors.
                            Util.logDebug("revokeCert response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    //证书状态查询，证书状态：1：正常 2：停用 3：注销
    public static void getCertStatus(final String unitCode, final String certSn, final BaseValueCallBack callBack) {
        // Only certSn is sent; unitCode is used locally, through CertUtil.genCertUserId, to name
        // the stored certificate to delete when the server reports it unusable.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/status";

        Util.logDebug("getCertStatus url: /cert/status");
        Util.logDebug("getCertStatus request: certSn=" + certSn);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("certSn", certSn)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getCertStatus response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("getCertStatus response: " + response);

                            CertStatusResponse baseResponse = JsonUtil.toObject(response, CertStatusResponse.class);
                            // The local status text replaces the server's msg only when ret is 0
                            // and data is present; ret 0 with null data falls to the else branch
                            // and passes the server msg with null data.
                            if (baseResponse.getRet() == 0 && baseResponse.getData() != null) {
                                // Deletion sits inside this null check, so calling with a null
                                // callBack leaves the local certificate in place even when the
                                // server reports it stopped or cancelled.
                                if (callBack != null) {
                                    // Status 1 keeps the certificate and reports a fixed
                                    // normal-status message.
                                    if (baseResponse.getData().getStatus() == 1) {
                                        callBack.onResult(baseResponse.getRet(), "证书状态正常", baseResponse.getData());
                                    } else if (baseResponse.getData().getStatus() == 2) {
                                        // The local certificate is deleted before the callback
                                        // runs, so code inside the callback already sees it gone.
                                        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(unitCode));
                                        callBack.onResult(baseResponse.getRet(), "证书已被停用，请重新申请", baseResponse.getData());
                                    } else if (baseResponse.getData().getStatus() == 3) {
                                        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(unitCode));
                                        callBack.onResult(baseResponse.getRet(), "证书已被注销，请重新申请", baseResponse.getData());
                                    } else {
                                        // Any status other than 1, 2 or 3 is also treated as
                                        // unusable: the certificate is deleted and the number is
                                        // appended to the message, so status 4 gives the text
                                        // ending in "4".
                                        KSCertificate.getInstance().deleteCert(CertUtil.genCertUserId(unitCode));
                                        callBack.onResult(baseResponse.getRet(), "证书状态异常" + baseResponse.getData().getStatus(), baseResponse.getData());
                                    }
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), null);
                                }
                            }
                        } catch (Exception e) {
                            Util.logDebug("getCertStatus response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                // A null parse result or a failed deletion both end here as -1000
                                // with the exception message.
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //临期证书续期
    public static void certDelay(final String unitCode, final String certSn, final BaseValueCallBack callBack) {
        // Asks /cert/delay to extend the certificate identified by credit code and serial, and
        // returns the CertDelayResponse data.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/delay";

        Util.logDebug("certDelay url: /cert/delay");
        Util.logDebug("certDelay request: certSn=" + certSn);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("certSn", certSn)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certDelay response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certDelay response: " + response);

                            // As in the later methods, a null parse result reaches the catch
                            // through getRet() and is reported as -1000.
                            CertDelayResponse baseResponse = JsonUtil.toObject(response, CertDelayResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certDelay response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //临期证书续期微信支付
    public static void certDelayPay(final String unitCode, final Integer userType, final String certSn, final String unitLicense, String email,
                                    String address, String telphone, String openBank, String bankAccount, String ip, final BaseValueCallBack callBack) {
        // Starts payment for a renewal at /cert/paydelay, sending the unit's billing details;
        // unitLicense goes out as "taxno" and ip as "deviceIp".
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/paydelay";

        Util.logDebug("certDelayPay url: /cert/paydelay");
        Util.logDebug("certDelayPay request: uniCreditCode=" + unitCode);

        // Among the billing fields only address passes through Util.urlEncode; email, telphone,
        // openBank and bankAccount are sent as they are, and a null userType becomes the text
        // "null" through String.valueOf.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("userType", String.valueOf(userType))
                .addParams("certSn", certSn)
                .addParams("taxno", unitLicense)
                .addParams("email", email)
                .addParams("address", Util.urlEncode(address))
                .addParams("telphone", telphone)
                .addParams("openBank", openBank)
                .addParams("bankAccount", bankAccount)
                .addParams("deviceIp", ip)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certDelayPay response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certDelayPay response: " + response);

                            // The callback gets the whole WxPayResponse as its value, not
                            // getData(), so callers must read the payment fields from the response
                            // object itself.
                            WxPayResponse baseResponse = JsonUtil.toObject(response, WxPayResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse);
                            }
                        } catch (Exception e) {
                            Util.logDebug("certDelayPay response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //购买证书
    public static void certBuy(final String unitCode, final BaseValueCallBack callBack) {
        // Requests a new certificate purchase for the unit at /cert/buycert and returns the
        // CertBuyResponse data.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/buycert";

        Util.logDebug("certBuy url: /cert/buycert");
        Util.logDebug("certBuy request: uniCreditCode=" + unitCode);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certBuy response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certBuy response: " + response);

                            // Any parse failure, including a null result, is reported as -1000.
                            CertBuyResponse baseResponse = JsonUtil.toObject(response, CertBuyResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certBuy response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    //支付证书
    public static void certBuyPay(final String unitCode, final Integer userType, final String unitLicense, String email,
                                  String address, String telphone, String openBank, String bankAccount, String ip, final BaseValueCallBack callBack) {
        // Same billing form and WxPayResponse handling as certDelayPay, but for a first purchase
        // at /cert/pay, so there is no certSn field.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/pay";

        Util.logDebug("certBuyPay url: /cert/pay");
        Util.logDebug("certBuyPay request: uniCreditCode=" + unitCode);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("userType", String.valueOf(userType))
                .addParams("taxno", unitLicense)
                .addParams("email", email)
                .addParams("address", Util.urlEncode(address))
                .addParams("telphone", telphone)
                .addParams("openBank", openBank)
                .addParams("bankAccount", bankAccount)
                .addParams("deviceIp", ip)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certBuyPay response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certBuyPay response: " + response);

                            WxPayResponse baseResponse = JsonUtil.toObject(response, WxPayResponse.class);
                            if (callBack != null) {
                                // As in certDelayPay, the full response object rather than its
                                // data is passed on.
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse);
                            }
                        } catch (Exception e) {
                            Util.logDebug("certBuyPay response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Polls /cert/paystatus for the unit's payment state and returns the CertPayResponse data;
     * each call is a single request, so any repeated polling is up to the caller.
     */
    public static void certPayStatus(final String unitCode, final BaseValueCallBack callBack) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/paystatus";

        Util.logDebug("certPayStatus url: /cert/paystatus");
        Util.logDebug("certPayStatus request: uniCreditCode=" + unitCode);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certPayStatus response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certPayStatus response: " + response);

                            // Status values are passed on without interpretation; only the caller
                            // decides what each one means.
                            CertPayResponse baseResponse = JsonUtil.toObject(response, CertPayResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certPayStatus response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the certificate price for the unit from /cert/price and passes the CertPriceResponse
     * data on unchanged.
     */
    public static void certPrice(final String unitCode, final BaseValueCallBack callBack) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/price";

        Util.logDebug("certPrice url: /cert/price");
        Util.logDebug("certPrice request: uniCreditCode=" + unitCode);

        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certPrice response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certPrice response: " + response);

                            CertPriceResponse baseResponse = JsonUtil.toObject(response, CertPriceResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certPrice response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Queries /cert/checkread with no form fields; the token header alone tells the server which
     * user is asking, and the CertCheckReadResponse data is returned.
     */
    public static void certCheckRead(final BaseValueCallBack callBack) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + "/cert/checkread";

        Util.logDebug("certCheckRead url: /cert/checkread");

        // With no addParams calls the form body is empty, so an absent or stale token is the only
        // way this request can change.
        OkHttpUtils
                .post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("certCheckRead response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            response = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("certCheckRead response: " + response);

                            // A parse failure here, as in the other late methods, comes back as
                            // -1000 with a null value.
                            CertCheckReadResponse baseResponse = JsonUtil.toObject(response, CertCheckReadResponse.class);
                            if (callBack != null) {
                                callBack.onResult(baseResponse.getRet(), baseResponse.getMsg(), baseResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("certCheckRead response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1000, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }
}
