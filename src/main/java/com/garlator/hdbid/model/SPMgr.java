/*
 * Keeps the server address, user token, account and login flag in one private SharedPreferences
 * file reached through the application context. Setters use apply, so disk writes are queued in
 * the background while the next getter already sees the new value. The services here build each
 * request URL from getServerUrl and put getUserToken in the token header.
 */
package com.garlator.hdbid.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlator.hdbid.MyApplication;

/**
 * SharedPreferences 存储管理
 */
public class SPMgr {

    private static final String SP_NAME = "hdbid_config";

    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_ACCOUNT = "user_account";
    private static final String KEY_LOGIN_STATUS = "login_status";

    // 默认访问地址：SwitchServerActivity 列表的第一项
    private static final String DEFAULT_SERVER_URL = "https://www.tender-portal.example";

    /**
     * Looked up on every call, so MyApplication.getContext() must already be available before the
     * first access.
     */
    private static SharedPreferences getSP() {
        return MyApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getServerUrl() {
        // Returns the default until a URL is stored; setServerUrl(null) removes the key, so the
        // default comes back.
        return getSP().getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public static void setServerUrl(String url) {
        getSP().edit().putString(KEY_SERVER_URL, url).apply();
    }

    public static String getUserToken() {
        return getSP().getString(KEY_USER_TOKEN, "");
    }

    public static void setUserToken(String token) {
        // null is stored as an empty string, so a logged-out read of the token gives "" rather
        // than null.
        getSP().edit().putString(KEY_USER_TOKEN, token == null ? "" : token).apply();
    }

    public static String getUserAccount() {
        return getSP().getString(KEY_USER_ACCOUNT, "");
    }

    public static void setUserAccount(String account) {
        getSP().edit().putString(KEY_USER_ACCOUNT, account == null ? "" : account).apply();
    }

    public static boolean getLoginStatus() {
        return getSP().getBoolean(KEY_LOGIN_STATUS, false);
    }

    public static void setLoginStatus(boolean status) {
        getSP().edit().putBoolean(KEY_LOGIN_STATUS, status).apply();
    }
}
