/*
 * Supplies a device identifier and the installed version name from platform services and private
 * preferences.
 */
package com.garlator.hdbid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.garlator.hdbid.MyApplication;

import java.util.UUID;

/**
 * 应用及设备信息
 */
public class AppInfoUtil {

    private static final String SP_NAME = "hdbid_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * 设备标识：ANDROID_ID，取不到时使用本地保存的 UUID
     */
    public static String getDeviceId() {
        // ANDROID_ID is preferred; only when it is null or empty is a random UUID used, created on
        // the first such call and saved so later calls return the same value.
        Context context = MyApplication.getContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String deviceId = sp.getString(KEY_DEVICE_ID, "");
        if (deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException instead of returning null; UpdateManager catches it and
        // sends an empty version instead.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
