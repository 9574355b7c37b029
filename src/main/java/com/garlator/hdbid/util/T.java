/*
 * Shows short or long toasts; the one-argument form uses the application context, so it works
 * where no screen context is at hand.
 */
package com.garlator.hdbid.util;

import android.content.Context;
import android.widget.Toast;

import com.garlator.hdbid.MyApplication;

/**
 * Toast 工具类
 */
public class T {

    public static void showShort(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
