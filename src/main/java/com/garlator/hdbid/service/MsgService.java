/*
 * Fetches data for the message screens: a page of usage records, a single record, and the
 * certificate-use applications. Each method builds the URL from the SPMgr server address, the
 * server version and its path, posts with the stored token in the token header, URL-decodes the
 * reply and parses it as JSON. The parsed getData() value goes straight to the callback, so list
 * callers receive an untyped Object that they must cast, while the detail call uses a typed
 * callback. A null callback is allowed; the request is still sent.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.response.MsgAuthListResponse;
import com.garlator.hdbid.bean.response.MsgDetailResponse;
import com.garlator.hdbid.bean.response.MsgListResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.MsgDetailCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * Client calls for the message tab: usage records and authorisation requests. Shaped like
 * UnitService: -1000 when the request failed, -1001 when the reply could not be parsed.
 */
public class MsgService {

    /**
     * One page of usage records; action "0" means all kinds, empty bounds mean no limit.
     */
    public static void getMsgList(Integer pageNum, Integer totalNum, Boolean isFirst, String beginTime, String endTime,
                                  String action, final BaseValueCallBack callBack) {
        // The path is kept separate so that only it, not the full address, is logged.
        String path = "/sign/loglist";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("getMsgList url: " + path);
        // String.valueOf turns a null pageNum, totalNum or isFirst into the text "null" rather
        // than leaving the parameter out; the time bounds and action are sent exactly as given.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("pageNum", String.valueOf(pageNum))
                .addParams("totalNum", String.valueOf(totalNum))
                .addParams("isFirst", String.valueOf(isFirst))
                .addParams("beginTime", beginTime)
                .addParams("endTime", endTime)
                .addParams("action", action)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getMsgList response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            // Data is null on -1000, so callers must check it before casting.
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            // The whole body is decoded first, so a '+' becomes a space and a
                            // stray "%" fails with -1001.
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getMsgList response: " + response);
                            // Any exception from decoding, parsing or reading the fields lands in
                            // the catch as -1001.
                            MsgListResponse mResponse = JsonUtil.toObject(response, MsgListResponse.class);
                            if (callBack != null) {
                                // The payload is passed on even when ret is non-zero; it may then
                                // be null or partial.
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getMsgList response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * One usage record; errors give a null info.
     */
    public static void getMsgDetail(String logId, final MsgDetailCallBack callBack) {
        // logId is the only form parameter; there is no paging.
        String path = "/sign/logdetail";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("getMsgDetail url: " + path);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("logId", logId)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getMsgDetail response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            // Info is null on -1000; on success it is whatever the reply's data
                            // held, possibly null.
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getMsgDetail response: " + response);
                            MsgDetailResponse mResponse = JsonUtil.toObject(response, MsgDetailResponse.class);
                            if (callBack != null) {
                                // Typed callback, so unlike the two list calls no cast is needed.
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getMsgDetail response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                // The same null info is passed as for -1000, so ret is the only
                                // way to tell the two failures apart.
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Certificate-use applications of the user's units and his own.
     */
    public static void getMsgAuthList(final BaseValueCallBack callBack) {
        // No form parameters are sent; only the token header goes with the request.
        String path = "/cert/applylist";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("getMsgAuthList url: " + path);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getMsgAuthList response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getMsgAuthList response: " + response);
                            MsgAuthListResponse mResponse = JsonUtil.toObject(response, MsgAuthListResponse.class);
                            if (callBack != null) {
                                // The data is again an untyped Object that the caller casts to
                                // MsgAuthListResponse's data type.
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getMsgAuthList response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                // A null payload with -1001 means the reply could not be decoded
                                // or parsed.
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }
}
