/*
 * Single-item reply whose data is a whole QrcodeDataBean, which stays mutable through its setters.
 */
package com.garlator.hdbid.bean.response;

import com.garlator.hdbid.bean.QrcodeDataBean;

/**
 * /qrcode/data for one item.
 */
public class QrcodeDataResponse extends BaseResponse {

    private QrcodeDataBean data;

    public QrcodeDataBean getData() {
        return data;
    }
}
