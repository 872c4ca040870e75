package standin.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host part: a device's WebView tells its client when a page it is asked to load starts and then
 * finishes, a moment later (after the screen's first frame); a newer load cuts an older one off, a
 * destroyed WebView loads nothing, and a javascript: url runs in the shown page and loads none (the
 * page's URL stays). Each page loaded is an entry of its back list: goBack loads the one before again,
 * clearHistory leaves only the shown page. Robolectric's WebView does none of this unless a test asks it to.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    /** Milliseconds a page takes here to start and to finish loading. */
    private static final long STARTS = 50, FINISHES = 300;

    @RealObject
    private WebView web;
    private int loads;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        String shown = getUrl();
        super.loadUrl(url, additionalHttpHeaders); // the last load, as tests read a bridge's answer
        if (url == null || url.startsWith("javascript:")) {
            ReflectionHelpers.setField(this, "originalUrl", shown);
            return;
        }
        pushEntryToHistory(url);
        tell(url);
    }

    @Override
    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            tell(getUrl());
        }
    }

    @Override
    @Implementation
    protected void clearHistory() {
        String shown = getUrl();
        super.clearHistory();
        if (shown != null) {
            pushEntryToHistory(shown);
        }
    }

    /** Tells the client that this page starts, and later finishes, loading. */
    private void tell(String url) {
        final int load = ++loads;
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> {
            WebViewClient client = clientOf(load);
            if (client != null) {
                client.onPageStarted(web, url, null);
            }
        }, STARTS);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = clientOf(load);
                if (web.isAttachedToWindow() && !web.getRootView().isLaidOut()) {
                    main.postDelayed(this, FINISHES); // the window has not drawn its first frame yet
                } else if (client != null) {
                    client.onPageFinished(web, url);
                }
            }
        }, FINISHES);
    }

    /** The client to tell of this load: none once a newer load has cut it off or the WebView is destroyed. */
    private WebViewClient clientOf(int load) {
        return load == loads && !wasDestroyCalled() ? getWebViewClient() : null;
    }
}
