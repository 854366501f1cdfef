/*
 * Launches MainActivity with the launcher intent and lets the main looper run for three seconds,
 * so the splash timer can fire. It then prints the Application class, the WebView's last loaded
 * URL and whether the splash is gone. It asserts nothing.
 */
package com.sydavo.mms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as the launcher would, in Robolectric as its host: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = MainActivityTest.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Page loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println("Splash: " + (activity.mStart.getVisibility() == View.GONE ? "gone" : "shown"));
    }
}
