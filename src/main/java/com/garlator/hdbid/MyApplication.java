/*
 * Keeps the application Context in a static field once onCreate runs; getContext hands it out
 * without an Activity, and returns null before then.
 */
package com.garlator.hdbid;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
