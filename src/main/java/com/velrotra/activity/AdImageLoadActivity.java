/*
 * Shows an ad link in a web view. onCreate reads the launch extras into fields, loads the url into
 * the inherited webView and puts the course-name extra into the toolbar title. Both the toolbar
 * back icon and the hardware Back key start MainActivity explicitly and then finish this screen,
 * instead of just popping back to the previous one. Page-finished and JS prompt callbacks do
 * nothing here, and link loads requested through OverrideUrlLoading go into the same view.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.velrotra.entity.StudyTimeModule;
import com.velrotra.util.SharedPreferencesUtil;

/**
 * 广告链接的网页界面
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class AdImageLoadActivity extends BaseWebViewActivity {

    
	// Filled from the launch extras by initIntentValue, which onCreate calls before the page is
	// loaded.
	private StudyTimeModule module;
	private String url;
	private String title;
	private long currentposition;
	private int actualstudyhours;
	private SharedPreferencesUtil spf;
    private final String TAG = AdImageLoadActivity.class.getName();
    private boolean islocal = false;
    private boolean isdomain = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化参数
		initIntentValue();
		// 加载页面
		webView.loadUrl(url);
		// 设置标题
		toolbarTitle.setText(title);
		
		// 返回按钮事件
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts MainActivity before finishing, so leaving lands on the main screen.
				startActivity(new Intent(AdImageLoadActivity.this, MainActivity.class));      
				finishActivity(AdImageLoadActivity.this);
			}
		});
		
	}

    

	// 处理intent里面传递过来的值
	private void initIntentValue(){
		// Requires the intent to carry an extras Bundle, because getExtras() is null otherwise.
		// Missing keys fall back to false for islocal, null for url and cousename, 0L for current
		// and 0 for actualStudyHours.
		Bundle extras = getIntent().getExtras();
		islocal = extras.getBoolean("islocal", false);
		url = extras.getString("url");
		currentposition = extras.getLong("current");
		title = extras.getString("cousename");
		actualstudyhours = extras.getInt("actualStudyHours", 0);
		// The cast requires any value stored under module to be a StudyTimeModule. A missing key
		// yields null.
		module = (StudyTimeModule) extras.getSerializable("module");
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "--> onResume()");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void destroy() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed and returns true. For every other key this returns false without
		// calling super.onKeyDown.
		boolean b = false;
		// 返回键
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			startActivity(new Intent(this, MainActivity.class));
			finishActivity(this);
			b = true;
		}
		return b;
	}
    /**
     * webview加载完成监听处理
     */
	@Override
	public void pagefinished(WebView view, String url) {
         
	}
   /**
    *@param  view  Java层webview对象句柄
    *@param url 当前发生回调的页面地址
    *@param message 弹框显示信息
    *@param result 用于页面提示框中回调JS
    */
	@Override
	public void JsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
	}
	@Override
  	public void OverrideUrlLoading(WebView view, String url) {
	  	// Loads the requested url into the same WebView instance passed in.
	  	view.loadUrl(url);
  	}
	
}
