package us.zoom.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import us.zoom.sdkexample.R;

/**
 * Two-button tip dialogs of the meeting screens. Each button closes the dialog, then runs its
 * listener; leftText labels the left button and goes with leftListener.
 */
public class UtilsZoomTipDialog {

    /** Meeting prompts (upgrade, continue); closed by its buttons only. */
    public static void showCommonMeetingDialog(Context context, View.OnClickListener leftListener, View.OnClickListener rightListener,
                                               String leftText, String rightText, String message) {
        show(context, leftListener, rightListener, leftText, rightText, message);
    }

    /** Account prompts (bind a phone); closed by its buttons only. */
    public static void showPromptDialog(Activity activity, View.OnClickListener leftListener, View.OnClickListener rightListener,
                                        String leftText, String rightText, String message) {
        show(activity, leftListener, rightListener, leftText, rightText, message);
    }

    private static void show(Context context, final View.OnClickListener leftListener, final View.OnClickListener rightListener,
                             String leftText, String rightText, String message) {
        // The content is set after show(): AlertDialog installs its own layout when first shown.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setContentView(R.layout.zoom_tip_dialog);
        ((TextView) window.findViewById(R.id.zoom_tip_message)).setText(message);
        TextView left = (TextView) window.findViewById(R.id.zoom_tip_left);
        left.setText(leftText);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                leftListener.onClick(v);
            }
        });
        TextView right = (TextView) window.findViewById(R.id.zoom_tip_right);
        right.setText(rightText);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                rightListener.onClick(v);
            }
        });
    }
}
