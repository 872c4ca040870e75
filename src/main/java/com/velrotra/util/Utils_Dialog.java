/*
 * Builds and shows pop-ups for an Android screen: one shared loading indicator and several prompt
 * dialogs with one to three clickable text views. The loading indicator is held in a single static
 * field. showProgressDialog first closes and clears any existing one through
 * dismissProgressDialog, builds a new Dialog with a spinning icon and a caption, and hands display
 * to show(), which tolerates a window that can no longer take a dialog. Each prompt method creates
 * an AlertDialog, shows it, replaces its window content with a layout and wires clicks so that the
 * dialog closes before the caller's listener runs. The prompt dialogs share no state.
 */
package com.velrotra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotra.R;

/**
 * All members are static, so the loading-dialog field is one value for the whole process rather
 * than one per screen.
 */
public class Utils_Dialog {

    // 一次只允许显示一个loading dialog，dismiss之后将loadingDialog置为null
    private static Dialog loadingDialog;
    private static final String TAG = Utils_Dialog.class.getName();

    /**
     * 显示带内容的Loading框
     *
     * @param context  上下文对象
     * @param content 加载文本
     */
    public static void showProgressDialog(Context context, String content) {
        // Dismissing first keeps at most one loading dialog referenced; otherwise the old dialog
        // would stay on screen with no field pointing to it, and no later dismissProgressDialog
        // call could close it.
        dismissProgressDialog();
        // The view is inflated with a null parent, so the root's XML layout params are dropped;
        // explicit MATCH_PARENT params are supplied at setContentView below.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_loading_dialog, null);
        ImageView iv_rotation_icon = (ImageView) v.findViewById(R.id.iv_rotation_icon);
        ((TextView) v.findViewById(R.id.tv_progress_dialog_content)).setText(content);
        ((TextView) v.findViewById(R.id.tv_progress_dialog_content)).setTextColor(Color.parseColor("#ffffff"));
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_anim);
        // The animation is started before the view is attached; it plays once the dialog displays
        // the view.
        iv_rotation_icon.startAnimation(hyperspaceJumpAnimation);
        loadingDialog = new Dialog(context, R.style.loading_dialog_style);
        // The Back key can close this dialog while the field still references it, so show() and
        // dismissProgressDialog decide what to do from isShowing() rather than from null alone.
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // show() reads the static field, so it must run after the assignment above.
        show();
    }

    /**
     * 显示默认的Loading框
     *
     * @param context 上下文对象
     */
    public static void showProgressDialog(Context context) {
        // Resolves the default caption from string resources and delegates, so both overloads
        // share the same dismiss-then-build-then-show sequence.
        showProgressDialog(context, context.getString(R.string.tv_loading_dialog_content));
    }

    /**
     * Only IllegalArgumentException and WindowManager.BadTokenException are absorbed and logged
     * as a warning. Any other exception from
     * show() reaches the caller.
     */
    private static void show() {
        try {
            // The isShowing() check makes a repeated show() on the same dialog do nothing.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "show progressdialog when activity was destoryed");
        } catch (WindowManager.BadTokenException ex) {
            Log.w(TAG, "show progressdialog when activity was destoryed");
        }
    }

    /**
     * 移除Loading框
     */
    public static void dismissProgressDialog() {
        // The field is cleared after dismissing, so repeated calls here do nothing once the
        // dialog is hidden.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "dismiss progressdialog when activity was desdoryed");
        }
        // The field is cleared even when dismiss() threw, so a dialog whose window is already gone
        // is not tried again.
        loadingDialog = null;
    }

    public static void showUpdatePromptDialog(final Activity instance, final View.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(instance).create();
        alertDialog.show();
        alertDialog.getWindow();
    }

    public static void showFlowPromptDialog(final Activity instance, final View.OnClickListener
            leftListener, final View.OnClickListener rightListener, final String cancelText,final String
                    continueText) {
        // This is an Activity-bound dialog; it is shown before its content is set because
        // AlertDialog installs its own content during the first show, and setting the window's
        // content afterward replaces that with the custom layout.
        final AlertDialog dialog = new AlertDialog.Builder(instance).create();
        dialog.show();
        Window window = dialog.getWindow(); // 得到当前window
        window.setContentView(R.layout.flowmonitorlayout);
        TextView tv_left = (TextView) window.findViewById(R.id.cacelbutton);
        tv_left.setText(cancelText);
        TextView tv_right = (TextView) window.findViewById(R.id.continuebutton);
        tv_right.setText(continueText);
        ((TextView) window.findViewById(R.id.cacelbutton)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                // Dismissing first lets the listener open another dialog or finish the activity
                // without this one still attached; the listener receives the clicked TextView.
                dialog.dismiss();
                // If leftListener is null, a click throws NullPointerException here, after the
                // dialog has already closed.
                leftListener.onClick(v);
            }

        });
        ((TextView) window.findViewById(R.id.continuebutton)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                // Same order as the left button: close, then hand the clicked view to
                // rightListener.
                dialog.dismiss();
                rightListener.onClick(v);
            }

        });
    }


    public static void showTakeHeadImage(final Activity instance, final View.OnClickListener
            titleListener, final View.OnClickListener messageListener, final View.OnClickListener
                                                 cancleListener, final String titleText, final String
                                                 messageText) {
        final AlertDialog alertDialog = new AlertDialog.Builder(instance).create();
        // The Window is fetched before show() and the same object is used afterward for
        // background, gravity and content.
        final Window window = alertDialog.getWindow();// 得到当前窗体
        alertDialog.show();
        // A transparent background removes the default dialog frame, so only the layout's own
        // drawing is visible.
        window.setBackgroundDrawableResource(R.color.transparent); // 设置窗口背景为透明
        // Outside taps no longer close it, but the dialog stays cancelable, so Back still closes
        // it without calling any of the three listeners.
        alertDialog.setCanceledOnTouchOutside(false);
        // lp is the window's own attributes object, so x and y are written into it;
        // onWindowAttributesChanged then passes the change on to the window manager.
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0; // 设置位置
        lp.y = 1000; // 设置位置
        window.setGravity(Gravity.BOTTOM); // 设置显示在窗口的哪个位置
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        alertDialog.onWindowAttributesChanged(lp);
        // Content is set after the attribute changes; the three rows title, message and cancel
        // each close the dialog and then call their own listener.
        window.setContentView(R.layout.takephotodialog);
        TextView tv_camera = (TextView) window.findViewById(R.id.dialog_title);
        tv_camera.setText(titleText);
        TextView tv_alumb = (TextView) window.findViewById(R.id.dialog_message);
        tv_alumb.setText(messageText);
        ((TextView) window.findViewById(R.id.dialog_title)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                titleListener.onClick(v);
            }

        });
        ((TextView) window.findViewById(R.id.dialog_message)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                messageListener.onClick(v);
            }

        });
        ((TextView) window.findViewById(R.id.dialog_cancle)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                cancleListener.onClick(v);
            }

        });
    }

    /**
     * 显示带左右两个按钮的提示对话框
     */
    public static void showPromptDialog(final Activity instance, final View.OnClickListener
            leftListener, final View.OnClickListener rightListener, final String leftText, final
                                        String rightText, final String message) {
        // Same build order as the other prompts; show() comes before the window content is
        // replaced.
        final AlertDialog dialog = new AlertDialog.Builder(instance).create();
        dialog.show();
        Window window = dialog.getWindow(); // 得到当前window
        // WRAP_CONTENT sizes the window to the layout instead of the AlertDialog default width.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);// 设置弹出框的宽高
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        // With cancel disabled on both outside taps and Back, the two buttons are the only way to
        // close the dialog, so one listener always runs.
        dialog.setCancelable(false);
        window.setContentView(R.layout.common_dialog);
        TextView tv_message = (TextView) window.findViewById(R.id.message);
        tv_message.setText(message);
        TextView tv_left = (TextView) window.findViewById(R.id.leftbutton);
        tv_left.setText(leftText);
        TextView tv_right = (TextView) window.findViewById(R.id.rightbutton);
        tv_right.setText(rightText);
        ((TextView) window.findViewById(R.id.leftbutton)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                leftListener.onClick(v);
            }

        });
        ((TextView) window.findViewById(R.id.rightbutton)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                rightListener.onClick(v);
            }

        });
    }

    /**
     * 显示绑定提示对话框
     */
    public static void showBindDialog(final Activity instance, final View.OnClickListener leftListener, final String leftText, final
    String message) {
        // No cancel settings are changed, so Back or an outside tap closes this dialog without
        // calling leftListener.
        final AlertDialog dialog = new AlertDialog.Builder(instance).create();
        dialog.show();
        Window window = dialog.getWindow(); // 得到当前window
        window.setContentView(R.layout.huiyi_bindmobiel_dialog);
        TextView tv_left = (TextView) window.findViewById(R.id.i_know);
        tv_left.setText(leftText);
        TextView tv_message = (TextView) window.findViewById(R.id.message1);
        tv_message.setText(message);
        ((TextView) window.findViewById(R.id.i_know)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                leftListener.onClick(v);
            }

        });
    }

    /**
     * @param context         视图容器
     * @param leftListener    左侧点击事件
     * @param rightListener   右侧点击事件
     * @param leftText        左侧文本
     * @param rightText       右侧文本
     * @param message         提示性文本
     * @param leftTextColor   左侧文本颜色
     * @param rightTextColor  右侧文本颜色
     */
    public static void showCommonDialog(final Context context, final View.OnClickListener leftListener, final View.OnClickListener rightListener, final String leftText, final String rightText, final String message,final int leftTextColor,final int rightTextColor) {
        // Accepts any Context rather than an Activity, because it must read color resources from
        // it below.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow(); // 得到当前window
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);// 设置弹出框的宽高
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        window.setContentView(R.layout.common_dialog);
        TextView tv_message = (TextView) window.findViewById(R.id.message);
        tv_message.setText(message);
        TextView tv_left = (TextView) window.findViewById(R.id.leftbutton);
        tv_left.setText(leftText);
        // leftTextColor is a color resource ID, not an ARGB value; getColor resolves it, so a
        // literal such as 0xFFFF0000 that is not an ID throws Resources.NotFoundException.
        tv_left.setTextColor(context.getResources().getColor(leftTextColor));
        TextView tv_right = (TextView) window.findViewById(R.id.rightbutton);
        tv_right.setText(rightText);
        // rightTextColor follows the same rule: it must be a color resource ID.
        tv_right.setTextColor(context.getResources().getColor(rightTextColor));
        ((TextView) window.findViewById(R.id.leftbutton)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                leftListener.onClick(v);
            }

        });
        ((TextView) window.findViewById(R.id.rightbutton)).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                rightListener.onClick(v);
            }

        });
    }

    /**
     * 显示只有一个按钮的提示对话框
     */
    public static void showCommonDialog2(final Context instance, final View.OnClickListener leftListener
            , final String leftText, final String message) {
        // Reuses common_dialog with the same sizing and cancel rules as showCommonDialog.
        final AlertDialog dialog = new AlertDialog.Builder(instance).create();
        dialog.show();
        Window window = dialog.getWindow(); // 得到当前window
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);// 设置弹出框的宽高
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        window.setContentView(R.layout.common_dialog);
        TextView tv_message = (TextView) window.findViewById(R.id.message);
        tv_message.setText(message);
        TextView tv_left = (TextView) window.findViewById(R.id.leftbutton);
        tv_left.setText(leftText);
        TextView tv_right = (TextView) window.findViewById(R.id.rightbutton);
        // GONE hides the right button and frees its space, so the left button is the only way to
        // close this dialog.
        tv_right.setVisibility(View.GONE);
        ((TextView) window.findViewById(R.id.leftbutton)).setOnClickListener(new View.OnClickListener
                () {
            public void onClick(View v) {
                dialog.dismiss();
                leftListener.onClick(v);
            }

        });

    }
}
