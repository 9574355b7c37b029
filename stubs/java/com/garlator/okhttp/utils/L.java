/*
 * Stand-in for the maker's HTTP helper library (com.garlator.okhttp): its log helper, to logcat.
 */
package com.garlator.okhttp.utils;

import android.util.Log;

public class L {
    private static final String TAG = "OkHttpUtils";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
