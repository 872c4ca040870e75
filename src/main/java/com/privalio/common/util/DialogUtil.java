package com.privalio.common.util;

import android.app.Activity;
import android.content.Context;

import com.privalio.R;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.LoadingDiaLog;

/**
 * The one loading dialog of the chat screens, and the two-button question dialog. Call both on
 * the UI thread. Showing a loading dialog replaces the one already shown.
 */
public class DialogUtil {
    private static LoadingDiaLog loadingDialog;

    /**
     * Does nothing without a context or for an activity that is finishing.
     */
    public static void showLoadingDialog(Context context, int msgId) {
        dismissLoadingDialog();
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        loadingDialog = new LoadingDiaLog(context);
        loadingDialog.setContentMsg(msgId);
        loadingDialog.show();
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The dialog's window went with its activity.
            }
            loadingDialog = null;
        }
    }

    /**
     * A CommonDialog with the title, the content as its body and the two button texts; the
     * callback decides what each button does and dismisses the dialog.
     */
    public static CommonDialog showTwoBtnDialog(Context context, String title, String content,
                                                String leftText, String rightText,
                                                CommonDialog.IDialogClickCallBack callBack) {
        CommonDialog dialog = new CommonDialog(context, R.layout.update_dialog_body, callBack);
        dialog.setTitle(title);
        ((android.widget.TextView) dialog.findViewById(R.id.update_dialog_body_text)).setText(content);
        dialog.setLeftBtnText(leftText);
        dialog.setRightBtn(rightText);
        dialog.show();
        return dialog;
    }
}
