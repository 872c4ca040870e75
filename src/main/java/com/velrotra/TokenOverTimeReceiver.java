/*
 * Renews the login token when an ACTION_SEND broadcast arrives. It posts the stored token, user
 * id, device id and client key to global/autologin. A successful response is written back to
 * shared preferences and the login is refreshed elsewhere, while a loginFailed error clears the
 * stored session. onReceive sets mContext, spf and deviceId before calling updateToken, and the
 * response callbacks read those same fields later.
 */
package com.velrotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.Utils_DeviceInfo;

import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.PrefConfig;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

//收到广播就调刷新token接口并重新初始化UserAgent
public class TokenOverTimeReceiver extends BroadcastReceiver {
	public static final String ACTION_SEND = "ACTION_SEND";
	private static final String TAG = TokenOverTimeReceiver.class.getName();

	private String result;
	private String username;
	private String password;

	private String deviceId;

	private WebView updateWebView;

	/**
	 * Kept from the latest broadcast so the response callback can pass it to Common_Utils.getUser
	 * after onReceive has returned.
	 */
	private Context mContext;
	private SharedPreferencesUtil spf;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		mContext=context;

		// Any other action is ignored, leaving fields from an earlier broadcast unchanged.
		if (ACTION_SEND.equals(action)) {
			spf= new SharedPreferencesUtil(context);

			deviceId = Utils_DeviceInfo.getUUId(context);


			Log.i("SendReceiver", "send a message");

			Log.e("刷新前token----", spf.getString("TOKEN", "").equals("") ? "empty" : "present");

			// Reads spf and deviceId, so both must be assigned before this call.
			updateToken();


			// initWebView
			updateWebView = new WebView(context);
			final WebSettings webSettings = updateWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			// With no stored ORGID the orgid segment is left out, giving "<default
			// UA>;galleren/<versionCode>;deviceid/<uuid>". Otherwise ";orgid/<ORGID>" is placed
			// before the galleren segment.
			if (spf.getString("ORGID", "").equals("")) {
				Log.e("user_agent",updateWebView.getSettings().getUserAgentString()+";galleren/"+App.getLocalVersionCode(context)+";deviceid/"+Utils_DeviceInfo.getUUId(context));
				updateWebView.getSettings().setUserAgentString(
						updateWebView.getSettings().getUserAgentString()+";galleren/"+App.getLocalVersionCode(context)+";deviceid/"+Utils_DeviceInfo.getUUId(context));
			} else {
				Log.e("user_agent",updateWebView.getSettings().getUserAgentString()+";orgid/"+spf.getString("ORGID", "")+";galleren/"+App.getLocalVersionCode(context)+";deviceid/"+Utils_DeviceInfo.getUUId(context));
				updateWebView.getSettings().setUserAgentString(
						updateWebView.getSettings().getUserAgentString()+";orgid/"+spf.getString("ORGID", "")+";galleren/"+App.getLocalVersionCode(context)+";deviceid/"+Utils_DeviceInfo.getUUId(context));
			}
			webSettings.setDomStorageEnabled(true); // 设置使用够用的localStorage
			webSettings.setAppCacheEnabled(true);
			webSettings.setAllowFileAccess(true);
			updateWebView.destroy();
			updateWebView = null;

		}
	}

	private void updateToken() {
		// Headers carry the current token plus fixed Source and Sourcetype codes; an empty string
		// is sent when no token is stored.
		HashMap<String, String> mapheaders = new HashMap<>();
		mapheaders.put("Token", spf.getString("TOKEN", ""));
		mapheaders.put("Source", "103");
		mapheaders.put("Sourcetype", "10");

		// Missing preferences go out as empty strings.
		HashMap<String, Object> paramsEntity = new HashMap<>();
		paramsEntity.put("token", spf.getString("TOKEN", ""));
		paramsEntity.put("userId", spf.getString("USERID", ""));
		paramsEntity.put("deviceId", deviceId);
		paramsEntity.put("clientKey", spf.getString("CLIENTKEY", ""));

		HttpUtil.postAndHeadersEntity(Urls.BaseApiUrl, "global/autologin", mapheaders, paramsEntity, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.e(TAG, "updateToken--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
				// The body's error value is parsed as JSON a second time, so it must itself be an
				// object or JSON text. A null or non-JSON body throws, the exception is ignored,
				// and preferences stay untouched.
				try {
					String error = (new JSONObject(responseString)).getString("error");
					if ((new JSONObject(error)).getString("key").equals("apis.orguser.error.loginFailed")) {

						// Only the loginFailed key clears the session, and CLIENTKEY is kept even
						// then; other errors leave the stored token as it was.
						spf.putString("TOKEN", "");
						spf.putString("USERID", "");
						spf.putString("ORGID", "");
						spf.putBoolean("ISLOGIN", false);
					}

				} catch (Exception e) {

				}


			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {

				Log.e(TAG, "updateToken--AC_NativeZoom-onSuccess-statusCode--: " + statusCode);
				// Only a status equal to Urls.OK with a non-null body is processed; anything else
				// ends after the status log.
				if (statusCode == Urls.OK) {
					if (responseString != null) {
						try {
							Log.e("刷新token返回数据：", "received");

							JSONObject jsonObject = new JSONObject(responseString);
							// optString yields "" for a missing key, so TOKEN, USERID and ORGID
							// are overwritten with empty text when the response omits them.
							String userid = jsonObject.optString("userId");
							String orgid = jsonObject.optString("orgId");
							String token = jsonObject.optString("token");
							String clientKey = jsonObject.optString("clientKey");

							spf.putString("TOKEN",token);
							spf.putString("USERID",userid);
							spf.putString("ORGID",orgid);

							// optString turns a JSON null into the text "null", so both that and
							// "" are rejected and the previously stored client key is kept.
							if (null!=clientKey && !clientKey.equals("null") && !clientKey.equals("") ){
								spf.putString("CLIENTKEY", clientKey);
							}

							Log.e("刷新后token-----", token.equals("") ? "empty" : "present");

							spf.putBoolean("ISINDEXLASTTOKEN", true);
							spf.putBoolean("ISCOURSELASTTOKEN", true);
							spf.putBoolean("ISMYINFOLASTTOKEN",true);

							//记录刷新的时间
							long passTime=System.currentTimeMillis();
							// Refresh time in milliseconds since the epoch.
							spf.putLong("TOKENPASSTIME",passTime);

							// The owner id is reset to -1, and remember_token reads back the token
							// saved above, so it matches token before RESTClient signs in again.
							PrefConfig.setLong("last_owern_id", -1L);
							PrefConfig.setString("remember_token", spf.getString("TOKEN", ""));

							RESTClient.getInstance().signIn(true, null);

							// Uses the context stored in onReceive, since the callback has none of
							// its own.
							Common_Utils.getUser(mContext, token, userid, orgid);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}


			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}
}
