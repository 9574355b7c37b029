/*
 * Receives a call's result code and message, ret 0 meaning success.
 */
package com.garlator.hdbid.interfaces;

public interface BaseCallBack {
    void onResult(Integer ret, String msg);
}
