/*
 * Meeting tab screen that either shows a web page or, once a token is stored, sets up the meeting
 * SDK views and hides the WebView. onResume makes the choice from stored values: "jumptosecond",
 * set by the web activities as they close, makes it show the main tabs; "ISFROMBACKGROUND" skips
 * setup once after a phone call or a screen lock; an empty "TOKEN" loads the web page. The
 * embedded page talks back through JavaScript prompts that Common_Utils handles for login,
 * organisation change, registration and account binding, while every link navigation is handed to
 * HtmlBackActivity. Back steps through web history, and at the root two presses within 2000 ms
 * exit.
 */
package com.velrotra.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lecai.AppAccountZoomSdkBaseView;
import com.lecai.StarfishInterfaceCcallBack;
import com.lecai.ZoomTokenInvalidCallBack;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.Utils_DeviceInfo;

import us.zoom.videomeetings.ZoomUsers;

public class AC_NativeZoom extends BaseActivity{

	/**
	 * Visible only while no token is stored; hidden after SDK setup.
	 */
	private WebView hyWebView;
	/**
	 * Starts at the meeting home page and is overwritten in onPageFinished with each loaded URL,
	 * so a later setWebView reloads the last page rather than the home page.
	 */
	private String afterUrl = "http://m.meeting.example/#/hhmeeting";
	private final String TAG = "TAG";
	/**
	 * Static, so the two-press window carries across instances of this activity; 0 means no
	 * earlier press.
	 */
	private static long firstTime = 0; // 双击事件使用时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_main);
		spf = new SharedPreferencesUtil(getApplicationContext());
		hyWebView = (WebView) findViewById(R.id.huiy_webView);
		
		//title 设置成会议
		toolbarTitle.setText(R.string.title_zoom);
	}
	
	private OnePhoneStateListener mPhoneListener;

	/**
	 * Registers at most once: mPhoneListener stays non-null until onDestroy, so repeated onResume
	 * calls add no extra listeners.
	 */
	public void createPhoneListener() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mPhoneListener == null) {
			mPhoneListener = new OnePhoneStateListener();
			telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);//注册listener，监听Phone State
		}
	}

	@Override
	protected void onDestroy() {
		// Stops call-state callbacks with LISTEN_NONE and clears the field so the next instance
		// registers afresh.
		if (mPhoneListener != null) {
			TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			mPhoneListener = null;
		}
		super.onDestroy();
	}
	
	class OnePhoneStateListener extends PhoneStateListener{  
		@Override  
	    public void onCallStateChanged(int state,String incomingNumber) {  
			
			Log.e(TAG, "[Listener]电话号码:" + incomingNumber);  
	          
	        // Any callback with a non-empty number sets ISFROMBACKGROUND, whatever the state, so
	        // the next onResume skips setup once and then clears the flag; the switch only logs.
	        if(!incomingNumber.equals("")){
	        	spf.putBoolean("ISFROMBACKGROUND", true);
	        	switch (state) {  
	            case TelephonyManager.CALL_STATE_IDLE:
	                Log.e(TAG, "[Listener]电话挂断:" + incomingNumber);  
	                break;  
	            case TelephonyManager.CALL_STATE_OFFHOOK:  
	                Log.e(TAG, "[Listener]通话中:" + incomingNumber);  
	                break;  
	            case TelephonyManager.CALL_STATE_RINGING:
	                Log.e(TAG, "[Listener]等待接电话:" + incomingNumber);
	                break;  
	                
	        	}
	        }
	        super.onCallStateChanged(state,incomingNumber);  
		}     
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// A configuration change while the keyguard is up sets the same flag, so the resume after
		// unlocking skips setup once.
		boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
		if (flag) {//锁屏状态
			spf.putBoolean("ISFROMBACKGROUND", true);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("onresume", "" + spf.getBoolean("ISFROMBACKGROUND", false));
		createPhoneListener();
		// jumptosecond is consumed: reset to false and the main tabs shown once.
		if (spf.getBoolean("jumptosecond", false)) {
			spf.putBoolean("jumptosecond", false);
			
			MainActivity.showTab();
		}

		// When ISFROMBACKGROUND is set, this resume only clears it and leaves the screen as it
		// was.
		if (!spf.getBoolean("ISFROMBACKGROUND", false)) {
			// With no TOKEN the WebView is shown and rebuilt on each such resume, reloading
			// afterUrl.
			if (spf.getString("TOKEN", "").equals("") ) {
				hyWebView.setVisibility(View.VISIBLE);
				setWebView(hyWebView);
			} else {
				// Otherwise the SDK views get the two web activities, a member-card callback that
				// opens MemberDetailActivity with the user's pid, the base URLs, the stored org,
				// user and token with fixed values 103, 10 and true, and a token-invalid callback
				// that refreshes the token. All of this reruns on every resume that reaches this
				// branch.
				AppAccountZoomSdkBaseView.registerHalfDetailWebActivity(AC_Common_Meeting.class);
				AppAccountZoomSdkBaseView.registerDetailWebActivity(AC_Common.class);
				AppAccountZoomSdkBaseView.registerStarfishInterfaceCallBack(new StarfishInterfaceCcallBack() {
					@Override
					public void callbackZoomUsers(Context context, ZoomUsers zoomUsers) {
						if (zoomUsers!=null){
							Intent i = new Intent(context, MemberDetailActivity.class);
							i.putExtra("is_from_chat", false);
							i.putExtra("extra_uuid", zoomUsers.getPid());
							context.startActivity(i);
						}
					}
				});
				UrlZoom.initUrl(Urls.BaseApiUrl,Urls.BaseMailApiUrl,"http://m.meeting.example/");
				ConstantsZoomData.initData(spf.getString("ORGID", ""), spf.getString("USERID", ""), spf.getString("TOKEN", ""), 103, 10, true);
				AppAccountZoomSdkBaseView.registerZoomTokenInvalidCallBack(new ZoomTokenInvalidCallBack() {
					@Override
					public void callbackZoomTokenInvalid(Context context, int error, String msg) {
						Common_Utils.refreshToken(context);
					}
				});
				hyWebView.setVisibility(View.GONE);
				toolbarTitle.setText(R.string.title_zoom);
			}
		} else {
			spf.putBoolean("ISFROMBACKGROUND", false);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setWebView(WebView wv) {
		// 使Webview具有js功能
		WebSettings webSettings = wv.getSettings();
		wv.getSettings().setJavaScriptEnabled(true);// 可用JS
		// 设置此属性，可任意比例缩放
		wv.getSettings().setSupportZoom(true);
		// 让JavaScript自动打开窗口
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setDomStorageEnabled(true);

		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
	
		wv.setWebViewClient(new ReaderWebViewClient());// 页面内的链接交给ReaderWebViewClient处理
		wv.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {   
				   super.onReceivedTitle(view, title);
				   toolbarTitle.setText(title);
			    }
			
			// 记录加载进度
			public void onProgressChanged(WebView view, int progress) {
				Log.e("加载进度", progress + "");
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				Log.i(TAG, "--> onJsPrompt()");
				Log.i(TAG, "------" + url);
				Log.i(TAG, "------" + message);
				Log.i(TAG, "------" + defaultValue + hyWebView.getUrl());
				// The command is read from message, not url. Every prompt is cancelled and returns
				// true, so the page's prompt() gets no value and no dialog appears.
				String _url = message;
				Log.e(TAG, "url = " + _url);
				// The contains checks run in order; user_bindaccount calls isBindMobile and falls
				// through to the shared cancel, and unmatched yxtapp messages are just cancelled.
				if (_url.startsWith("yxtapp")) {
					if (_url.contains("ntv_util:user_login")) {
						Common_Utils.getUserInfo(AC_NativeZoom.this, _url);
						result.cancel();
						return true;
					} else if (_url.contains("ntv_util:user_changeorg")) {
						Common_Utils.getUserOrgInfo(AC_NativeZoom.this, _url);
						result.cancel();
						return true;
					} else if (_url.contains("ntv_util:user_reg")) {
						Common_Utils.getUserAllInfo(AC_NativeZoom.this, _url);
						result.cancel();
						return true;
					} else if (_url.contains("yxtapp:ntv_util:user_bindaccount")) {
						Common_Utils.isBindMobile(AC_NativeZoom.this,_url);
					} 
					result.cancel();
					return true;
				}
				result.cancel();
				return true;
			}

		});
		// Passing null restores the default user agent, so the suffix below goes onto the default
		// rather than stacking onto one from an earlier setWebView call.
		wv.getSettings().setUserAgentString(null);
		Log.e("user_agent", wv.getSettings().getUserAgentString()+" "+spf.getString("ORGID", "")+" galleren/"+App.getLocalVersionCode(getApplicationContext())+";deviceid/"+Utils_DeviceInfo.getUUId(getApplicationContext()));
		// The suffix is ";galleren/<version code>;deviceid/<uuid>", preceded by ";orgid/<ORGID>"
		// when an org is stored; ORGID "42" and version 7 give
		// "...;orgid/42;galleren/7;deviceid/...".
		if (spf.getString("ORGID","").equals("")) {
			Log.e("user_agent", wv.getSettings().getUserAgentString()+";galleren/"+App.getLocalVersionCode(getApplicationContext())+";deviceid/"+Utils_DeviceInfo.getUUId(getApplicationContext()));
			wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString()+";galleren/"+App.getLocalVersionCode(getApplicationContext())+";deviceid/"+Utils_DeviceInfo.getUUId(getApplicationContext()));
		} else {
			Log.e("user_agent", wv.getSettings().getUserAgentString()+";orgid/"+spf.getString("ORGID", "")+";galleren/"+App.getLocalVersionCode(getApplicationContext())+";deviceid/"+Utils_DeviceInfo.getUUId(getApplicationContext()));
			wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString()+";orgid/"+spf.getString("ORGID","")+";galleren/"+App.getLocalVersionCode(getApplicationContext())+";deviceid/"+Utils_DeviceInfo.getUUId(getApplicationContext()));
		}
        wv.loadUrl(afterUrl);
	}
	
	class ReaderWebViewClient extends WebViewClient {  
          
        @Override  
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }  
          
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        	Log.e("ac_native----------", url);
        	spf.putBoolean("jumptosecond", false);
        	startActivity(new Intent(AC_NativeZoom.this,HtmlBackActivity.class).putExtra("webview_url",url));
        	return true;
        }
          
        @Override  
        public void onPageFinished(WebView view, String url) {  
            super.onPageFinished(view, url);
            Log.e("Ac_Nativt页面加载后", url);
            afterUrl = url;
            // After login, while the WebView still shows, onResume is called directly to rerun
            // setup; if a TOKEN is now stored, that branch hides the WebView.
            if (spf.getBoolean("ISLOGIN", false) && hyWebView.getVisibility() == View.VISIBLE) {
            	onResume();
            }
            // On the home page history is cleared so back there reaches onBackPressed's two-press
            // exit, and the tabs show; on any other page the left icon goes back in history and
            // the tabs hide.
            if (url.equals("http://m.meeting.example/#/hhmeeting")) {
            	hyWebView.clearHistory();
            	
            	hideToolbarLeftIcon();
                MainActivity.showTab();
            } else {
            	showToolbarLeftIcon();
                setToolbarLeftIcon(R.drawable.blue_back);
        		setToolbarLeftIconListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (hyWebView.canGoBack()) {
							hyWebView.goBack();
						}
        			}
        		});
        		MainActivity.hideTab();
            }
        }  
          
        @Override  
        public void onPageStarted(WebView view, String url, Bitmap favicon) {  
            super.onPageStarted(view, url, favicon);  
        }  
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "onKeyDown");
		boolean ifBackHandle = false;
		// Back is consumed only when the WebView has history; otherwise super.onKeyDown handles
		// it, and the platform's default back handling leads to onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK && hyWebView.canGoBack()) {
			hyWebView.goBack();
			ifBackHandle = true;
		}
		return ifBackHandle || super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onBackPressed() {
    	Log.e(TAG, "onBackPressed");
        // The two-press exit applies only with no fragment on the back stack. A press at 10000 ms
        // sets firstTime; a second at 11500 passes 12000 > 11500 and exits with double_click_exit
        // set, while one at 12500 only shows the toast again.
        if(getFragmentManager().getBackStackEntryCount() == 0){
        	if(firstTime+2000 > System.currentTimeMillis()){
    			spf.putBoolean("double_click_exit", true);
    			super.onBackPressed(); // 两次按返回键间隔小于2000毫秒时退出程序
    		}else{
    			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
    		}
    		// Updated after every press, exiting or not, so each toast starts a new 2000 ms
    		// window.
    		firstTime = System.currentTimeMillis();
        }else{
        	super.onBackPressed();
        }
    }
}
