/*
 * Only forwards the three standard view constructors to the CircleImageView superclass from
 * another package, so layouts can name it under this package. It adds no behavior of its own.
 */
package com.velrotra.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's round avatar view: com.privalio.ui.customize.CircleImageView under this package.
 */
public class CircleImageView extends com.privalio.ui.customize.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
