/*
 * Result code and message shared by every response; ret is boxed, so a missing code reads as null.
 */
package com.garlator.hdbid.bean.response;

public class BaseResponse {

    private Integer ret;
    private String msg;

    public Integer getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
