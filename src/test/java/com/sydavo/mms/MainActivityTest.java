/*
 * Tests MainActivity's startup, errors, link routing and back key. The static helpers (launcher,
 * start, lastLoaded and client) are shared with the other activity tests. At startup the splash is
 * shown over the start page and then hidden, with the web view under the mask and the bridge
 * registered as AppBridge. A load error shows the offline page, and a pull-down retries the failed
 * URL, then reloads. Links with browser, tel or mailto schemes go to other apps. Site links load
 * in place. Other links and site PDFs open BrowserActivity for result code 1.
 */
package com.sydavo.mms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sydavo.webview.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent launcher() {
        // Builds the intent from the manifest's launcher entry, so the activity starts as it would
        // from the home screen.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sydavo.mms");
    }

    static MainActivity start() {
        // setup runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
    }

    static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.mWebView).getWebViewClient();
    }

    @Test
    public void startShowsSplashThenStartPageUnderMask() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.mStart.getVisibility());
        FrameLayout frame = activity.findViewById(R.id.frame);
        // The web view is child 0 and the mask is child 1, so the mask is drawn on top of the
        // page.
        assertSame(activity.mWebView, frame.getChildAt(0));
        assertSame(activity.mMask, frame.getChildAt(1));
        assertTrue(shadowOf(activity.mWebView).getJavascriptInterface("AppBridge") instanceof JsBridge);
        assertEquals(MainActivity.START_PAGE, lastLoaded(activity));

        // After three seconds of main-looper time the splash view is gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.mStart.getVisibility());
    }

    @Test
    public void notTaskRootFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // An activity that is not the task root finishes in create before it builds its web view,
        // so mWebView stays null.
        shadowOf(controller.get()).setIsTaskRoot(false);
        MainActivity activity = controller.create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.mWebView);
    }

    @Test
    public void loadErrorShowsOfflinePageAndPullingDownRetries() {
        MainActivity activity = start();
        String page = MainActivity.SITE + "mms/7/events";
        // -2 is WebViewClient's host lookup error; MainActivity loads the offline page and keeps
        // the URL that failed.
        client(activity).onReceivedError(activity.mWebView, -2, "offline", page);
        assertEquals(MainActivity.NO_INTERNET, lastLoaded(activity));
        assertEquals(page, activity.mWebView.failingUrl);

        // Reads SwipeRefreshLayout's private listener field, which SwipeWebView set to itself, to
        // trigger a pull-down directly.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(activity.mSwipe, "mListener");
        // The first refresh loads the failed URL and clears it; the second refresh has no failed
        // URL, so it calls reload.
        refresh.onRefresh();
        assertEquals(page, lastLoaded(activity));
        assertNull(activity.mWebView.failingUrl);
        refresh.onRefresh();
        assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
    }

    @Test
    public void linksRoute() {
        MainActivity activity = start();
        WebViewClient client = client(activity);
        String[][] outside = {
                {"browser://a.example/x", Intent.ACTION_VIEW, "http://a.example/x"},
                {"browsers://a.example/x", Intent.ACTION_VIEW, "https://a.example/x"},
                {"unsafe:browser://a.example/x", Intent.ACTION_VIEW, "http://a.example/x"},
                {"unsafe:browsers://a.example/x", Intent.ACTION_VIEW, "https://a.example/x"},
                {"tel:123", Intent.ACTION_DIAL, "tel:123"},
                {"mailto:a@a.example", Intent.ACTION_VIEW, "mailto:a@a.example"},
        };
        for (String[] link : outside) {
            assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }

        // A link on the site is loaded in the web view itself and starts no other activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, MainActivity.SITE + "mms/7/events"));
        assertEquals(MainActivity.SITE + "mms/7/events", lastLoaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each row is the link and the URL BrowserActivity receives. A PDF on the site is wrapped
        // in an embedded viewer URL; any other outside link is passed on unchanged.
        String[][] inApp = {
                {"https://other.example/", "https://other.example/"},
                {MainActivity.SITE + "a.pdf", "http://drive.google.com/viewerng/viewer?embedded=true&url=" + MainActivity.SITE + "a.pdf"},
        };
        for (String[] link : inApp) {
            client.shouldOverrideUrlLoading(activity.mWebView, link[0]);
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(BrowserActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(1, started.requestCode);
            assertEquals(link[1], started.intent.getStringExtra("url"));
        }
    }

    @Test
    public void backKeyGoesBackUntilStartPage() {
        MainActivity activity = start();
        shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.START_PAGE);
        shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "a");
        shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "b");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back calls goBack once and the activity stays open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The second back makes no further goBack call and finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
