/*
 * Shows a WebView page loaded from the webview_url extra and puts a "more" icon on the toolbar's
 * right each time a page finishes. Back, from the toolbar or the key, steps back in WebView
 * history; otherwise it sets jumptosecond and closes the screen. showPopupWindow drops a menu
 * under a given view with three actions: open the daily page in HtmlBackActivity, go to the share
 * page, or copy text to the clipboard and confirm with a custom toast.
 */
package com.velrotra.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotra.R;

/**
 * @类名: TodayKnowLedgeActivity
 * @功能描述: 今日功能界面
 */
public class TodayKnowLedgeActivity extends BaseWebViewActivity {
    private final String TAG = TodayKnowLedgeActivity.class.getSimpleName();
    private PopupWindow popupWindow;
    private ClipData myClip;
    private ClipboardManager myClipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notShowShareBtn = true;

        webView.loadUrl(getIntent().getStringExtra("webview_url"));

        //监听顶部自定义导航栏左面返回按钮，用于处理WebView是否返回
        setToolbarLeftIconListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(TAG,"setToolbarLeftIconListener");
                // Mirrors onKeyDown, so the toolbar arrow and the hardware key behave alike.
                if (webView.canGoBack()){
                    webView.goBack();
                }else {
                    spf.putBoolean("jumptosecond", true);
                    finishActivity(TodayKnowLedgeActivity.this);
                }
            }
        });
    }

    /**
     * 在指定控件下方弹出更多菜单popuwindow
     */
    private void showPopupWindow(View v) {
        // Inflates the menu and a separate toast layout; the copy listener uses the toast view.
        View popupWindowView = LayoutInflater.from(this).inflate(R.layout.popuwindow, null);

        final View toast_layout = LayoutInflater.from(this).inflate(R.layout.toast_style, null);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The toast layout is two thirds of the screen width, so a 1080 px wide screen gives 720
        // px.
        ll_params.width = dm.widthPixels*2/3;
        toast_layout.setLayoutParams(ll_params);

        // The window is a fixed 300 x 300 px. Passing focusable true lets it take touches, and
        // setOutsideTouchable lets a touch outside close it.
        popupWindow = new PopupWindow(popupWindowView, 300, 300, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(v);
        TextView preKng = (TextView) popupWindowView.findViewById(R.id.preKng);
        TextView shareKng = (TextView) popupWindowView.findViewById(R.id.kng_share);
        TextView copyKng = (TextView) popupWindowView.findViewById(R.id.kng_copy);
        //查看上期
        preKng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // jumptosecond is set false before opening the daily page, while the back paths
                // set it true.
                spf.putBoolean("jumptosecond", false);
                //加载二级页面
                startActivity(new Intent(TodayKnowLedgeActivity.this,HtmlBackActivity.class)
                        .putExtra("webview_url","http://m.portal.example/#/sales/daily"));

            }
        });
        //点击去分享二级页面
        shareKng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The share page is opened with four empty strings.
                gotoSharePage("","","","");
            }
        });
        //点击复制网址
        copyKng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Copies a fixed plain-text value labelled text, then shows a centred toast that
                // uses the custom layout sized above.
                myClip = ClipData.newPlainText("text", "111111");
                myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                myClipboard.setPrimaryClip(myClip);
                Toast toast = Toast.makeText(TodayKnowLedgeActivity.this,"网址复制成功", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(toast_layout);
                toast.show();
            }
        });

    }

    //替换系统的返回事件，用于WebView的返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.e(TAG,"onKeyDown");
            // Both branches return true, so the back key is always consumed here, and the screen
            // closes only when there is no history.
            if (webView.canGoBack()){
                webView.goBack();
                return true;
            }else {
                spf.putBoolean("jumptosecond", true);
                finishActivity(TodayKnowLedgeActivity.this);
                return true;
            }
        }
        return false;
    }

    @Override
    public void OverrideUrlLoading(WebView view, String url) {

    }


    @Override
    public void pagefinished(WebView view, String url) {
        // Runs after every finished page, so the right icon and its "more" tag are set again on
        // each load.
        showToolbarRightIcon();
        setToolbarRightIcon(R.drawable.menu_more);
        setToolbarRightIconTag("more");
    }


    @Override
    public void destroy() {

    }


    @Override
    public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

    }
}
