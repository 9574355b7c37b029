/*
 * Wraps the user backend calls (profile query, phone change, ID card OCR, identity and face
 * verification, revocation and privacy-agreement signing) as static asynchronous POSTs through
 * OkHttpUtils. Each URL is SPMgr.getServerUrl() plus Util.getServerVersion() plus a fixed path,
 * and each request carries the stored user token in a "token" header. Every response body is
 * URL-decoded, logged and parsed by JsonUtil into a response bean, and its ret and msg (plus data
 * for value callbacks) go to the caller's callback. Transport failures report -1000 and exceptions
 * while handling the body report -1001. Only getUserInfo changes shared state, storing the profile
 * in the UserMgr singleton.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.response.BaseResponse;
import com.garlator.hdbid.bean.response.UserInfoResponse;
import com.garlator.hdbid.bean.response.UserOCResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.model.UserMgr;
import com.garlator.hdbid.util.AppInfoUtil;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.SSLUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * Holds no state of its own: every method is static and returns as soon as the request is queued,
 * so results reach the caller only through the callback and never through a return value.
 */
public class UserService {

    /**
     * 用户身份信息查询
     */
    public static void getUserInfo(final BaseCallBack callBack) {
        Util.logDebug("getUserInfo request");
        // The token is read from SPMgr when the request is built, so a token change after this
        // call does not affect a request already sent.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/query")
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getUserInfo response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            // Failures reported by OkHttpUtils arrive here instead of in
                            // onResponse and always map to the fixed code -1000 with the
                            // exception's message, so callers can tell transport errors apart from
                            // server codes.
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            // The body is percent-decoded before JSON parsing, which also turns
                            // any "+" into a space; a malformed escape such as a trailing lone "%"
                            // makes URLDecoder throw, and the catch below reports that as -1001.
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("getUserInfo response: " + decResp);
                            UserInfoResponse resp = JsonUtil.toObject(decResp, UserInfoResponse.class);
                            // The profile is stored only when ret is 0 and before the callback
                            // runs, so a caller reacting to success can read the new info from
                            // UserMgr at once; a non-zero ret leaves the previous profile in
                            // place. If parsing yields null, getRet() throws NullPointerException
                            // and the catch turns it into -1001.
                            if(resp.getRet()== 0){
                                UserMgr.getInstance().setUserInfo(resp.getData());
                            }
                            if (callBack != null) {
                                callBack.onResult(resp.getRet(), resp.getMsg());
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                // One catch covers decoding, parsing and null-response failures
                                // alike, so -1001 stands for every problem after a body was
                                // received.
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 更换用户手机号码
     * @param newPhone    新手机号码
     * @param newCode     手机号码验证码
     * @param callBack    回调
     */
    public static void changePhone(final String newPhone, final String newCode, final BaseCallBack callBack) {
        Util.logDebug("changePhone request: newPhone=" + newPhone
                + "&newCode=" + newCode);
        // newPhone and newCode go out as plain form parameters without Util.urlEncode, unlike the
        // image and name fields in the OCR and auth calls.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/changephone")
                .addHeader("token", SPMgr.getUserToken())
                .addParams("newPhone", newPhone)
                .addParams("newCode", newCode)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("changePhone response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("changePhone response: " + decResp);
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            if (callBack != null) {
                                // A null parse result is handled explicitly here and reported as
                                // -1001 with an empty message, unlike a thrown error, which
                                // carries the exception's message.
                                if (resp != null) {
                                    callBack.onResult(resp.getRet(), resp.getMsg());
                                } else {
                                    callBack.onResult(-1001, "");
                                }
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 用户端身份证OCR识别
     * @param image    图片
     * @param callBack 回调
     */
    public static void userOCR(final String image, final BaseValueCallBack callBack) {
        Util.logDebug("userOCR url: /ocr/ident");
        Util.logDebug("userOCR request: image=" + image);
        // The image string passes through Util.urlEncode before being added as a form parameter,
        // so the server receives it in that encoded form.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/ocr/ident")
                .addHeader("token", SPMgr.getUserToken())
                .addParams("image", Util.urlEncode(image))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("userOCR response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("userOCR response: " + decResp);
                            UserOCResponse resp = JsonUtil.toObject(decResp, UserOCResponse.class);
                            if (callBack != null) {
                                // getData() is handed to the callback whatever ret is, so
                                // receivers must check the code before using the third argument; a
                                // null resp throws here and ends in the catch with data null.
                                callBack.onResult(resp.getRet(), resp.getMsg(), resp.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("userOCR response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * 用户端身份信息认证
     * @param userName 用户姓名
     * @param idNo     用户身份证号
     * @param faceImg  用户头像图片
     * @param idFront  身份证正面图片
     * @param idBack   身份证背面图片
     * @param callBack 回调
     */
    public static void userAuth(final String userName, final String idNo, final String faceImg, String idFront, String idBack, final BaseCallBack callBack) {
        // The log line includes the face image but neither ID card image.
        Util.logDebug("userAuth request: "
                + "userName=" + userName
                + "&idNo=" + idNo
                + "&imageInfo=" + faceImg);
        // 对 userName&idNo&faceImg 的 SHA-256 摘要做私钥签名
        String privateKeyStr = "PRIVATE_KEY_PLACEHOLDER";
        // The signed digest covers the raw, unencoded values joined with "&": for userName "u",
        // idNo "123" and faceImg "img" the hashed string is "u&123&img". Any verifier must rebuild
        // this exact string, so changing the field order, the separator or one of these values
        // after signing breaks the check. idFront and idBack are not part of the signed string.
        String signData = SSLUtil.signDataByByte(privateKeyStr, SSLUtil.sha256ToByte(userName+"&"+idNo+"&"+faceImg));
        // The signature is URL-encoded like the name and the images, while idNo is sent unencoded.
        // The back image goes under the key "idPictureFrontBack".
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/face")
                .addHeader("token", SPMgr.getUserToken())
                .addParams("userName", Util.urlEncode(userName))
                .addParams("idNo", idNo)
                .addParams("imageInfo", Util.urlEncode(faceImg))
                .addParams("idPictureFront", Util.urlEncode(idFront))
                .addParams("idPictureFrontBack", Util.urlEncode(idBack))
                .addParams("sign", Util.urlEncode(signData))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("userAuth response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("userAuth response: " + decResp);
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            if (callBack != null) {
                                if (resp != null) {
                                    callBack.onResult(resp.getRet(), resp.getMsg());
                                } else {
                                    callBack.onResult(-1001, "");
                                }
                            }
                        } catch (Exception e) {
                            Util.logDebug("userAuth response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 用户端人脸识别
     * @param userName 用户姓名
     * @param idNo     用户身份证号
     * @param faceImg  用户头像图片
     * @param callBack 回调
     */
    public static void userOCRFace(final String userName, final String idNo, final String faceImg, final BaseCallBack callBack) {
        Util.logDebug("userOCRFace request: "
                + "userName=" + userName
                + "&idNo=" + idNo
                + "&imageInfo=" + faceImg);
        // 对 userName&idNo&faceImg 的 SHA-256 摘要做私钥签名
        String privateKeyStr = "PRIVATE_KEY_PLACEHOLDER";
        // Uses the same signing scheme as userAuth over userName&idNo&faceImg, but sends no ID
        // card images and posts to /ocr/face.
        String signData = SSLUtil.signDataByByte(privateKeyStr, SSLUtil.sha256ToByte(userName+"&"+idNo+"&"+faceImg));
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/ocr/face")
                .addHeader("token", SPMgr.getUserToken())
                .addParams("userName", Util.urlEncode(userName))
                .addParams("idNo", idNo)
                .addParams("imageInfo", Util.urlEncode(faceImg))
                .addParams("sign", Util.urlEncode(signData))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("userOCRFace response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("userOCRFace response: " + decResp);
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            if (callBack != null) {
                                if (resp != null) {
                                    callBack.onResult(resp.getRet(), resp.getMsg());
                                } else {
                                    callBack.onResult(-1001, "");
                                }
                            }
                        } catch (Exception e) {
                            Util.logDebug("userOCRFace response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 用户注销
     * @param callBack 回调
     */
    public static void revokeUser(final BaseCallBack callBack) {
        Util.logDebug("revokeUser request");
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/revoke")
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("revokeUser response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            // A successful ret is only passed on; no local state such as the token
                            // or UserMgr is cleared here, so any sign-out cleanup is left to the
                            // callback's receiver.
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("revokeUser response: " + decResp);
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            if (callBack != null) {
                                if (resp != null) {
                                    callBack.onResult(resp.getRet(), resp.getMsg());
                                } else {
                                    callBack.onResult(-1001, "");
                                }
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 用户隐私协议签署
     * @param callBack 回调
     */
    public static void setPrivateProtocolTime(final BaseCallBack callBack) {
        Util.logDebug("setPrivateProtocolTime url: /user/privatetime");
        // The device identifier is read once, before the request is built, and the same value is
        // both logged and sent as deviceCode.
        String deviceId = AppInfoUtil.getDeviceId();
        Util.logDebug("setPrivateProtocolTime request: "
                + "deviceCode=" + deviceId);
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/privatetime")
                .addHeader("token", SPMgr.getUserToken())
                .addParams("deviceCode", deviceId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("setPrivateProtocolTime response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("setPrivateProtocolTime response: " + decResp);
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            if (callBack != null) {
                                // resp is not null-checked here, so a null parse result throws
                                // NullPointerException and reaches the caller as -1001 with the
                                // exception message, not the empty-message form used by
                                // changePhone.
                                callBack.onResult(resp.getRet(), resp.getMsg());
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

}
