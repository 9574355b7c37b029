/*
 * Calls the server's login endpoints: SMS-code login, token refresh and logout. Each method posts
 * asynchronously to the SPMgr server address plus the server version and path, URL-decodes the
 * whole reply and parses it as JSON. The callback gets -1000 with the exception message when the
 * request fails, -1001 when decoding, parsing or field access throws, and otherwise the server's
 * ret and msg. Login and refresh save the returned token in SPMgr on ret 0, and refresh and logout
 * send the stored token in the token header.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.response.BaseResponse;
import com.garlator.hdbid.bean.response.LoginResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * Static methods only; the shared state lives in SPMgr.
 */
public class LoginService {

    /**
     * 短信验证码登录
     * @param phone    手机号码
     * @param code     短信验证码
     * @param callBack 回调
     */
    public static void smsLogin(final String phone, final String code, final BaseCallBack callBack) {
        Util.logDebug("smsLogin request: phone=" + phone + "&code=" + code);
        // No token header is sent, since this call is what obtains the token.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/login")
                .addParams("phone", phone)
                .addParams("code", code)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("smsLogin response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            // -1000 marks a request that failed before any reply could be parsed.
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            // The body is decoded before parsing, so '+' becomes a space and a
                            // malformed "%" sequence throws IllegalArgumentException, which is
                            // reported as -1001.
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("smsLogin response: " + decResp);
                            LoginResponse resp = JsonUtil.toObject(decResp, LoginResponse.class);
                            // The token and account are saved before the callback, so a success
                            // handler can already read them from SPMgr.
                            if (resp.getRet() == 0) {
                                // A ret 0 reply with no data throws NullPointerException here; the
                                // catch then reports -1001 instead of 0.
                                SPMgr.setUserToken(resp.getData().getToken());
                                // Stores the phone that was passed in, not a value from the reply.
                                SPMgr.setUserAccount(phone);
                            }
                            if (callBack != null) {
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

    /**
     * 刷新登录token
     * @param callBack 回调
     */
    public static void refreshToken(final BaseCallBack callBack) {
        Util.logDebug("refreshToken request");
        // Sends whatever token is stored, which is "" if none was ever saved.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/refresh")
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("refreshToken response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("refreshToken response: " + decResp);
                            LoginResponse resp = JsonUtil.toObject(decResp, LoginResponse.class);
                            // Only the token is replaced; the saved account is left as it was.
                            if (resp.getRet() == 0) {
                                SPMgr.setUserToken(resp.getData().getToken());
                            }
                            if (callBack != null) {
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

    /**
     * 退出登录
     * @param callBack 回调
     */
    public static void logout(final BaseCallBack callBack) {
        Util.logDebug("logout request");
        // Only reports the server's answer; it does not clear the stored token, account or login
        // flag.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/user/logout")
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("logout response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("logout response: " + decResp);
                            // Parsed as BaseResponse because only ret and msg are needed.
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            if (callBack != null) {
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
