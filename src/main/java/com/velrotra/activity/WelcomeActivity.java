/*
 * Runs the launch screen: it shows a fading image, fires three background refresh calls in
 * Common_Utils, and waits three more seconds after the fade ends before choosing the next screen.
 * If the stored guide flag is not yet true it opens SplashActivity; otherwise it asks the server
 * for a start ad on a worker thread and opens AdInfoActivity or MainActivity. After that choice
 * getIntentValue reads a meeting link from the Intent that launched this activity and stores its
 * meeting id and a join or start flag in shared preferences for later screens. Lifecycle callbacks
 * report page start and end to analytics and push and update the app's foreground status, and
 * onDestroy drops pending handler work.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.URLUtils;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 闪屏页
 *
 */
@SuppressLint("HandlerLeak")
public class WelcomeActivity extends Activity {
    private final String TAG = WelcomeActivity.class.getSimpleName();
    private final int DELAY_TIME = 3000;
    /**
     * Created in a field initializer on the main thread, so Runnables posted to it run on the UI
     * thread; onDestroy clears everything still queued on it.
     */
    private Handler handler = new Handler();
    private ImageView welcome;
    /**
     * Set in onCreate before any use; the delayed routing Runnable and getIntentValue both go
     * through it.
     */
    private SharedPreferencesUtil spf;
    private boolean isDownload = false;
    /* 广告图片URL */
    private String imgInfo;
    private static final int AD_MSG = 1;
    /* 广告的点击URL */
    private String adUrl;
    private String title;
    /**
     * Both start as empty strings but take whatever the parsed map returns for "meetingid" and
     * "type", which can be null when a key is absent.
     */
    private String meetingId = "";
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        spf = new SharedPreferencesUtil(this);

        welcome = (ImageView) findViewById(R.id.welcome);

        /* token的刷新 && 学习任务数目的获取 && 支付参数信息的获取 */
        Common_Utils.refreshToken(getApplicationContext());
        Common_Utils.getStudyPlanCount(getApplicationContext());
        Common_Utils.getDiDiPayParam(getApplicationContext());

        handler.sendMessageDelayed(handler.obtainMessage(DELAY_TIME),
                DELAY_TIME);
        // 渐隐动画启动
        Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.launching_alpha);
        welcome.startAnimation(anim);
        // Routing starts only when the fade ends and then waits DELAY_TIME more, so the image
        // stays up for the animation's length plus 3000 ms; with a 2000 ms fade that is about 5 s.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.e("欢迎页动画开始", "start...");

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // If the activity is destroyed before this fires, removeCallbacksAndMessages in
                // onDestroy cancels it and no next screen is opened.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The flag defaults to false, so when nothing is stored yet this goes to
                        // SplashActivity. Once it is true, getAdImageInfo() opens the start ad (or
                        // MainActivity without one). Both finish() so Back does not return here.
                        if (!spf.getBoolean(
                                "KEY_IS_GUIDE_SHOWN", false)) {
                            Intent intent = new Intent(WelcomeActivity.this,
                                    SplashActivity.class);
                            Bundle bundle = new Bundle();
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else {
                            // Returns at once; the network request and the start of the next
                            // screen happen on a new thread.
                            getAdImageInfo();
                        }
                    }
                }, DELAY_TIME);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The page name must match the one onPause passes to onPageEnd so the two calls mark one
        // page visit.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("WelcomeActivity"); // 统计页面
        // 极光推送
        JPushInterface.onResume(this);
        // Called from onResume, onPause and onStop with only the application context; it receives
        // nothing saying which transition happened.
        Common_Utils.setAppStatusForegroundOrBackground(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("WelcomeActivity");
        //  极光推送
        JPushInterface.onPause(this);
        Common_Utils.setAppStatusForegroundOrBackground(getApplicationContext());
    }


    @Override
    protected void onStop() {
        super.onStop();
        Common_Utils.setAppStatusForegroundOrBackground(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, including the
        // delayed routing Runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches at most one ad (limit=1) on a worker thread, because Android forbids network calls
     * on the main thread. A non-empty "datas" array opens AdInfoActivity with the image, click URL
     * and title. An empty array, a null response, a missing "datas" key or any other exception
     * open MainActivity. The launch parameters are stored in each case.
     */
    public void getAdImageInfo() {
        new Thread(new Runnable() {


            @Override
            public void run() {


                String webUrl = Urls.BaseApiUrl + "appad/search?type=1&limit=1";
                try {
                    String jsonObject = HttpUtils.getHttpRequestJson2(webUrl);
                    if (jsonObject != null) {
                        JSONObject json = new JSONObject(jsonObject);
                        System.out.println("广告数据：" + jsonObject);

                        JSONArray arrayList = json.getJSONArray("datas");
                        if (arrayList.length() > 0) {
                            // optString returns an empty string for a missing key, so an entry
                            // lacking imgUrl, staticUrl or title still opens AdInfoActivity, with
                            // empty extras.
                            JSONObject GetProgram = arrayList.getJSONObject(0);
                            String ostype = GetProgram.optString("imgUrl");
                            imgInfo = arrayList.getJSONObject(0).optString(
                                    "imgUrl");
                            adUrl = arrayList.getJSONObject(0).optString(
                                    "staticUrl");
                            title = arrayList.getJSONObject(0).optString(
                                    "title");

                            Intent intent = new Intent(WelcomeActivity.this, AdInfoActivity.class);
                            intent.putExtra("adUrl", adUrl);
                            intent.putExtra("imgInfo", imgInfo);
                            intent.putExtra("title", title);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                // Launch parameters are stored after the next screen is started but before this
                // one finishes, whichever screen that is.
                getIntentValue();
                finish();
            }
        }).start();
    }
    public final static String ACTION_SEND = "ACTION_SEND";

    /***
     * H5到原生方法、获取参数
     */
    private void getIntentValue() {
        // Only data strings starting with "yxtapplecai" are handled; a null Intent, a null data
        // string or any other prefix leaves preferences untouched and shows no toast.
        if (getIntent() != null) {
            if (getIntent().getDataString() != null) {
                String urlEsch2 = getIntent().getDataString();
                Log.e("APP启动：", urlEsch2);
                // Only adds a log line for ACTION_VIEW launches; nothing below depends on the
                // action.
                if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                    System.out.println("解码前：" + urlEsch2);
                }

                Map<String, String> params = null;

                if (urlEsch2.startsWith("yxtapplecai")) {
                    try {
                        // The whole string is percent-decoded before parsing; a malformed escape
                        // makes decode throw IllegalArgumentException, params stays null, and the
                        // toast below is shown.
                        String sp = URLDecoder.decode(urlEsch2, "UTF-8");
                        params = URLUtils.URLParseParam2(sp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (params != null) {
                        try {
                            meetingId = params.get("meetingid");
                            type = params.get("type");

                            // Type "j" sets the join flag and "s" the start flag, each with
                            // H5MEETINGID; any other type, including null, stores nothing but is
                            // still logged. Calling equals on the literal keeps a null type from
                            // throwing, and the flags are only ever set to true here.
                            if ("j".equals(type)) {

                                spf.putBoolean("ISFROMH5JUMPTOJOINMEETING", true);

                                spf.putString("H5MEETINGID", meetingId);

                            }
                            if ("s".equals(type)) {

                                spf.putBoolean("ISFROMH5JUMPTOSTARTMEETING", true);
                                spf.putString("H5MEETINGID", meetingId);
                            }
                            Log.e("H5 2 App", "会议Id:" + meetingId + "---类型:" + type);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // This runs on the ad request's worker thread, which has no looper for a toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WelcomeActivity.this, "暂不支持数据类型", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }


                }


            }
        }
    }


}
