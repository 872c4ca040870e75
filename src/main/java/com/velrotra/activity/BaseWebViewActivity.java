/*
 * Hosts a pull-to-refresh WebView and acts as the native end of a JavaScript bridge: pages call
 * prompt() with command strings, which onJsPrompt matches by prefix or substring and turns into
 * native work such as login state changes, share setup, media playback, payments and screen
 * launches. Playback requests fetch knowledge details on a worker thread and post the JSON to a
 * main-thread Handler, which picks an image viewer, a document player or a media player.
 * ReaderWebViewClient routes link clicks, mostly into a new HtmlBackActivity, and updates the
 * refresh gesture and tab bar when a page finishes. Results of deferred native flows go back to
 * the page by loading a javascript: URL that calls ntvCB with URL-encoded JSON. Subclasses supply
 * the JsPrompt, OverrideUrlLoading, destroy and pagefinished hooks, and SharedPreferences keys
 * such as ORGID, TOKEN, ISLOGIN and jumptosecond carry state shared with other screens.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;
import cn.yxt.app.library_map.location.Utils_Location;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.activity.gallery.AC_Cropper;
import com.velrotra.alipay.PayTools;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.commonData.Urls_Manager;
import com.velrotra.download.entity.Course;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.http.CommonException;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.CommonDateManager;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.PlayUtils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.URLUtils;
import com.velrotra.util.Utils_DeviceInfo;
import com.velrotra.util.Utils_Dialog;
import com.velrotra.widget.SlideShowView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import us.zoom.ui.activity.ZoomSetMeetingNameActivity;

/**
 * @describe: 获取资源基类
 */
@SuppressLint({"InlinedApi", "ResourceAsColor", "NewApi"})
public abstract class BaseWebViewActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = BaseWebViewActivity.class.getSimpleName();
    private boolean isfirstcourse = false;
    private boolean isHiddenBar = false;
    private boolean isJump = false;
    private File fileDir = null;
    private ClipboardManager myClipboard;
    private ClipData myClip;
    // Reset to false each time a pay_ali command starts a new PayTools flow.
    public boolean isPayReturn = false;
    // The activity itself, kept so anonymous listeners and the Handler can pass an Activity where
    // a plain Context would not do.
    private BaseWebViewActivity instance;
    public int actualStudyHours;
    private boolean isnock = false;
    private boolean isBackFromVideoAndDoc = false;
    private boolean isfromlogin = false;
    // Rebuilt for every pay_ali command, so it always refers to the latest order.
    public PayTools payTools;
    private String orderId;
    // Set true by set_navbar_share, and set false by a plain set_navbar command or by goBackEvent.
    public  boolean isSharePage=false;
    // wxType and the wx* fields below are filled by getWXorderInfo and read later by getPayResult
    // when the activity resumes, so they must outlive the trip to the payment app.
    private int wxType;
    public String wxOrderNo;
    public String wxOrderId;
    public String wxPayDesc;
    public String wxPayResult;
    public String wxCbPlugname;

    private PopupWindow popupWindow;
    private ViewGroup.LayoutParams wmParam;
    protected String afterUrl = "";
    // The pull-to-refresh container; its inner WebView becomes the webView field in onCreate.
    public PullToRefreshWebView mPullRefreshWebView;//WebView
    public WebView webView;
    public static int EXITCODE = 0;
    public String title;//标题
    public String url;
    public String kngid;
    // Callback plugin name for the pay_ali flow, handed to PayTools together with the order fields
    // below.
    private String cbPlugname;
    private String logintoken;
    private String orderName;
    private String orderDesc;
    private String orderPrice;
    private String tradeNO;
    // The four share* fields hold the latest set_navbar_share values and are read when the share
    // icon or the popup share entry is tapped.
    private String shareTitle;
    private String shareDesc;
    private String shareImg;
    private String shareUrl;
    private String afterLoadUrl;
    private String isPreview;
    public String source;
    public String userStudyPlanID;
    public String packageId;
    public String masterID;
    private String loginorgId;
    private String loginuserId;
    private Course course;
    // This name and params below are stored by a reg_event command and replayed by dealDelete;
    // before any reg_event both are null.
    private String reg_event_cbpluginName;
    private Object params;
    private String payResult;
    private String payDesc;
    public int playType;
    public String playTypeUrl;
    public String demourl;
    // Once the popup share entry sets this, getShareParam stops adding the toolbar share icon for
    // the rest of this activity's life.
    public boolean notShowShareBtn = false;
    // Application context, used for preferences, analytics and launches that need no activity.
    private Context mContext;

    // One module per activity; each playDoc or playVideo call overwrites its fields, and the
    // Handler adds actualStudyHours before handing it to the player screens.
    private StudyTimeModule module;
    public SlideShowView mSlideShowView;
    public LinearLayout ll_head;
    public RelativeLayout img_search_index;
    public ImageView img_back, img_menu;
    public LinearLayout ll_line;
    public ListView lv_searchList;
    public TextView tv_position, tv_course;
    public static final String ACTION_SEND = "ACTION_SEND";
    public ImageView img_close;
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public ProgressBar progressBar;
    public SharedPreferencesUtil spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabitem);
        instance = this;
        mContext = this.getApplicationContext();
        module = new StudyTimeModule();
        spf = new SharedPreferencesUtil(mContext);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The String tags set on clickable views here are the keys that onClick switches on.
        img_back = (ImageView) findViewById(R.id.back); //返回按钮
        img_back.setTag("back");
        img_back.setOnClickListener(this);
        mSlideShowView = (SlideShowView) findViewById(R.id.enterprise_slideshowView);
        img_search_index = (RelativeLayout) findViewById(R.id.index_search);
        img_search_index.setTag("index_search"); //跳转搜索
        img_search_index.setOnClickListener(this);
        img_close = (ImageView) findViewById(R.id.search_close_btn);
        ll_line = (LinearLayout) findViewById(R.id.un_line);
        ll_head = (LinearLayout) findViewById(R.id.ll_switch);
        tv_position = (TextView) findViewById(R.id.position_power);
        tv_course = (TextView) findViewById(R.id.course_catog);
        lv_searchList = (ListView) findViewById(R.id.search_list);
        // Starts the unread-message fetch early; its result reaches the Handler field, which
        // already exists because field initializers run before onCreate.
        getMessage();
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        webView = new WebView(this);
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pulltorefreshview);
        // The refresh indicator stays visible until page progress reaches 100 or onPageFinished
        // clears it.
        mPullRefreshWebView.setRefreshing(true);
        // From here on, webView is the WebView inside the pull-to-refresh container, so all
        // settings and clients below apply to the view actually on screen.
        webView = mPullRefreshWebView.getRefreshableView();
        // JavaScript must be on, or the page can never reach the prompt() bridge handled below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // 明确设置允许从一个文件源中访问另外一个文件源中的资源
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Link clicks go through ReaderWebViewClient; prompts and page titles go through the
        // chrome client below.
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's <title> becomes the toolbar title, since the action bar's own title
                // is hidden a few lines below.
                toolbarTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e("加载进度", newProgress + "");
                // Progress 100 means the load is complete, so the pull-to-refresh spinner is
                // stopped here as well as in onPageFinished.
                if (newProgress == 100) {
                    mPullRefreshWebView.onRefreshComplete();
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.i(TAG, "--> onJsPrompt()");
                Log.i(TAG, "------" + url);
                Log.i(TAG, "------" + message);
                Log.i(TAG, "------" + defaultValue + webView.getUrl());
                String s = message;
                Log.e(TAG, "url = " + s);
                // Commands are matched in order and most with contains(), so a longer command has
                // to be tested before any shorter one that it contains.
                if (s.startsWith("yxtapp")) {
                    // Location starts with no reply to the page; the branch falls through to the
                    // shared cancel after the chain.
                    if (s.startsWith("yxtapp:ntv_util:sys_getlocation")){
                        Utils_Location.getInstance().startLocation();
                    }else if (s.contains("ntv_util:user_login")) {  //登录
                        Common_Utils.getUserInfo(instance, s);
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_util:user_logout")) {
                        Log.e("注销：", spf.getBoolean("ISFROMSETTING", false) + "");
                        // Logout clears the stored user only when the ISFROMSETTING flag is set;
                        // otherwise the command is consumed and nothing changes.
                        if (spf.getBoolean("ISFROMSETTING", false)) {
                            spf.putBoolean("ISLOGOUT", true);
                            Common_Utils.ClearUserInfo(instance, webView);
                        }
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_util:user_changeorg")) {//登录完成后跳转
                        // signInWithPwd reads ORGID and TOKEN from preferences only after
                        // getUserOrgInfo has handled the command, so these two calls cannot swap
                        // places.
                        Common_Utils.getUserOrgInfo(instance, s);
                        Log.i("TAG", "--ORGID-: " + spf.getString("ORGID", ""));
                        Common_Utils.signInWithPwd(spf.getString("ORGID", ""), spf.getString("TOKEN", ""));
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_util:user_reg")) {//注册完成跳转
                        Common_Utils.getUserAllInfo(instance, s);
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_bar:set_navbar_share")) { //显示分享
                        isSharePage=true;
                        getShareParam(s);
                        result.cancel();
                        return true;
                    } else if(s.contains("ntv_bar:set_navbar")){
                        isSharePage=false;
                        // Only a share icon is removed; a right icon with another tag, such as the
                        // message icon, stays.
                        if ("share".equals(getToolbarRightIconTag())) {//如果有分享按钮
                            hideToolbarRightIcon();
                        }
                    } else if (s.contains("ntv_util:play_video")) { //播放视频
                        playVideo(s);
                        result.cancel();
                        return true;
                    } else if (s.contains("ntv_util:play_doc")) {  //播放文档
                        playDoc(s);
                        result.cancel();
                        return true;
                    }else if(s.startsWith("yxtapp:ntv_util:open_download")) { // 进入下载页面
                       gotoDownloadPage();
                    }else if (s.contains("ntv_util:user_refreshtoken")) {
                        //登录成功的返回
                        Log.e("登录成功:","Login success");
                    }else if (s.contains("ntv_util:pay_weixin")){
                        getWXorderInfo(s);
                    }else if (s.contains("ntv_util:pay_ali")) {
                        // Cleared before the new order starts; getOrderInfo parses the command and
                        // runs PayTools.
                        isPayReturn=false;
                        getOrderInfo(s);
                    }else if (s.contains("ntv_util:req_down")) {
                        // getScId returns null when a required key is missing, and then no
                        // download screen opens.
                        Course c =  getScId(s);
                        if (c != null) {
                            startActivity(new Intent(mContext,DownLoadCacheActivity.class).putExtra("course", c));
                        }
                    }else if (s.contains("yxtapp:ntv_util:user_bindaccount")) {
                        isBindMobile(s);
                    }else if (s.contains("yxtapp:ntv_util:contact_openmanage")) {
                        contactManager();
                    }else if (s.startsWith("yxtapp:ntv_util:meeting_openedit")) {
                        try {
                            Map<String, String> params = new HashMap<>();
                            params = URLUtils.URLParseParam3(s);
                            JSONObject JsonInfo = new JSONObject(params.get("param"));
                            String meetingid = JsonInfo.optString("meetingid");
                            Intent intent=new Intent(BaseWebViewActivity.this, ZoomSetMeetingNameActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("roomId",meetingid);
                            bundle.putString("name", "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (s.startsWith("yxtapp:ntv_util:open_native")) {
                        try {
                            Map<String, String> params = new HashMap<>();
                            params = URLUtils.URLParseParam3(s);
                            JSONObject JsonInfo = new JSONObject(params.get("param"));
                            if (JsonInfo.optString("ntvName").equals("colleaguehelp")) { //协助同事
                                Intent intent=new Intent(BaseWebViewActivity.this,HelpToWorkMateActivity.class);
                                startActivity(intent);
                            } else {
                                JsPrompt(view, s, message, defaultValue, result);
                            }
                            result.cancel();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (s.startsWith("yxtapp:ntv_util:reg_event")) {
                        try {
                            Map<String, String> params = new HashMap<>();
                            params = URLUtils.URLParseParam3(s);
                            reg_event_cbpluginName = params.get("CBPluginName");
                            BaseWebViewActivity.this.params=params.get("param");

                            result.cancel();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        JsPrompt(view, s, message, defaultValue, result);
                    }
                    result.cancel();
                } else if (s.contains("http://webinar.vhall.com")) {
                    result.cancel();
                } else if (s.contains("http://e.vhall.com")) {
                    result.cancel();
                } else if (s.startsWith("tel:")) {
                    telPhone(s);
                    result.cancel();
                } else if (s.equals("http://wpa.qq.com/msgrd?v=3&uin=123456789&site=qq&menu=yes")) {
                    openQQ(s);
                    result.cancel();
                } else if (s.contains(Urls_Manager.zfjunpPage)||s.equals("http://m.portal.example/x/#/huihui/paysuccess/0")) {
                    result.cancel();
                } else {
                    spf.putBoolean("jumptosecond", false);
                    startActivityForResult(new Intent(BaseWebViewActivity.this, HtmlBackActivity.class).putExtra("webview_url", s), 6);
                    result.cancel();
                }
                return true;
            }
        });
        Log.e("user_agent",webView.getSettings().getUserAgentString()+" "+spf.getString("ORGID", "")+ " galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        // The user agent is extended once, here, with an optional ";orgid/<ORGID>" part followed
        // by ";galleren/<version code>;deviceid/<uuid>"; for example org 42 and version 7 give
        // "<agent>;orgid/42;galleren/7;deviceid/<uuid>". A later change of ORGID only takes effect
        // in a new activity instance.
        if (spf.getString("ORGID", "").equals("")) {
            Log.e("user_agent",webView.getSettings().getUserAgentString()+ ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        } else {
            Log.e("user_agent",webView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        }
    }

    // Parses the param JSON in a set_navbar_share command into the four share fields; optString
    // turns missing keys into empty strings, which gotoSharePage then replaces with defaults.
    private void getShareParam(String sharestring) {
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(sharestring);
        try {
            // The icon is set up before parsing, so a param that fails to parse still shows the
            // icon, with the earlier share values kept.
            if (!notShowShareBtn) { //是否应该显示分享按钮
                showToolbarRightIcon();
                setToolbarRightIcon(R.drawable.share_blue);
                setToolbarRightIconTag("share");
                setToolbarRightIconListener(this);
            }
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            //将json字符串转换为jsonobject
            shareUrl = JsonInfo.optString("shareUrl");
            shareImg = JsonInfo.optString("shareImg");
            shareTitle = JsonInfo.optString("title");
            shareDesc=JsonInfo.optString("desc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Opens the share board with four targets after filling gaps: an empty shareUrl becomes the
    // current page URL, an empty desc becomes the title, and then empty text, title or URL fall
    // back to fixed defaults. For example, desc "" and title "Intro" share "Intro" as both text
    // and title.
    public void gotoSharePage(final String shareUrl, final String shareImg, final String title, String desc) {
        final String url;
        if(TextUtils.isEmpty(shareUrl)){
            url=webView.getUrl();
        } else {
            url=shareUrl;
        }
        if(TextUtils.isEmpty(desc)){
            desc=title;
        }
        System.out.println("shareImg："+shareImg+"---shareUrl:"+url);
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
                {
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE,
                };
        // The image is built from whatever shareImg holds, which may be a URL or an empty string.
        UMImage image = new UMImage(instance, shareImg);
        new ShareAction(instance).setDisplayList(displaylist)
                .withText(desc.equals("")?"分享来自于手机应用":desc)
                .withTitle(title.equals("")?"分享来自于手机应用":title)
                .withTargetUrl(url.equals("")?"http://m.portal.example/":url)
                .withMedia(image)
                .setListenerList(umShareListener, umShareListener)
                .open();
    }


    // Styles the bar for inner pages: back arrow on, message icon, right text and search box off,
    // light toolbar with dark title.
    public void setShowSecondButton() {
        tv_position.setText(getString(R.string.positionAbility));
        tv_course.setText(getString(R.string.courseCatlog));
        img_back.setVisibility(View.VISIBLE);
        img_back.setTag("back");
        iv_msg.setVisibility(View.GONE);
        hideToolbarRightTextView();
        img_search_index.setVisibility(View.GONE);
        toolbarTitle.setTextColor(Color.parseColor("#000000"));
        toolbar.setBackgroundColor(Color.parseColor("#F6F6F8"));
        ll_line.setBackgroundColor(Color.parseColor("#c1c1c1"));
    }

    // Styles the bar for the home page; the "msg" tag sends taps on the right icon to loadMsg
    // through onClick, and the Handler only swaps the unread badge while iv_msg carries that tag.
    public void setShowIndexButton() {
        showToolbarRightIcon();
        setToolbarRightIcon(R.drawable.unmsg);
        setToolbarRightIconTag("msg");
        setToolbarRightIconListener(this);
        img_back.setVisibility(View.GONE);
        iv_msg.setVisibility(View.VISIBLE);
        img_search_index.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.GONE);
        ll_head.setVisibility(View.GONE);
        toolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        toolbar.setBackgroundColor(Color.parseColor("#55a4f3"));
        ll_line.setBackgroundColor(Color.parseColor("#55a4f3"));
    }

    // Styles the bar for a search page: the editable search field is shown instead of the static
    // search text, and back, message icon, title and tab header are hidden.
    public void setSecondeSearch() {
        toolbar.setBackgroundColor(Color.parseColor("#55a4f3"));//主标题栏背景颜色
        img_search_index.setVisibility(View.VISIBLE);
        toolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        ll_line.setBackgroundColor(Color.parseColor("#55a4f3"));
        et_search_text.setVisibility(View.VISIBLE);
        tv_search_text.setVisibility(View.GONE);
        img_back.setVisibility(View.GONE);
        iv_msg.setVisibility(View.GONE);
        showToolbarRightTextView();
        toolbarTitle.setVisibility(View.GONE);
        ll_head.setVisibility(View.GONE);
    }


    // Only the parse result matters: when the param JSON parses, isMobileValidated is set true; on
    // a parse failure nothing is stored.
    public void isBindMobile(String url) {
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(url);
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            JsonInfo.optString("mobile");
            spf.putBoolean("isMobileValidated", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subclass hook runs after the framework's onDestroy and before the WebView is torn
        // down, so subclasses can still reach webView in destroy().
        destroy();//调用子类destroy()
        if (webView != null) {
            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            // Frees the WebView's native resources; the webView field must not be used after this
            // point.
            webView.destroy();
        }
    }


    // Receives every bridge command that onJsPrompt does not handle itself, plus open_native
    // requests other than colleaguehelp; onJsPrompt cancels the result afterwards.
    public abstract void JsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result);

    // Called for a link just before it is opened in a new HtmlBackActivity, so the current page
    // itself does not navigate.
    public abstract void OverrideUrlLoading(WebView webView, String Url);

    @Override
    public abstract void destroy();

    // Called at the end of onPageFinished, after refresh state and back/tab visibility have been
    // updated.
    public abstract void pagefinished(WebView webView, String url);

    @Override
    protected void onResume() {
        super.onResume();
        // The is_from_wx flag marks a return from the wx payment flow; getPayResult clears it once
        // the result has been handed to the page.
        if(spf.getBoolean("is_from_wx", false)){
            Log.e("微信支付回调","-------");
            getPayResult();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    // Reads CBPluginName from the command's query and traddingId, orderId and type from its param
    // JSON, then asks for payment parameters; optInt makes a missing type 0. The stored values are
    // used later by getPayResult.
    public void getWXorderInfo(String param){
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(param);
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            wxCbPlugname = params.get("CBPluginName");
            wxOrderNo = JsonInfo.optString("traddingId");
            wxOrderId= JsonInfo.optString("orderId");
            wxType=JsonInfo.optInt("type");
            Common_Utils.getWxPayParams(wxOrderNo,wxType,this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Parses the param JSON and only logs it; nothing is stored.
    public void CheckNavBar(String url){
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(url);
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            Log.e("jsoninfo",""+JsonInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ACTION_DIAL opens the dialer with the tel: number filled in and places no call.
    public void telPhone(String param){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(param));
        startActivity(intent);
    }
    // ACTION_VIEW lets any installed app that handles the link open it.
    public void openQQ(String param){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
        startActivity(intent);
    }

    // getString throws on any missing key among productName, productDescription, amount and
    // tradeNO, and then no PayTools is built and nothing is reported; orderId is optional and
    // defaults to "".
    public void getOrderInfo(String param){
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(param);
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            cbPlugname = params.get("CBPluginName");
            orderName = JsonInfo.getString("productName");
            orderDesc = JsonInfo.getString("productDescription");
            orderPrice = JsonInfo.getString("amount");
            tradeNO = JsonInfo.getString("tradeNO");
            orderId=JsonInfo.optString("orderId");
            // PayTools gets the callback plugin name and the WebView along with the order data.
            payTools = new PayTools(BaseWebViewActivity.this, orderName, orderDesc, orderPrice, tradeNO, orderId,cbPlugname,webView);
            payTools.pay();
        } catch (Exception e) {

        }
    }

    // Builds a Course for the download cache screen. id, title, imageUrl, source, masterID and
    // isCourse are required, so a missing one makes the method return null; userStudyPlanID and
    // packageId become "" when absent. The locals shadow the activity fields, so only the course
    // field changes.
    public Course getScId(String param) {
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(param);
        course = new Course();
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            String id = JsonInfo.getString("id");
            String title = JsonInfo.getString("title");
            String logoUrl = JsonInfo.getString("imageUrl");
            String source=JsonInfo.getString("source");
            String userStudyPlanID=JsonInfo.optString("userStudyPlanID");
            String packageId="";
            if(JsonInfo.has("packageId")){
                packageId=JsonInfo.getString("packageId");
            }
            String masterID=JsonInfo.getString("masterID");
            boolean isCourse = JsonInfo.getBoolean("isCourse");
            course.id=id;
            course.title=title;
            course.logoUrl=logoUrl;
            course.isCourse=isCourse;
            course.masterID=masterID;
            course.packageId=packageId;
            course.source=source;
            course.userStudyPlanID=userStudyPlanID;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return course;
    }

    public void CheckUrl4TwoMenu(String param){
        int menucount = param.substring(param.lastIndexOf("#") + 1, param.length()).split("/").length - 1;
            System.out.println("///-----"+menucount);
            // Two or more segments mean a nested page: show back and hide the main tab bar.
            if (menucount >= 2) {
                img_back.setVisibility(View.VISIBLE);
                if (MainActivity.class != null) {
                    MainActivity.hideTab();
                }
            } else {
                // A one-segment page still counts as nested when it matches one of these listed
                // routes; all other pages show the tab bar and hide back.
                if (param.contains("#/courses") || param.contains("#/offline1") || param.contains("#/offline2") || param.contains("x/#/didi")||param.contains("#/task")) {
                    img_back.setVisibility(View.VISIBLE);
                    if (MainActivity.class != null) {
                        MainActivity.hideTab();
                    }
                } else {
                    img_back.setVisibility(View.GONE);
                    if (MainActivity.class != null) {
                        MainActivity.showTab();
                    }
                }
            }
    }

    // kngid, source, masterID and userStudyPlanID are required; a missing one aborts with nothing
    // played. playType is optional and packageId defaults to "". The values are copied into module
    // before the fetch so the Handler can pass them on to the player.
    public void playDoc(String param) {
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(param);
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            kngid = JsonInfo.getString("kngid");
            source = JsonInfo.getString("source");
            masterID=JsonInfo.getString("masterID");
            userStudyPlanID=JsonInfo.getString("userStudyPlanID");
            playType=JsonInfo.optInt("playType");
            if (JsonInfo.has("packageId")) {
                packageId = JsonInfo.getString("packageId");
            } else {
                packageId = "";
            }
            module.kngid=kngid;
            module.source=source;
            module.mastid=masterID;
            module.userStudyPlanID=userStudyPlanID;
            module.packageID=packageId;
            // Final copies freeze this request's values, so a later playDoc or playVideo that
            // changes the fields cannot alter a request already running.
            final String reqKngid = kngid, reqSource = source, reqPackageId = packageId, reqMasterID = masterID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs the blocking request off the main thread; the JSON, or null on failure,
                    // is posted as REQUEST_PLAY so that all view work happens in the Handler.
                    String reusult = getVideoUrlById(reqKngid, reqSource, reqPackageId, reqMasterID);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    msg.what = ConstantsData.REQUEST_PLAY;
                    data.putString("value", reusult);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // packageId is set in both branches. With demourl present, the video plays at once from that
    // address and title is required; without it, the same four keys as in playDoc are required and
    // the details are fetched in the background.
    public void playVideo(String param) {
        Map<String, String> params = new HashMap<>();
        params = URLUtils.URLParseParam3(param);
        try {
            JSONObject JsonInfo = new JSONObject(params.get("param"));
            if (JsonInfo.has("packageId")) {
                packageId = JsonInfo.getString("packageId");
            } else {
                packageId = "";
            }
           if (JsonInfo.has("demourl")) {
               demourl = JsonInfo.getString("demourl");
               playType=JsonInfo.optInt("playType");
               playTypeUrl=JsonInfo.optString("playTypeUrl");
                title=JsonInfo.getString("title");
               PlayUtils.play(mContext,demourl,title,playType,playTypeUrl);
            } else {
               kngid = JsonInfo.getString("kngid");
               source = JsonInfo.getString("source");
               masterID=JsonInfo.getString("masterID");
               userStudyPlanID=JsonInfo.getString("userStudyPlanID");
               module.kngid=kngid;
               module.source=source;
               module.mastid=masterID;
               module.userStudyPlanID=userStudyPlanID;
               module.packageID=packageId;
               final String reqKngid = kngid, reqSource = source, reqPackageId = packageId, reqMasterID = masterID;
               new Thread(new Runnable() {
                  @Override
                  public void run() {
                      String result = getVideoUrlById(reqKngid, reqSource, reqPackageId, reqMasterID);
                      Message msg = new Message();
                     Bundle data = new Bundle();
                     msg.what = ConstantsData.REQUEST_PLAY;
                     data.putString("value", result);
                      msg.setData(data);
                      handler.sendMessage(msg);
                  }
               }).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //根据ID获取播放地址信息
    public String getVideoUrlById(String kngid, String source, String packageId,String masterID) {
        String id = kngid;
        String url = "";
        if (source.equals("org")) {
            url = Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", "") + "/knowledges/findKnowledgeDetail/" + id;
            Log.e(TAG,"URL :"+url);
        } else if (source.equals("online")) {
            if(!packageId.equals("")) {
                if(masterID!=null&&!masterID.equals("")&&!masterID.equals(this.kngid)){
                    url = Urls.BaseApiUrl + "study/knowledges/" + id + "?masterId=" + masterID + "&packageId=" + packageId;
                }else{
                    url = Urls.BaseApiUrl + "study/knowledges/" + id;
                }
            }else {
                if(masterID!=null&&!masterID.equals("")&&!masterID.equals(this.kngid)){
                    url = Urls.BaseApiUrl + "study/knowledges/" + id + "?masterId=" + masterID;
                }else{
                    url = Urls.BaseApiUrl + "study/knowledges/" + id;
                }
            }
        }
        System.out.println("Api地址："+url);
        String result = null;
        try {
            // Blocking call with the stored TOKEN; an exception leaves result null, which the
            // Handler skips.
            result = HttpUtils.getHttpRequestJson(url, spf.getString("TOKEN",""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //获取消息
    public void getMessage() {
        // Runs only once an organisation is stored, since the message path needs ORGID.
        if(!"".equals(spf.getString("ORGID", ""))) {
            final String msgUrl= Urls.BaseApiUrl+"orgs/"+spf.getString("ORGID", "")+"/messages?readed=false";
            System.out.println("消息地址"+msgUrl);
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String reusult = null;
                        try {
                            // A CommonException means no message is posted, so the unread icon
                            // keeps its current look.
                            reusult = HttpUtils.getHttpRequestJson3(msgUrl, spf.getString("TOKEN",""), spf.getString("ORGID", ""), spf.getString("USERID", ""));
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            msg.what = ConstantsData.REQUEST_MSG_CASE;
                            data.putString("value", reusult);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } catch (CommonException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Created during field initialisation on the main thread, so handleMessage runs there and may
    // touch views and start activities for the worker threads above.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ConstantsData.REQUEST_MSG_CASE:
                    Bundle msgdata = msg.getData();
                    String msgresult = msgdata.getString("value");
                    Log.e("msg", msgresult);
                    if (msgresult != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(msgresult);
                            // An empty datas array selects the no-unread drawable and a non-empty
                            // one the unread drawable.
                            if (jsonObject.getJSONArray("datas").length() == 0) {
                                Log.e("msg", "----unmsg");
                                if ("msg".equals(iv_msg.getTag())) {
                                    iv_msg.setBackgroundResource(R.drawable.unmsg);
                                }
                            } else {
                                Log.e("msg", "----msg");
                                if ("msg".equals(iv_msg.getTag())) {
                                    iv_msg.setBackgroundResource(R.drawable.msg);
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                case ConstantsData.REQUEST_PLAY:
                    // Every key read with getString or getInt below is required; a missing one
                    // throws, is printed, and nothing plays.
                    String result = msg.getData().getString("value");
                    if (result != null) {
                        Log.e("播放数据：", result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String fileURL = jsonObject.getString("fileURL");
                            jsonObject.getString("orginalKnowledgeID");
                            String cousename = jsonObject.getString("title");
                            jsonObject.getString("kngType");
                            String fileType=jsonObject.getString("fileType");
                            jsonObject.getString("sourceID");
                            jsonObject.getString("packageId");
                            jsonObject.getString("masterID");
                            int pages=jsonObject.getInt("pages");
                            String cid=jsonObject.getString("cid");
                            // This local, not the public field of the same name, is what goes into
                            // module.
                            int actualStudyHours=jsonObject.getInt("actualStudyHours");
                            module.actualStudyHours=actualStudyHours;
                            // kngType doc with fileType image and a non-empty fileURL opens the
                            // image viewer, resuming from the position stored under the kngid key
                            // (0 when none).
                            if(jsonObject.getString("kngType").equalsIgnoreCase("doc")){
                                if(jsonObject.getString("fileType").equalsIgnoreCase("image")){
                                    if(jsonObject.getString("fileURL")!=null&&!jsonObject.getString("fileURL").equals("")){
                                        Intent intent=new Intent(BaseWebViewActivity.this,ImageLoadActivity.class);
                                        Bundle mBundle=new Bundle();
                                        // NEW_TASK is set even though the start comes from an
                                        // activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mBundle.putString("url",fileURL);
                                        mBundle.putString("id",module.kngid);
                                        mBundle.putLong("current",spf.getLong(module.kngid,0L));
                                        mBundle.putString("cousename",cousename);
                                        mBundle.putSerializable("module",module);
                                        intent.putExtras(mBundle);
                                        startActivity(intent);
                                    }
                                }else{
                                    // Uses the source field from the latest playDoc or playVideo.
                                    // Org documents need a cid other than null or the text "null";
                                    // fileType is then reduced to "ppt" or "doc" before the
                                    // document parameters are fetched.
                                    if(source.equals("org")){//内部课程
                                        // This check is case-sensitive while the outer one is not,
                                        // so a kngType of "DOC" reaches PlayUtils.play instead.
                                        if(jsonObject.getString("kngType").equals("doc")){
                                            if(cid!=null&&!cid.equals("null")){
                                                if(fileType!=null&&fileType.equals("ppt")){
                                                    fileType="ppt";
                                                }else{
                                                    fileType="doc";
                                                }
                                                Common_Utils.getDocPlayParams(BaseWebViewActivity.this,module,cid,fileType,cousename,pages);
                                            }else{
                                                Toast.makeText(BaseWebViewActivity.this,"播放文档失败",Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            PlayUtils.play(BaseWebViewActivity.this,result,module);
                                        }
                                    }else{
                                        PlayUtils.play(BaseWebViewActivity.this,result,module);
                                    }
                                }
                            }else {
                                PlayUtils.play(BaseWebViewActivity.this,result,module);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
            }
        }

    };

    public boolean isFromCancle=false;

    // Decides per link whether the WebView loads it in place (return false) or native code takes
    // over (return true).
    class ReaderWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("baseWeb----------",url);
            boolean OverrideUrl = true;
            // tel: links, the one exact link, and the final fallback that opens HtmlBackActivity
            // all return true, so the current page stays; the listed hosts, the pay result route,
            // Base_pay_url and the ISFROMCREATESTUDYPLAN flag let the WebView load in place.
            if (url.startsWith("tel:")) {
                telPhone(url);
            } else if(url.equals("http://wpa.qq.com/msgrd?v=3&uin=123456789&site=qq&menu=yes")) {
                openQQ(url);
            } else if (url.contains("http://webinar.vhall.com")) {
                OverrideUrl=false;
            } else if (url.contains("http://e.vhall.com")) {
                OverrideUrl=false;
            }else if(url.contains("http://m.portal.example/#/payresult/")){
               OverrideUrl=false;
             }else if (url.contains(Urls.Base_pay_url)) {
                OverrideUrl = false;
            } else if(spf.getBoolean("ISFROMCREATESTUDYPLAN",false)) {
                OverrideUrl = false;
            } else {
                OverrideUrlLoading(view, url);
                // jumptosecond is cleared before HtmlBackActivity starts so the new screen sees
                // false.
                spf.putBoolean("jumptosecond", false);
                startActivity(new Intent(BaseWebViewActivity.this, HtmlBackActivity.class).putExtra("webview_url", url));
            }
            return OverrideUrl;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Finishes the refresh first, turns pull-to-refresh on only for URLs CommonDateManager
            // accepts, updates back/tab visibility, and calls the subclass hook last so it sees
            // that final state.
            super.onPageFinished(webView, url);
            Log.e("Base页面加载后",url+"------List-----"+BaseWebViewActivity.this.webView.copyBackForwardList().getSize()+"-----"+BaseWebViewActivity.this.webView.copyBackForwardList().toString());
            progressBar.setVisibility(View.GONE);
            if(mPullRefreshWebView.isRefreshing()){
                mPullRefreshWebView.setRefreshing(false);
            }
            if(CommonDateManager.getRefreshUrls(url)){
               mPullRefreshWebView.setPullToRefreshEnabled(true);
            }else{
              mPullRefreshWebView.setPullToRefreshEnabled(false);
            }
            CheckUrl4TwoMenu(url);
            pagefinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
}

    // Share outcomes are ignored: success, error and cancel all do nothing.
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {}
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {}
        @Override
        public void onCancel(SHARE_MEDIA platform) {}
    };

     // Answers a stored reg_event. The raw param is inserted without quotes and must be JSON text;
     // for example name cb and param {"id":1} give
     // {"pluginname":"cb","tagname":"","param":{"id":1}}, which is URL-encoded and passed in
     // single quotes to the page's ntvCB. Before any reg_event both values print as null.
     private void dealDelete() {
         String param = String.format("{\"pluginname\":\"%s\",\"tagname\":\"%s\",\"param\":%s}",
                 reg_event_cbpluginName, "", this.params);
         System.out.println("param:" + param);
         try {
             param = URLEncoder.encode(param, "UTF-8");
             webView.loadUrl("javascript:window.y_bridge_public.ntvCB('" + param + "')");
             Log.e("删除任务结果","javascript:window.y_bridge_public.ntvCB(\"" + param + "\")");
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         }
     }


    @Override
    public void onClick(View v) {
        // Each view routed here must carry a String tag: a missing tag makes the switch throw, and
        // a non-String tag makes the cast fail.
        super.onClick(v);
        String tag = (String) v.getTag();
        switch (tag) {
            case "back":
                goBackEvent();
                break;
            case "index_search":
                MobclickAgent.onEvent(mContext, "home_search_bar");
                break;
            case "msg":
                MobclickAgent.onEvent(mContext, "home_notify");
                loadMsg();
                break;
            case "search":
                loadSearch();
                break;
            // On the search page itself the screen closes with jumptosecond set; elsewhere with
            // history the search page is reloaded and history cleared; with no history it closes
            // the same way.
            case "cancle":
                if(webView.getUrl().equals("http://m.portal.example/#/app/search")){
                    spf.putBoolean("jumptosecond", true);

                    finish();
                    break;
                }
                if(webView.canGoBack()){
                    webView.loadUrl("http://m.portal.example/#/app/search");
                    webView.clearHistory();
                }else{
                    spf.putBoolean("jumptosecond", true);
                    finish();
                }
                break;

            case "course_set":
                modifyName();
                break;
            case "create":
                createStudyPlanCount();
                break;
            case "share":
                MobclickAgent.onEvent(mContext, "courses_detail_share");
                gotoSharePage(shareUrl,shareImg,shareTitle,shareDesc);
                break;
            case "more":
                Log.e(TAG, "ConstantsData.TAG_ICON_MORE");
                showPopupWindow(v);
                break;
            // Delete and disband send the same stored reg_event callback to the page.
            case "delete":
                dealDelete();
                break;
            case "disband":
                dealDelete();
                break;
            default:
                break;
        }
    }
    // Shows a menu under the tapped view with three actions: open a fixed page, share with the
    // toolbar share icon suppressed from then on, and copy the current URL.
    private void showPopupWindow(View v) {
        Log.e(TAG, "showPopupWindow");
        View contentView = LayoutInflater.from(this).inflate(R.layout.popuwindow, null);
        final View toastView = LayoutInflater.from(this).inflate(R.layout.toast_style, null);
        //获取屏幕宽和高
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The toast view is made two thirds of the screen width; for example 1080 px gives 720 px.
        ll_params.width = dm.widthPixels * 2 / 3;
        toastView.setLayoutParams(ll_params);
        // Focusable, and with a background set, so touches outside dismiss it; it is offset 150 px
        // left and 20 px below the anchor.
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(v, -150, 20);
        TextView preKng = (TextView) contentView.findViewById(R.id.preKng);
        TextView shareKng = (TextView) contentView.findViewById(R.id.kng_share);
        TextView copyKng = (TextView) contentView.findViewById(R.id.kng_copy);
        preKng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                webView.loadUrl("http://m.portal.example/#/sales/daily");
            }
        });
        shareKng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                notShowShareBtn=true;
                gotoSharePage(shareUrl,shareImg,shareTitle,shareDesc);
            }
        });
        copyKng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                myClip = ClipData.newPlainText("text", webView.getUrl());
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                myClipboard.setPrimaryClip(myClip);
                Toast toast = Toast.makeText(instance, "网址复制成功", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(toastView);
                toast.show();
            }
        });
    }
    // Fetches study plan counts for the stored org with the Source and Token headers; replaceFirst
    // treats "\\?" as a literal '?', so "orgs/?/learningpackage" becomes
    // "orgs/<ORGID>/learningpackage".
    public void createStudyPlanCount(){
        spf = new SharedPreferencesUtil(mContext);
        HashMap<String,String> mapheaders = new HashMap<String,String>();
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN",""));
        String url = "orgs/?/learningpackage";
        url = url.replaceFirst("\\?", spf.getString("ORGID",""));
        HttpUtil.getAndHeaders(Urls.BaseApiUrl, url, mapheaders, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Log.e(TAG, "getStudyPlanCount--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode+":"+responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getStudyPlanCount--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode+":"+responseString);
                // Only status Urls.OK is read; any other status, or a failure, is just logged.
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if(jo!=null){
                            spf.putInt("ORIGINALSTUDYPLANCOUNT",jo.optInt("originalStudyPlanCount"));
                            spf.putInt("STUDYPLANCOUNT",jo.optInt("studyPlanCount"));
                            int originalStudyPlanCount=jo.optInt("originalStudyPlanCount");
                            int studyPlanCount=jo.optInt("studyPlanCount");
                            // Creating is allowed when originalStudyPlanCount is 0 or
                            // studyPlanCount is still below it: 3 of 5 opens the create page,
                            // while 5 of 5 shows the prompt dialog.
                            if(originalStudyPlanCount==0||studyPlanCount<originalStudyPlanCount)
                            {
                                spf.putBoolean("jumptosecond", false);
                                startActivity(new Intent(BaseWebViewActivity.this, HtmlBackActivity.class).putExtra("webview_url", "http://m.portal.example/#/org/studyplan/creat"));
                            }else {
                                // The first listener does nothing; the second clears
                                // ISFROMCREATESTUDYPLAN and opens the package page.
                                Utils_Dialog.showPromptDialog(instance, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        spf.putBoolean("ISFROMCREATESTUDYPLAN",false);
                                        startActivity(new Intent(BaseWebViewActivity.this, HtmlBackActivity.class).putExtra("webview_url", "http://m.portal.example/#/app/companyPackage"));

                                    }
                                }, getString(R.string.noUpdate), getString(R.string.nowUpdate), getString(R.string.studyMsg));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    // With no history nothing happens; this method never closes the activity.
    public void goBackEvent() {
        if (webView.canGoBack()) {
            isSharePage=false;
            webView.goBack();
        }
    }

    public void loadMsg() { //查看消息
       // Message, enterprise name and contact screens all send logged-out users to LoginActivity
       // instead.
       if (!spf.getBoolean("ISLOGIN",false)) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
             webView.loadUrl("http://m.portal.example/#/app/message");
        }
    }

    public void modifyName(){ //修改企业名称
        if (!spf.getBoolean("ISLOGIN",false)) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            spf.putBoolean("jumptosecond", false);
            startActivity(new Intent(this, EditEnterPriseNameActivity.class).putExtra("webview_url", "http://m.portal.example/#/org/editshortname"));
        }
    }

    public void contactManager(){
        if (!spf.getBoolean("ISLOGIN",false)) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            spf.putBoolean("jumptosecond", false);
            startActivity(new Intent(this, EnterPriseManagerActivity.class));
        }
    }

    public void loadSearch() { //跳转到搜索页
        // jumptosecond is cleared before opening the search screen with its start URL.
        spf.putBoolean("jumptosecond", false);
        startActivity(new Intent(this, IndexSearchPageActivity.class).putExtra("index_second_page_url", "http://m.portal.example/#/app/search"));
    }

    // Uses the parent activity as launching context, so it only works while this activity is
    // hosted inside a parent.
    private void gotoDownloadPage() { // 下载页面
        Intent intent = new Intent();
        intent.setClass(getParent(), DownLoadActivity.class);
        gotoActivity(this.getParent(), intent, null);
    }

    public void getPayResult() { //微信支付后回调结果
        // Only the appWxPay plugin is answered; for any other name, is_from_wx stays set and every
        // onResume comes back here.
        if(wxCbPlugname!=null&&!wxCbPlugname.equals("")){
            if (wxCbPlugname.equals("appWxPay")) {
                // wx_success selects the status: "ok" with a success message, or a failure status
                // and message.
                if (spf.getBoolean("wx_success",false)) {
                    wxPayResult = "ok";
                    wxPayDesc = "支付成功！";
                } else {
                    wxPayResult = "不ok";
                    wxPayDesc = "支付失败！";
                }
                // Example: orderId o1 on success gives
                // {"pluginname":"appWxPay","tagname":"","param":{"orderId":"o1","status":"ok","desc":...}},
                // which is URL-encoded before it is passed to ntvCB.
                String param = String.format("{\"pluginname\":\"%s\",\"tagname\":\"%s\",\"param\":{\"orderId\":\"%s\",\"status\":\"%s\",\"desc\":\"%s\"}}", wxCbPlugname, "", wxOrderId, wxPayResult, wxPayDesc);
                System.out.println("param:" + param);
                try {
                    param = URLEncoder.encode(param, "UTF-8");
                    webView.loadUrl("javascript:window.y_bridge_public.ntvCB('" + param + "')");
                    // Cleared only after the callback URL is loaded, so an encoding failure leaves
                    // the flag set for the next resume.
                    spf.putBoolean("is_from_wx", false);
                    Log.e("微信支付结果", "javascript:window.y_bridge_public.ntvCB(\"" + param + "\")");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Opens the cropper with a fixed aspect ratio and grid for the given image path; the result
    // comes back under REQ_GOTO_CROPPER.
    protected void gotoCropperPage(String originalPath) {
        Intent intent = new Intent();
        intent.setClass(instance, AC_Cropper.class);
        intent.putExtra("isFixedAspectRatio", true);
        intent.putExtra("isNeedShowGrid", true);
        intent.putExtra("originalPath", originalPath);
        gotoActivityForResult(instance, intent, null, ConstantsData.REQ_GOTO_CROPPER);
    }
}
