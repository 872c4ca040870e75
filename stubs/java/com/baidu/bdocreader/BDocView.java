/*
 * Stand-in for the Baidu document reader's BDocView (the SDK is not served here). A renderer, so
 * a plain view: loadDoc checks the parameters the reader needs (host, docId, token; totalPageNum and
 * startPage when given) and reports the load to the listener; pages turn with the view's vertical
 * scroll, one view height a page, and each new page is reported through onCurrentPageChanged.
 * Nothing is downloaded or drawn.
 */
package com.baidu.bdocreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

public class BDocView extends View {

    public interface OnDocLoadStateListener {
        void onDocLoadComplete();

        void onDocLoadFailed();

        void onDocDownloadComplete();

        void onDocDownloadFailed();

        void onCurrentPageChanged(int currentPage);
    }

    private OnDocLoadStateListener listener;
    private boolean loaded;
    /** 0 when the page count was not given. */
    private int pageCount;
    private int currentPage;
    private float lastY;

    public BDocView(Context context) {
        super(context);
    }

    public BDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDocView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDocLoadStateListener(OnDocLoadStateListener listener) {
        this.listener = listener;
    }

    public void loadDoc(JSONObject params) {
        String host = params.optString("host");
        String docId = params.optString("docId");
        String token = params.optString("token");
        loaded = present(host) && present(docId) && present(token);
        if (!loaded) {
            if (listener != null) listener.onDocLoadFailed();
            return;
        }
        pageCount = Math.max(0, params.optInt("totalPageNum"));
        int start = Math.max(1, params.optInt("startPage", 1));
        currentPage = 0;
        if (listener != null) listener.onDocLoadComplete();
        scrollTo(0, (clampPage(start) - 1) * pageHeight());
        showPage(clampPage(start));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (loaded) scrollTo(0, (currentPage - 1) * pageHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (loaded) showPage(clampPage(1 + t / pageHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int dy = (int) (lastY - event.getY());
                lastY = event.getY();
                int max = pageCount > 0 ? (pageCount - 1) * pageHeight() : Integer.MAX_VALUE;
                scrollTo(0, Math.max(0, Math.min(max, getScrollY() + dy)));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void showPage(int page) {
        if (page == currentPage) return;
        currentPage = page;
        if (listener != null) listener.onCurrentPageChanged(page);
    }

    private int clampPage(int page) {
        return pageCount > 0 ? Math.min(Math.max(1, page), pageCount) : Math.max(1, page);
    }

    private int pageHeight() {
        return Math.max(1, getHeight());
    }

    private static boolean present(String s) {
        return s != null && !s.isEmpty() && !"null".equals(s);
    }
}
