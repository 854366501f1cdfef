/*
 * Counts started activities through lifecycle callbacks that onCreate registers on this object,
 * and reports the app as in front while that count is above zero. Each start raises the count and
 * each stop lowers it. isForeground returns false until onCreate has set the static instance. The
 * other callbacks do nothing.
 */
package com.sydavo.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application: counts its started activities, so that push messages know whether the app
 * is in front.
 */
public class ForegroundApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static ForegroundApplication instance = null;
    /**
     * Starts and stops come in pairs, so the count returns to zero once every started activity has
     * stopped.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isForeground() {
        return instance != null && instance.startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
