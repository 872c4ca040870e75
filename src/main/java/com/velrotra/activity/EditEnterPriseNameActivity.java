/*
 * Shows a web page from the "webview_url" extra on top of BaseWebViewActivity, which supplies
 * webView, img_back, spf and the callbacks overridden here. The back image and the hardware back
 * key step back through the web history first. When there is none left, they set the
 * "jumptosecond" preference to true and close the screen. A JS prompt whose message starts with
 * "yxtapp:ntv_util:open_native" sets the same flag, closes the screen and has Common_Utils request
 * the enterprise name from the orgs endpoint for the stored ORGID.
 */
package com.velrotra.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;

public class EditEnterPriseNameActivity extends BaseWebViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView.loadUrl(getIntent().getStringExtra("webview_url"));
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					spf.putBoolean("jumptosecond", true);
					finishActivity(EditEnterPriseNameActivity.this);
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; any other key returns false without calling super.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				spf.putBoolean("jumptosecond", true);
				finishActivity(this);
			}
			result = true;
		}
		return result;
	}
	@Override
	public void destroy() {
		
	}
	@Override
	public void pagefinished(WebView view, String url) {
		Log.e("pagefinish", url);
	}
	@Override
	public void JsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		Log.e("OverrideUrlLoading", url + "-----" + message);
		if(message.startsWith("yxtapp:ntv_util:open_native")){
			spf.putBoolean("jumptosecond",true);
			finishActivity(this);
			// The request URL is BaseApiUrl + "orgs/" + the ORGID stored in preferences.
			Common_Utils.getEnterPriseName(Urls.BaseApiUrl + "orgs/"
					+ spf.getString("ORGID", ""),this);
		}
	}
	@Override
	public void OverrideUrlLoading(WebView view, String url) {
		Log.e("OverrideUrlLoading", url);
		// Each intercepted URL is loaded in this same WebView instead of being handed to another
		// app.
		view.loadUrl(url);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); 
		MobclickAgent.onPageStart("EditEnterPriseNameActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("EditEnterPriseNameActivity");
	}
}
