/*
 * Base activity that puts a custom toolbar layout into the action bar's custom view area. It
 * offers helpers for the title, the left and right icons, the right-hand text, tags and listeners,
 * plus toast and activity-start shortcuts. Both setContentView overrides call initToolBar, so the
 * toolbar fields stay null until a subclass sets its content, and again whenever no action bar
 * exists. Nearly every helper checks for a valid action bar and the target view and does nothing
 * when either is missing. onCreate sets instance, res and loadingDialog for subclasses to use, and
 * onPause saves the current toolbar title.
 */
package us.zoom.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import us.zoom.sdkexample.R;
import us.zoom.util.LoadingZoomDialog;

public class BaseZoomActivity extends FragmentActivity implements View.OnClickListener {
    private final String TAG = BaseZoomActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate. showToast and the back-key handling go through it, so they
     * need onCreate to have run.
     */
    BaseZoomActivity instance;
    public Resources res;
    /**
     * Created once in onCreate. Subclasses pass it to utility calls that show loading progress.
     */
    public LoadingZoomDialog loadingDialog = null;

    /**
     * 头。
     */
    private RelativeLayout toolBarLayout;
    private ImageView toolBarLeftIcon;
    private ImageView toolBarRightIcon;
    private TextView toolBarCenterText;
    private TextView actionbar_right_text;
    private String title;
    /**
     * These flags record the last visibility set through the show and hide helpers. They change
     * only when both the action bar and the icon exist.
     */
    private boolean isToolBarLeftIconVisible;
    private boolean isToolBarRightIconVisible;
    public ImageView im_toolbar_line;
    public ImageView im_toolbar_line_top;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        this.instance = BaseZoomActivity.this;
        this.res = getResources();
        loadingDialog = new LoadingZoomDialog(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Calling setContentView again inflates a new toolbar and points every toolbar field at
        // the new views.
        initToolBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolBar();
    }

    /**
     * 初始化自定义toolbar，并将其设置为ActionBar的自定义视图
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    public void initToolBar() {
        // With no action bar, the setup is skipped and all toolbar fields stay null. Every helper
        // below then does nothing.
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null) {
            //设置不带icon图标和返回按键
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            //添加自定义的toolbar
            View toolbar = LayoutInflater.from(this).inflate(R.layout.zoom_toolbar, null);
            // The views are taken from the inflated layout before it is attached, so the fields
            // are valid even if the inset step below fails.
            toolBarLayout = (RelativeLayout) toolbar.findViewById(R.id.actionbar_layout);
            toolBarLeftIcon = (ImageView) toolbar.findViewById(R.id.actionbar_left_icon);
            actionbar_right_text = (TextView) toolbar.findViewById(R.id.actionbar_right_text);
            toolBarCenterText = (TextView) toolbar.findViewById(R.id.actionbar_title);
            toolBarRightIcon = (ImageView) toolbar.findViewById(R.id.actionbar_right_icon);
            im_toolbar_line_top = (ImageView) toolbar.findViewById(R.id.im_toolbar_line_top);
            im_toolbar_line = (ImageView) toolbar.findViewById(R.id.im_toolbar_line);

            /*将toolbar添加到页面*/
            actionBar.setCustomView(toolbar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // The custom view is set above, but it shows only once custom display is turned on
            // here.
            actionBar.setDisplayShowCustomEnabled(true);//actionBar展示自定义toolbar

            // 去掉Toolbar的内容边距
            try {
                // On API 21 and later the code assumes the custom view's parent is a framework
                // Toolbar. It zeroes that toolbar's content insets so the layout spans the full
                // width. A failed cast or a null parent is caught and only logged.
                if (Build.VERSION.SDK_INT >= 21) {
                    Toolbar parentToolbar = (Toolbar) toolbar.getParent();
                    parentToolbar.setContentInsetsAbsolute(0, 0);
                }
            } catch (Exception e) {
                Log.e("TAG", e.toString());
            }
            // Right-icon taps go to onClick, which is empty here and meant to be overridden. The
            // left icon gets no listener until setToolBarLeftIconListener is called.
            setToolBarRightIconListener(this);
            // Both icons start hidden, so each screen must show the ones it needs.
            hideToolBarLeftIcon();
            hideToolBarRightIcon();
        }
    }

    /**
     * 返回一个有效的ActionBar
     *
     * @return 如果当前Activity不是TabActivity就直接getActionBar,
     * 否则的话得到Host的ActionBar，必须为API11以上。
     */
    @SuppressLint("NewApi")
    public ActionBar getValidActionBar() {
        ActionBar actionBar = null;
        // A parent exists when this activity is hosted inside another activity. In that case the
        // host's action bar holds the toolbar.
        if (this.getParent() != null) {
            actionBar = this.getParent().getActionBar();
        } else {
            actionBar = this.getActionBar();
        }
        return actionBar;

    }

    /**
     * 设置actionBar的背景
     */
    public void setToolBarBackground(int res) {
        // The parameter res hides the field of the same name and is a drawable resource id.
        ActionBar actionbar = getValidActionBar();
        if (actionbar != null && toolBarLayout != null) {
            toolBarLayout.setBackgroundResource(res);
        }
    }

    /**
     * 设置左边的图标
     */
    public void setToolBarLeftIcon(int ResId) {
        ActionBar actionbar = getValidActionBar();
        if (actionbar != null && toolBarLeftIcon != null) {
            toolBarLeftIcon.setImageResource(ResId);
            // Setting an icon also makes it visible, so no separate show call is needed.
            showToolBarLeftIcon(true);
        }
    }

    /**
     * 设置右边图标
     */
    public void setToolBarRightIcon(int ResId) {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarRightIcon != null) {
            toolBarRightIcon.setImageResource(ResId);
            showToolBarRightIcon(true);
        }
    }


    /**
     * 设置actionbar右边的文字
     */
    public void setToolBarRightText(String text) {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && actionbar_right_text != null) {
            actionbar_right_text.setText(text);
            actionbar_right_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置actionbar右边的文字 StringId
     */
    public void setToolBarRightText(int ResId) {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && actionbar_right_text != null) {
            actionbar_right_text.setText(ResId);
            actionbar_right_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置actionbar右边的文字和颜色
     */
    public void setToolBarRightText(String text, int textColor) {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && actionbar_right_text != null) {
            // textColor must be a color resource id, because getColor resolves it. It is not a raw
            // ARGB value.
            actionbar_right_text.setTextColor(getResources().getColor(textColor));
            actionbar_right_text.setText(text);
            actionbar_right_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏LeftIcon
     */
    public void hideToolBarLeftIcon() {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarLeftIcon != null) {
            toolBarLeftIcon.setVisibility(View.GONE);
            isToolBarLeftIconVisible = false;
        }
    }

    public void showToolBarLeftIcon() {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarLeftIcon != null) {
            toolBarLeftIcon.setVisibility(View.VISIBLE);
            isToolBarLeftIconVisible = true;
        }
    }

    /**
     * Sends the boolean to the matching show or hide helper, so both paths keep the visibility
     * flag up to date.
     */
    public void showToolBarLeftIcon(boolean isShow) {
        if (isShow) {
            this.showToolBarLeftIcon();
        } else {
            this.hideToolBarLeftIcon();
        }
    }

    public void hideToolBarRightIcon() {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarRightIcon != null) {
            toolBarRightIcon.setVisibility(View.GONE);
            isToolBarRightIconVisible = false;
        }
    }

    public void showToolBarRightIcon() {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarRightIcon != null) {
            toolBarRightIcon.setVisibility(View.VISIBLE);
            isToolBarRightIconVisible = true;
        }
    }

    public void showToolBarRightIcon(boolean isShow) {
        if (isShow) {
            this.showToolBarRightIcon();
        } else {
            this.hideToolBarRightIcon();
        }
    }

    /**
     * actionbar 文本
     */
    @Override
    public void setTitle(int titleId) {
        // This overload also sets the activity's own title through super. setTitle(String) below
        // does not.
        super.setTitle(titleId);
        if (toolBarCenterText != null) {
            toolBarCenterText.setText(titleId);
        }
    }

    /**
     * actionbar 文本
     */
    public void setTitle(String title) {
        // A String argument picks this overload over setTitle(CharSequence) because it is more
        // specific. The toolbar text and the title field change only when the toolbar exists.
        if (toolBarCenterText != null) {
            toolBarCenterText.setText(title);
            this.title = title;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (toolBarCenterText != null) {
            toolBarCenterText.setText(title);
        }
    }

    public String getActionBarTitle() {
        String title = "";
        // Returns "" when there is no toolbar, for example when the layout was never set.
        if (toolBarCenterText != null) {
            title = toolBarCenterText.getText().toString();
        }
        return title;
    }

    public void setToolBarLeftIconListener(View.OnClickListener listener) {
        // Unlike the icon helpers, the listener setters check only the view and not the action
        // bar.
        if (toolBarLeftIcon != null) {
            toolBarLeftIcon.setOnClickListener(listener);
        }
    }

    public void setToolBarRightIconListener(View.OnClickListener listener) {
        if (toolBarRightIcon != null) {
            toolBarRightIcon.setOnClickListener(listener);
        }
    }

    public void setToolBarRightTextListener(View.OnClickListener listener) {
        if (actionbar_right_text != null) {
            actionbar_right_text.setOnClickListener(listener);
        }
    }

    /**
     * 隐藏actionBar
     */
    public void hideActionBar() {
        this.showActionBar(false);
    }

    /**
     * 显示actionBar
     */
    public void showActionBar() {
        this.showActionBar(true);
    }

    public void showActionBar(boolean isShow) {
        ActionBar actionBar = getValidActionBar();
        // Hides or shows the whole action bar, custom toolbar included. With no action bar this is
        // a no-op.
        if (actionBar != null) {
            if (isShow) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }

    }

    /**
     * 设置左边的图标tag，用于区分。
     *
     * @param tag
     */
    public void setToolBarLeftIconTag(String tag) {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarLeftIcon != null) {
            toolBarLeftIcon.setTag(tag);
        }
    }

    /**
     * 设置右边图形的Tag，用于用户区分。
     *
     * @param tag
     */
    public void setToolBarRightIconTag(String tag) {
        ActionBar actionBar = getValidActionBar();
        if (actionBar != null && toolBarRightIcon != null) {
            toolBarRightIcon.setTag(tag);
        }
    }

    /**
     * Left empty so subclasses can call super.onClick safely and so right-icon taps do nothing by
     * default.
     */
    @Override
    public void onClick(View v) {
    }

    // 触发显示的信息

    public void showToast(int id) {
        // res is set in onCreate, so this needs onCreate to have run first.
        Toast.makeText(instance, res.getString(id), Toast.LENGTH_SHORT).show();
    }

    public void showToast(String toast) {
        Toast.makeText(instance, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The three-argument startActivity with options needs API 16. A null options bundle falls back
     * to the plain call, so no bundle is ever passed as null. The instance parameter hides the
     * field of the same name.
     */
    @TargetApi(16)
    public void gotoActivity(Activity instance, Intent intent, Bundle options) {
        if (options == null) {
            instance.startActivity(intent);
        } else {
            instance.startActivity(intent, options);
        }
    }

    @TargetApi(16)
    public void gotoActivityForResult(Activity instance, Intent intent, Bundle options, int REQ_CODE) {
        if (options == null) {
            instance.startActivityForResult(intent, REQ_CODE);
        } else {
            instance.startActivityForResult(intent, REQ_CODE, options);
        }
    }

    public void finishActivity(Activity instance) {
        instance.finish();
    }

    // 生命周期与常用方法

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Keeps the visible toolbar text in title when the screen is paused, so that field follows
        // the toolbar even when the title was set through the int or CharSequence overloads.
        title = getActionBarTitle();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity through finishActivity and reports the key as handled. All
        // other keys go to the default handling.
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity(instance);
                flag = true;
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }
}
