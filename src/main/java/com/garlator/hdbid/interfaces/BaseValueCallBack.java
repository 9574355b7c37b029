/*
 * Result code, message and an untyped payload the receiver must cast.
 */
package com.garlator.hdbid.interfaces;

public interface BaseValueCallBack {
    void onResult(Integer ret, String msg, Object data);
}
