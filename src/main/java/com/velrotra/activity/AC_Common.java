/*
 * Hosts a web page in a WebView and turns the page's prompt requests into native actions: starting
 * or joining a meeting through ZoomUtils, opening a member detail screen, opening another page in
 * a new AC_Common or an AC_Common_Meeting, or closing itself. The page URL comes from the
 * launching intent's "url" extra and loads in initData, and a progress dialog stays up until
 * pagefinished dismisses it. Back presses walk the WebView history first; when it is empty, or the
 * page asks for a native screen, the activity sets the shared "jumptosecond" flag and finishes, a
 * flag AC_NativeZoom checks on resume to show its tabs.
 */
package com.velrotra.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.velrotra.R;
import com.velrotra.util.URLUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import us.zoom.util.ZoomUtils;

public class AC_Common extends BaseWebViewActivity {

	private ProgressDialog loadProgressDialog;

	/**
	 * Holds this activity so dealBackEvent can pass it to finishActivity.
	 */
	private AC_Common instance;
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
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("AC_Common", "onResume");
		// The toolbar back icon is wired again on every resume and goes through dealBackEvent, the
		// same path as img_back and the hardware back key.
		showToolbarLeftIcon(true);
        setToolbarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("back", "-------");
                dealBackEvent();

            }
        });
		// ISFROMACCOMMON is consumed once: if it is set when this screen comes back to the front,
		// it is cleared, jumptosecond is set and the activity closes at once.
		if (spf.getBoolean("ISFROMACCOMMON", false)) {
			spf.putBoolean("jumptosecond", true);
			spf.putBoolean("ISFROMACCOMMON", false);
			finish();
		}
	}

	@Override
	public void destroy() {

	}

	private void initData() {

		instance = this;
		url = getIntent().getStringExtra("url");
		Log.e("AC_Common", url);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dealBackEvent();
			}
		});

		webView.loadUrl(url);
		// The dialog is shown right after loadUrl starts and is dismissed in pagefinished;
		// touching outside it does not cancel it.
		loadProgressDialog = new ProgressDialog(this);
		loadProgressDialog.setMessage("正在加载中...");
		loadProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.loading));
		loadProgressDialog.setCanceledOnTouchOutside(false);
		loadProgressDialog.show();
	}

	@Override
	public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		Log.e("Ac_common", url + "----" + message);
		// Dispatches on the prefix of url; each data-carrying branch parses the query with
		// URLUtils.URLParseParam3, reads its "param" entry as JSON and takes fixed keys from it. A
		// parse error or a missing key is caught, logged and the request dropped.
		if (url.startsWith("yxtapp:ntv_util:meeting_start")) {
			try {
				final Map<String, String> map = new HashMap<String, String>();
				map.clear();
				map.putAll(URLUtils.URLParseParam3(url));
				JSONObject jsonInfo = new JSONObject(map.get("param"));
				String displayname = jsonInfo.getString("displayname");
				String meetingid = jsonInfo.getString("meetingid");
				String usertoken = jsonInfo.getString("usertoken");
				// A trailing space is added to displayname before it reaches ZoomUtils; starting
				// needs usertoken, joining does not.
				ZoomUtils.startMeeting(AC_Common.this, loadingDialog, usertoken, meetingid, displayname + " ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith("yxtapp:ntv_util:meeting_join")) {
			try {
				final Map<String, String> map = new HashMap<String, String>();
				map.clear();
				map.putAll(URLUtils.URLParseParam3(url));
				JSONObject jsonInfo = new JSONObject(map.get("param"));
				String displayname = jsonInfo.getString("displayname");
				String meetingid = jsonInfo.getString("meetingid");
				ZoomUtils.joinMeeting(AC_Common.this, loadingDialog, meetingid, displayname + " ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith("yxtapp:ntv_util:chat_openvcard")) {
			try {
				final Map<String, String> map = new HashMap<String, String>();
				map.clear();
				map.putAll(URLUtils.URLParseParam3(url));
				JSONObject jsonInfo = new JSONObject(map.get("param"));
				// The JSON key is "useid"; its value goes to MemberDetailActivity as extra_uuid
				// with is_from_chat false.
				String UUID = jsonInfo.getString("useid");
				Log.e("uuid", UUID);
				Intent i = new Intent(AC_Common.this, MemberDetailActivity.class);
				i.putExtra("is_from_chat", false);
				i.putExtra("extra_uuid", UUID);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith("yxtapp:ntv_util:open_native")) {
			// open_native and user_bindaccount both close this page with jumptosecond set,
			// returning to the screen beneath.
			spf.putBoolean("jumptosecond", true);
			finish();
		} else if (url.startsWith("yxtapp:ntv_util:user_bindaccount")) {
			spf.putBoolean("jumptosecond", true);
			finish();
		} else if (url.startsWith("yxtapp:ntv_util:open_h5")) {
			try {
				final Map<String, String> map = new HashMap<String, String>();
				map.clear();
				map.putAll(URLUtils.URLParseParam3(url));
				JSONObject jsonInfo = new JSONObject(map.get("param"));
				String openUrl = jsonInfo.getString("url");
				String target = jsonInfo.getString("target");
				// "_blank" opens the URL in a new full AC_Common and "modal" in AC_Common_Meeting;
				// any other target does nothing. This activity stays open underneath in both
				// cases.
				if (target.equals("_blank")) {
					Intent intent = new Intent(AC_Common.this, AC_Common.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", openUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (target.equals("modal")) {
					Intent intent = new Intent(AC_Common.this, AC_Common_Meeting.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", openUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OverrideUrlLoading(WebView view, String url) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key is consumed and returns true; all other keys return false without
		// reaching super.
		boolean ifBackHandle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dealBackEvent();
			ifBackHandle = true;
		}
		return ifBackHandle;
	}

	@Override
	public void pagefinished(WebView view, String url) {
		Log.e("Ac_common;", url);
		loadProgressDialog.dismiss();
		showToolbarLeftIcon(true);
		// On the create-meeting page pull-to-refresh is turned off and history cleared, so back
		// from there skips earlier pages and takes the closing branch of dealBackEvent.
		if (url.contains("http://m.meeting.example/x/#/huihui/createmeeting")) {
			mPullRefreshWebView.setPullToRefreshEnabled(false);
			webView.clearHistory();
		}
	}

	private void dealBackEvent() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			spf.putBoolean("jumptosecond", true);
			finishActivity(instance);
		}
	}

}
