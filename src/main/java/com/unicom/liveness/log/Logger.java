package com.unicom.liveness.log;

import android.util.Log;

/**
 * Log output of the liveness module, to logcat. level is an android.util.Log priority (VERBOSE 2
 * to ASSERT 7); any other value is logged at DEBUG.
 */
public class Logger {
    private static final String TAG = "Liveness";

    public static void log(int level, String msg) {
        int priority = level >= Log.VERBOSE && level <= Log.ASSERT ? level : Log.DEBUG;
        Log.println(priority, TAG, String.valueOf(msg));
    }
}
