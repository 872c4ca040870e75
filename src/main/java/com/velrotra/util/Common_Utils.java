/*
 * Stores login and profile data taken from web-page URL parameters into SharedPreferencesUtil and,
 * after a login, fires background requests whose answers are cached in the same preferences. Work
 * that must touch the UI or the payment API goes back through the static handler: the worker
 * threads started by getEnterPriseName and getWxPayParams post their response strings to it, and
 * it reads the static mContext_ and spf that those methods set just before starting the thread.
 * Image upload is a two-step chain: getBaiDuUpLoadToken shows the shared progress dialog, fetches
 * a token and calls upLoadHeadImage, which dismisses that dialog and reports the file key to the
 * caller's Handler. ClearUserInfo reverses the login flags and reloads the embedded web page.
 */
package com.velrotra.util;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galleren.xzt.app.https.HttpUtil;

import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velrotra.R;
import com.velrotra.activity.MainActivity;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.play.BaiduDocPlayActivity;
import com.velrotra.service.ContactService;
import com.velrotra.widget.SlideShowTextView;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Owner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller shares one set of fields. Most public methods replace
 * spf with a new SharedPreferencesUtil built on their own Context before using it.
 */
public class Common_Utils {
    private final static String TAG = Common_Utils.class.getSimpleName();
    /**
     * Holds the last preferences wrapper assigned by any method. The handler and the network
     * callbacks write through whichever instance is stored here when they run.
     */
    private static SharedPreferencesUtil spf;
    /**
     * Value of Message.what that upLoadHeadImage sends to the caller's Handler, with the uploaded
     * file key as obj.
     */
    public static final int FILE_UP_SUCCESS = 3537;
    /**
     * Written by the token-request callback in getBaiDuUpLoadToken, with the token then passed on
     * to upLoadHeadImage.
     */
    private static String token = "";
    /**
     * Set false by a failed study-plan request and true when its response parses.
     */
    private static boolean isApiLoadSuccess = false;
    /**
     * Set true by getUserAllInfo and getUserOrgInfo and false by ClearUserInfo, in step with the
     * ISLOGIN preference.
     */
    public static boolean isLogin = false;
    public static boolean isCourseLoginOut = false;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that initializes this
     * class. Messages posted from the worker threads below are therefore handled on that thread,
     * and both branches touch the UI or start the payment request there.
     */
    static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each case expects msg.obj to be the raw response string from the matching worker
            // thread, or null when the request produced nothing.
            switch (msg.what) {
                case ConstantsData.REQ_GET_ETP_NAME:
                    // Response for REQ_GET_ETP_NAME, posted by getEnterPriseName. The spf and
                    // mContext_ used below are the ones that method set.
                    String eptResult = (String) msg.obj;

                    if (eptResult != null) {
                        Log.e("ept返回数据：", eptResult);
                        try {
                            JSONObject jo = new JSONObject(eptResult);
                            String eptName = jo.optString("shortName");
                            // ORGCODE and ENTERPRISEFULLNAME are stored before every other step,
                            // so they keep their new values even if a later step throws. optString
                            // yields an empty string for a missing key.
                            spf.putString("ORGCODE",jo.optString("code"));
                            spf.putString("ENTERPRISEFULLNAME", jo.optString("orgName"));
                            // A usable logo path is stored prefixed with Urls.PicUrl; for example,
                            // "img/a.png" becomes Urls.PicUrl + "img/a.png". An empty value or the
                            // literal text "null" stores an empty LOGOURL instead.
                            if(jo.optString("logoUrl")!=null && !"".equals(jo.optString("logoUrl")) && !"null".equals(jo.optString("logoUrl"))){
                                spf.putString("LOGOURL", Urls.PicUrl+jo.optString("logoUrl"));
                            }else{
                                spf.putString("LOGOURL", "");
                            }

                            // A non-empty short name becomes the tab title and is saved as
                            // ENTERPRISENAME. Otherwise the tab falls back to the tabbar_course
                            // string and ENTERPRISENAME keeps its previous value.
                            if (eptName != null && !"".equals(eptName)) {
                                Log.e("企业简称：", eptName);
                                MainActivity.setTabText(eptName);
                                spf.putString("ENTERPRISENAME", eptName);
                            } else {
                                MainActivity.setTabText(mContext_.getString(R.string.tabbar_course));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                // Payment parameters posted by getWxPayParams. getString throws on any missing
                // key, so a partial response is caught and no payment request is sent.
                case ConstantsData.GET_RESULT_FOR_WX:
                    String wxResult = (String) msg.obj;
                    if (wxResult != null) {
                        Log.e("微信返回数据：", wxResult);
                        try {
                            JSONObject jo = new JSONObject(wxResult);

                            // Each PayReq field is copied from the lower-case key of the same
                            // meaning in the server response.
                            PayReq req = new PayReq();
                            req.appId = jo.getString("appid");
                            req.partnerId = jo.getString("partnerid");
                            req.prepayId = jo.getString("prepayid");
                            req.nonceStr = jo.getString("noncestr");
                            req.timeStamp = jo.getString("timestamp");
                            req.packageValue = jo.getString("package");
                            req.sign = jo.getString("sign");
                            // A fresh wrapper on mContext_ replaces spf, so the appid is saved
                            // through the Context that getWxPayParams supplied.
                            spf = new SharedPreferencesUtil(mContext_);
                            spf.putString("appid", jo.getString("appid"));

                            // The API object is created and registered with the response's appid
                            // before sendReq dispatches the PayReq.
                            IWXAPI api = WXAPIFactory.createWXAPI(mContext_, jo.getString("appid"));
                            api.registerApp(jo.getString("appid"));
                            api.sendReq(req);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private static TextView tv_title_, tv_content_;
    /**
     * Set by getEnterPriseName and getWxPayParams and read later by the handler, which has no
     * Context of its own.
     */
    private static Context mContext_;
    /**
     * Binder callbacks for ContactService. The cast in onServiceConnected means this connection
     * only works when bound to that service.
     */
    public static ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected()");
            // Unwraps the service instance from its binder and asks it to load contact models; the
            // return value is not kept here.
            ContactService.ContactsBinder binder = (ContactService.ContactsBinder) service;
            ContactService bindService = binder.getService();

            bindService.getContactsModels();

        }
    };
    private static List<String> topJumpList, topContentList;
    private static List<Integer> topTypeList;
    private static String indextopImgurl, indextopTitle;
    private static LinearLayout ll_index_top_;
    private static int type;
    private static List objectList;
    /**
     * Created and shown by getBaiDuUpLoadToken and dismissed by the callbacks of either upload
     * step, so upLoadHeadImage relies on that method having run first.
     */
    private static ProgressDialog dialog;
    private static SlideShowTextView mSlideShowTextView;

    /**
     * 判断程序是在前台还是后台
     * true 后台   false 前台
     *
     * @param context
     * @return
     */
    public static boolean getAppRunEnvironment(Context context) {
        // Returns true for background. It asks ActivityManager for at most one running task, the
        // top of the stack, and compares that task's top activity package with this app's package.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);//RunningTaskInfo是正在运行的任务堆栈，其中栈顶是某个Activity。
        // An empty task list falls through to false, so the app counts as foreground when nothing
        // is reported.
        if (!tasks.isEmpty()) {
            // 获取顶端应用包名
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                Log.d(TAG, "app is background...");
                return true;
            }
        }
        Log.d(TAG, "app is foreground...");
        return false;
    }

    /**
     * 获取用户个人信息
     *
     * @param mContext
     * @param token
     * @param userId
     * @param orgId
     */
    public static void getUser(Context mContext,final String token, final String userId,
                               final String orgId) {
        // Assigns spf on the calling thread. A worker thread then fetches the current user and
        // saves fullName under USERFULLNAME; a null result or an unparsable body leaves the stored
        // name unchanged.
        spf = new SharedPreferencesUtil(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = getCurrentUser(token, userId, orgId);
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo != null) {
                            spf.putString("USERFULLNAME", jo.optString("fullName"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Performs a blocking GET on the currentuser endpoint with the token, user id and org id.
     * Returns null when the request throws, which getUser treats as no data.
     */
    private static String getCurrentUser(String token, String userId, String orgId) {
        String url = Urls.BaseMailApiUrl + "currentuser";
        String result = null;
        try {
            result = HttpUtils.getHttpRequestJson3(url, token, userId,
                    orgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("数据：" + result);
        return result;
    }

    /**
     * 获取组织用户
     *
     * @param mContext
     * @param token
     */
    public static void getOrgUsers(Context mContext,final String token) {
        // Runs a blocking GET on tokens/orguser on a worker thread. The response is only printed;
        // nothing is written to preferences.
        spf = new SharedPreferencesUtil(mContext);
        final String url = Urls.BaseApiUrl + "tokens/orguser";
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = HttpUtils.getHttpRequestJson(
                            url, token);
                    System.out.println("getOrgUsers数据：" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 判断服务是否开启
     *
     * @return
     */
    public static boolean isWorked(Context mContext, String className) {
        // Checks up to 30 running services for an exact class-name match and records the answer in
        // the isupdating preference; a miss also resets TAG_ISSHOW_UPDATE to false. The local spf
        // hides the static field, so this method leaves the field unchanged.
        SharedPreferencesUtil spf = new SharedPreferencesUtil(mContext);
        ActivityManager myManager = (ActivityManager) mContext.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString().equals(className)) {
                spf.putBoolean("isupdating", true);
                return true;
            }
        }
        spf.putBoolean("isupdating", false);
        spf.putBoolean("TAG_ISSHOW_UPDATE", false);
        return false;
    }

    /*******************************************************
     * 获取 "企业简称"
     *******************************************************/
    public static void getEnterPriseName(final String url, final Context mContext) {
        // Sets mContext_ and spf before the thread starts, because the handler reads both when the
        // response arrives.
        mContext_ = mContext;
        spf = new SharedPreferencesUtil(mContext);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Blocking GET on the worker thread. The result, even when null, is posted to
                    // the handler, whose REQ_GET_ETP_NAME branch skips null.
                    String result = HttpUtils.getHttpRequestJson2(url);
                    Message msg = new Message();
                    msg.what = ConstantsData.REQ_GET_ETP_NAME;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 设置App当前的状态
     */
    public static void setAppStatusForegroundOrBackground(Context context) {
        // Saves the result of getAppRunEnvironment under KEY_APP_BACKGROUNG: true when another
        // app's activity is on top.
        SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
        if (getAppRunEnvironment(context)) {
            sp.putBoolean("KEY_APP_BACKGROUNG", true);
        } else {
            sp.putBoolean("KEY_APP_BACKGROUNG", false);
        }
    }


    /**
     * 登录后超过90分钟时刷新token
     */
    public static void refreshToken(Context context) {
        // Compares the current time with TOKENPASSTIME, which the login parsers set to the moment
        // of login; 5400000 ms is 90 minutes.
        SharedPreferencesUtil spf = new SharedPreferencesUtil(context);
        long enterTime = System.currentTimeMillis();//每次进入都会获取当前时间
        Log.e("token刷新时间：---",enterTime+"----"+spf.getLong("TOKENPASSTIME", 0));
        // Both conditions must hold: the user is logged in, and at least 90 minutes have passed.
        // Example: TOKENPASSTIME 1,000,000 and now 6,400,000 gives a difference of 5,400,000, so
        // the broadcast goes out. With no stored time, the default 0 makes any logged-in check
        // fire.
        if (spf.getBoolean("ISLOGIN", false) && (enterTime - spf.getLong("TOKENPASSTIME", 0)) >= 5400000L) {//如果当前登录了，且时间超过90分钟，那么重新刷token
            // Only sends the ACTION_SEND broadcast; the refresh itself is done by whichever
            // receiver listens for that action.
            Intent intent = new Intent("ACTION_SEND");
            context.sendBroadcast(intent);
        }
    }

    /*******************************************************
     * 从URL参数中获取 "用户的用户名" 并保存（密码不保存）
     *******************************************************/
    public static void getUserInfo(Context mContext, String url) {
        // Reads the JSON in the URL's "param" query value. getString throws if username or
        // password is missing, and then nothing is saved.
        spf = new SharedPreferencesUtil(mContext);

        Map<String, String> map = new HashMap<String, String>();
        map = URLUtils.URLParseParam3(url);
        try {
            JSONObject JsonInfo = new JSONObject(map.get("param"));
            final String username = JsonInfo.getString("username");
            String password = JsonInfo.getString("password");

            spf.putString("USERNAME", username);
            spf.putBoolean("ISLOGOUT", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*******************************************************
     * 从URL参数中获取用户信息并保存，然后进行登录之后的获取各种信息操作
     *******************************************************/
    public static void getUserAllInfo(Context mContext, final String url) {
        // Parses the "param" JSON from the URL. userName, password, userid, orgid and token are
        // all read with getString before any write, so if one is missing the JSONException is
        // caught and no preference changes. roleId, code and domain are optional and default to an
        // empty string.
        spf = new SharedPreferencesUtil(mContext);

        Map<String, String> map = new HashMap<String, String>();
        map = URLUtils.URLParseParam3(url);
        try {
            JSONObject JsonInfo = new JSONObject(map.get("param"));
            String username = JsonInfo.getString("userName");
            String password = JsonInfo.getString("password");

            String userid = JsonInfo.getString("userid");
            String orgid = JsonInfo.getString("orgid");
            String token = JsonInfo.getString("token");

            //H5传过来的roleID
            String roleId = JsonInfo.optString("roleId");

            //H5传过来的orgcode
            String orgcode = JsonInfo.optString("code");

            // These writes must come before the requests below, which read TOKEN and ORGID back
            // from preferences to build their headers and URLs.
            spf.putString("USERNAME", username);
            spf.putString("USERID", userid);
            spf.putString("ORGID", orgid);
            spf.putString("TOKEN", token);
            spf.putString("roleID", roleId);
            spf.putString("ORGCODE", orgcode);
            spf.putBoolean("ISLOGIN", true);
            spf.putBoolean("ISLOGOUT", false);
            spf.putString("KEY_DOMAIN",JsonInfo.optString("domain"));

            // All five flags are set true here. ClearUserInfo resets each of them to false except
            // ISFROMLOGIN.
            spf.putBoolean("ISINDEXLASTTOKEN", true);
            spf.putBoolean("ISCOURSELASTTOKEN", true);
            spf.putBoolean("ISMYINFOLASTTOKEN", true);
            spf.putBoolean("ISFROMLOGIN", true);
            spf.putBoolean("ISFROMSETTING", true);
            isLogin = true;

            // Login timestamp from which refreshToken measures its 90-minute window.
            long current = System.currentTimeMillis();
            spf.putLong("TOKENPASSTIME", current);

            //获取学习计划数
            getStudyPlanCount(mContext);

            //登陆查询，获取滴滴币信息
            getDiDiPayParam(mContext);

            //登录成功后，判断是否购买公司或学习计划
            getBuyInfo(mContext);

            //判断是否加入销售
            judgeIsStructs(mContext);

            //判断是否设置完销售结构
            IsSetStructs(mContext);

            //获取用户全名
            getUser(mContext, spf.getString("TOKEN", ""), spf.getString("USERID", ""), spf.getString("ORGID", ""));

            // Also sets mContext_ for the handler. Its response overwrites ORGCODE, which was just
            // set from the param's code value.
            getEnterPriseName(Urls.BaseApiUrl + "orgs/" + orgid, mContext);
            //初始化缩放SDK
            UrlZoom.initUrl(Urls.BaseApiUrl, Urls.BaseMailApiUrl, "http://m.learning.example/");
            // Reads the ids and token back from the values just stored, so the zoom module gets
            // the same ids and token as this login.
            ConstantsZoomData.initData(spf.getString("ORGID", ""), spf.getString("USERID", ""), spf.getString("TOKEN", ""), 103, 10, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*判断手机是否已经绑定手机*/
    public static void isBindMobile(Context mContext, String url) {
        // Sets isMobileValidated, which ClearUserInfo resets to false on logout.
        spf = new SharedPreferencesUtil(mContext);

        Map<String, String> map = new HashMap<String, String>();
        map = URLUtils.URLParseParam3(url);
        try {
            //参数能解析为JSON时即记为已绑定
            new JSONObject(map.get("param")).optString("mobile");
            spf.putBoolean("isMobileValidated", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*******************************************************
     * 从URL参数中获取用户及组织信息并保存，然后进行登录之后的获取各种信息操作
     *******************************************************/
    public static void getUserOrgInfo(Context mContext, String url) {
        // Same flow as getUserAllInfo, except that every key is read with optString, so missing
        // keys store empty strings instead of aborting. It also saves CLIENTKEY and does not save
        // USERNAME or KEY_DOMAIN.
        spf = new SharedPreferencesUtil(mContext);

        Map<String, String> map = new HashMap<String, String>();
        map = URLUtils.URLParseParam3(url);
        try {
            JSONObject JsonInfo = new JSONObject(map.get("param"));
            String userid = JsonInfo.optString("userid");
            String orgid = JsonInfo.optString("orgid");
            String token = JsonInfo.optString("token");
            String clientKey = JsonInfo.optString("clientKey");

            //H5传过来的roleID
            String roleId = JsonInfo.optString("roleId");
            //H5传过来的orgcode
            String orgcode = JsonInfo.optString("code");
            spf.putString("CLIENTKEY", clientKey);

            spf.putString("USERID", userid);
            spf.putString("ORGID", orgid);
            spf.putString("TOKEN", token);
            spf.putString("roleID", roleId);
            spf.putString("ORGCODE", orgcode);
            spf.putBoolean("ISLOGIN", true);
            spf.putBoolean("ISLOGOUT", false);

            spf.putBoolean("ISINDEXLASTTOKEN", true);
            spf.putBoolean("ISCOURSELASTTOKEN", true);
            spf.putBoolean("ISMYINFOLASTTOKEN", true);
            spf.putBoolean("ISFROMLOGIN", true);
            spf.putBoolean("ISFROMSETTING", true);
            isLogin = true;

            long current = System.currentTimeMillis();
            spf.putLong("TOKENPASSTIME", current);

            //获取学习计划数
            getStudyPlanCount(mContext);

            //登陆查询，获取滴滴币信息
            getDiDiPayParam(mContext);

            //登录成功后，判断是否购买公司或学习计划
            getBuyInfo(mContext);

            //判断是否加入销售
            judgeIsStructs(mContext);

            //判断是否设置完销售结构
            IsSetStructs(mContext);

            //获取用户全名
            getUser(mContext, spf.getString("TOKEN", ""), spf.getString("USERID", ""), spf.getString("ORGID", ""));

            getEnterPriseName(Urls.BaseApiUrl + "orgs/" + orgid, mContext);
            //初始化缩放SDK
            UrlZoom.initUrl(Urls.BaseApiUrl, Urls.BaseMailApiUrl, "http://m.learning.example/");
            ConstantsZoomData.initData(spf.getString("ORGID", ""), spf.getString("USERID", ""), spf.getString("TOKEN", ""), 103, 10, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * IM-SDK登录方法
     */
    public static void signInWithPwd(String domain, String token) {
        // Clears DataStore and Owner before writing the new domain and token, so the stored owner
        // from an earlier session is gone before the new credentials are recorded.
        DataStore.reset();
        Owner.clear();
        PrefConfig.setLong("last_owern_id", -1L);
        PrefConfig.setString("user_domain", domain);
        PrefConfig.setString("remember_token", token);
    }

    /**
     * 清除用户信息，显示为未登录，主要用于退出账号时情景
     */
    public static void ClearUserInfo(final Context mContext, final WebView webView) {

        // Resets the tab title to the default course text, clears the identity and token values
        // and sets the login flags to false, then reloads the web view through exitAccount.
        spf = new SharedPreferencesUtil(mContext);
        MainActivity.setTabText(mContext.getString(R.string.tabbar_course));
        spf.putString("USERNAME", "");
        spf.putString("PASSWORD", "");
        spf.putString("USERID", "");
        spf.putString("ORGCODE", "");
        spf.putString("TOKEN", "");
        spf.putBoolean("ISLOGIN", false);
        spf.putBoolean("ISFROMSETTING", false);
        spf.putBoolean("ISINDEXLASTTOKEN", false);
        spf.putBoolean("ISCOURSELASTTOKEN", false);
        spf.putBoolean("ISMYINFOLASTTOKEN", false);
        spf.putString("roleID", "");

        spf.putBoolean("isMobileValidated", false);//退出登录，手机绑定设置成false
        isLogin = false;
        // exitAccount reads H5_VERSION through the spf assigned at the start of this method.
        exitAccount(webView);
    }

    private static void exitAccount(WebView webView) {
        // Loads the mobile site's "my" page with the stored H5_VERSION as the v query value,
        // clears the view's back history, then calls onSignOut on the StarfishSDKApplication
        // instance.
        webView.loadUrl("http://m.learning.example/#/my?v=" + spf.getString("H5_VERSION", ""));
        webView.clearHistory();

        StarfishSDKApplication.getInstance().onSignOut(0);

    }

    /**
     * 微信支付
     *
     * @param orderNo --订单编号
     * @param type --支付类型
     * @param context
     */
    public static void getWxPayParams(final String orderNo, final int type, Context context) {
        // Sets mContext_ for the handler's payment branch, then posts tradingId and type with the
        // user's token on a worker thread. The response, even when null, goes to the handler as
        // GET_RESULT_FOR_WX.
        mContext_ = context;
        // Local wrapper captured by the thread, so the token is read through this Context
        // regardless of later changes to the static spf.
        final SharedPreferencesUtil spf = new SharedPreferencesUtil(context);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("tradingId", orderNo);
                    map.put("type", type);

                    String result = HttpUtils.postHttpRequestJson3(
                            Urls.BaseMailApiUrl + "weixin/payrequest",
                            map,
                            spf.getString("TOKEN", ""));
                    Message msg = new Message();
                    msg.obj = result;
                    msg.what = ConstantsData.GET_RESULT_FOR_WX;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取百度上传所需要的token（新的百度上传方式必须要先获取此token，然后再根据此token进行下一步上传动作）
     * 必要参数：filename
     */
    public static String getBaiDuUpLoadToken(final Context mContext, final Handler mHandler, final String filename, final File file, final byte[] b) {
        // Shows the shared progress dialog, then requests an upload token from bce/token with the
        // stored token in the headers. On success the new token is handed to upLoadHeadImage along
        // with ORGCODE, the file and the bytes.
        spf = new SharedPreferencesUtil(mContext);

        dialog = new ProgressDialog(mContext);
        dialog.setMessage("图片上传中...");
        // Touches outside the dialog do not close it, so it stays up until a callback dismisses
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");

        HttpUtil.getAndHeaders(Urls.Basic_baidu_url, "bce/token", mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getBaiDuUpLoadToken--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // A failed token request ends the chain here, so the dialog is dismissed now.
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getBaiDuUpLoadToken--AC_NativeZoom-onSuccess-statusCode--: " + statusCode);
                if (statusCode == Urls.OK) {
                    try {
                        // getString throws if the body has no token. The catch then dismisses the
                        // dialog, and no upload starts.
                        token = new JSONObject(responseString).getString("token");

                        upLoadHeadImage(token, spf.getString("ORGCODE", ""), filename, file, b, mHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
        return token;
    }

    /**
     * 上传头像图片到百度
     */
    public static void upLoadHeadImage(String token,
                                       String orgcode,
                                       final String filename,
                                       File file,
                                       byte[] b,
                                       final Handler mHandler) {
        // Posts the file to bce/upload with the upload token in the headers. For example, orgcode
        // "A1" and filename "x.jpg" give
        // "bce/upload?orgcode=A1&modulename=users&functionname=img&filename=x.jpg".
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", token);
        mapheaders.put("Source", "103");
        String relativeUrl = "bce/upload?orgcode=" + orgcode +
                "&modulename=users&functionname=img&filename=" + filename;

        HttpUtil.postAndHeadersEntityUpFile(Urls.Basic_baidu_url, relativeUrl, mapheaders, file, b, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "upLoadHeadImage--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // Closes the dialog opened by getBaiDuUpLoadToken, which must have been called
                // first.
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "upLoadHeadImage--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    Log.e("------", "上传成功。。。。。");

                    dialog.dismiss();

                    try {
                        // The message is obtained from the class handler but sent through
                        // mHandler. sendMessage sets its target to mHandler, so the caller
                        // receives FILE_UP_SUCCESS with fileKey as obj.
                        Message messaged = handler.obtainMessage();
                        messaged.what = FILE_UP_SUCCESS;
                        messaged.obj = new JSONObject(responseString).getString("fileKey");
                        mHandler.sendMessage(messaged);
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

    /**
     * 启动百度文档播放
     */
    public static String getDocPlayParams(final Context mContext,
                                          final StudyTimeModule module,
                                          final String cid,
                                          final String type,
                                          final String title,
                                          final int pages) {
        // Requests viewing credentials for document cid from bce/token. It then starts
        // BaiduDocPlayActivity with docId, host and token from the response, plus the caller's
        // type, title, page count and module.
        spf = new SharedPreferencesUtil(mContext);

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");

        HttpUtil.getAndHeaders(Urls.Basic_baidu_url, "bce/token?documentId=" + cid, mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getDocPlayParams--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getDocPlayParams--AC_NativeZoom-onSuccess-statusCode--: " + statusCode);
                if (statusCode == Urls.OK) {
                    try {
                        // Any missing key throws and is caught, so the activity is not started.
                        String docId = new JSONObject(responseString).getString("docId");
                        String host = new JSONObject(responseString).getString("host");
                        String token = new JSONObject(responseString).getString("token");

                        //启动百度文档播放
                        Intent intent = new Intent(mContext, BaiduDocPlayActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("BAIDU_PLAY_DOCID", docId);
                        mBundle.putString("BAIDU_PLAY_HOST", host);
                        mBundle.putString("BAIDU_PLAY_TOKEN", token);
                        mBundle.putString("BAIDU_PLAY_TYPE", type);
                        mBundle.putString("BAIDU_PLAY_TITLE", title);
                        mBundle.putInt("BAIDU_PLAY_PAGENUM", pages);
                        mBundle.putSerializable("module", module);
                        // The last page read is looked up in preferences using the docId itself as
                        // the key, and is 0 when none is stored.
                        mBundle.putInt("BAIDU_PLAY_LASTREADPAGE", spf.getInt(docId, 0));
                        intent.putExtras(mBundle);
                        mContext.startActivity(intent);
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
        return token;
    }

    /*获取学习计划数（原始）及 现在学习计划课程数 */
    public static boolean getStudyPlanCount(Context mContext) {
        // Fetches the learning package for the stored org and saves originalStudyPlanCount and
        // studyPlanCount; optInt makes each one 0 when absent.
        spf = new SharedPreferencesUtil(mContext);

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        // The literal ? is escaped because replaceFirst takes a regex; ORGID "42" gives
        // "orgs/42/learningpackage".
        String url = "orgs/?/learningpackage".replaceFirst("\\?", spf.getString("ORGID", ""));
        HttpUtil.getAndHeaders(Urls.BaseApiUrl, url, mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getStudyPlanCount--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                isApiLoadSuccess = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getStudyPlanCount--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            spf.putInt("ORIGINALSTUDYPLANCOUNT", jo.optInt("originalStudyPlanCount"));
                            spf.putInt("STUDYPLANCOUNT", jo.optInt("studyPlanCount"));
                            isApiLoadSuccess = true;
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
        return isApiLoadSuccess;
    }

    /* 登陆查询，获取滴滴币信息 */
    public static void getDiDiPayParam(Context mContext) {
        // Asks mydidiaccount for the account data, with an extra Sourcetype header, and saves
        // didiRealBalance as a float. The value is read with optInt, so a missing key stores 0.
        spf = new SharedPreferencesUtil(mContext);

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Source", "103");
        mapheaders.put("Sourcetype", "10");
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        HttpUtil.getAndHeaders(Urls.BaseMailApiUrl, "mydidiaccount", mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getDiDiPayParam--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getDiDiPayParam--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);

                        if (jo != null) {
                            spf.putFloat("didiRealBalance", jo.optInt("didiRealBalance"));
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

    /* 获取公司商城或学习计划购买信息 */
    public static void getBuyInfo(Context mContext) {
        // Same learningpackage request as getStudyPlanCount. getInt throws if either flag is
        // missing, and because both reads come before the writes, neither ISSALESBUY nor
        // ISSTUDYBUY changes in that case.
        spf = new SharedPreferencesUtil(mContext);

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN", ""));

        String url = "orgs/?/learningpackage".replaceFirst("\\?", spf.getString("ORGID", ""));

        HttpUtil.getAndHeaders(Urls.BaseApiUrl, url, mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getBuyInfo--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getBuyInfo--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            int isSalesPackage = jo.getInt("isSalesPackage");
                            int isStudyPackage = jo.getInt("isStudyPackage");
                            spf.putInt("ISSALESBUY", isSalesPackage);
                            spf.putInt("ISSTUDYBUY", isStudyPackage);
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

    /* 判断有是否加入销售 */
    public static void judgeIsStructs(Context mContext) {

        // Asks sales/self about the user and records the answer in ISJOINSTRUTS and LEVEL.
        spf = new SharedPreferencesUtil(mContext);

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN", ""));

        HttpUtil.getAndHeaders(Urls.BaseApiUrl, "sales/self", mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "judgeIsStructs--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // Only a 404 is taken as not joined; other failures leave both stored values as
                // they were.
                if (statusCode == 404) {  //如果没有加入，那么等级为空，保存一个空标志
                    spf.putBoolean("ISJOINSTRUTS", false);
                    spf.putString("LEVEL", "");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "judgeIsStructs--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            String level = jo.optString("level");

                            //加入了销售结构，保存等级
                            spf.putString("LEVEL", level);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This line sits outside the try, so any 200 response marks the user as joined
                    // even when the body does not parse.
                    spf.putBoolean("ISJOINSTRUTS", true);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /* 判断有是否设置销售结构 */
    public static void IsSetStructs(Context mContext) {

        // Reads hasSalesTeam from sales/salesinfo and saves it as ISSETSTRUCTS, which is false
        // when the key is absent. A failed request leaves the old value.
        spf = new SharedPreferencesUtil(mContext);

        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Source", "103");
        mapheaders.put("Token", spf.getString("TOKEN", ""));

        HttpUtil.getAndHeaders(Urls.BaseApiUrl, "sales/salesinfo", mapheaders, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "IsSetStructs--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "IsSetStructs--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                if (statusCode == Urls.OK) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        if (jo != null) {
                            boolean isSetStructs = jo.optBoolean("hasSalesTeam");
                            spf.putBoolean("ISSETSTRUCTS", isSetStructs);


                            Log.e(TAG, spf.getBoolean("ISSETSTRUCTS", false) + "");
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

}
