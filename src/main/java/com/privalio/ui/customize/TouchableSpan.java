package com.privalio.ui.customize;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable text span without underline, in its own colours: the normal text colour, and while
 * pressed the pressed text and background colours (0 keeps the normal look).
 */
public abstract class TouchableSpan extends ClickableSpan {
    private boolean isPressed;
    private final int normalTextColor;
    private final int pressedTextColor;
    private final int pressedBackgroundColor;

    public TouchableSpan(int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
        this.normalTextColor = normalTextColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public void setPressed(boolean isSelected) {
        isPressed = isSelected;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(isPressed && pressedTextColor != 0 ? pressedTextColor : normalTextColor);
        ds.bgColor = isPressed ? pressedBackgroundColor : 0;
        ds.setUnderlineText(false);
    }
}
