/*
 * Login reply whose data holds the session token; getData returns null until data is set.
 */
package com.garlator.hdbid.bean.response;

public class LoginResponse extends BaseResponse {

    private LoginData data;

    public LoginData getData() {
        return data;
    }

    public static class LoginData {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
