/*
 * Stand-in for the Baidu cyberplayer SDK's BMediaController (the SDK is not served here). The
 * player screen only declares a field of this type and draws its own controls, so this is a plain
 * view.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BMediaController extends RelativeLayout {

    public BMediaController(Context context) {
        super(context);
    }

    public BMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
