/*
 * Result callback carrying one parsed usage record, null when the call fails.
 */
package com.garlator.hdbid.interfaces;

import com.garlator.hdbid.bean.response.MsgDetailResponse;

public interface MsgDetailCallBack {
    void onResult(Integer ret, String msg, MsgDetailResponse.MsgDetailInfo info);
}
