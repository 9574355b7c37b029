/*
 * A thin wrapper over StatusBarUtil.transparencyBar, with the same API-level limit.
 */
package com.garlator.hdbid.util;

import android.app.Activity;

/**
 * 屏幕工具类
 */
public class ScreenUtil {

    /**
     * 设置透明状态栏
     */
    public static void setTranslucentStatus(Activity activity) {
        StatusBarUtil.transparencyBar(activity);
    }
}
