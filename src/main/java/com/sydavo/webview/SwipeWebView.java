package com.sydavo.webview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * A WebView that shows a mask and the swipe layout's spinner while a page loads, and reloads on a
 * pull-to-refresh: the page that failed to load when an error left one, else the current page.
 */
public class SwipeWebView extends WebView implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set when a page failed to load, so a refresh loads it again instead of the error page.
     */
    public String failingUrl = null;

    public SwipeWebView(Context context, final ImageView mask, final SwipeRefreshLayout swipe, boolean refreshable) {
        super(context);
        // The pages and AppBridge need JavaScript; DOM storage is for the pages' own state.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        swipe.setOnRefreshListener(this);
        swipe.setEnabled(refreshable);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Loading ends when progress reaches 100; until then the mask and the spinner stay
                // up.
                boolean loading = progress < 100;
                mask.setVisibility(loading ? View.VISIBLE : View.GONE);
                swipe.setRefreshing(loading);
            }
        });
    }

    @Override
    public void onRefresh() {
        if (failingUrl != null) {
            // The url is cleared before retrying, so the next refresh reloads the current page. A
            // failed retry sets it again through the error handler.
            String url = failingUrl;
            failingUrl = null;
            loadUrl(url);
        } else {
            // With no failed load recorded, this reloads the current page. After an error, that
            // page would be the offline page, which is why failingUrl exists.
            reload();
        }
    }
}
