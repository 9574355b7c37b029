/*
 * Mutable holder for one QR session, with a getter and a setter for each field. Its fields match
 * the union of the session fields in BatchQrcodeDataResponse.Data and the per-item fields of
 * BatchData, so one batch item plus its session can be expressed as one of these.
 */
package com.garlator.hdbid.bean;

/**
 * One scanned QR session (/qrcode/data): type "1" callback, "2" confirm, "3" sign data; action "1" login, "2" sign; mode "redirect" or "direct"; msgWrapper "1" = msg is Base64.
 */
public class QrcodeDataBean {

    /**
     * Kept as text, so the codes in the class comment must be compared as strings, for example
     * "1".equals(type).
     */
    private String type;
    private String appId;
    private String action;
    private String mode;
    private String url;
    private String bizSn;
    private String msg;
    private String msgWrapper;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBizSn() {
        return bizSn;
    }

    public void setBizSn(String bizSn) {
        this.bizSn = bizSn;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgWrapper() {
        return msgWrapper;
    }

    public void setMsgWrapper(String msgWrapper) {
        this.msgWrapper = msgWrapper;
    }
}
