package com.garlator.hdbid.bean.response;

/**
 * /cert/download and /cert/update: the issued certificate, Base64 DER.
 */
public class CertDownloadResponse extends BaseResponse {

    private CertData data;

    public CertData getData() {
        return data;
    }

    public static class CertData {
        private String cert;

        public String getCert() {
            return cert;
        }
    }
}
