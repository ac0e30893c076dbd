/*
 * onCreate stores the application in a static field, so getContext returns null until the
 * application has been created.
 */
package com.ixlerel.dev333579.app652890;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application's context for the helpers whose callers pass none (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
