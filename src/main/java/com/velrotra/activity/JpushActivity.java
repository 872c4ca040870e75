/*
 * Opens an address delivered in the launch intent inside a web view, appending the stored token,
 * user id and organization id as query parameters. Back icon clicks, onBackPressed and back key
 * downs all go through dealBackEvent. That method walks back through web history first and
 * otherwise finishes the activity, first starting MainActivity when the stored double_click_exit
 * flag is set.
 */
package com.velrotra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

public class JpushActivity extends BaseWebViewActivity {
    private final String TAG = JpushActivity.class.getSimpleName();
    private JpushActivity instance;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//显示二级页面按钮
		setShowSecondButton();

		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("JpushActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("JpushActivity");
	}

	private void initData() {
		instance = this;
		// The separator is "&" when the address already holds a "?" and "?" otherwise. For
		// example, a/b?x=1 becomes a/b?x=1&token=…, while a/b becomes a/b?token=….
		String url = getIntent().getStringExtra("url");
		// 添加登录标志
		webView.loadUrl(url+((url != null && url.contains("?")) ? "&" : "?")+"token="+spf.getString("TOKEN", "")
					+"&userId="+spf.getString("USERID", "")
					+"&orgId="+spf.getString("ORGID", ""));
	}

	@Override
	public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		Log.i(TAG, "--> JsPrompt()");
	}

	@Override
	public void OverrideUrlLoading(WebView view, String url) {
	}

	@Override
	public void onClick(View v) {
		// Only views tagged "back" are handled here. Every other view, including untagged ones,
		// goes to the base click handling.
		String tag = (String) v.getTag();
		if ("back".equals(tag)) {
			dealBackEvent();

		}else {
			super.onClick(v);
		}
	}



	@Override
	public void onBackPressed() {
		dealBackEvent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		// The back key is acted on only for ACTION_DOWN. Any other action, and any other key, is
		// passed to the base class.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dealBackEvent();
					isConsumed = true;
				} else {
					isConsumed = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				isConsumed = super.onKeyDown(keyCode, event);
				break;
		}
		return isConsumed;
	}

	/*
	 * 处理返回事件：网页能后退则后退，否则关闭当前界面
	 */
	private void dealBackEvent() {
		if (webView.canGoBack()) {
			webView.goBack();
		}else {
            // When double_click_exit is true, MainActivity is started and the flag is reset to
            // false, so a later exit skips that start unless the flag is set again.
            if (spf.getBoolean("double_click_exit", false)) {
                Intent itent = new Intent(this, MainActivity.class);
                spf.putBoolean("jumptosecond", true);
                spf.putBoolean("double_click_exit", false);
                startActivity(itent);
            }
            // jumptosecond is set to true on every closing path, whether or not MainActivity was
            // started.
            spf.putBoolean("jumptosecond", true);
            // 返回上个界面
            finishActivity(this);
        }
	}
	
	@Override
	public void destroy() {
		
	}

	@Override
	public void pagefinished(WebView view, String url) {

	}



}
