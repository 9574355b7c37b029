/*
 * Fetches public reference data, namely resource addresses by type and the bank list, using the
 * same pattern as the user calls. Each method sends a POST to SPMgr.getServerUrl() plus
 * Util.getServerVersion() plus a fixed path, then URL-decodes and logs the body, parses it with
 * JsonUtil and passes ret, msg and data to a BaseValueCallBack. Neither request adds a token
 * header, so neither depends on the stored user token.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.response.BankListResponse;
import com.garlator.hdbid.bean.response.ResourceResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * A stateless holder of static request methods; results arrive only through the callback.
 */
public class UtilService {

    /**
     * 资源地址（协议、条款、指南网址等）
     * @param type     资源类型
     * @param callBack 回调
     */
    public static void getResourceUrl(String type, final BaseValueCallBack callBack) {
        Util.logDebug("getResourceUrl request: "
                + "type=" + type);
        // type is the only form parameter and is sent unencoded; no value is checked or rejected
        // before sending.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/resource/url")
                .addParams("type", type)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getResourceUrl response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            // Value callbacks get null data on every failure path, so receivers
                            // must check the code before touching the third argument.
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("getResourceUrl response: " + decResp);
                            ResourceResponse resp = JsonUtil.toObject(decResp, ResourceResponse.class);
                            if (callBack != null) {
                                // Data is passed through regardless of ret; a null resp throws
                                // NullPointerException and lands in the catch as -1001 with null
                                // data.
                                callBack.onResult(resp.getRet(), resp.getMsg(), resp.getData());
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });

    }

    /**
     * 获取系统种的银行信息
     * @param callBack 回调
     */
    public static void getBankList(final BaseValueCallBack callBack) {
        Util.logDebug("getBankList request");
        // No form parameters or token header are added; the request depends only on the server URL
        // and version.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/base/banklist")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getBankList response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("getBankList response: " + decResp);
                            BankListResponse resp = JsonUtil.toObject(decResp, BankListResponse.class);
                            if (callBack != null) {
                                // The parsed bank list is handed over unchanged and is not cached
                                // here, so each call queries the server again.
                                callBack.onResult(resp.getRet(), resp.getMsg(), resp.getData());
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

}
