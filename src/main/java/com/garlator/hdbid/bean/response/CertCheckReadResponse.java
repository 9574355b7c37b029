package com.garlator.hdbid.bean.response;

/**
 * /cert/checkread: nothing reads its data.
 */
public class CertCheckReadResponse extends BaseResponse {

    private Object data;

    public Object getData() {
        return data;
    }
}
