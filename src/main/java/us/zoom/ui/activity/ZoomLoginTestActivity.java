/*
 * Logs a user in through a web page in a WebView and turns the page's yxtapp-scheme navigations
 * into native session setup. onCreate configures the WebView, sets a user agent that carries the
 * app version code and a device id, and loads the login route of HostUrl. shouldOverrideUrlLoading
 * passes login and org-change URLs to getUserOrgInfo. getUserOrgInfo reads a JSON param value,
 * stores the ids and token through ConstantsZoomData.initData, starts MainActivity and adds the
 * org id to the user agent. The static Source value decides both whether login URLs are acted on
 * and which JSON key spelling is read.
 */
package us.zoom.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lecai.zoomurl.ConstantsZoomData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import us.zoom.sdkexample.MainActivity;
import us.zoom.sdkexample.R;
import us.zoom.util.ZoomURLUtils;

/**
 * activity_zoom_weview_login_base
 */

public class ZoomLoginTestActivity extends BaseZoomActivity {

    private final String TAG = "TAG";
    public PullToRefreshWebView mPullRefreshWebView;
    public WebView webView;
    /**
     * Kept so later user-agent updates append tags to the WebView's default string, not to an
     * already tagged one.
     */
    private String mBaseUserAgent;
    public static final String HostUrl = "http://m2.elearning.example/";
    /**
     * Shared static state. At 503, login URLs call getUserOrgInfo and the camelCase keys orgId and
     * userId are read. At 103, only org-change URLs call it and the lowercase keys are read.
     */
    public static int Source = 503;//默认是503，也可能是103
    /**
     * Passed unchanged into ConstantsZoomData.initData.
     */
    public static int Sourcetype = 50;//默认是50

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zoom_weview_login_base);
        if (savedInstanceState == null) {
            //此处可获得启动此activity时候带有的数据
            Bundle mBundle = getIntent().getExtras();
        }
        // onResume runs after this and shows the icon again, so the icon ends up visible.
        hideToolBarLeftIcon();
        setTitle("登陆");
        mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pulltorefreshview);
        mPullRefreshWebView.setRefreshing(true);
        webView = mPullRefreshWebView.getRefreshableView();
        //下面两行代码放在WebView加载代码webView.loadUrl之前
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        //webview加入OpenWindow权限
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        //file同源问题
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        //设置webView的事件监听
        webView.setWebViewClient(new WebViewClient() {

            //重写shouldOverrideUrlLoading，让其返回值为true
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "--> shouldOverrideUrlLoading---url--: " + url);
                //拦截yxtapp协议：切换机构或登录时读取用户信息
                if (url.startsWith("yxtapp")) {
                    // Logout URLs are consumed with no action. Org-change URLs always call
                    // getUserOrgInfo; login URLs call it only when Source is 503.
                    if (url.contains("ntv_util:user_logout")) {
                    } else if (url.contains("ntv_util:user_changeorg")) {
                        getUserOrgInfo(url);
                    } else {
                        if (url.contains("yxtapp:ntv_util:user_logout")) {
                        } else {
                            if (url.contains("yxtapp:ntv_util:user_login")) {
                                if (Source == 503)
                                    getUserOrgInfo(url);
                            }
                        }
                    }
                }
                // Returning true for every URL, yxtapp or not, stops the WebView from loading any
                // navigation by itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url.equals(HostUrl + "#/index")) {
                }
            }
        });
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                Log.i(TAG, "--> onJsPrompt()");

                // 如果方法返回true,那么android将会屏蔽此次调用，也就无法触发javascript的prompt对话框
                // 如果方法返回false，那么android认为你并没有屏蔽此次调用，因此它会
                // 弹出javascript的prompt对话框

                Log.i(TAG, "------" + url);
                Log.i(TAG, "------" + message);
                Log.e(TAG,"---onJsPrompt-url-: "+message);
                // cancel() makes the page's prompt() return null at once, so no dialog appears and
                // the script does not wait.
                result.cancel();
                return true;
            }
        };

        webView.setWebChromeClient(wvcc);
        mBaseUserAgent = webView.getSettings().getUserAgentString();
        // The first user agent has an empty orgid tag; getUserOrgInfo rebuilds the string with the
        // org id once a login or org change arrives.
        webView.getSettings().setUserAgentString(mBaseUserAgent + ";orgid/" + ";galleren/" + getLocalVersionCode(getApplicationContext()) + ";deviceid/" + getUUId(getApplicationContext()));
        webView.loadUrl(HostUrl + "#/login");
    }

    /**
     * Expects a URL whose query, parsed by ZoomURLUtils.URLParseParam3, has a param entry holding
     * a JSON object. optString returns an empty string for absent keys, so missing ids reach
     * initData as empty strings. Malformed JSON is caught and printed, and nothing starts in that
     * case.
     */
    public void getUserOrgInfo(String url) {
        Map<String, String> params = new HashMap<>();
        Map<String, String> urlParams = ZoomURLUtils.URLParseParam3(url);
        try {
            JSONObject JsonInfo = new JSONObject(urlParams.get("param"));
            String token = JsonInfo.optString("token");
            String code = JsonInfo.optString("code");
            String clientKey = JsonInfo.optString("clientKey");
            String roleId = JsonInfo.optString("roleId");
            // Source 103 payloads spell the id keys in lowercase and others in camelCase; both
            // branches then take the same steps.
            if (Source == 103) {
                String orgID = JsonInfo.optString("orgid");
                String userID = JsonInfo.optString("userid");
                ConstantsZoomData.initData(orgID, userID, token, Source, Sourcetype,true);
                // MainActivity is started without finishing this screen, so the WebView stays
                // behind it.
                startActivity(new Intent(this, MainActivity.class));//启动登陆
                //更新浏览器useragent参数
                webView.getSettings().setUserAgentString(mBaseUserAgent + ";orgid/" + orgID + ";galleren/" + getLocalVersionCode(getApplicationContext()) + ";deviceid/" + getUUId(getApplicationContext()));

            } else {
                String orgID = JsonInfo.optString("orgId");
                String userID = JsonInfo.optString("userId");
                ConstantsZoomData.initData(orgID, userID, token, Source, Sourcetype,true);
                startActivity(new Intent(this, MainActivity.class));//启动登陆
                //更新浏览器useragent参数
                webView.getSettings().setUserAgentString(mBaseUserAgent + ";orgid/" + orgID + ";galleren/" + getLocalVersionCode(getApplicationContext()) + ";deviceid/" + getUUId(getApplicationContext()));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getLocalVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Hashes three device values into a UUID. The ANDROID_ID hash fills the high 64 bits; the
     * device-id hash shifted left 32 and combined with the SIM-serial hash fills the low 64 bits.
     * Concatenating with "" turns a null into "null", so absent values still hash. The
     * TelephonyManager calls need phone-state permission and throw SecurityException without it.
     */
    public static String getUUId(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uniqueId = deviceUuid.toString();
        // The result is "103" followed by the 36-character UUID text with its four dashes turned
        // into underscores, 39 characters in all.
        uniqueId = "103" + uniqueId;
        return uniqueId.replace("-", "_");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showToolBarLeftIcon(true);
        // Each resume re-registers the toolbar back icon, which only finishes this screen.
        setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZoomLoginTestActivity.this.finish();
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_start_meeting) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes the login screen and returns true to consume the key.
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
