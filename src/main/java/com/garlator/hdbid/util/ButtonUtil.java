/*
 * Debounces clicks with one shared time and id, so every caller in the process reads and updates
 * the same record.
 */
package com.garlator.hdbid.util;

import android.os.SystemClock;

/**
 * 防止按钮快速重复点击
 */
public class ButtonUtil {

    private static final long DIFF = 500;

    private static long mLastClickTime = 0;
    private static int mLastClickId = -1;

    /**
     * 同一个控件在 500ms 内的重复点击
     */
    public static boolean isFastDoubleClick(int id) {
        return isFastDoubleClick(id, DIFF);
    }

    /**
     * 同一个控件在指定时间（毫秒）内的重复点击
     */
    public static boolean isFastDoubleClick(int id, long diffTime) {
        long time = SystemClock.elapsedRealtime();
        long diff = time - mLastClickTime;
        // Fast only for the same id within diffTime; diff >= 0 rejects a negative gap. Example: id
        // 5 at 1000 ms then at 1300 ms gives true.
        boolean fast = mLastClickId == id && diff >= 0 && diff < diffTime;
        mLastClickTime = time;
        mLastClickId = id;
        return fast;
    }

    /**
     * 任意控件在 500ms 内的重复点击
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long diff = time - mLastClickTime;
        // The first call ever returns false because mLastClickTime is still 0; resetting the id to
        // -1 stops the next id-based call from matching.
        boolean fast = mLastClickTime != 0 && diff >= 0 && diff < DIFF;
        mLastClickTime = time;
        mLastClickId = -1;
        return fast;
    }
}
