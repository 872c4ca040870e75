/*
 * A ViewFlipper with the two standard constructors. Its children and their flipping come entirely
 * from the ViewFlipper superclass and its callers.
 */
package com.velrotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * 上下滚动的文字条：子 View 逐条翻动显示（头条的类型和内容）。
 */
public class ScrollTextViewLayout extends ViewFlipper {

    public ScrollTextViewLayout(Context context) {
        super(context);
    }

    public ScrollTextViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
