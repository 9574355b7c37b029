package com.garlator.hdbid.bean.response;

import java.util.List;

/**
 * /key/sign: the server's part of the two-party SM2 signature, Base64(r || s2 || s3).
 */
public class SignValueResponse extends BaseResponse {

    private SignData data;

    public SignData getData() {
        return data;
    }

    public static class SignData {
        private List<String> signValue;

        public List<String> getSignValue() {
            return signValue;
        }
    }
}
