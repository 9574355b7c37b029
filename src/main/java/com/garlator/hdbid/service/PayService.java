package com.garlator.hdbid.service;

import android.content.Context;

import com.garlator.hdbid.bean.response.WxPayResponse;
import com.garlator.hdbid.util.Util;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Hands a payment to WeChat. Nothing waits for the result: WXEntryActivity receives WeChat's answer,
 * and the screens ask the server for the pay status afterwards. Without WeChat, sendReq returns false.
 */
public class PayService {

    /**
     * Opens the payment mini program for one order of a unit.
     */
    public static void pay(Context context, String unitCode, String orderNo) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // The mini program's original id (placeholder)
        req.userName = "YOUR_WECHAT_APP_ID";
        req.path = "pages/pay/pay?uniCreditCode=" + unitCode + "&orderNo=" + orderNo;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        boolean sent = api.sendReq(req);
        Util.logDebug("pay sendReq: " + sent);
    }

    /**
     * Starts a WeChat app payment with the request the server prepared.
     */
    public static void payByWeChat(Context context, WxPayResponse.WxPayInfo info) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        PayReq req = new PayReq();
        req.appId = info.getAppId();
        req.partnerId = info.getPartnerId();
        req.prepayId = info.getPrepayId();
        req.packageValue = info.getPackageValue();
        req.nonceStr = info.getNonceStr();
        req.timeStamp = info.getTimeStamp();
        req.sign = info.getSign();
        boolean sent = api.sendReq(req);
        Util.logDebug("payByWeChat sendReq: " + sent);
    }
}
