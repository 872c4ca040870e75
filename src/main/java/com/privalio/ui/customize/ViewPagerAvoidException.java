package com.privalio.ui.customize;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages (ShowImageActivity). A pinch on a PhotoView page can hand the pager
 * a pointer index it no longer tracks, and ViewPager then throws IllegalArgumentException; such a
 * touch is dropped instead.
 */
public class ViewPagerAvoidException extends ViewPager {

    public ViewPagerAvoidException(Context context) {
        super(context);
    }

    public ViewPagerAvoidException(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
