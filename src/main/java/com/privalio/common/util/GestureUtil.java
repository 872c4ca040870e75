package com.privalio.common.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells a single tap from a double tap and a long press on a view (the message bubbles).
 */
public class GestureUtil {

    /**
     * Replaces the touch listeners of the view and its children; the view then takes every touch
     * that starts on it, also one a child handles itself.
     */
    public static void setOnDoubleAndSingleClick(View view, final OnDoubleAndSingleClickListener listener) {
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
            }
        });
        final MotionEvent[] last = new MotionEvent[1];
        final View bubble = view;
        View.OnTouchListener feed = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent e = MotionEvent.obtain(event);
                for (View p = v; p != bubble && p != null; p = (View) p.getParent()) {
                    e.offsetLocation(p.getLeft() - p.getScrollX(), p.getTop() - p.getScrollY());
                }
                // a touch a child has passed on reaches the bubble once
                MotionEvent prev = last[0];
                boolean seen = prev != null && prev.getDownTime() == e.getDownTime()
                        && prev.getEventTime() == e.getEventTime() && prev.getActionMasked() == e.getActionMasked();
                last[0] = e;
                boolean taken = seen || detector.onTouchEvent(e);
                // a child (a text with links, clickable by its movement method) still handles its touch
                return v == bubble && taken;
            }
        };
        view.setOnTouchListener(feed);
        forwardChildren(view, feed);
    }

    /** The bubble's children pass their touches on, so a child that takes a touch does not hide it. */
    private static void forwardChildren(View view, View.OnTouchListener feed) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setOnTouchListener(feed);
                forwardChildren(group.getChildAt(i), feed);
            }
        }
    }

    public abstract static class OnDoubleAndSingleClickListener {
        public abstract void onSingleClick();

        public abstract void onDoubleClick();

        /**
         * Long presses are ignored unless overridden.
         */
        public void onLongPress(MotionEvent e) {
        }
    }
}
