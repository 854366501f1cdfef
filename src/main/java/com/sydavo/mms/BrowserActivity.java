/*
 * Loads the URL passed in the launching intent's "url" extra into a SwipeWebView placed inside the
 * layout's frame, and keeps every link navigation inside that same WebView. The hardware back key
 * first walks back through the WebView history. When no history remains, or when the back or home
 * button is clicked, the activity finishes and returns a result whose "goHome" flag tells the
 * caller which way the user left.
 */
package com.sydavo.mms;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sydavo.webview.SwipeWebView;

public class BrowserActivity extends AppCompatActivity {

    private static final String TAG = BrowserActivity.class.getSimpleName();
    SwipeRefreshLayout mSwipe = null;
    FrameLayout mFrame = null;
    WebView mWebView = null;
    ImageView mMask = null;
    public static String FIRST_PAGE = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        mMask = findViewById(R.id.mask);
        mSwipe = findViewById(R.id.swipe);

        // Built in code rather than from the layout, then inserted at index 0 so it sits below any
        // views already in the frame.
        mWebView = new SwipeWebView(getApplicationContext(), mMask, mSwipe, false);
        mFrame = findViewById(R.id.frame);
        mFrame.addView(mWebView, 0);

        // Setup Web Client
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUri(webView, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return handleUri(webView, webResourceRequest.getUrl().toString());
            }

            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            private boolean handleUri(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        });

        // The launching intent must carry extras with "url"; with no extras, getExtras() returns
        // null and onCreate fails.
        FIRST_PAGE = getIntent().getExtras().getString("url");
        Log.e(TAG, FIRST_PAGE);
        mWebView.loadUrl(FIRST_PAGE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onNavClicked(false);
            }
            return true;
        }
        // If it wasn't the Back key, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    public void onHomeClicked(View view) {
        onNavClicked(true);
    }
    public void onBackClicked(View view) {
        onNavClicked(false);
    }
    /**
     * Both buttons finish the activity with RESULT_FIRST_USER: goHome is true for the home button
     * and false for back, including the back key once the history runs out.
     */
    void onNavClicked(boolean home) {
        Intent intent = new Intent();
        intent.putExtra("goHome", home);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }
}
