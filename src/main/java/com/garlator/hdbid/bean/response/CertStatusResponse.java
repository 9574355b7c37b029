/*
 * Gives a certificate's status and expiry flag, both as primitive ints.
 */
package com.garlator.hdbid.bean.response;

/**
 * /cert/status: status 1 normal, 2 stopped, 3 revoked; isOverdue 1 when expired.
 */
public class CertStatusResponse extends BaseResponse {

    private CertStatus data;

    public CertStatus getData() {
        return data;
    }

    public static class CertStatus {
        /**
         * A missing value reads as 0, which matches none of the status codes, while a missing
         * isOverdue reads as not expired.
         */
        private int status;
        private int isOverdue;

        public int getStatus() {
            return status;
        }

        public int getIsOverdue() {
            return isOverdue;
        }
    }
}
