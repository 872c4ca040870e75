/*
 * Converts dp to pixels, reads screen size, fits chat image dimensions between resource-defined
 * bounds, and shows a one-button notice dialog. The four bounds are loaded from dimension
 * resources when the class initializes. The two-argument sizing overload passes them to the
 * six-argument one, which keeps the aspect ratio while clamping. Every method is static, and the
 * class keeps no state beyond those bounds.
 */
package com.privalio.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.CommonDialog;

import io.bravitra.starfish.StarfishSDKApplication;

/**
 * 屏幕工具类
 *
 *  [定义图片宽高全局变量]    {@value MAX_W: 图片最大宽,MAX_H: 图片最大高, MIN_W : 图片最小宽, MIN_H：图片最小高}
 *  [dp与px转换的方法] dip2px
 *  [将传过来的宽度和高度与图片最大值比较，返回新的宽度和高度，超过最大值则按比例缩小，小于一定值按比例放大] getImageViewWidthAndHeight
 *
 */
public class DisplayUtil {
    
    /**
     * Resolved once during class initialization through the application context, so that context
     * must exist before any member of this class is touched; getDimension returns pixels for the
     * current density.
     */
    public static final float MAX_W = StarfishSDKApplication.getContext().getResources().getDimension(R.dimen.chat_image_max_w);
    public static final float MAX_H = StarfishSDKApplication.getContext().getResources().getDimension(R.dimen.chat_image_max_h);
    public static final float MIN_W = StarfishSDKApplication.getContext().getResources().getDimension(R.dimen.chat_image_min_w);
    public static final float MIN_H = StarfishSDKApplication.getContext().getResources().getDimension(R.dimen.chat_image_min_h);

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     *
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2px(Context context, float dpValue) {
        // density is pixels per dp, and adding 0.5 before the int cast rounds positive results to
        // the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28. For negative inputs
        // the cast truncates toward zero, so -27.5 becomes -27.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * 获取图片的最终宽度和高度,默认配置最大宽度和高度
     * @param w
     * @param h
     * @return
     */
    public static int[] getImageViewWidthAndHeight(float w, float h){
        // Uses the resource bounds; the result is {width, height} in the same units as the input.
        return getImageViewWidthAndHeight(MAX_W, MAX_H, MIN_W, MIN_H, w, h);
    }

    /**
     * 按比例放大或缩小图片的尺寸,如果超过指定的最大宽度或者最大高度,则按比例缩小图片尺寸,
     * 如果小于指定的最小宽度或者最小高度,则按比例放大图片尺寸
     *
     * @param max_w 图片的最大宽度
     * @param max_h 图片的最大高度
     * @param min_w 图片的最小宽度
     * @param min_h 图片的最小高度
     * @param w     传入图片的宽度
     * @param h     传入图片的高度
     */
    public static int[] getImageViewWidthAndHeight(float max_w, float max_h, float min_w, float min_h, float w, float h) {
        // Index 0 holds the width and index 1 the height; w and h should be positive, since both
        // scaling branches divide by them.
        int imageParameter[] = new int[2];
        // 当传入的图片width和height大于指定的最大宽高时，进行缩小
        float w_max_scale = w / max_w;
        float h_max_scale = h / max_h;
        // 超过scale最大值说明图片超过允许的最大值，则按最大值进行缩放，这里取缩放最大值，保证图片在最大范围内相同比率缩放
        float max_scale = Math.max(w_max_scale, h_max_scale);
        // A ratio above 1 means at least one side exceeds its maximum, and scaling by the larger
        // ratio brings both sides inside. Example with max 200x300 and input 400x300: the ratios
        // are 2 and 1, so width becomes 200 and height 300/400*200 = 150. When both ratios are
        // equal, the width branch is taken.
        if (max_scale > 1) {
            // 如果是宽度比例导致的系数，则按宽度缩放相同比率，否则按高度
            if (max_scale == w_max_scale) {
                imageParameter[0] = (int) max_w;
                imageParameter[1] = (int) (h / w * max_w);
            } else {
                imageParameter[1] = (int) max_h;
                imageParameter[0] = (int) (w / h * max_h);
            }
        } else {
            // 当传入的图片的最大宽高还小于图标的最小高度，则放大宽和高
            int w_min_scale = (int) (w / min_w);
            int h_min_scale = (int) (h / min_h);
            // 取低于系数，如果发现低于系数，说明至少有一项比最小值还小，则取最小系数
            int min_scale = Math.min(w_min_scale, h_min_scale);
            // Example with min 100x100 and input 50x200: the ratios are 0 and 2, and the minimum 0
            // matches the width ratio, so width becomes 100 and height 200/50*100 = 400. If both
            // sides are too small, both ratios are 0 and the width branch wins.
            if (min_scale < 1) {
                // 按小比例进行放大，确保至少一个维度放大到最小值
                if (min_scale == w_min_scale) {
                    imageParameter[0] = (int) min_w;
                    imageParameter[1] = (int) (h / w * min_w);
                } else {
                    imageParameter[1] = (int) min_h;
                    imageParameter[0] = (int) (w / h * min_h);
                }
            } else {
                // Inside the bounds the input comes back unchanged apart from truncation to int.
                imageParameter[0] = (int) w;
                imageParameter[1] = (int) h;
            }
        }
        return imageParameter;
    }

    /**
     *
     * @return 设备尺寸的尺寸参数
     */
    public static int getScreenWidth(Activity context) {
        // Fills the metrics of the activity's default display and returns its width in pixels;
        // getScreenHeight does the same for height.
        DisplayMetrics metric = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        return width;
    }

    /**
     *
     * @return 设备尺寸的尺寸参数
     */
    public static int getScreenHeight(Activity context) {
        DisplayMetrics metric = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;   // 屏幕高度（像素）
        return height;
    }

    /**
     * 单独一个按钮的弹窗
     * @param context
     * @param buttonTip
     * @param bodyText
     */
    public static void showOneButtonAlertDialog(final Activity context, String buttonTip, final String bodyText) {
        // A null activity makes the call a no-op.
        if (null != context) {
            CommonDialog dialog = new CommonDialog(context, R.layout.update_dialog_body, new CommonDialog.IDialogClickCallBack() {

                @Override
                public void onRightClick(Dialog dialog) {
                }

                // Only the left-button callback dismisses; with setCancelable(false) below, the
                // back key does not close the dialog.
                @Override
                public void onLeftClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(R.string.TIP);
            dialog.singleBtnMode();
            dialog.setLeftBtnText(buttonTip);
            // The body TextView is looked up in the dialog's own layout, and the cast assumes that
            // id is a TextView.
            TextView tv = (TextView) dialog.findViewById(R.id.update_dialog_body_text);
            tv.setText(bodyText);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
