/*
 * A ScrollView that hands each scroll position change, after the base class has handled it, to the
 * one OnScrollInterface last set; setting another listener replaces it, and null stops the
 * forwarding.
 */
package com.privalio.ui.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to one listener (MemberDetailActivity fades its
 * title with it).
 */
public class CustomScrollView extends ScrollView {
    private OnScrollInterface scrollListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollViewListener(OnScrollInterface listener) {
        // Only one listener is held, so a second call drops the first.
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the change is only handled by ScrollView itself.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollInterface {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
