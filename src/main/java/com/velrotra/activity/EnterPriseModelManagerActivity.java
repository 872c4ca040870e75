/*
 * Loads a web page whose base URL arrives in the "enterprise_load_url" intent extra, with the
 * stored TOKEN and H5_VERSION preferences appended as query parameters, and ties the page's
 * navigation to the activity. The toolbar back image and the hardware back key make the same
 * choice: with WebView history they run ManageBackUrl, otherwise they set the "jumptosecond"
 * preference and finish. ManageBackUrl compares the current URL with fixed page addresses to
 * decide between finishing, loading a fixed parent page, or a plain history step. pagefinished
 * shows or hides toolbar buttons for each loaded URL; three page groups share the right icon and
 * are told apart by its tag.
 */
package com.velrotra.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.velrotra.R;

public class EnterPriseModelManagerActivity extends BaseWebViewActivity {
    /**
     * Used only as the log tag.
     */
    private String TAG = EnterPriseModelManagerActivity.class.getSimpleName();

    /**
     * Set to each finished URL; in the code shown it is only logged.
     */
    private String afterUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, getIntent().getStringExtra("enterprise_load_url"));
        // Example: an extra of "P", TOKEN "t1" and H5_VERSION "5" give "P?token=t1&v=5"; missing
        // preferences add empty values rather than dropping the parameters.
        webView.loadUrl(getIntent().getStringExtra("enterprise_load_url") + "?token=" + spf.getString("TOKEN", "") + "&v=" + spf.getString("H5_VERSION", ""));
        // Mirrors the hardware back handling in onKeyDown so both back paths behave the same.
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e(TAG, webView.canGoBack() + "");
                if (webView.canGoBack()) {
                    // Cleared before any in-page back step, as in onKeyDown.
                    isSharePage = false;
                    ManageBackUrl();

                } else {
                    notShowShareBtn = false;
                    // Set before finishing on both back paths and in ManageBackUrl's finishing
                    // branches; it is written here and read elsewhere.
                    spf.putBoolean("jumptosecond", true);
                    finishActivity(EnterPriseModelManagerActivity.this);
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key. Back with no history finishes the activity and
        // returns false; any other key gets its normal handling.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { //表示按返回键 时的操作
            Log.e(TAG, "--------");
            isSharePage = false;
            ManageBackUrl();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            spf.putBoolean("jumptosecond", true);
            flag = false;
            notShowShareBtn = false;
            finishActivity(this);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Checks run in order and the first match wins. Root pages finish the activity, result and
     * detail pages load a fixed list page instead of stepping back, and anything else uses goBack.
     * The sales daily, structure and company search branches also finish the activity. The
     * task-resolve and task-manager test must stay ahead of the broader task test, which matches
     * any URL containing the task path and would otherwise finish the activity from those pages
     * too.
     */
    private void ManageBackUrl() {
        Log.e(TAG, "webView.getUrl():" + webView.getUrl());
        // Exact equality is used here, so the same page reached with a query string such as
        // "?token=..." is not caught by this branch.
        if (webView.getUrl().equals("http://m.learning.example/#/org/exammanage") || webView.getUrl().equals("http://m.learning.example/#/org/exammy") || webView.getUrl().equals("http://m.learning.example/#/org/studyplan") || webView.getUrl().equals("http://m.learning.example/#/sales")) {

            spf.putBoolean("jumptosecond", true);
            finishActivity(EnterPriseModelManagerActivity.this);
        } else if (webView.getUrl().equals("http://m.learning.example/#/org/examingAnalysis") || webView.getUrl().contains("http://m.learning.example/#/org/examresult/")) {
            // Loading a fixed page makes the back target the same whatever route led here.
            webView.loadUrl("http://m.learning.example/#/org/exammy");
        } else if (webView.getUrl().contains("http://m.learning.example/#/org/examusersingle/") || webView.getUrl().contains("http://m.learning.example/#/org/exampapersingle/")) {
            webView.loadUrl("http://m.learning.example/#/org/exammanage");
        } else if(webView.getUrl().contains("http://m.learning.example/#/sales/daily/")){
            spf.putBoolean("jumptosecond", true);
            finishActivity(EnterPriseModelManagerActivity.this);
        } else if(webView.getUrl().equals("http://m.learning.example/#/sales/structure")||webView.getUrl().contains("http://m.learning.example/#/sales/structure?token")){
            spf.putBoolean("jumptosecond", true);
            finishActivity(EnterPriseModelManagerActivity.this);
        } else if (webView.getUrl().contains("http://m.learning.example/#/sales/companysearch?token") || webView.getUrl().contains("http://m.learning.example/#/sales/companysearch/result/")) {
            spf.putBoolean("jumptosecond", true);
            finishActivity(EnterPriseModelManagerActivity.this);
        }else if(webView.getUrl().contains("http://m.learning.example/#/task/resolve/")||webView.getUrl().contains("#/task/manager/")){
            webView.loadUrl("http://m.learning.example/#/task");
        } else if(webView.getUrl().contains("http://m.learning.example/#/task")){
            spf.putBoolean("jumptosecond", true);
            finishActivity(EnterPriseModelManagerActivity.this);
        } else {
            webView.goBack();
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Each icon block either claims the right icon by setting its tag, or hides the icon only if
     * it still carries that block's tag, so leaving a page removes only the icon that page set.
     */
    @Override
    public void pagefinished(WebView view, String url) {
        afterUrl = url;
        Log.e(TAG, "afterUrl:" + afterUrl);
        // The study plan page matches exactly or with a token query string.
        if (url.equals("http://m.learning.example/#/org/studyplan") || url.contains("http://m.learning.example/#/org/studyplan?token")) {
            // Only these two stored roleID values get the create button; for any other role the
            // right text view is left as it was, not hidden.
            if ("100004".equals(spf.getString("roleID", "")) || "100002".equals(spf.getString("roleID", ""))) {
                showToolbarRightTextView();
                setToolbarRightTextString(getString(R.string.createPlan));
                setToolbarRightTextViewColor(R.color.blue_bg);
                setToolbarRightTextViewTag("create");
                setToolbarRightTextViewListener(EnterPriseModelManagerActivity.this);

            }

        } else {
            // Any other page hides the right text, so the create button lasts only while the study
            // plan page is shown.
            hideToolbarRightTextView();
        }

        if (url.contains("http://m.learning.example/#/sales/daily/")) {
            Log.e(TAG, "everydayKng：" + url);
            // notShowShareBtn is set true when any of the three icons is shown and reset to false
            // only on the finishing back paths.
            notShowShareBtn = true;
            showToolbarRightIcon();
            setToolbarRightIcon(R.drawable.menu_more);
            setToolbarRightIconTag("more");
            setToolbarRightIconListener(EnterPriseModelManagerActivity.this);
        } else {
            if(("more").equals(getToolbarRightIconTag())){
                hideToolbarRightIcon();
            }
        }
        //销售架构页跳转解散团队按钮
        if(url.contains("http://m.learning.example/#/sales/structure/")){
            Log.e(TAG, "salesStructure："+url);
            notShowShareBtn = true;
            showToolbarRightIcon();
            setToolbarRightIcon(R.drawable.delete);
            setToolbarRightIconTag("disband");
            setToolbarRightIconListener(EnterPriseModelManagerActivity.this);
        } else {
            if(("disband").equals(getToolbarRightIconTag())){
                hideToolbarRightIcon();
            }
        }
        //任务管理菜单(我发布的)
        if(url.contains("http://m.learning.example/#/task/manager/")){
            Log.e(TAG, "taskManager："+url);
            showToolbarRightIcon();
            notShowShareBtn = true;
            // Same drawable as the structure icon; only the tag "delete" versus "disband" tells
            // the two apart when deciding whether to hide it.
            setToolbarRightIcon(R.drawable.delete);
            setToolbarRightIconTag("delete");
            setToolbarRightIconListener(EnterPriseModelManagerActivity.this);
        } else {
            if(("delete").equals(getToolbarRightIconTag())){
                hideToolbarRightIcon();
            }
        }
    }

    /**
     * Empty override: prompts and URL overrides get no handling in this activity.
     */
    @Override
    public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

    }

    @Override
    public void OverrideUrlLoading(WebView view, String url) {
    }
}
