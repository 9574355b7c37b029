/*
 * Puts a UserInfo record under data, alongside the shared ret and msg.
 */
package com.garlator.hdbid.bean.response;

import com.garlator.hdbid.bean.UserInfo;

public class UserInfoResponse extends BaseResponse {

    private UserInfo data;

    public UserInfo getData() {
        return data;
    }
}
