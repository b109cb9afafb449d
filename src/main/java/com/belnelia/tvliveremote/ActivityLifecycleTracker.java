/*
 * Listens to the lifecycle of the app's screens: resuming any screen calls
 * TVLiveApplication.setActivityShown(true), pausing one calls it with false, and creation and
 * destruction are only logged. When one screen opens another, Android pauses the first before
 * resuming the second, so the flag ends true while some screen is in front.
 */
package com.belnelia.tvliveremote;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Keeps whether one of the app's screens is in the foreground (activityShown) and logs the
 * screens' lifecycle.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityLifecycleTracker";

    /**
     * Volatile, so a write made on one thread is seen by readers on other threads.
     */
    static volatile boolean activityShown = false;

    /**
     * Used only for its package name in the creation log.
     */
    private final TVLiveApplication application;

    ActivityLifecycleTracker(TVLiveApplication application) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.d(TAG, " created " + activity.getClass().getName() + " in " + application.getPackageName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TVLiveApplication.setActivityShown(true);
        LogUtil.d(TAG, " resumed " + activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TVLiveApplication.setActivityShown(false);
        LogUtil.d(TAG, " paused " + activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtil.d(TAG, " destroyed " + activity.getClass().getName());
    }
}
