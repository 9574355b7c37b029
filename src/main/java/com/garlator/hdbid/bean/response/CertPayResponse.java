/*
 * Carries one payment status code for a certificate.
 */
package com.garlator.hdbid.bean.response;

/**
 * /cert/paystatus: paystatus 0 unpaid, 1 paid, 2 refunded.
 */
public class CertPayResponse extends BaseResponse {

    private PayInfo data;

    public PayInfo getData() {
        return data;
    }

    public static class PayInfo {
        /**
         * A primitive int, so a missing paystatus reads as 0, the same as unpaid.
         */
        private int paystatus;

        public int getPaystatus() {
            return paystatus;
        }
    }
}
