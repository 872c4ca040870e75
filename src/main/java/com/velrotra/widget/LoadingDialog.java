package com.velrotra.widget;

import android.content.Context;

import com.privalio.ui.customize.LoadingDiaLog;

/**
 * The learning app's loading dialog (BaseActivity keeps one per screen): the chat module's
 * {@link LoadingDiaLog}, a message beside a turning icon that the back key does not close.
 */
public class LoadingDialog extends LoadingDiaLog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
