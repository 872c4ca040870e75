/*
 * Shows centered toasts with a custom layout, either from a plain message or from an error code
 * translated by ErrorConfig. Display is posted to the UI thread, so callers may be on any thread.
 */
package com.privalio.common.util;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.R;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

/**
 *
 * Toast统一管理类
 *
 * 显示弹窗
 *
 */
public class ToastUtil {

    private static final String TAG = ToastUtil.class.getSimpleName();

    /**
     * showToast(int) and showErrorToast do the same lookup with the application context and use
     * the short duration.
     */
    public static void showToast(int errorCode) {
        showToast(ErrorConfig.getErrorContent(StarfishSDKApplication.getContext(), errorCode));
    }

    public static void showToast(String clientErrorMessage) {
        showToast(clientErrorMessage, Toast.LENGTH_SHORT);
    }

    public static void showErrorToast(int errorCode) {
        showToast(ErrorConfig.getErrorContent(StarfishSDKApplication.getContext(), errorCode));
    }

    /**
     * The message is logged before posting. The default toast view is replaced by toast_bg_layout,
     * so the visible text is the one set on its toast_textview.
     */
    public static void showToast(final String clientErrorMessage, final int duration) {
        Logger.v(TAG, "showToast : " + clientErrorMessage);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(StarfishSDKApplication.getContext(), clientErrorMessage, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(LayoutInflater.from(StarfishSDKApplication.getContext()).inflate(R.layout.toast_bg_layout, null));
                TextView toastTv = (TextView)toast.getView().findViewById(R.id.toast_textview);
                toastTv.setText(clientErrorMessage);
                toast.show();
            }
        });
    }
}
