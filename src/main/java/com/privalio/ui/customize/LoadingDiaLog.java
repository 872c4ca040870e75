/*
 * A dialog that shows a message below an icon playing the loading animation, which starts as soon
 * as the dialog is built.
 */
package com.privalio.ui.customize;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;

public class LoadingDiaLog extends Dialog {
    private TextView textMsg;

    public LoadingDiaLog(Context context) {
        // The dialog cannot be cancelled by the back key or by touching outside it. The cast
        // selects Dialog's constructor that takes an OnCancelListener.
        super(context, false, (DialogInterface.OnCancelListener) null);
        initView(context);
    }

    public LoadingDiaLog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    protected LoadingDiaLog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    /**
     * Takes a string resource ID and can be called before or after the dialog is shown.
     */
    public void setContentMsg(int stringId){
        textMsg.setText(stringId);
    }

    private void initView(Context context) {

        setContentView(R.layout.loading_dialog_layout);
        textMsg = (TextView) findViewById(R.id.loading_dialog_msg);
        ImageView iamgeLoading = (ImageView) findViewById(R.id.loading_dialog_icon);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        iamgeLoading.startAnimation(animation);
    }
}
