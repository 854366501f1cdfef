/*
 * Tests BrowserActivity as MainActivity opens it for an outside link. The first test checks that
 * the browser loads the URL, has pull-to-refresh turned off and keeps further links inside itself.
 * In that test, back walks the WebView history and then finishes with RESULT_FIRST_USER and goHome
 * false. The second test feeds the browser's result from each toolbar button back to MainActivity.
 * The home button sends MainActivity to its start page, while the back button leaves it on the
 * page it was showing.
 */
package com.sydavo.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** MainActivity opens a link in the browser; the browser is started with MainActivity's intent. */
    private static ShadowActivity.IntentForResult openLink(MainActivity main, String url) {
        MainActivityTest.client(main).shouldOverrideUrlLoading(main.mWebView, url);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void showsUrlKeepsLinksAndBackWalksHistoryThenReturns() {
        MainActivity main = MainActivityTest.start();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                openLink(main, "https://other.example/a").intent).setup().get();
        // The browser loads the URL from the intent that MainActivity built.
        assertEquals("https://other.example/a", shadowOf(browser.mWebView).getLastLoadedUrl());
        assertFalse(browser.mSwipe.isEnabled());

        // Returning true with the URL loaded shows that the browser handles links itself and does
        // not send them out.
        assertTrue(shadowOf(browser.mWebView).getWebViewClient()
                .shouldOverrideUrlLoading(browser.mWebView, "https://other.example/b"));
        assertEquals("https://other.example/b", shadowOf(browser.mWebView).getLastLoadedUrl());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(browser.mWebView).pushEntryToHistory("https://other.example/a");
        shadowOf(browser.mWebView).pushEntryToHistory("https://other.example/b");
        // With two history entries, the first back goes back one step and the activity stays open.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(browser.mWebView).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        // With no history left, the second back finishes the activity instead of going back.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(browser).getResultCode());
        assertFalse(shadowOf(browser).getResultIntent().getBooleanExtra("goHome", true));
    }

    @Test
    public void homeButtonSendsMainToItsStartPageAndBackButtonDoesNot() {
        MainActivity main = MainActivityTest.start();
        String page = MainActivity.SITE + "mms/7/events";
        int[] buttons = {R.id.back, R.id.home};
        // The same steps run once per button; only the URL MainActivity ends on differs.
        for (int button : buttons) {
            // Loaded first, so the page MainActivity shows before the link is known when the back
            // button is checked.
            main.mWebView.loadUrl(page);
            ShadowActivity.IntentForResult opened = openLink(main, "https://other.example/");
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened.intent).setup().get();
            browser.findViewById(button).performClick();
            assertTrue(browser.isFinishing());
            // Delivers the browser's result code and intent to MainActivity as its activity result
            // for the original request.
            shadowOf(main).receiveResult(opened.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
            assertEquals(button == R.id.home ? MainActivity.START_PAGE : page, MainActivityTest.lastLoaded(main));
        }
    }
}
