/*
 * Stateless helpers for debug logging, building request URLs, detecting debug builds and preparing
 * phone and identity numbers for display.
 */
package com.garlator.hdbid.util;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.garlator.hdbid.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 通用工具类
 */
public class Util {

    private static final String TAG = "hdbid";

    public static void logDebug(String msg) {
        // A null message is replaced by the text "null", so logging a null value still prints a
        // line.
        Log.d(TAG, msg == null ? "null" : msg);
    }

    /**
     * 接口版本路径
     */
    public static String getServerVersion() {
        // Placed between the server root and an endpoint path, e.g. root + "/v1" +
        // "/base/version".
        return "/v1";
    }

    public static String urlEncode(String str) {
        // Null input and an encoding failure both give an empty string; spaces become "+", as in
        // form encoding.
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * 是否为调试版本
     */
    public static boolean appDebug() {
        // True when the installed build has the debuggable flag in its application info.
        return (MyApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 是否为测试模式
     */
    public static boolean testModel() {
        // Tied to the debug flag, so test mode follows the build type.
        return appDebug();
    }

    public static String byte2HexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two lowercase digits: -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 手机号格式化：138 0000 0000
     */
    public static String phoneFormat(String phone) {
        if (phone == null) {
            return "";
        }
        // Only 11-character input is regrouped; other lengths come back unchanged.
        if (phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }

    /**
     * 手机号隐藏中间四位：138****0000
     */
    public static String phoneStar(String phone) {
        if (phone == null) {
            return "";
        }
        if (phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * 身份证号隐藏中间部分
     */
    public static String idNoFormat(String idNo) {
        if (idNo == null || idNo.length() == 0) {
            return "";
        }
        // Longer than 8 keeps 4 at each end, else 1; a string no longer than twice that is shown
        // whole. Example: 18 characters give 4 + 10 stars + 4, "12" stays "12", "123" becomes
        // "1*3".
        int keep = idNo.length() > 8 ? 4 : 1;
        if (idNo.length() <= keep * 2) {
            return idNo;
        }
        StringBuilder sb = new StringBuilder(idNo.substring(0, keep));
        for (int i = keep; i < idNo.length() - keep; i++) {
            sb.append('*');
        }
        sb.append(idNo.substring(idNo.length() - keep));
        return sb.toString();
    }
}
