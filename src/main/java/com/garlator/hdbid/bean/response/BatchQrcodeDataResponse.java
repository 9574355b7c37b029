/*
 * Batch form of a QR session: the session fields come once in Data, and each BatchData carries the
 * per-item bizSn, msg and msgWrapper that QrcodeDataBean holds singly.
 */
package com.garlator.hdbid.bean.response;

import java.util.List;

/**
 * /qrcode/data with type=1: a batch session and its items.
 */
public class BatchQrcodeDataResponse extends BaseResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String type;
        private String appId;
        private String action;
        private String mode;
        private String url;
        private List<BatchData> data;

        public String getType() {
            return type;
        }

        public String getAppId() {
            return appId;
        }

        public String getAction() {
            return action;
        }

        public String getMode() {
            return mode;
        }

        public String getUrl() {
            return url;
        }

        public List<BatchData> getData() {
            return data;
        }
    }

    /**
     * Each item has its own msgWrapper, which applies only to that item's msg, so items in one
     * batch can differ in encoding.
     */
    public static class BatchData {
        private String bizSn;
        private String msg;
        private String msgWrapper;

        public String getBizSn() {
            return bizSn;
        }

        public String getMsg() {
            return msg;
        }

        public String getMsgWrapper() {
            return msgWrapper;
        }
    }
}
