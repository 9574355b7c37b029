package com.garlator.hdbid.bean.response;

/**
 * The result of submitting a change (/entupload/change): ifFree 1 means applied without payment.
 */
public class UnitChangeResponse extends BaseResponse {

    private PayData data;

    public PayData getData() {
        return data;
    }

    public static class PayData {
        private Integer ifFree;

        public Integer getIfFree() {
            return ifFree;
        }
    }
}
