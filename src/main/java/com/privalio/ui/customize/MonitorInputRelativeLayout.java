package com.privalio.ui.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the chat screen. It watches its own height to tell whether the soft keyboard is up: a
 * shrink of more than a quarter of the screen means shown (-3), growing back means hidden (-2),
 * and the first layout reports -1.
 */
public class MonitorInputRelativeLayout extends RelativeLayout {
    public static final int KEYBOARD_STATE_SHOW = -3;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_INIT = -1;

    private boolean isInputMethodActive = false;
    private onInputChangeListener inputStateListener;

    public MonitorInputRelativeLayout(Context context) {
        super(context);
    }

    public MonitorInputRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitorInputRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnInputStateListener(onInputChangeListener listener) {
        this.inputStateListener = listener;
    }

    public boolean isInputMethodActive() {
        return isInputMethodActive;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int state;
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        if (oldh == 0) {
            state = KEYBOARD_STATE_INIT;
        } else if (oldh - h > threshold) {
            isInputMethodActive = true;
            state = KEYBOARD_STATE_SHOW;
        } else if (h - oldh > threshold) {
            isInputMethodActive = false;
            state = KEYBOARD_STATE_HIDE;
        } else {
            return;
        }
        if (inputStateListener != null) {
            inputStateListener.onInputStateChange(state);
        }
    }

    public interface onInputChangeListener {
        void onInputStateChange(int flag);
    }
}
