/*
 * A process-wide singleton maps a caller-chosen name to an Activity so that screens can be
 * finished by name or all together. Registering an existing name replaces the old entry without
 * finishing it. The map is a plain HashMap with no locking.
 */
package com.garlator.hdbid.model;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 按名称登记的页面，便于统一关闭
 */
public class ActivityMgr {

    private static ActivityMgr mInstance;

    /**
     * Holds strong references until closeActivity or closeAllActivity removes them.
     */
    private final Map<String, Activity> mActivityMap = new HashMap<>();

    private ActivityMgr() {
    }

    public static synchronized ActivityMgr getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityMgr();
        }
        return mInstance;
    }

    public void putActivity(String name, Activity activity) {
        mActivityMap.put(name, activity);
    }

    public void closeActivity(String name) {
        // Removing before finishing means a second call with the same name finds nothing and does
        // nothing.
        Activity activity = mActivityMap.remove(name);
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void closeAllActivity() {
        // Iterates over a snapshot of the values, and clears the map only after every finish call
        // has been made.
        for (Activity activity : new ArrayList<>(mActivityMap.values())) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivityMap.clear();
    }
}
