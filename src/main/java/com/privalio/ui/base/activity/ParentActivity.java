/*
 * Base activity that gives each subclass a custom action bar and shared navigation behaviour.
 * onCreate inflates the bar views, measures the status and action bar heights, builds an overflow
 * dialog placed under the bar, then hands off to the subclass's initOnCreateObject and registers
 * for events; onDestroy dismisses the dialog and unregisters. Taps on the left icon run a custom
 * listener or navigate back, and taps on the right icon toggle the overflow menu filled by
 * setRightMenuItems. Every start and finish plays slide animations. An owner-offline event of type
 * 50 shows a dialog whose confirm button signs the user out.
 */
package com.privalio.ui.base.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.privalio.R;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.adapter.MenuAdapter;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.RightMenuItem;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventOwnerOffline;
import io.bravitra.starfish.logic.model.message.user.OwnerOfflineMessage;

import java.util.ArrayList;

public abstract class ParentActivity extends ActivityBase implements View.OnClickListener {
    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name.
     */
    public final String          TAG                    = getClass().getSimpleName();
    public DisplayMetrics        displayMetrics;
    private TextView             actionBarTitle;
    private ImageView            actionBarRightIcon;
    private ImageView            actionBarLeftIcon;
    private ImageView            actionBarLeftIcon2;
    private TextView             actionBarRightText;
    private View.OnClickListener leftClickListener      = null;
    /**
     * Pixel values filled in onCreate; each stays 0 when its lookup fails.
     */
    public  float                actionbarAndStatusHeight;
    public  float                statusHeight;
    public  float                actionbarHeight;
    private Dialog               rightClickPopupDialog  = null;
    /**
     * Read in each onStart; a subclass must call setTouchOutSideHideInput(false) before onStart to
     * skip the tap-outside handler.
     */
    private boolean              isHideInput            = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        initViewParentActivity();
        getActionbarAndStatusBarHeight();
        if (getActionBar() != null) {
            // Guarded because the icon fields are only created when an action bar exists; without
            // one they stay null, and the setter and show methods below must not be called.
            setOnClickListener();
        }
        // The service is started here only when the activity is recreated from saved state, not on
        // a fresh launch.
        if (savedInstanceState != null) {
            Logger.i(TAG, "onCreate() savedInstanceState != null");
            StarfishSDKApplication.getInstance().startJMaxwellService();
        }
        // Subclass setup runs after the bar views exist, so it can already call setTitle,
        // showRightButton and similar methods.
        initOnCreateObject(savedInstanceState);
        // Paired with the unregister in onDestroy; this registration is what delivers
        // onEventMainThread.
        EventDelegate.register(this);
    }

    /**
     * <p>初始化onCreate()中设置的对象</p>
     * @param savedInstanceState 传入onCreate()的Bundle
     */
    public abstract void initOnCreateObject(Bundle savedInstanceState);

    private void initViewParentActivity() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayUseLogoEnabled(false);
            setCustomActionTitle();
            initRightClickDialog();
        }
    }

    private void setOnClickListener() {
        actionBarRightIcon.setOnClickListener(this);
        actionBarLeftIcon.setOnClickListener(this);
        actionBarRightText.setOnClickListener(this);
    }


    /**
     * 获得状态栏高度 + actionbar高度
     */
    private void getActionbarAndStatusBarHeight() {
        // Pre-filled with zeros so that statusHeight falls back to 0 if getStatusBarLocation
        // throws.
        int[] location = new int[2];
        try {
            location = CommonUtil.getStatusBarLocation(this);
        } catch (Exception e) {
            Logger.logException(e);
        }
        statusHeight = location[1];
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, actionbarHeight stays 0. Example: a 72 px
        // status bar plus a 168 px bar gives actionbarAndStatusHeight 240.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        actionbarAndStatusHeight = actionbarHeight + statusHeight;
    }


    /**
     * Replaces this activity as the right icon's listener, so the overflow toggle in onClick no
     * longer runs for it.
     */
    public void setRightBtnListener(View.OnClickListener listener) {
        actionBarRightIcon.setOnClickListener(listener);
    }

    /**
     * The second left icon has no default listener; taps do nothing until one is set here.
     */
    public void setLeftBtn2ClickListener(View.OnClickListener clickListener) {
        actionBarLeftIcon2.setOnClickListener(clickListener);
    }

    /**
     * Stored rather than attached, because onClick still receives the left icon's taps and
     * forwards them to this listener.
     */
    public void setLeftBtnClickListener(View.OnClickListener clickListener) {
        this.leftClickListener = clickListener;
    }

    /**
     * Until a listener is set here, taps on the right text reach onClick, which has no branch for
     * it and only logs a warning.
     */
    public void setRightTextListener(View.OnClickListener listener) {
        actionBarRightText.setOnClickListener(listener);
    }

    public void showRightButton(boolean isShow) {
        actionBarRightIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void showLeftButton2(boolean isShow) {
        actionBarLeftIcon2.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the system menu stays empty while the custom bar
        // supplies the controls.
        return true;
    }

    @SuppressLint("InflateParams")
    private void setCustomActionTitle() {
        // Inflated with no parent because setCustomView attaches it below with its own layout
        // params.
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_custom_layout, null);
        actionBarLeftIcon = (ImageView) customActionBarView.findViewById(R.id.actionbar_left_icon);
        // 第二个back
        actionBarLeftIcon2 = (ImageView) customActionBarView.findViewById(R.id.actionbar_left_icon2);
        actionBarRightIcon = (ImageView) customActionBarView.findViewById(R.id.actionbar_right_icon);
        actionBarTitle = (TextView) customActionBarView.findViewById(R.id.actionbar_title);
        actionBarRightText = (TextView) customActionBarView.findViewById(R.id.actionbar_right_text);
        if (getActionBar() != null) {
            getActionBar().setCustomView(customActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            getActionBar().setDisplayShowCustomEnabled(true);
            try {
                // On API 21 and later the custom view's parent is expected to be a Toolbar, whose
                // default insets are set to zero so the view spans the full width; a cast failure
                // is caught and logged.
                if (Build.VERSION.SDK_INT >= 21) {
                    Toolbar parent = (Toolbar) customActionBarView.getParent();
                    parent.setContentInsetsAbsolute(0, 0);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // The first title comes from the activity's own title, normally its label.
        actionBarTitle.setText(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Mirrors the title into the custom bar, which the default title would not reach because
        // showing the built-in title is disabled.
        actionBarTitle.setText(title);
    }

    public void showCustomTitle(boolean isShow) {
        actionBarTitle.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissRightClickDialog();
        EventDelegate.unregister(this);
    }

    public void setTouchOutSideHideInput(boolean b) {
        isHideInput = b;
    }

    /**
     * 设置窗体透明度与背景变暗程度
     *
     * @param alp alpha值,透明度
     * @param dim dimAmount值,背景变暗程度
     */
    public void setWindowDim(float alp, float dim) {
        // Example: setWindowDim(1f, 0.5f) keeps the window opaque and darkens whatever lies behind
        // it by half.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alp;
        lp.dimAmount = dim;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onStart() {
        // The listener sits on the content root, so it only gets taps that no child view consumes,
        // and it hides the keyboard only when the focused view is an EditText.
        if (isHideInput) {
            // 如果有输入框，点击输入框外部隐藏输入法
            findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getCurrentFocus() != null) {
                        if (getCurrentFocus() instanceof EditText) {
                            InputMethodUtil.hideInputMethod(getCurrentFocus());
                        }
                    }

                }
            });
        }
        super.onStart();
    }

    /**
     * 设置左上角ICON
     *
     * @param id 资源id
     */
    public void setActionBarLeftIcon(int id) {
        ActionBar curActionBar = getActionBar();
        if (curActionBar != null) {
            // Sets both the built-in icon, which is not shown because show-home is off, and the
            // visible custom left icon.
            getActionBar().setIcon(id);
            actionBarLeftIcon.setImageResource(id);
        }
    }

    /**
     * 隐藏ActionBar自带的Title
     *
     * @param isShow 未使用
     */
    public void showTitle(boolean isShow) {
        ActionBar curActionBar = getActionBar();
        if (curActionBar != null) {
            getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void showRightTextBtn(boolean isShow) {
        // The right icon and right text are mutually exclusive: showing one hides the other.
        actionBarRightIcon.setVisibility(isShow ? View.GONE : View.VISIBLE);
        actionBarRightText.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setRightTextContent(int s) {
        actionBarRightText.setText(s);
    }

    public void setRightTextContent(String s) {
        actionBarRightText.setText(s);
    }

    public TextView getRightText() {
        return actionBarRightText;
    }

    public void showActionBar(boolean isShow){
        if(getActionBar()!=null){
            if(isShow)
                getActionBar().show();
            else
                getActionBar().hide();
        }
    }

    /**
     * 显示提示框
     */
    public void showToast(int textId) {
        ToastUtil.showToast(textId);
    }

    /**
     * 显示提示框
     */
    public void showToast(String str) {
        ToastUtil.showToast(str);
    }

    /**
     * Starts from the bar's current height, which can be 0 before layout, and replaces it with the
     * theme's actionBarSize when that resolves; returns 0 with no action bar.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int dialogmoreHeight = 0;
        ActionBar maActionBar = getActionBar();
        if (maActionBar != null) {
            dialogmoreHeight = maActionBar.getHeight();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                dialogmoreHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return dialogmoreHeight;
    }


    private void dismissRightClickDialog(){
        if(rightClickPopupDialog != null && rightClickPopupDialog.isShowing())
            rightClickPopupDialog.dismiss();
    }

    private void initRightClickDialog() {
        // Built once in onCreate and only when an action bar exists; otherwise it stays null,
        // which the null checks below guard against.
        rightClickPopupDialog = new Dialog(this);
        rightClickPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rightClickPopupDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams p = rightClickPopupDialog.getWindow().getAttributes();
        p.gravity = Gravity.TOP;

        // Shifts the dialog down from the top by the bar height minus a margin, e.g. 168 - 24 =
        // 144 px; the compound assignment narrows the float result back to int.
        p.y += getActionBarHeight() - getResources().getDimension(R.dimen.dialogmore_margin_top);
        rightClickPopupDialog.getWindow().setAttributes(p);
        rightClickPopupDialog.setContentView(R.layout.overflow_popwindow);
    }

    public void setRightMenuItems(ArrayList<RightMenuItem> items) {
        if (rightClickPopupDialog != null) {
            // A new adapter on every call, so each call replaces the previous menu rather than
            // adding to it.
            final MenuAdapter    menuAdapter = new MenuAdapter(getApplicationContext());
            menuAdapter.setMenuList(items);
            final ListView list = (ListView) rightClickPopupDialog.findViewById(R.id.overflow_list);
            list.setAdapter(menuAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RightMenuItem item = (RightMenuItem) menuAdapter.getItem(position);
                    // The dialog closes first, then the item's own listener runs with the ListView
                    // passed as its parent.
                    rightClickPopupDialog.dismiss();
                    item.getItemClickListener().onItemClick(list, view, position, id);
                }
            });
        }
    }

    public void setActionBarRightIcon(int id) {
        this.actionBarRightIcon.setImageResource(id);
    }

    public void setActionBarRightIcon(String url) {
        if (CommonUtil.isValid(url) && url.startsWith("http")) {
            ImageLoaderUtil.disPlay(url, actionBarRightIcon, R.color.transparent, null);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.actionbar_left_icon) {
            if (leftClickListener != null) {
                // The custom listener receives the currently focused view, not the tapped icon,
                // and that view can be null.
                leftClickListener.onClick(getCurrentFocus());
            } else {
                // getParent is non-null only for an activity embedded in another; then the
                // parent's class is relaunched with CLEAR_TOP, otherwise this activity just
                // finishes.
                Activity parentActivity = getParent();
                if (parentActivity != null) {
                    Intent intent = new Intent(this, parentActivity.getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        } else if (viewId == R.id.actionbar_right_icon) {//menu菜单
            // Toggles only while the right icon is visible, so a hidden icon cannot open the menu.
            if (rightClickPopupDialog != null && findViewById(R.id.actionbar_right_icon).getVisibility() == View.VISIBLE) {
                if (rightClickPopupDialog.isShowing()) {
                    rightClickPopupDialog.dismiss();
                } else {
                    showRightClickDialog();
                }
            }
        } else {
            Logger.w(TAG, "undefined value of switch/case,v.getId()=" + String.valueOf(v.getId()));
        }
    }

    /**
     * 切换Activity时的动画
     */
    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so these animations replace the default transition; every
        // finish, including the back path in onClick, slides this way.
        overridePendingTransition(R.anim.left_come_in, R.anim.right_go_out);
    }

    /**
     * Activity跳转时的动画
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch through this method, including the one in onClick, plays the same forward
        // slide.
        overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
    }

    public void showRightClickDialog() {
        rightClickPopupDialog.show();
        // The width is applied after show(), so the dialog spans the screen while its height wraps
        // the menu.
        rightClickPopupDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showContentDiaLog(String content) {
        // In single-button mode the left button, labelled with the confirm text, dismisses the
        // dialog and then signs out with argument 0; the right callback only dismisses.
        CommonDialog upDatedialog = new CommonDialog(this, R.layout.update_dialog_body, new CommonDialog.IDialogClickCallBack() {
            @Override
            public void onRightClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onLeftClick(Dialog dialog) {
                dialog.dismiss();
                StarfishSDKApplication.getInstance().onSignOut(0);
            }
        });
        upDatedialog.setTitle(R.string.TIP);
        ((TextView) upDatedialog.findViewById(R.id.update_dialog_body_text)).setText(content);
        ((TextView) upDatedialog.findViewById(R.id.update_dialog_body_text)).setMovementMethod(new ScrollingMovementMethod());
        upDatedialog.singleBtnMode();
        upDatedialog.setLeftBtnText(getString(R.string.determine));
        upDatedialog.show();
    }

    /**
     * Receives EventOwnerOffline posts through the EventDelegate registration made in onCreate.
     * The cast assumes every type-50 message is an OwnerOfflineMessage.
     */
    public void onEventMainThread(EventOwnerOffline event){
        // 50：用户下线消息
        if(event.message.getType() == 50){
            OwnerOfflineMessage message = (OwnerOfflineMessage)event.message;
            showContentDiaLog(message.getContent());
        }
    }

}
