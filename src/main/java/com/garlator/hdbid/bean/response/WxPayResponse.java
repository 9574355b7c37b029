/*
 * Carries the WeChat pay parameters that the server prepared; each getter maps to one field of the
 * WeChat SDK's PayReq.
 */
package com.garlator.hdbid.bean.response;

/**
 * data holds the WeChat pay request that the server prepared for an order.
 */
public class WxPayResponse extends BaseResponse {

    private WxPayInfo data;

    public WxPayInfo getData() {
        return data;
    }

    /**
     * The seven fields of a WeChat PayReq.
     */
    public static class WxPayInfo {
        private String appId;
        private String partnerId;
        private String prepayId;
        /**
         * Named packageValue because package is a Java keyword; it fills PayReq.packageValue.
         */
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        /**
         * The signature covers the other fields as sent, so none of them should be changed before
         * the request is passed on.
         */
        private String sign;

        public String getAppId() {
            return appId;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
