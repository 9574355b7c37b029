/*
 * Wraps the certificate price string under data.
 */
package com.garlator.hdbid.bean.response;

/**
 * /cert/price: the certificate price as text.
 */
public class CertPriceResponse extends BaseResponse {

    private PriceInfo data;

    public PriceInfo getData() {
        return data;
    }

    public static class PriceInfo {
        /**
         * Kept as text, so it must be parsed before any arithmetic.
         */
        private String price;

        public String getPrice() {
            return price;
        }
    }
}
