package com.garlator.hdbid.bean.response;

/**
 * /cert/auth: data.code 0 may use the certificate, 1080 unpaid, 1081 unit change, 1082 refused, 1083 pending, 1084 not applied.
 */
public class ApplyCertAuthResponse extends BaseResponse {

    private AuthData data;

    public AuthData getData() {
        return data;
    }

    public static class AuthData {
        private Integer code;
        private String msg;

        public Integer getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
