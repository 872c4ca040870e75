package com.privalio.common.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a single tap from a double tap and a long press on a view (the message bubbles).
 */
public class GestureUtil {

    /**
     * Replaces the view's touch listener; the view then takes every touch that starts on it.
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
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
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
