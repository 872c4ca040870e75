/*
 * Implements the "my" tab screen, which shows one of two views depending on the stored ISLOGIN
 * preference. When that flag is off, a WebView loads the account page, and that page reports
 * login, registration and organisation changes through JavaScript prompt messages. When the flag
 * is on, native views are filled from three independent HTTP requests: profile, item counts and
 * study history. Each of these requests reads the token and IDs saved in preferences. Rows, tiles
 * and page links open other activities, and each of these paths resets the jumptosecond preference
 * first. refreshMyInfo consumes that flag and ISMYINFOLASTTOKEN to show the main tab bar. A
 * delayed refresh after a page finishes loading switches the screen from the web view to the
 * native views once the login flag is set.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.activity.adapter.StudyHistoryAdapter;
import com.velrotra.entity.MyinfoModule;
import com.velrotra.entity.StudyHistory;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.ImageLoadUtil;
import com.velrotra.util.Utils_DeviceInfo;
import com.velrotra.widget.CircleImageView;
import com.velrotra.widget.HorizontaListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields used here but not declared, such as spf, toolbar and toolbarTitle, come from
 * BaseActivity. The views register this activity as their click listener, so the base class
 * handles clicks and this class extends that handling.
 */
@SuppressLint({"InlinedApi", "ResourceAsColor", "NewApi"}) public class MyHomeActivity
    extends BaseActivity {
    private final String TAG = MyHomeActivity.class.getSimpleName();
    private WebView mMyInfoWebView;
    // Static, so the time of the last back press survives activity re-creation for as long as the
    // process lives. It starts at 0, so the first press in a process always falls outside the exit
    // window.
    private static long firstTime;
    // Restored from the "headImagePath" key of the saved state bundle in onCreate.
    private String filePath;
    private File tempFile;
    private MyinfoModule myinfoModule;
    // This one list backs the history adapter, and the item click listener indexes into it by
    // position, so the adapter and the listener must keep seeing the same list instance.
    private List<StudyHistory> mStudyHistoryList;
    private StudyHistoryAdapter mStudyHistoryAdapter;
    private HorizontaListView mHorizontaListView;
    ConcurrentHashMap<Long, Bundle> mCMap = new ConcurrentHashMap<Long, Bundle>();
    // Created during construction on the main thread, so posted runnables run on the UI thread and
    // may touch views. onPause clears everything pending on it.
    private final Handler mRefreshHandler = new Handler();
    // The WebView's own user agent, captured once. setWebView runs on every resume while logged
    // out, and building from this base stops the app suffix from being appended again on each
    // call.
    private String mBaseUserAgent;

    private TextView tv_name, tv_account, tv_lever, tv_point, tv_course, tv_upload,
        tv_favoreite;

    //点击事件
    private LinearLayout ll_course, ll_collection,ll_upload;
    // Every row and tile is routed to onClick, which picks the destination by view ID.
    private RelativeLayout rel_info,rel_download,rel_studyHis,rel_mypoint,rel_myAccount,rel_setting;

    private CircleImageView im_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run right after setContentView, because the item listener below needs
        // mHorizontaListView to be already bound.
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        initView();
        myinfoModule = new MyinfoModule();
        mStudyHistoryList = new ArrayList<>();
        mHorizontaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(MyHomeActivity.this,"click:"+position,Toast.LENGTH_SHORT).show();
                // The flag is cleared before leaving so that coming back does not make
                // refreshMyInfo show the tab bar.
                spf.putBoolean("jumptosecond",false);
                // Type 0 opens the orgcourses route with the knowledge ID followed by one "+". Any
                // other type opens the courses route followed by "+++". For example, ID "k1" with
                // type 0 gives ".../orgcourses/k1+".
                if (mStudyHistoryList.get(position).getDistributeSourceType()==0){
                    startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                        "myinfo_load_url", "http://m.elearn.example/#/orgcourses/" + mStudyHistoryList.get(position).getKnowledgeID() + "+"));
                }else{
                    startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class)
                        .putExtra("myinfo_load_url", "http://m.elearn.example/#/courses/" + mStudyHistoryList.get(position).getKnowledgeID() + "+++"));
                }
            }
        });

        // Only a re-created activity has this bundle, so on a fresh start filePath stays null.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("headImagePath");
        }
    }

    @Override public void onResume() {
        super.onResume();
        // The analytics agent times the session and this page. Both calls are matched by the pause
        // and page-end calls in onPause.
        MobclickAgent.onResume(this);  //统计时长
        MobclickAgent.onPageStart("MyInfoActivity"); //统计页面
        Log.e(TAG, "是否登录： " + spf.getBoolean("ISLOGIN", false));

        // Stale history from the previous visit is dropped before the new request. getStudyHistory
        // also clears the list before it refills it.
        mStudyHistoryList.clear();
        Log.e(TAG, "onResume");
        // Runs whether or not the user is logged in, so the requests go out even with an empty
        // stored token.
        refreshMyInfo();
        if (!spf.getBoolean("ISLOGIN", false)) { //未登录时显示网页，登录后显示本地页面
            toolbar.setVisibility(View.VISIBLE);
            mMyInfoWebView.setVisibility(View.VISIBLE);
            // Re-applied on each resume while logged out, so the user agent and the page version
            // parameter pick up the latest stored ORGID and H5_VERSION.
            setWebView(mMyInfoWebView);
        } else {
            toolbar.setVisibility(View.GONE);
            mMyInfoWebView.setVisibility(View.GONE);
        }
    }

    /** Fetches the profile, counts and study history, and shows the tab bar where a page asked for it. */
    private void refreshMyInfo() {
        // The three requests are asynchronous and none waits for another, so the profile, counts
        // and history views update in whatever order the responses arrive.
        getUserInfo();
        getMyCourseInfo();
        getStudyHistory();
        if (spf.getBoolean("jumptosecond", false)) {
            // The flag is reset as it is consumed, so the tab bar is shown only once per request
            // for it.
            spf.putBoolean("jumptosecond", false);
            MainActivity.showTab();
        }
        if (spf.getBoolean("ISMYINFOLASTTOKEN", false)) {
            // Same one-shot handling as above. Here the flag is reset after showTab rather than
            // before it.
            MainActivity.showTab();
            spf.putBoolean("ISMYINFOLASTTOKEN", false);
        }
    }

    public void initView() {
        mHorizontaListView = (HorizontaListView) findViewById(R.id.history_list);
        mMyInfoWebView = (WebView) findViewById(R.id.myinfo_webView);
        tv_name = (TextView) findViewById(R.id.myName);
        tv_account = (TextView) findViewById(R.id.myAccount);
        tv_lever = (TextView) findViewById(R.id.mygrade);
        tv_course = (TextView) findViewById(R.id.myCourse);
        tv_upload = (TextView) findViewById(R.id.myUpLoad);
        tv_favoreite = (TextView) findViewById(R.id.myFavorite);
        tv_point = (TextView) findViewById(R.id.mypoint);
        im_head = (CircleImageView) findViewById(R.id.headImage);

        ll_course = (LinearLayout) findViewById(R.id.ll_course);
        ll_collection = (LinearLayout) findViewById(R.id.ll_collection);
        ll_upload = (LinearLayout) findViewById(R.id.ll_upload);
        rel_info = (RelativeLayout) findViewById(R.id.rel_info);
        rel_download = (RelativeLayout) findViewById(R.id.rel_download);
        rel_studyHis = (RelativeLayout) findViewById(R.id.rel_hs);
        rel_mypoint = (RelativeLayout) findViewById(R.id.rel_point);
        rel_myAccount = (RelativeLayout) findViewById(R.id.rel_account);
        rel_setting = (RelativeLayout) findViewById(R.id.rel_mysetting);

        ll_course.setOnClickListener(this);
        ll_collection.setOnClickListener(this);
        ll_upload.setOnClickListener(this);
        rel_info.setOnClickListener(this);
        rel_download.setOnClickListener(this);
        rel_studyHis.setOnClickListener(this);
        rel_mypoint.setOnClickListener(this);
        rel_myAccount.setOnClickListener(this);
        rel_setting.setOnClickListener(this);
        // Hidden by default. onResume shows the toolbar again only while logged out, where it
        // carries the web page title.
        toolbar.setVisibility(View.GONE);
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        // Every destination except downloads opens MyInfoModelManagerActivity with a "my/..."
        // route in the "myinfo_load_url" extra. Downloads opens DownLoadActivity with no extra.
        // Each case clears jumptosecond first.
        switch (v.getId()) {
            case R.id.rel_info: //个人信息
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/Info"));
                break;
            case R.id.ll_course: //我的课程
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/courses"));
                break;
            case R.id.ll_collection: //收藏列表
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/favs"));
                break;
            case R.id.ll_upload: //我的上传
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/upload"));
                break;
            case R.id.rel_download: //我的下载
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, DownLoadActivity.class));
                break;
            case R.id.rel_hs: //我的档案历史
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/archives"));
                break;
            case R.id.rel_point: //我的积分
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/points"));
                break;
            case R.id.rel_account: //我的账户
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/account"));
                break;
            case R.id.rel_mysetting: //设置
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(MyHomeActivity.this, MyInfoModelManagerActivity.class).putExtra(
                    "myinfo_load_url", "http://m.elearn.example/#/my/setting"));
                break;
            default:
                break;
        }
    }

    /**
     * 初始化 H5 webView 相关设置
     */
    @TargetApi(16) private void setWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true); // 支持缩放
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webView.getSettings().setDomStorageEnabled(true); // 启用 DOM 存储
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Every link the page follows is handed to ReaderWebViewClient, which opens it in a
        // separate activity.
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar shows the title of whatever page the WebView has loaded.
                toolbarTitle.setText(title);
            }

            @Override public void onProgressChanged(WebView view, int newProgress) {
                Log.e("加载进度", newProgress + "");
            }

            // The page uses prompt() as a message channel to the app. Messages starting with
            // "yxtapp" are dispatched by substring, checked in this order: login, organisation
            // change, registration, then account binding. Every path cancels the prompt and
            // returns true, so no native dialog ever appears.
            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
                Log.i(TAG, "--> onJsPrompt()");
                Log.i(TAG, "------" + url);
                Log.i(TAG, "------" + message);
                // Reads the webView parameter of the enclosing method, captured by this anonymous
                // class.
                Log.i(TAG, "------" + defaultValue + webView.getUrl());
                String s = message;
                Log.e(TAG, "url = " + s);
                if (s.startsWith("yxtapp")) {
                    if (s.contains("ntv_util:user_login")) {  // 用户登录
                        Common_Utils.getUserInfo(MyHomeActivity.this, s);  //JS返回的APP信息
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_util:user_changeorg")) { //切换机构
                        Common_Utils.getUserOrgInfo(MyHomeActivity.this, s);
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_util:user_reg")) { //用户注册
                        Common_Utils.getUserAllInfo(MyHomeActivity.this, s);  //JS返回的APP信息
                        result.cancel();
                        return true;
                    } else if (s.contains("yxtapp:ntv_util:user_bindaccount")) {
                        // No return here, so after the binding call control falls through to the
                        // final cancel and return below.
                        Common_Utils.isBindMobile(MyHomeActivity.this, s);
                    } else {
                        result.cancel();
                        return true;
                    }
                }
                result.cancel();
                return true;
            }
        });
        Log.e("user_agent", webView.getSettings().getUserAgentString() + " " + spf.getString("ORGID", "") + " "
            + "learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/"
            + Utils_DeviceInfo.getUUId(getApplicationContext()));

        // Only the first call captures the base user agent. Later calls reuse it even though the
        // WebView's string has already been extended.
        if (mBaseUserAgent == null) {
            mBaseUserAgent = webView.getSettings().getUserAgentString();
        }
        // An empty ORGID leaves out the orgid part. With base "B", version 12 and device ID "D",
        // the result is "B;learnapp/12;deviceid/D". With ORGID "7" it becomes
        // "B;orgid/7;learnapp/12;deviceid/D".
        if (spf.getString("ORGID", "").equals("")) {
            Log.e("user_agent", webView.getSettings().getUserAgentString() + ";" + "learnapp/" + App.getLocalVersionCode(
                getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            webView.getSettings()
                .setUserAgentString(mBaseUserAgent + ";learnapp/" + App.getLocalVersionCode(
                    getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        } else {
            Log.e("user_agent", webView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";"
                + "learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/"
                + Utils_DeviceInfo.getUUId(getApplicationContext()));
            webView.getSettings()
                .setUserAgentString(mBaseUserAgent + ";orgid/" + spf.getString("ORGID", "")
                    + ";learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/"
                    + Utils_DeviceInfo.getUUId(getApplicationContext()));
        }
        // The stored H5 version goes into the query. If none is stored, the URL ends in "?v=".
        webView.loadUrl("http://m.elearn.example/#/my" + "?v=" + spf.getString("H5_VERSION", ""));
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);  //统计时长
        MobclickAgent.onPageEnd("MyInfoActivity");
        // Drops the delayed post-login refresh if it has not run yet. onResume refreshes the
        // screen again in any case.
        mRefreshHandler.removeCallbacksAndMessages(null);
    }

    @Override public void onBackPressed() {
        Log.e("MyInfo", "onBackPressed()");
        // Back presses pop the fragment back stack normally. Only when that stack is empty does
        // the double-press exit apply.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // Two presses within 2000 ms exit. For example, a press at 10000 ms sets firstTime to
            // 10000. A press at 11500 then exits, because 12000 > 11500, while a press at 12500
            // only shows the toast again.
            if (firstTime + 2000 > System.currentTimeMillis()) {
                // back double_Click_EXIT
                spf.putBoolean("double_click_exit", true);
                super.onBackPressed();
            } else {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
            // Updated after every press, including the one that shows the toast, so each press
            // restarts the 2000 ms window.
            firstTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    class ReaderWebViewClient extends WebViewClient {
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // 在新页面中打开链接
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("ac_native----------", url);
            spf.putBoolean("jumptosecond", false);
            startActivity(new Intent(MyHomeActivity.this, HtmlBackActivity.class).putExtra("webview_url", url));
            return true;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e(TAG, url);
            // Checked after every page load. The prompt handlers can change the stored login
            // state, and once ISLOGIN is true the screen switches to the native views.
            if (spf.getBoolean("ISLOGIN", false)) { //如果是登录成功，即刷新本地页面
                // After a 1000 ms delay it refreshes the data and hides the toolbar and the
                // WebView. The runnable is posted on mRefreshHandler so that onPause can cancel
                // it.
                mRefreshHandler.postDelayed(new Runnable() {
                    public void run() {
                        refreshMyInfo();
                        toolbar.setVisibility(View.GONE);
                        mMyInfoWebView.setVisibility(View.GONE);
                    }
                }, 1000);
            }
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * 获取用户信息
     */

    private void getUserInfo() {
        HashMap<String, String> mapheaders = new HashMap<>();
        // The headers carry Source "103" and the stored token. If no token is stored, an empty
        // Token header is sent.
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        HttpUtil.getAndHeaders(Urls.BaseApiUrl, "tokens/orguser", mapheaders, null, new TextHttpResponseHandler() {
            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getUserInfo--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            // The loopj handler delivers this callback on the thread that made the request, here
            // the main thread, which is why the views can be set directly.
            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getUserInfo--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                try {
                    // Only the Urls.OK status is processed. Any other success status leaves the
                    // views unchanged.
                    if (statusCode == Urls.OK) {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            // The opt getters never throw here. A missing key yields "" for
                            // strings and 0 for ints.
                            String userName = jo.optString("fullName");
                            String email = jo.optString("email");
                            String headImageUrl = jo.optString("imageUrl");
                            int level = jo.optInt("level");
                            String mobile = jo.optString("mobile");
                            int points = jo.optInt("points");

                            myinfoModule.setUserName(userName);
                            myinfoModule.setEmail(email);
                            // The returned path is relative and gets the picture host prefix. If
                            // imageUrl is missing, only the prefix remains.
                            myinfoModule.setHeadImageUrl(Urls.PicUrl + headImageUrl);
                            myinfoModule.setLevel(level);
                            myinfoModule.setMobile(mobile);
                            myinfoModule.setMyPoint(points);

                            tv_name.setText(myinfoModule.getUserName());
                            // Shows the mobile number, or the email address when the mobile number
                            // is empty.
                            tv_account.setText(myinfoModule.getMobile().equals("") ? myinfoModule.getEmail() : myinfoModule.getMobile());
                            tv_lever.setText(myinfoModule.getLevel() + "");
                            tv_point.setText(myinfoModule.getMyPoint() + "");
                            new ImageLoadUtil(MyHomeActivity.this).LoadImg(im_head, myinfoModule.getHeadImageUrl());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * 获取用户的 我的课程数目,我的上传数目,我的收藏数目
     */
    private void getMyCourseInfo() {
        HashMap<String, String> mapheaders = new HashMap<>();
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        // Only the first "?" is replaced. USERID "u42" gives "users/u42/myCount", and an empty
        // USERID gives "users//myCount".
        String url = "users/?/myCount".replaceFirst("\\?", spf.getString("USERID", ""));
        HttpUtil.getAndHeaders(Urls.BaseApiUrl, url, mapheaders, null, new TextHttpResponseHandler() {
            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getMyCourseInfo--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getMyCourseInfo--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            int myCourseCount = jo.optInt("myCourseCount");
                            int myFavorCount = jo.optInt("myFavorCount");
                            // The server's share count is what the screen shows as the upload
                            // count.
                            int myShareCount = jo.optInt("myShareCount");

                            myinfoModule.setMyCourseCount(myCourseCount);
                            myinfoModule.setMyFavoriteCount(myFavorCount);
                            myinfoModule.setMyUploadCount(myShareCount);

                            tv_course.setText(myinfoModule.getMyCourseCount() + "");
                            tv_favoreite.setText(myinfoModule.getMyFavoriteCount() + "");
                            tv_upload.setText(myinfoModule.getMyUploadCount() + "");
                        }
                    } catch (Exception e) {
                        // A parse failure keeps the previously shown counts.
                        e.printStackTrace();
                    }
                }
            }

            @Override public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * 获取用户学习历史
     */

    private void getStudyHistory() {
        HashMap<String, String> mapheaders = new HashMap<>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");
        HashMap<String, Object> paramsEntity = new HashMap<>();
        // The user ID is sent in the request body and also in the path.
        paramsEntity.put("userId", spf.getString("USERID", ""));
        // The placeholders are filled left to right: the first "?" gets ORGID and the second gets
        // USERID. ORGID "7" and USERID "u42" give "orgs/7/users/u42/knowledges/history".
        String url = "orgs/?/users/?/knowledges/history".replaceFirst("\\?", spf.getString("ORGID", ""))
            .replaceFirst("\\?", spf.getString("USERID", ""));
        HttpUtil.postAndHeadersEntity(Urls.BaseApiUrl, url, mapheaders, paramsEntity, new TextHttpResponseHandler() {
            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getStudyHistory--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getStudyHistory--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            // A paging value whose string form is "null" means there is no
                            // history, and the list is hidden. If the key is missing, getString
                            // throws, the outer catch is reached, and the list keeps its previous
                            // state.
                            if (!jo.getString("paging").equals("null")) {
                                Log.e(TAG, jo.getString("paging").equals("null") + "");
                                mHorizontaListView.setVisibility(View.VISIBLE);
                                JSONArray jsonArray = jo.getJSONArray("datas");
                                mStudyHistoryList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each item is parsed separately, so an entry with a missing
                                    // or mistyped field is skipped while the other entries are
                                    // still added.
                                    try {
                                        StudyHistory studyHistory = new StudyHistory();
                                        studyHistory.setCourseName(jsonArray.getJSONObject(i).getString("title"));
                                        studyHistory.setImageUrl(Urls.PicUrl + jsonArray.getJSONObject(i).getString("logoUrl"));
                                        studyHistory.setStudyProgress(jsonArray.getJSONObject(i).getDouble("progress"));
                                        studyHistory.setKnowledgeID(jsonArray.getJSONObject(i).getString("knowledgeID"));
                                        studyHistory.setDistributeSourceType(jsonArray.getJSONObject(i).getInt("distributeSourceType"));
                                        mStudyHistoryList.add(studyHistory);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A new adapter is built over the same list on each response, so
                                // the click listener's positions match what is shown.
                                mStudyHistoryAdapter = new StudyHistoryAdapter(MyHomeActivity.this, mStudyHistoryList);
                                mHorizontaListView.setAdapter(mStudyHistoryAdapter);
                                mStudyHistoryAdapter.notifyDataSetChanged();
                            } else {
                                mHorizontaListView.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override public void onFinish() {
                super.onFinish();
            }
        });
    }

}
