/*
 * Hosts a web page named by the "webview_url" extra and closes itself when the page reaches
 * certain routes, setting preference flags before each close. Back presses, from the toolbar icon
 * or the hardware key, walk the web history and finish once there is no earlier page. Page prompts
 * carrying app commands can close the screen or open the meeting-name screen. Location events from
 * the event bus become a JSON payload handed to the page's bridge callback through a javascript:
 * URL.
 */
package com.velrotra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import cn.yxt.app.library_map.location.event.BN_Location;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.util.URLUtils;
import com.velrotra.util.Utils_Dialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import us.zoom.ui.activity.ZoomSetMeetingNameActivity;

public class HtmlBackActivity extends BaseWebViewActivity {

    private final String TAG = HtmlBackActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the base class for event-bus delivery, which onEventMainThread relies on for
        // location results.
        setNeedEventBus(true);
        Log.e("WEBVIEW_URL:", getIntent().getStringExtra("webview_url"));
        webView.loadUrl(getIntent().getStringExtra("webview_url"));
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On a didi route the history is cleared and the screen closes with jumptosecond
                // set, without waiting for the back-stack check below.
                if (webView.getUrl().contains("#/didi")) {
                    webView.clearHistory();
                    spf.putBoolean("jumptosecond", true);
                    finishActivity(HtmlBackActivity.this);
                }
                // Otherwise the icon steps back through web history and closes the screen only
                // when there is no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    spf.putBoolean("jumptosecond", true);
                    finishActivity(HtmlBackActivity.this);
                }

            }
        });

    }

    /**
     * Mirrors the toolbar back icon for the hardware key; every back press returns true so the
     * system never handles it, and all other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.getUrl().contains("#/didi")) {
                webView.clearHistory();
                spf.putBoolean("jumptosecond", true);
                finishActivity(this);
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                spf.putBoolean("jumptosecond", true);
                finishActivity(this);
            }
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {

    }

    /**
     * Runs after each page load; the first three route checks use exact string equality, so a
     * route with an extra slash or query string does not match.
     */
    @Override
    public void pagefinished(WebView view, String url) {
        Log.e("HtmlActivity:", url);
        // Reaching the org page closes the screen and also records ISFROMCREATESTUDYPLAN in
        // preferences.
        if (url.equals("http://m.yxt.com/#/org")) {
            spf.putBoolean("jumptosecond", true);
            spf.putBoolean("ISFROMCREATESTUDYPLAN", true);
            finishActivity(this);
        }
        if (url.equals("http://m.yxt.com/#/org/studyplan")) {
            spf.putBoolean("jumptosecond", true);
            finishActivity(this);
        }

        // Only an instance opened by the bind-now button below carries the ISFROMBINDMOBILE extra,
        // so only it closes on the my page, passing the same flag on through preferences.
        if (url.equals("http://m.yxt.com/#/my") &&
                getIntent().getBooleanExtra("ISFROMBINDMOBILE", false)) {
            spf.putBoolean("jumptosecond", true);
            spf.putBoolean("ISFROMBINDMOBILE", true);
            finishActivity(this);
        }

        // The didi route with a positive stored balance shows the left icon; when the mobile
        // number is not validated it also stops here with a two-button prompt.
        if (url.startsWith("http://m.yxt.com/x/#/didi") && spf.getFloat("didiRealBalance", 0) > 0) {
            showToolbarLeftIcon();
            if (!spf.getBoolean("isMobileValidated", false)) {

                // Talk later just closes; bind now opens a fresh instance of this screen on the
                // security/mobile page marked ISFROMBINDMOBILE, so the my-page check above closes
                // that instance later, then closes this one with jumptosecond set to false.
                Utils_Dialog.showPromptDialog(HtmlBackActivity.this,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                spf.putBoolean("jumptosecond", true);
                                finishActivity(HtmlBackActivity.this);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                spf.putBoolean("jumptosecond", false);
                                //跳转绑定手机界面
                                startActivity(new Intent(HtmlBackActivity.this, HtmlBackActivity.class)
                                        .putExtra("webview_url", "http://m.yxt.com/#/my/setting/security/mobile")
                                        .putExtra("ISFROMBINDMOBILE", true));
                                finishActivity(HtmlBackActivity.this);
                            }
                        },
                        getString(R.string.talk_later),
                        getString(R.string.bind_now),
                        getString(R.string.didi_tips));
                // Returning skips the daily-sales toolbar setup below.
                return;
            }
        }
        // Daily-sales pages get a more menu instead of sharing; clicks reach this activity as
        // listener with the tag more.
        if (url.contains("http://m.yxt.com/#/sales/daily/")) {
            Log.e(TAG, "everydayKng：" + url);
            notShowShareBtn = true;
            showToolbarRightIcon();
            setToolbarRightIcon(R.drawable.menu_more);
            setToolbarRightIconTag("more");
            setToolbarRightIconListener(this);
        }
    }

    /**
     * Matches app commands against the url argument of a page prompt; anything matching neither
     * prefix is ignored.
     */
    @Override
    public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Log.e("HtmlBackActivity", url + "----" + message);
        if (url.startsWith("yxtapp:ntv_util:open_native")) {
            spf.putBoolean("jumptosecond", true);
            spf.putBoolean("ISFROMACCOMMON", true);
            // Sets jumptosecond and ISFROMACCOMMON, then uses finish() directly rather than
            // finishActivity.
            finish();
        } else if (url.startsWith("yxtapp:ntv_util:meeting_openedit")) {
            try {
                Map<String, String> param = new HashMap<String, String>();
                // The command's query is parsed into a map whose param entry must hold a JSON
                // object; optString yields an empty meetingid when the key is absent.
                param = URLUtils.URLParseParam3(url);
                JSONObject json = new JSONObject(param.get("param"));
                String meetingid = json.optString("meetingid");
                Intent intent = new Intent(this, ZoomSetMeetingNameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("roomId", meetingid);
                bundle.putString("name", "");
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every link loads in this same WebView, so navigation stays inside the screen and builds the
     * history that back presses walk.
     */
    @Override
    public void OverrideUrlLoading(WebView view, String url) {
        Log.e("htmlBack:", url);
        view.loadUrl(url);
    }

    /**
     * Pairs with onPause to report this screen's visible span to the analytics agent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("HtmlBackActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("HtmlBackActivity");

    }

    /**
     * Main-thread event-bus handler for location results; it forwards the fields to the page
     * through callbackLocation.
     */
    public void onEventMainThread(BN_Location location) {
        callbackLocation(location.getLatitude(), location.getLongitude(),
                location.getCity(), location.getAddress());
    }

    private void callbackLocation(double latitude, double longitude, String city,
                                  List<String> addresstemp) {
        Log.w(TAG, "--> callbackLocation() longitude = " + longitude + ", latitude = " + latitude);
        // Builds the getlocation plugin reply: %f prints coordinates with six decimals, so 31.2
        // becomes 31.200000, speed and accuracy are fixed at 0, and the address array body comes
        // from getAddress.
        String param = String.format("{\"pluginname\":\"getlocation\"," +
                "\"tagname\":\"\"," +
                "\"param\":" +
                "{\"latitude\":%f," +
                "\"longitude\":%f," +
                "\"speed\":0," +
                "\"accuracy\":0," +
                "\"city\":\"%s\"," +
                "\"address\":" +
                "[%s]}" + "}", latitude, longitude, city, getAddress(addresstemp));

        Log.w(TAG, "param = " + param);
        try {
            // URL-encoding turns double and single quotes into %22 and %27, so the payload does
            // not end the single-quoted JS string early; the page has to decode it, and spaces
            // arrive as +.
            param = URLEncoder.encode(param, "UTF-8");
            webView.loadUrl("javascript:window.y_bridge_public.ntvCB('" + param + "')");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns entries split on @# into comma-separated JSON objects. Example: ["Cafe@#Main
     * St@#31.2@#121.4@#food", "Park"] gives a full object, then one with only displayname Park;
     * entries with any other part count give all-empty fields. An empty list returns an empty
     * string, so the caller emits [].
     */
    private String getAddress(List<String> addresstemp) {
        String address = "";
        StringBuffer sbuf = new StringBuffer("");
        String tmp = "";
        for (Iterator iterator = addresstemp.iterator(); iterator.hasNext(); ) {
            String stringTmp = (String) iterator.next();
            String[] splitTmp = stringTmp.split("@#");
            if (splitTmp.length == 5) {
                sbuf.append(String.format("{\"displayname\":\"%s\"," +
                                "\"address\":\"%s\"," +
                                "\"lat\":\"%s\"," +
                                "\"lng\":\"%s\"," +
                                "\"category\":\"%s\"},",
                        splitTmp[0],
                        splitTmp[1],
                        splitTmp[2],
                        splitTmp[3],
                        splitTmp[4]));
            } else if (splitTmp.length == 1) {
                sbuf.append(String.format("{\"displayname\":\"%s\"," +
                                "\"address\":\"%s\"," +
                                "\"lat\":\"%s\"," +
                                "\"lng\":\"%s\"," +
                                "\"category\":\"%s\"},",
                        splitTmp[0],
                        "",
                        "",
                        "",
                        ""));
            } else {
                sbuf.append(String.format("{\"displayname\":\"%s\"," +
                                "\"address\":\"%s\"," +
                                "\"lat\":\"%s\"," +
                                "\"lng\":\"%s\"," +
                                "\"category\":\"%s\"},",
                        "",
                        "",
                        "",
                        "",
                        ""));
            }
        }
        // drop the trailing comma
        if (sbuf.length() > 0) {
            tmp = sbuf.substring(0, sbuf.length() - 1);
            address += tmp;
        }
        return address;
    }


}
