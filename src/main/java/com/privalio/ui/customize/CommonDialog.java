/*
 * Builds a centered, untitled dialog with a title, an optional custom body and two buttons, and
 * sends clicks on both buttons to one IDialogClickCallBack. The private constructor sets up the
 * window and finds the views. The public constructor chains to it, then fills or hides the body
 * and starts in two-button mode. Callers may then switch to singleBtnMode and set texts and
 * colors. Each button click hands the dialog itself to the callback, which decides whether to
 * dismiss it.
 */
package com.privalio.ui.customize;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;

import io.bravitra.starfish.common.log.Logger;

public class CommonDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = CommonDialog.class.getSimpleName();
    private TextView titleText;
    private RelativeLayout bodyView;
    private Button leftBtn;
    private Button rightBtn;
    private IDialogClickCallBack clickCallBack;

    /**
     * requestWindowFeature has to run before setContentView, because the platform rejects it
     * afterwards. The transparent background lets the layout draw its own shape.
     */
    private CommonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        getWindow().setAttributes(wmlp);
        setContentView(R.layout.common_dialog_layout);
        titleText = (TextView) findViewById(R.id.common_dialog_title);
        bodyView = (RelativeLayout) findViewById(R.id.common_dialog_body);
        leftBtn = (Button) findViewById(R.id.common_dialog_left_btn);
        rightBtn = (Button) findViewById(R.id.common_dialog_right_btn);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
    }

    public CommonDialog(Context context, int resId, IDialogClickCallBack callback) {
        this(context);
        // A resId of -1 means no custom body, so the body container is hidden and takes no space.
        // Any other value is inflated and added at full width.
        if (-1 != resId) {
            View body = LayoutInflater.from(context).inflate(resId, null);
            bodyView.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            bodyView.setVisibility(View.GONE);
        }
        clickCallBack = callback;
        doubleBtnMode();
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitle(int titleId) {
        titleText.setText(titleId);
    }

    public void setLeftBtnText(String leftText) {
        leftBtn.setText(leftText);
    }

    public void setRightBtn(String rightText) {
        rightBtn.setText(rightText);
    }

    /**
     * The int goes to TextView.setTextColor, which reads it as an ARGB color value, not a color
     * resource ID.
     */
    public void setLeftBtnTextColor(int colorID) {
        leftBtn.setTextColor(colorID);
    }

    public void setRightBtnTextColor(int colorID) {
        rightBtn.setTextColor(colorID);
    }

    public void setLeftBtnTextColor(ColorStateList colorID) {
        leftBtn.setTextColor(colorID);
    }

    public void setRightBtnTextColor(ColorStateList colorID) {
        rightBtn.setTextColor(colorID);
    }

    /**
     * Hides the right button and the divider, and gives the left button the background meant for
     * the dialog's bottom edge.
     */
    public void singleBtnMode() {
        rightBtn.setVisibility(View.GONE);
        leftBtn.setBackgroundResource(R.drawable.seletor_dialog_item_bottom_background);
        findViewById(R.id.btn_devider_line).setVisibility(View.GONE);
    }

    /**
     * Only shows the right button again; the divider and the left-button background changed by
     * singleBtnMode stay as they are.
     */
    public void doubleBtnMode() {
        rightBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Nothing here dismisses the dialog; that is left to the callback, which receives this
        // dialog.
        switch (v.getId()) {
            case R.id.common_dialog_left_btn:
                clickCallBack.onLeftClick(this);
                break;
            case R.id.common_dialog_right_btn:
                clickCallBack.onRightClick(this);
                break;
            default:
                Logger.w(TAG, "undefined value of switch/case,v.getId():" + v.getId());
                break;
        }
    }

    public interface IDialogClickCallBack {

        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }
}
