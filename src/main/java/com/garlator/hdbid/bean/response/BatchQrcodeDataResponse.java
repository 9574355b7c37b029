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

        public void setType(String type) {
            this.type = type;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public List<BatchData> getData() {
            return data;
        }
    }

    public static class BatchData {
        private String bizSn;
        private String msg;
        private String msgWrapper;

        public String getBizSn() {
            return bizSn;
        }

        public void setBizSn(String bizSn) {
            this.bizSn = bizSn;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getMsgWrapper() {
            return msgWrapper;
        }

        public void setMsgWrapper(String msgWrapper) {
            this.msgWrapper = msgWrapper;
        }
    }
}
