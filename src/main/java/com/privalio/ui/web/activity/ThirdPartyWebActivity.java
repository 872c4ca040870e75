/*
 * Shows a web page, whose address comes in the URL intent extra, in a WebView with a loading
 * overlay and an error view that can retry. The WebViewClient callbacks post message codes to a
 * Handler, which hides the overlay or swaps in the error view. The isError and hasLoaded flags are
 * shared by those callbacks, the handler and the back key. showLoading must run before every
 * loadUrl so that both flags start cleared.
 */
package com.privalio.ui.web.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CustomErrorView;

import io.bravitra.starfish.common.log.Logger;

public class ThirdPartyWebActivity extends ParentActivity{

    private static final String TAG = "ThirdPartyWebActivity";

    /**
     * Message code that makes the handler hide the overlay and the WebView and show the error view
     * instead.
     */
    private static final int SHOW_ERROR_VIEW = 2;

    /**
     * Message code that makes the handler only stop and hide the loading overlay.
     */
    private static final int HIDE_LOADING_VIEW = 1;

    private WebView webview = null;

    private Animation loadingAnim = null;

    private ImageView loadingView = null;

    private View loadingLayout = null;

    /**
     * Set only when the handler processes SHOW_ERROR_VIEW and cleared by showLoading; while it is
     * true, onPageFinished neither hides the overlay nor sets the title, and the back key finishes
     * the activity.
     */
    private boolean isError = false;

    private CustomErrorView errorView = null;

    public static final String URL = "URL";

    private String url;

    /**
     * Becomes true at the first onPageFinished after showLoading; until then, the back key closes
     * the activity instead of going back in the page history.
     */
    private boolean hasLoaded = false;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {

        showActionBar(true);

        setTitle("");

        setContentView(R.layout.third_party_webview_activity);

        url = getIntent().getStringExtra(URL);

        loadingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the loading animation at a constant rate instead of easing
        // in and out.
        loadingAnim.setInterpolator(lin);

        loadingView = (ImageView)findViewById(R.id.loading_icon);
        loadingLayout = findViewById(R.id.page_loading_layout);

        webview = (WebView) findViewById(R.id.webview);
        errorView = (CustomErrorView)findViewById(R.id.error_layout);
        errorView.init();
        // Retry shows the WebView again, resets both flags through showLoading, and reloads the
        // same url from the intent.
        errorView.setViewListener(new CustomErrorView.IViewListener() {
			@Override
			public void onRetry() {
				errorView.setVisibility(View.GONE);
	            webview.setVisibility(View.VISIBLE);
	            showLoading();
				webview.loadUrl(url);
			}
		});

        webview.setBackgroundColor(getResources().getColor(R.color.default_activity_color));
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setWebViewClient(new LocalWebViewClient());
        webview.setWebChromeClient(new LocalWebChromeClient());

        webview.getSettings().setSupportZoom(true);

        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= 16){
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // With multiple windows enabled, a page can ask to close its window, which
        // LocalWebChromeClient.onCloseWindow handles.
        webview.getSettings().setSupportMultipleWindows(true);

        webview.getSettings().setUseWideViewPort(true);

        webview.getSettings().setLoadWithOverviewMode(true);

        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (Build.VERSION.SDK_INT >= 19){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The overlay and flags must be set before loadUrl, because the page callbacks that clear
        // them may follow.
        showLoading();

        webview.loadUrl(url);
    }

    /**
     * Delay in milliseconds before the overlay is hidden after a page closes its window.
     */
    private static final int DELAY_TIME = 500;

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    private void showLoading(){
        isError = false;
        hasLoaded = false;
        // Clearing history here means that after a retry, going back cannot reach pages loaded
        // before it.
        webview.clearHistory();
        webview.clearView();
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnim);
    }

    private void stopLoading(){
        loadingAnim.cancel();
        loadingView.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
    }

    private final class LocalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.i(TAG, "onPageStarted");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.i(TAG, "onPageFinished");
            hasLoaded = true;
            // isError is set only once the handler has processed the error message, so a finish
            // that follows a handled error leaves the error view and the title as they are.
            if (!isError) {
                handler.sendEmptyMessage(HIDE_LOADING_VIEW);
                setTitle(view.getTitle());
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.i(TAG, "onReceivedError");
            // The error is posted to the handler, so the view swap happens in handleMessage rather
            // than inside this callback.
            handler.sendEmptyMessage(SHOW_ERROR_VIEW);
            view.removeAllViews();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private final class LocalWebChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            // The page asked to close its window, so the overlay is hidden after DELAY_TIME and
            // the activity finishes.
            handler.sendEmptyMessageDelayed(HIDE_LOADING_VIEW, DELAY_TIME);
            finish();
        }

    }

    /**
     * This Handler has no explicit Looper, so it binds to the thread that builds the activity, and
     * handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (HIDE_LOADING_VIEW == msg.what) {
                stopLoading();
            }else if(SHOW_ERROR_VIEW == msg.what){
                stopLoading();
                isError = true;
                errorView.setVisibility(View.VISIBLE);
                webview.setVisibility(View.GONE);
                // Loading is stopped after the WebView is hidden, so a partly loaded failing page
                // does not keep loading in the background.
                webview.stopLoading();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back steps through page history only after a page has loaded without error;
            // otherwise it closes the activity.
            if (isError || !hasLoaded) {
                finish();
            } else {
                if (webview.canGoBack()) {
                    Logger.i(TAG, webview.getUrl());
                    String temp = webview.getUrl();
                    webview.goBack();
                } else {
                    finish();
                }
            }
            // Back is always consumed here, so the parent activity never sees it.
            handled = true;
        }else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
