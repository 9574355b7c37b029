/*
 * A singleton holds the logged-in user's info in memory only; it is null until setUserInfo runs,
 * and setUserInfo(null) clears it.
 */
package com.garlator.hdbid.model;

import com.garlator.hdbid.bean.UserInfo;

/**
 * 当前登录用户信息
 */
public class UserMgr {

    private static UserMgr mInstance;

    private UserInfo mUserInfo;

    private UserMgr() {
    }

    public static synchronized UserMgr getInstance() {
        if (mInstance == null) {
            mInstance = new UserMgr();
        }
        return mInstance;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }
}
