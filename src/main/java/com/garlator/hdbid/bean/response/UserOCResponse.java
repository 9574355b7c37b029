package com.garlator.hdbid.bean.response;

/**
 * Reply of /ocr/ident: the name and ID number read from the ID card front. data may be null.
 */
public class UserOCResponse extends BaseResponse {

    private OCRData data;

    public OCRData getData() {
        return data;
    }

    public static class OCRData {
        private String userName;
        private String idNo;

        public String getUserName() {
            return userName;
        }

        public String getIdNo() {
            return idNo;
        }
    }

}
