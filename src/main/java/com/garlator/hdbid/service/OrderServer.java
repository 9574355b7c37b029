package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.response.BaseResponse;
import com.garlator.hdbid.bean.response.OrderDetailResponse;
import com.garlator.hdbid.bean.response.OrderListResponse;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.builder.PostFormBuilder;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;

/**
 * Client calls for order endpoints, shaped like UnitService: an asynchronous POST with the user
 * token in the "token" header; -1000 when the request failed, -1001 when the reply could not be
 * decoded or parsed, else the server's ret.
 */
public class OrderServer {

    /** Gets the parsed reply, or null on -1000/-1001. */
    private interface Result<T extends BaseResponse> {
        void onResult(Integer ret, String msg, T response);
    }

    /** Posts params (name, value pairs) to path and parses the reply as cls. */
    private static <T extends BaseResponse> void post(final String name, String path, final Class<T> cls,
                                                      final Result<T> result, String... params) {
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug(name + " url: " + path);
        PostFormBuilder builder = OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken());
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addParams(params[i], params[i + 1]);
        }
        builder.build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug(name + " response: " + e.getLocalizedMessage());
                        result.onResult(-1000, e.getLocalizedMessage(), null);
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug(name + " response: " + response);
                            T mResponse = JsonUtil.toObject(response, cls);
                            result.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse);
                        } catch (Exception e) {
                            Util.logDebug(name + " response: " + e.getLocalizedMessage());
                            result.onResult(-1001, e.getLocalizedMessage(), null);
                        }
                    }
                });
    }

    /**
     * All orders of the user's units.
     */
    public static void getOrderList(final BaseValueCallBack callBack) {
        post("getOrderList", "/order/list", OrderListResponse.class, (ret, msg, r) -> {
            if (callBack != null) {
                callBack.onResult(ret, msg, r == null ? null : r.getData());
            }
        });
    }

    /**
     * Orders of one list type: "1" to do, "2" invoiceable, "3" done.
     */
    public static void getOrderListNew(String type, final BaseValueCallBack callBack) {
        post("getOrderListNew", "/order/list", OrderListResponse.class, (ret, msg, r) -> {
            if (callBack != null) {
                callBack.onResult(ret, msg, r == null ? null : r.getData());
            }
        }, "type", type);
    }

    /**
     * Pay status of the unit's latest order of orderType ("1" apply, "2" renew, "3" change).
     */
    public static void getOrderPayStatus(String unitCode, String orderType, final BaseValueCallBack callBack) {
        post("getOrderPayStatus", "/order/paystatus", OrderPayStatusResponse.class, (ret, msg, r) -> {
            if (callBack != null) {
                callBack.onResult(ret, msg, r == null ? null : r.getData());
            }
        }, "uniCreditCode", unitCode, "orderType", orderType);
    }

    public static void getOrderDetail(String orderId, final BaseValueCallBack callBack) {
        post("getOrderDetail", "/order/detail", OrderDetailResponse.class, (ret, msg, r) -> {
            if (callBack != null) {
                callBack.onResult(ret, msg, r == null ? null : r.getData());
            }
        }, "orderId", orderId);
    }

    /**
     * Applies for a refund; the reason goes through Util.urlEncode.
     */
    public static void refundApply(String orderId, String reason, final BaseValueCallBack callBack) {
        post("refundApply", "/order/refund", BaseResponse.class, (ret, msg, r) -> {
            if (callBack != null) {
                callBack.onResult(ret, msg, null);
            }
        }, "orderId", orderId, "reason", Util.urlEncode(reason));
    }

    /**
     * Issues the order's invoice; field names as in the pay requests.
     */
    public static void makeOrderInvoice(String orderId, String taxNo, String email, String addr, String phone,
                                        String bank, String bankAccount, final BaseCallBack callBack) {
        post("makeOrderInvoice", "/invoice/make", BaseResponse.class, (ret, msg, r) -> {
            if (callBack != null) {
                callBack.onResult(ret, msg);
            }
        }, "orderId", orderId, "taxno", taxNo, "email", email, "address", Util.urlEncode(addr),
                "telphone", phone, "openBank", bank, "bankAccount", bankAccount);
    }
}
