/*
 * Asks the server to send an SMS verification code to a phone number. It posts asynchronously to
 * the SPMgr server address plus the server version and "/sms/send", URL-decodes the reply and
 * parses it as JSON. The callback gets -1000 on a failed request, -1001 when decoding or parsing
 * throws, and otherwise the server's ret and msg. Nothing is stored locally.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.response.BaseResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

public class SmsService {

    /**
     * 发送短信验证码
     * @param phone    手机号码
     * @param type     类型：2-登录 4-更换手机号
     * @param callBack 回调
     */
    public static void sendSmsCode(final String phone, final String type, final BaseCallBack callBack) {
        Util.logDebug("sendSmsCode request: phone=" + phone + "&type=" + type);
        // The stored token is sent even before login, when it is "". The type is passed unchecked,
        // so values other than the two listed ones reach the server as given.
        OkHttpUtils
                .post()
                .url(SPMgr.getServerUrl() + Util.getServerVersion() + "/sms/send")
                .addHeader("token", SPMgr.getUserToken())
                .addParams("phone", phone)
                .addParams("type", type)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("sendSmsCode response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        try {
                            // Decoding the whole body turns '+' into a space, and a malformed "%"
                            // sequence throws, which is reported as -1001.
                            String decResp = URLDecoder.decode(response, "UTF-8");
                            Util.logDebug("sendSmsCode response: " + decResp);
                            BaseResponse resp = JsonUtil.toObject(decResp, BaseResponse.class);
                            // Only ret and msg are read; any data in the reply is ignored.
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
