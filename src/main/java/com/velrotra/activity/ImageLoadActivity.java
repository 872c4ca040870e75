/*
 * Shows a web page given in the launch extras while a study-process helper tracks time on it.
 * onCreate reads the extras before handing url and module to the helper, then creates and starts
 * it; onPause pauses it, onResume restarts it only after a real pause, and destroy releases it.
 * The toolbar title is set from the course name after each page load.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.play.studyprocess.StudyProcessHelper;
import com.velrotra.util.SharedPreferencesUtil;

@SuppressLint({"NewApi", "ResourceAsColor"})
public class ImageLoadActivity extends BaseWebViewActivity {
    private final String TAG = ImageLoadActivity.class.getName();
    private int actualstudyhours;
    private StudyProcessHelper studyProcessHelper = null;
    private boolean islocal = false;
    private String url;
    private long currentposition;
    private boolean isdomain = false;
    private String title;
    private StudyTimeModule module;
    private SharedPreferencesUtil spf;
    // Set in onPause so that onResume restarts the helper; it stays false through the first
    // onResume after onCreate, where play() has already run.
    private boolean studyPaused = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        initIntentValue();
        spf = new SharedPreferencesUtil(getApplicationContext());
        studyProcessHelper = StudyProcessHelper.getInstance();
        // initIntentValue must run first because url and module come from the extras, so the
        // launching intent must carry extras.
        studyProcessHelper.init(this, url, module);
        studyProcessHelper.create();
        studyProcessHelper.play();
        webView.loadUrl(url);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageLoadActivity.this.finishActivity(ImageLoadActivity.this);
            }
        });
    }

    /**
     * 初始化传递过来的参数
     */
    private void initIntentValue() {
        Bundle bundle = getIntent().getExtras();
        islocal = bundle.getBoolean("islocal", false);
        url = bundle.getString("url");
        currentposition = bundle.getLong("current");
        title = bundle.getString("cousename");
        actualstudyhours = bundle.getInt("actualStudyHours", 0);
        module = (StudyTimeModule) bundle.getSerializable("module");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ImageLoadActivity");
        if (studyPaused) {
            studyPaused = false;
            studyProcessHelper.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ImageLoadActivity");
        studyProcessHelper.pause();
        studyPaused = true;
    }

    @Override
    public void destroy() {
        if (studyProcessHelper != null) studyProcessHelper.destroy(0);
    }

    /**
     * Converts seconds to minutes, rounding up.
     */
    public int getIntStudyTime(int studyTime) {
        // Example: 125 s leaves remainder 5, so 125/60 + 1 gives 3 minutes; 120 s divides exactly
        // into 2.
        int remainder = studyTime % 60;
        if (remainder == 0) studyTime /= 60;
        else
            studyTime = studyTime / 60 + 1;
        return studyTime;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is the value of KeyEvent.KEYCODE_BACK; back always closes the screen rather than
        // walking web history.
        if (keyCode == 4) {
            finishActivity(this);
            return true;
        }
        return false;
    }

    @Override
    public void pagefinished(WebView view, String url) {
        // Title comes from the cousename extra and replaces the page's own title on every load.
        toolbarTitle.setText(title);
    }

    @Override
    public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

    }

    @Override
    public void OverrideUrlLoading(WebView view, String url) {

    }
}
