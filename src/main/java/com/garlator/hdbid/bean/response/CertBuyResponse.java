package com.garlator.hdbid.bean.response;

/**
 * /cert/buycert: nothing reads its data.
 */
public class CertBuyResponse extends BaseResponse {

    private Object data;

    public Object getData() {
        return data;
    }
}
