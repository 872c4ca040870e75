/*
 * Shows a web page in a WebView pushed down from the top by a 150 dp margin plus 150 dp of top
 * padding, and is registered by AC_NativeZoom as the half-detail page that AC_Common opens for
 * "modal" targets. Its prompt handler knows two commands: open_h5 with target "_blank" swaps this
 * screen for a full AC_Common, and open_native closes it. Back presses, the toolbar icon and any
 * touch the activity itself receives close it with "jumptosecond" set, except that back first
 * steps through WebView history.
 */
package com.velrotra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.privalio.common.util.DisplayUtil;
import com.velrotra.util.URLUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AC_Common_Meeting extends BaseWebViewActivity {
	
	private AC_Common_Meeting instance;
    /**
     * Both stay empty strings when the intent has no matching key.
     */
    String pmi = "";
    String zoomToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Extras are read on every create, recreation included.
        {
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.containsKey("pmi")) {
                pmi = mBundle.getString("pmi");
            }
            if (mBundle.containsKey("zoomToken")) {
                zoomToken = mBundle.getString("zoomToken");
            }
        }
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPullRefreshWebView.getLayoutParams();
		layoutParams.topMargin = DisplayUtil.dip2px(AC_Common_Meeting.this, 150);
		mPullRefreshWebView.setPadding(0, DisplayUtil.dip2px(AC_Common_Meeting.this, 150), 0, 0);
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("AC_Common_Meeting", "onResume");
		// Toolbar and left icon start hidden on each resume; pagefinished may show them again.
		hideToolBar();
		hideToolbarLeftIcon();
	}
	
	@Override
	public void destroy() {
		
	}
	
	private void initData(){
		instance = this;
		url = getIntent().getStringExtra("url");
		webView.loadUrl(url);
	}

	
	@Override
	public void JsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		Log.e("Ac_common_meeting", url + "----" + message);
		if (url.startsWith("yxtapp:ntv_util:open_h5")) {
			try {
				final Map<String, String> map = new HashMap<String, String>();
				map.clear();
				map.putAll(URLUtils.URLParseParam3(url));
				JSONObject jsonInfo = new JSONObject(map.get("param"));
				String openUrl = jsonInfo.getString("url");
				String target = jsonInfo.getString("target");
				// Targets other than "_blank" are ignored.
				if (target.equals("_blank")) {
					Intent intent = new Intent(AC_Common_Meeting.this,
							AC_Common.class);
					Bundle bundle = new Bundle();
					// jumptosecond is cleared before the swap so AC_NativeZoom's resume check does
					// not show its tabs; this screen then finishes, leaving the new AC_Common in
					// its place.
					spf.putBoolean("jumptosecond", false);
					bundle.putString("url", openUrl);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith("yxtapp:ntv_util:open_native")) {
			spf.putBoolean("jumptosecond", true);
			finish();
		}
	}
	
	@Override
	public void OverrideUrlLoading(WebView view, String url) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back runs dealBackEvent and the key still goes on to super.onKeyDown, unlike AC_Common,
		// which consumes it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dealBackEvent();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void pagefinished(WebView view, String url) {
		// Only the exact update URL (equals, not contains) keeps the toolbar hidden; on any other
		// page the toolbar and icon return, and the icon closes this screen with jumptosecond set
		// instead of going back in history.
		if (url.equals("http://m.meeting.example/x/#/huihui/update")) {
			hideToolBar();
			hideToolbarLeftIcon();
		} else {
			showToolBar();
			showToolbarLeftIcon(true);
			setToolbarLeftIconListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					spf.putBoolean("jumptosecond", true);
					finish();
				}
			});
		}
	}
	
	private void dealBackEvent(){
		if (webView.canGoBack()) {
			webView.goBack();
		}else{
			spf.putBoolean("jumptosecond", true);
			finishActivity(instance);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs only for touches no view consumed, such as a tap outside the WebView, and each one
		// closes this screen.
		spf.putBoolean("jumptosecond", true);
		finish();
		return super.onTouchEvent(event);
	}


}
