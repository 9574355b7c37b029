package com.garlator.hdbid.bean.response;

/**
 * /cert/delay: nothing reads its data.
 */
public class CertDelayResponse extends BaseResponse {

    private Object data;

    public Object getData() {
        return data;
    }
}
