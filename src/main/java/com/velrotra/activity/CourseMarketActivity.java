/*
 * Builds a course-market home screen that mixes native widgets with an embedded WebView page.
 * onCreate starts five background HTTP fetches, for the module grid, the slideshow, the rolling
 * headline, the four-cell course grid and the two-cell grid, and each worker posts its raw JSON to
 * the shared handler. The handler parses the JSON on the UI thread and rebuilds the matching list
 * and adapter. Pull-to-refresh re-runs all five fetches and reloads the WebView. The WebView
 * client also hands any page outside the index route to IndexSecondPageActivity. SharedPreferences
 * flags pass state between this screen and the screens it opens.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.activity.adapter.IndexCourseAdapter;
import com.velrotra.activity.adapter.IndexCourseWareAdapter;
import com.velrotra.activity.adapter.IndexTabAdapter;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.entity.IndexCourse;
import com.velrotra.entity.IndexCourseWare;
import com.velrotra.entity.IndexModule;
import com.velrotra.http.CommonException;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.Utils_DeviceInfo;
import com.velrotra.widget.ScrollTextViewLayout;
import com.velrotra.widget.SlideShowTextView;
import com.velrotra.widget.SlideShowView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页
 */
@SuppressLint({"InlinedApi", "ResourceAsColor", "NewApi"})
public class CourseMarketActivity extends BaseActivity {
    // Used as the log tag for the handler's raw JSON dumps.
    private final String TAG = CourseMarketActivity.class.getSimpleName();
    private SlideShowView mSlideShowView; // 轮播图
    private SlideShowTextView mSlideShowTextView; // 轮播文本
    private SharedPreferencesUtil spf;
    private WebView mWebView;
    private GridView mModuleGridView; // gridview
    private GridView mCourseGridView; // gridview
    private GridView mCourseWareGridView; // gridview
    private IndexTabAdapter indexTabAdapter; // 首页导航栏
    private IndexCourseAdapter indexCourseAdapter; // 首页4格
    private IndexCourseWareAdapter indexCourseWareAdapter; // 首页2格
    // Paired with loadImageUrls by index: entry i of each comes from the same slideshow record and
    // is handed to mSlideShowView together.
    private static List<String> imageUris;
    private static List<String> loadImageUrls; // 加载的图片
    private List<IndexModule> moduleList; // GradView数据链表
    private List<IndexCourse> courseList; //首页4格
    private List<IndexCourseWare> courseWaresList; //首页2格
    private int type;
    private String indextopTitle;
    private String indextopImgurl;
    // topTypeList, topContentList and topJumpList are parallel lists filled in one loop, so index
    // i of all three describes the same headline; setView and the click listener rely on this.
    private static List<String> topTypeList;
    private static List<String> topContentList;
    private static List<String> topJumpList;
    private LinearLayout top_parent_ll;
    private LinearLayout top_ll;
    private ViewFlipper vf_top_type, vf_top_content;// 滚动填充
    // Index of the headline shown last; setView reads it as the current position and moves it
    // forward one step per timer tick. It is not reset when the headline data is reloaded.
    private int mCurrPos;
    // Drives the rolling headline; initRollNotice replaces it and onDestroy cancels it.
    private Timer timer;
    private PullToRefreshScrollView mPullToRefreshScrollView;
    private ScrollTextViewLayout mTopTypeTextView, mTopContentTextView;
    public LinearLayout img_search_index;
    public ImageView img_back;
    public LinearLayout ll_line;
    public TextView toolbarTitle;
    public LinearLayout ll_head;
    public TextView tv_position, tv_course;
    public String url;
    public String source;
    public String userStudyPlanID;
    public String masterID;
    public String packageId;
    public LinearLayout ll_index_top;
    public int actualStudyHours; //课程学习时长
    public String kngid;
    public Toolbar toolbar;
    public String title;
    public boolean isPayReturn = false;//是否是从支付上一页面跳转过来的
    // When true, onPageFinished puts a share icon on the toolbar; goBackEvent clears it whenever
    // the WebView steps back in its history.
    public boolean isSharePage = false; //是否是分享页面
    // Set only by onConfigurationChanged, from the keyguard state.
    private boolean isnock = false;// 标记是否锁屏了
    private boolean isloadCourse = false;
    private boolean isJump = false;
    // Holds the URL of the last page the WebView finished loading.
    private String afterUrl = "";
    int[] in = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    // The order of steps matters. spf must exist before initView, which reads it for the message
    // request and the user agent. The lists must exist before any fetch, because the handler
    // clears them. The views must be bound before any handler message or page load arrives.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);



        //SharedPreferences保存
        spf = new SharedPreferencesUtil(this);

        //初始化集合对象
        imageUris = new ArrayList<String>();
        // The five fetches below each run on their own thread, so their results can reach the
        // handler in any order.
        loadImageUrls = new ArrayList<String>();
        moduleList = new ArrayList<IndexModule>();
        courseList = new ArrayList<IndexCourse>();
        courseWaresList = new ArrayList<IndexCourseWare>();
        topTypeList = new ArrayList<String>();
        topJumpList = new ArrayList<String>();
        topContentList = new ArrayList<String>();

        initView();

        //调用获取首页控件模块方法
        getIndexModules(Urls.BaseApiUrl + "appad/search?type=5"); //首页控件数据


        //调用获取首页轮播图方法
        getIndexCornerImageUrls(Urls.BaseApiUrl + "news?type=4&num=5");


        //调用首页滚动方法
        getIndexTopMsg(Urls.BaseApiUrl + "appad/search?type=2"); //首页滚动消息

        //调用首页4格课程方法
        getIndex4Course(Urls.BaseApiUrl + "appad/search?type=3"); //首页4格课程方法

        // Each call's URL differs only in its type query value, and each result is routed by its
        // own message code.
        getIndex2Course(Urls.BaseApiUrl + "appad/search?type=4"); //首页2格课程方法


        // Logs the stored user and org ids; each spf read falls back to an empty string when
        // nothing is stored.
        Log.e("token", "userId=" + spf.getString("USERID", "") + "&orgId=" +
                spf.getString("ORGID", ""));
        // With a stored token, the index page gets token, userId, orgId and the stored H5 version
        // as query parameters. Without one, it gets only the version.
        if (spf.getString("TOKEN", "") != null && !spf.getString("TOKEN", "").equals("")) {
            mWebView.loadUrl("http://m.coursehub.example/#/index?token=" + spf.getString("TOKEN", "") + "&userId=" + spf.getString("USERID", "") + "&orgId=" +
                    spf.getString("ORGID", "") + "&v=" + spf.getString("H5_VERSION", ""));
        } else {
            mWebView.loadUrl("http://m.coursehub.example/#/index?v=" + spf.getString("H5_VERSION", ""));
        }

        // Only a downward pull from the top of the scroll view starts a refresh.
        mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // A refresh re-runs every native fetch and reloads the page. The spinner is stopped by the
        // WebChromeClient when progress reaches 100, or in onPageFinished.
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getIndexModules(Urls.BaseApiUrl + "appad/search?type=5"); //首页控件数据
                getIndexCornerImageUrls(Urls.BaseApiUrl + "news?type=4&num=5");
                getIndexTopMsg(Urls.BaseApiUrl + "appad/search?type=2"); //首页滚动消息
                getIndex4Course(Urls.BaseApiUrl + "appad/search?type=3"); //首页4格课程方法
                getIndex2Course(Urls.BaseApiUrl + "appad/search?type=4"); //首页2格课程方法
                // Reloads whatever page is current, which keeps any query string the page was
                // opened with.
                mWebView.reload();
            }
        });

    }

    // Back is always consumed and routed through goBackEvent. Every other key returns false,
    // unhandled, without calling the superclass.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackEvent();
            return true;
        }
        return false;
    }


    // Rebuilds the headline ticker from scratch each time new headline data arrives. It inflates a
    // fresh pair of ViewFlippers and swaps them into fl_top. It then cancels any earlier timer, so
    // a reload does not leave two tickers running.
    private void initRollNotice() {
        FrameLayout main_notice = (FrameLayout) findViewById(R.id.fl_top);
        top_parent_ll = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_scrolltextview, null);
        top_ll = (LinearLayout) top_parent_ll.findViewById(R.id.homepage_notice_ll);
        vf_top_type = (ViewFlipper) top_parent_ll.findViewById(R.id.vf_top_type);
        vf_top_content = (ViewFlipper) top_parent_ll.findViewById(R.id.vf_top_content);
        // Clears the container first so that repeated calls do not stack old ticker layouts on top
        // of one another.
        main_notice.removeAllViews();
        if (timer != null) {
            timer.cancel();
        }
        main_notice.addView(top_parent_ll);
        // The Timer runs on its own background thread, and ViewFlipper must only be touched on the
        // UI thread. The task therefore only posts moveNext through runOnUiThread.
        TimerTask task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveNext();
                    }
                });
            }
        };
        timer = new Timer();
        // The first tick fires at once and then repeats every 2000 ms until the timer is
        // cancelled.
        timer.schedule(task, 0, 2000);
    }

    // Fills the next item first, then plays the bottom-to-top animation on both flippers together.
    // This keeps the type label and the headline text in step.
    private void moveNext() {
        setView(mCurrPos, mCurrPos + 1);
        vf_top_type.setInAnimation(this, R.anim.in_bottomtop);
        vf_top_type.setOutAnimation(this, R.anim.out_bottomtop);
        vf_top_type.showNext();
        vf_top_content.setInAnimation(this, R.anim.in_bottomtop);
        vf_top_content.setOutAnimation(this, R.anim.out_bottomtop);
        vf_top_content.showNext();
    }

    // Headline index captured for the click listener, so a tap opens the link of the item
    // currently visible.
    private int current = 0;

    // Creates one new type view and one new content view for position next, wrapping it into
    // range. Example with 3 headlines: curr=2 and next=3 gives 3 > 2, so next becomes 0 and the
    // ticker loops to the first item. moveNext always passes curr+1, so only the forward wrap
    // applies from there. After a reload, a stale mCurrPos also wraps: curr=4, next=5 with 2
    // headlines gives 0.
    private void setView(int curr, int next) {
        View top_type_view = getLayoutInflater().inflate(R.layout.top_type_item, null);
        TextView tv_top_type = (TextView) top_type_view.findViewById(R.id.tv_type_);
        View top_content_view = getLayoutInflater().inflate(R.layout.top_content_item, null);
        TextView tv_top_content = (TextView) top_content_view.findViewById(R.id.top_content_);
        // The guard compares against topContentList, but the same index is read from all three
        // parallel lists, which are always filled to equal length.
        if (curr < next && next > topContentList.size() - 1) {
            next = 0;
        } else if (curr > next && next < 0) {
            next = topContentList.size() - 1;
        }
        // With an empty list, as after a headline response with no items, the new views keep their
        // layout's default text and no index is read.
        if (topTypeList.size() != 0) {// 禁止出现数组越界异常
            tv_top_type.setText(topTypeList.get(next));
            tv_top_content.setText(topContentList.get(next));
        }
        // Each flipper keeps at most two children, the one showing and the one coming in. The
        // oldest is dropped before the new one is appended, so memory stays flat while the ticker
        // runs.
        if (vf_top_type.getChildCount() > 1) {
            vf_top_type.removeViewAt(0);
        }
        if (vf_top_content.getChildCount() > 1) {
            vf_top_content.removeViewAt(0);
        }
        vf_top_type.addView(top_type_view, vf_top_type.getChildCount());
        vf_top_content.addView(top_content_view, vf_top_content.getChildCount());

        // current and mCurrPos both end up equal to next: one serves the click listener, the other
        // the next tick.
        current = next;

        // The listener is replaced on every tick. It reads current when tapped rather than
        // capturing next, so it always follows the visible item.
        top_ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the headline's link only when the index is in range and the link is
                // non-null and non-empty; otherwise the tap does nothing.
                if (current < topJumpList.size() && topJumpList.get(current) != null && !topJumpList.get(current).equals("")) {
                    Log.e("Current------", topJumpList.get(current) + "----" + current);
                    Intent intent = new Intent(CourseMarketActivity.this, IndexSecondPageActivity.class);
                    intent.putExtra("index_second_page_url", topJumpList.get(current));
                    startActivity(intent);
                }

            }
        });
        mCurrPos = next;
    }

    // Maps the headline adType to its label: 1 gives 热门, 2 gives 最新, 3 gives 推荐. Any other value
    // gives an empty string, so the type slot shows blank.
    private String getTitleByType(int type) {
        String title = "";
        if (type == 1) {
            title = "热门";
        }
        if (type == 2) {
            title = "最新";
        }
        if (type == 3) {
            title = "推荐";
        }
        return title;
    }


    // Switches the toolbar to the light secondary look: back button shown, message and search
    // entries hidden, dark title. It also hides the main tab bar through MainActivity.hideTab.
    public void setShowSecondButton() {
        img_back.setVisibility(View.VISIBLE);
        img_back.setTag("back");
        iv_msg.setVisibility(View.GONE);
        img_search_index.setVisibility(View.GONE);
        toolbarTitle.setTextColor(Color.parseColor("#000000"));
        toolbar.setBackgroundColor(Color.parseColor("#F6F6F8"));
        ll_line.setBackgroundColor(Color.parseColor("#c1c1c1"));
        MainActivity.hideTab();
    }

    // Puts the toolbar into the blue index look. The right icon is tagged "msg" and wired to this
    // activity's onClick. The search entry shows a static text instead of the editable field, and
    // the title and the ll_switch header are hidden.
    public void setShowIndexButton() {
        Log.e("显示首页Tab", "-----");
        showToolbarRightIcon();
        setToolbarRightIcon(R.drawable.unmsg);
        setToolbarRightIconTag("msg");
        setToolbarRightIconListener(this);
        img_back.setVisibility(View.VISIBLE);
        iv_msg.setVisibility(View.VISIBLE);
        img_search_index.setVisibility(View.VISIBLE);
        et_search_text.setVisibility(View.GONE);
        tv_search_text.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.GONE);
        ll_head.setVisibility(View.GONE);
        toolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        toolbar.setBackgroundColor(Color.parseColor("#55a4f3"));
        ll_line.setBackgroundColor(Color.parseColor("#55a4f3"));


    }

    // Dispatches on the view's tag, set in initView and setShowIndexButton, rather than on view
    // ids.
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        // Switching on a String compares with equals, so the tags must match exactly.
        switch (tag) {
            case "back"://返回事件
                goBackEvent();
                break;
            case "index_search":
                startActivity(new Intent(CourseMarketActivity.this,
                        IndexSearchPageActivity.class)
                        .putExtra("index_second_page_url", "http://m.coursehub.example/#/app/search"));
                break;
            case "msg":
                // Reads the ISLOGIN flag: logged-out users go to LoginActivity, and logged-in
                // users get the message page in IndexSecondPageActivity.
                if (!spf.getBoolean("ISLOGIN", false)) {// 未登录
                    startActivity(new Intent(CourseMarketActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(CourseMarketActivity.this,
                            IndexSecondPageActivity.class)
                            .putExtra("index_second_page_url", "http://m.coursehub.example/#/app/message"));
                }
                break;
            // Any other tag, such as "share" from onPageFinished, is left to BaseActivity.onClick.
            default:
                super.onClick(v);
                break;
        }
    }


    // Steps back through the WebView's own history first and only finishes the activity once that
    // history is exhausted. Before finishing, it sets the jumptosecond preference. A later
    // onResume that sees the flag restores the index toolbar and clears it.
    public void goBackEvent() {
        if (mWebView.canGoBack()) {
            isSharePage = false;
            mWebView.goBack();
        } else {
            spf.putBoolean("jumptosecond",true);
            finish();
        }
    }


    /**
     * 获取首页模块
     *
     * @param url
     */
    private void getIndexModules(final String url) {
        //子线程获取数据
        new Thread(new Runnable() {
            // Each call starts a new thread; nothing limits how many run at once if refreshes are
            // repeated.
            @Override
            public void run() {
                getIndexModuleImageUrls(url);
            }
        }).start();
    }

    /**
     * 获取首页模块业务方法
     *
     * @param url 访问url
     */
    private void getIndexModuleImageUrls(String url) {
        // Runs on the worker thread. It blocks on the HTTP request and then posts the raw response
        // under GET_URL_FOR_MODULES for the handler to parse on the UI thread.
        try {
            String result = HttpUtils.getHttpRequestJson2(url); //获取url响应的字符串
            Message msg = new Message();
            msg.what = ConstantsData.GET_URL_FOR_MODULES;
            msg.obj = result;
            handler.sendMessage(msg); //发送
        } catch (Exception e) {
            // On failure no message is posted, so the module grid keeps its previous contents.
            e.printStackTrace();
        }
    }

    /**
     * 获取首页轮播图片
     *
     * @param url
     */
    private void getIndexCornerImageUrls(final String url) {
        //子线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Hands off to getCornerImageUrls on the new thread, keeping the blocking request
                // off the UI thread.
                getCornerImageUrls(url);
            }
        }).start();
    }

    /**
     * 获取首页轮播图片
     *
     * @param url 访问url
     */
    private void getCornerImageUrls(String url) {
        // Same pattern as the module fetch, but the message code is GET_URL_FOR_IMAGE, which
        // routes the result to the slideshow branch.
        try {
            String result = HttpUtils.getHttpRequestJson2(url); //获取url响应的字符串
            Message msg = new Message();
            msg.obj = result;
            msg.what = ConstantsData.GET_URL_FOR_IMAGE;
            handler.sendMessage(msg); //发送

        } catch (Exception e) {
            // If the request throws, the slideshow is left as it was.
            e.printStackTrace();
        }
    }


    /**
     * 获取首页滚动消息
     *
     * @param url
     */
    private void getIndexTopMsg(final String url) {
        //子线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Delegates to getIndexTopDates, which does the blocking request on this thread.
                getIndexTopDates(url);
            }
        }).start();
    }

    /**
     * 获取首页滚动消息
     *
     * @param url 访问url
     */
    private void getIndexTopDates(String url) {
        // Posts the headline JSON under GET_URL_FOR_TOP_MSG; the handler fills the three parallel
        // lists from it.
        try {
            String result = HttpUtils.getHttpRequestJson2(url); //获取url响应的字符串
            Message msg = new Message();
            msg.what = ConstantsData.GET_URL_FOR_TOP_MSG;
            msg.obj = result;
            handler.sendMessage(msg); //发送
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取首页课程内容
     *
     * @param url
     */
    private void getIndex4Course(final String url) {
        //子线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Delegates to getIndex4CourseDates, which does the blocking request on this
                // thread.
                getIndex4CourseDates(url);
            }
        }).start();
    }

    /**
     * 获取首页课程内容
     *
     * @param url 访问url
     */
    private void getIndex4CourseDates(String url) {
        // Posts the four-cell course JSON under GET_DATA_FOR_FOUR_COURSE.
        try {
            String result = HttpUtils.getHttpRequestJson2(url); //获取url响应的字符串
            Message msg = new Message();
            msg.what = ConstantsData.GET_DATA_FOR_FOUR_COURSE;
            msg.obj = result;
            handler.sendMessage(msg); //发送
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取首页课程内容
     *
     * @param url
     */
    private void getIndex2Course(final String url) {
        //子线程获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Delegates to getIndex2CourseDates, which does the blocking request on this
                // thread.
                getIndex2CourseDates(url);
            }
        }).start();
    }

    /**
     * 获取首页课程内容
     *
     * @param url 访问url
     */
    private void getIndex2CourseDates(String url) {
        // Posts the two-cell course JSON under GET_DATA_FOR_TWO_COURSE.
        try {
            String result = HttpUtils.getHttpRequestJson2(url); //获取url响应的字符串
            Message msg = new Message();
            msg.what = ConstantsData.GET_DATA_FOR_TWO_COURSE;
            msg.obj = result;
            handler.sendMessage(msg); //发送
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Created in a field initializer while the activity is being constructed on the main thread,
    // so it binds to the main looper. Every handleMessage branch can therefore touch views, and
    // all list fields are only changed here.
    Handler handler = new Handler() {

        // Each branch clears its list before parsing, so a response replaces the old data rather
        // than appending to it. Every branch expects a top-level "datas" array.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            JSONObject jo = null;
            switch (msg.what) {
                // Slideshow: each record gives coverLarge as the image and mobileUrl as its link.
                case ConstantsData.GET_URL_FOR_IMAGE: //轮播图片线程
                    String result = (String) msg.obj;
                    // Both lists are cleared even when the result is null, but the slideshow is
                    // only updated after a full successful parse.
                    imageUris.clear();
                    loadImageUrls.clear();
                    if (result != null) {
                        Log.e(TAG, "轮播图数据:" + result);
                        try {
                            jo = new JSONObject(result);
                            JSONArray array = jo.getJSONArray("datas");
                            for (int i = 0; i < array.length(); i++) {
                                Log.e(i + "", array.getJSONObject(i).getString("coverLarge"));
                                imageUris.add(array.getJSONObject(i).getString("coverLarge"));
                                loadImageUrls.add(array.getJSONObject(i).getString("mobileUrl"));
                            }
                            // The final true argument is passed straight to
                            // SlideShowView.setImageUris.
                            mSlideShowView.setImageUris(imageUris, loadImageUrls, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // Headlines: adType becomes a label through getTitleByType, title becomes the text
                // and staticUrl becomes the jump link.
                case ConstantsData.GET_URL_FOR_TOP_MSG://消息线程
                    String topResult = (String) msg.obj;

                    // With an empty or failed response the lists stay empty and no new ticker is
                    // built. Any ticker already running then shows blank items through setView's
                    // size check.
                    topTypeList.clear();
                    topContentList.clear();
                    topJumpList.clear();

                    if (topResult != null) {
                        Log.e(TAG, "头条数据:" + topResult);
                        try {
                            jo = new JSONObject(topResult);
                            JSONArray array = jo.getJSONArray("datas");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // type, indextopTitle and indextopImgurl are only scratch
                                    // fields for the current record in this loop.
                                    type = array.getJSONObject(i).getInt("adType");
                                    indextopTitle = array.getJSONObject(i).getString("title");
                                    indextopImgurl = array.getJSONObject(i).getString("staticUrl");
                                    topTypeList.add(getTitleByType(type));
                                    topContentList.add(indextopTitle);
                                    topJumpList.add(indextopImgurl);
                                }
                                // The ticker is built only after all three lists are complete, so
                                // the first tick reads valid entries.
                                initRollNotice();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // Unread-message count from getMessage. Its result comes in the Bundle under
                // "value", not in msg.obj.
                case ConstantsData.REQUEST_MSG_CASE: //获取消息数量
                    Bundle msgdata = msg.getData();
                    String msgresult = msgdata.getString("value");
                    Log.e("msg", msgresult);
                    if (msgresult != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(msgresult);
                            JSONArray array = jsonObject.getJSONArray("datas");
                            // An empty "datas" array shows the no-message icon and any entry shows
                            // the message icon. The icon is changed only while it still carries
                            // the "msg" tag, so another use of the same icon is not overwritten.
                            if (array.length() == 0) {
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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                //首页4格
                case ConstantsData.GET_DATA_FOR_FOUR_COURSE://首页4格线程
                    // Four-cell grid. optString yields "" for a missing key and the text "null"
                    // for a JSON null. Example: "firstSubtitle": null becomes "null" here and is
                    // then stored as "".
                    String courseResult = (String) msg.obj;
                    courseList.clear();
                    if (courseResult != null) {
                        Log.e(TAG, "首页4格课程数据:" + courseResult);
                        try {
                            jo = new JSONObject(courseResult);
                            JSONArray array = jo.getJSONArray("datas");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {

                                    IndexCourse indexCourse = new IndexCourse();
                                    String title = array.getJSONObject(i).optString("title");
                                    String subTitle = array.getJSONObject(i).optString("firstSubtitle");
                                    String imgUrl = array.getJSONObject(i).optString("imgUrl");
                                    String staticUrl = array.getJSONObject(i).optString("staticUrl");

                                    indexCourse.title = (title == null ? "" : title);
                                    // The subtitle, image and link get the "null"-to-empty
                                    // mapping; the title is stored as optString returned it.
                                    indexCourse.content = (subTitle.equals("null") ? "" : subTitle);
                                    indexCourse.imgUrl = (imgUrl.equals("null") ? "" : imgUrl);
                                    indexCourse.linkUrl = (staticUrl.equals("null") ? "" : staticUrl);

                                    courseList.add(indexCourse);
                                }

                                // A new adapter is set only when records arrived. An empty array
                                // clears courseList without replacing the adapter.
                                indexCourseAdapter = new IndexCourseAdapter(CourseMarketActivity.this, courseList);
                                mCourseGridView.setAdapter(indexCourseAdapter);
                                indexCourseAdapter.notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // Two-cell grid. Same parsing as the four-cell branch, plus secondSubtitle, with
                // every field mapped from "null" to "".
                case ConstantsData.GET_DATA_FOR_TWO_COURSE://首页2格线程
                    String courseWareResult = (String) msg.obj;
                    courseWaresList.clear();
                    if (courseWareResult != null) {
                        Log.e(TAG, "首页2格课程数据:" + courseWareResult);
                        try {
                            jo = new JSONObject(courseWareResult);
                            JSONArray array = jo.getJSONArray("datas");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {

                                    IndexCourseWare indexCourseWare = new IndexCourseWare();
                                    String courseWaretitle = array.getJSONObject(i).optString("title");
                                    String subContent = array.getJSONObject(i).optString("firstSubtitle");
                                    String sub2Content = array.getJSONObject(i).optString("secondSubtitle");
                                    String courseWaeeimgUrl = array.getJSONObject(i).optString("imgUrl");
                                    String courseWarestaticUrl = array.getJSONObject(i).optString("staticUrl");
                                    indexCourseWare.title = (courseWaretitle.equals("null") ? "" : courseWaretitle);
                                    indexCourseWare.content = (subContent.equals("null") ? "" : subContent);
                                    indexCourseWare.subContent = (sub2Content.equals("null") ? "" : sub2Content);
                                    indexCourseWare.imgUrl = (courseWaeeimgUrl.equals("null") ? "" : courseWaeeimgUrl);
                                    indexCourseWare.linkUrl = (courseWarestaticUrl.equals("null") ? "" : courseWarestaticUrl);

                                    courseWaresList.add(indexCourseWare);
                                }
                                // As with the four-cell grid, the adapter is replaced only for a
                                // non-empty array.
                                indexCourseWareAdapter = new IndexCourseWareAdapter(CourseMarketActivity.this, courseWaresList);
                                mCourseWareGridView.setAdapter(indexCourseWareAdapter);
                                indexCourseWareAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // Module grid. It uses getString, so a record missing title, imgUrl or staticUrl
                // throws and stops the parse at that record.
                case ConstantsData.GET_URL_FOR_MODULES:

                    String topModuleResult = (String) msg.obj;
                    moduleList.clear();
                    if (topModuleResult != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(topModuleResult);
                            JSONArray array = jsonObject.getJSONArray("datas");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    IndexModule indexModule = new IndexModule();
                                    indexModule.iconTitle = array.getJSONObject(i).getString("title");
                                    indexModule.imgUrl = array.getJSONObject(i).getString("imgUrl");
                                    // staticUrl is stored relative to the site root and is
                                    // prefixed with the site's base address to form the link.
                                    indexModule.linkUrl = "http://m.coursehub.example/" + array.getJSONObject(i).getString("staticUrl");
                                    moduleList.add(indexModule);
                                }

                            }
                            // Unlike the course grids, the adapter is set even for an empty array,
                            // so an empty response clears the module grid.
                            indexTabAdapter = new IndexTabAdapter(CourseMarketActivity.this, moduleList);
                            mModuleGridView.setAdapter(indexTabAdapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;


                default:
                    break;
            }

        }

    };

    // Binds the views, tags the clickable ones for onClick and configures the WebView.
    // et_search_text, iv_msg and tv_search_text are inherited from BaseActivity.
    public void initView() {
        // The inherited search field is disabled, so the search row only acts as a button opening
        // IndexSearchPageActivity.
        et_search_text.setEnabled(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setTag("back");
        img_back.setOnClickListener(this);
        img_search_index = (LinearLayout) findViewById(R.id.index_search);
        img_search_index.setTag("index_search");
        img_search_index.setOnClickListener(this);
        ll_line = (LinearLayout) findViewById(R.id.un_line);
        ll_head = (LinearLayout) findViewById(R.id.ll_switch);
        tv_position = (TextView) findViewById(R.id.position_power);
        tv_course = (TextView) findViewById(R.id.course_catog);
        // Starts the unread-message request early; it uses spf only, so it does not depend on the
        // views bound below it.
        getMessage();
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.index_pulltorefresh);
        mSlideShowView = (SlideShowView) findViewById(R.id.slideshowView);
        mModuleGridView = (GridView) findViewById(R.id.gridview_module);
        mCourseGridView = (GridView) findViewById(R.id.gridview_course);
        mCourseWareGridView = (GridView) findViewById(R.id.gridview_courseware);
        ll_index_top = (LinearLayout) findViewById(R.id.rel_ad);
        // Runs after toolbar, img_back, ll_line and ll_head are bound, because it changes all of
        // them.
        setShowIndexButton();

        // JavaScript, popup windows and DOM storage are enabled for the page. File URLs may be
        // loaded, but pages loaded from files may not read other files or reach other origins.
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true); //设置可以访问文件
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false); //禁止文件页面访问其他文件
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false); //禁止文件页面跨域访问
        // ReaderWebViewClient decides whether a finished page stays here or moves to
        // IndexSecondPageActivity.
        mWebView.setWebViewClient(new ReaderWebViewClient());
        // Keeps the toolbar title in step with the page title, although setShowIndexButton hides
        // that title on the index itself.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title)//获得网页标题
            {
                super.onReceivedTitle(view, title);
                toolbarTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 ends a pull-to-refresh started by the listener in onCreate.
                if (newProgress == 100) {
                    mPullToRefreshScrollView.onRefreshComplete();
                }
            }

            // Every JavaScript prompt() is cancelled and reported as handled, so no dialog ever
            // appears. The page receives no input, and only the prompt message is logged.
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.i(TAG, "--> onJsPrompt()");
                Log.e(TAG, "url = " + message);
                result.cancel();
                return true;
            }
        });
        Log.e("user_agent", mWebView.getSettings().getUserAgentString() + " " + spf.getString("ORGID", "") + " coursehub//" + App.getLocalVersionCode(this.getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(this.getApplicationContext()));
        // The user agent gets ";orgid/<ORGID>" only when an org id is stored. Both branches then
        // append the app's local version code and the device UUID from Utils_DeviceInfo.
        if (spf.getString("ORGID", "").equals("")) {
            Log.e("user_agent", mWebView.getSettings().getUserAgentString() + ";coursehub/" + App.getLocalVersionCode(this.getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(this.getApplicationContext()));
            // The current user agent string is read first and the tokens are appended to it, so
            // the standard WebView identity is kept at the front.
            mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + ";coursehub/" + App.getLocalVersionCode(this.getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(this.getApplicationContext()));
        } else {
            Log.e("user_agent", mWebView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";coursehub/" + App.getLocalVersionCode(this.getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(this.getApplicationContext()));
            mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";coursehub/" + App.getLocalVersionCode(this.getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(this.getApplicationContext()));
        }
    }

    // Records in isnock whether the keyguard is in restricted input mode. This runs only when a
    // configuration change reaches the activity.
    @Override
    public void onConfigurationChanged(
            Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(
                Context.KEYGUARD_SERVICE);
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
            isnock = true;
        } else {
            isnock = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    // Refreshes the unread count on every resume. It restores the index toolbar when a screen has
    // set jumptosecond and reloads the page with the stored credentials when ISINDEXLASTTOKEN is
    // set.
    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking under "IndexActivity"; onPause closes the same page.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("IndexActivity");

        getMessage();
        Log.e("index", "--> onResume()---" + spf.getBoolean("jumptosecond",false));
        // The flag is cleared right after it is read, so the toolbar reset happens once per flag
        // set.
        if(spf.getBoolean("jumptosecond",false)){
            Log.e("onResume显示首页Tab", "-----");
            spf.putBoolean("jumptosecond",false);
            setShowIndexButton();
        }
        // ISINDEXLASTTOKEN is set outside this activity and cleared here after one use. The index
        // page is then loaded with token, userId and orgId but without the version parameter.
        if (spf.getBoolean("ISINDEXLASTTOKEN", false)) {


            System.out.println("ISFROMLOGIN----" + spf.getBoolean("ISFROMLOGIN", false));
            mWebView.reload();
            mWebView.loadUrl("http://m.coursehub.example/#/index?token=" + spf.getString("TOKEN", "") + "&userId=" + spf.getString("USERID", "") + "&orgId=" +
                    spf.getString("ORGID", ""));

            spf.putBoolean("ISINDEXLASTTOKEN", false);

        }

    }

    // Requests unread messages only when both an org id and a token are stored. Otherwise it
    // returns without posting anything, and the message icon keeps its current image.
    public void getMessage() {
        if ("".equals(spf.getString("ORGID", ""))) {
            return;
        } else {
            // The request asks the org's messages endpoint for readed=false entries, so an empty
            // "datas" array in the reply means nothing is unread.
            final String msgUrl = Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", "") + "/messages?readed=false";
            System.out.println("消息地址" + msgUrl);
            if (!"".equals(spf.getString("TOKEN", ""))) {
                try {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The token, org id and user id are read again on the worker
                                // thread and passed to getHttpRequestJson3 along with the URL.
                                String reusult = HttpUtils.getHttpRequestJson3(msgUrl, spf.getString("TOKEN", ""),
                                        spf.getString("ORGID", ""), spf.getString("USERID", ""));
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
    }


    // Closes the Umeng page session opened in onResume.
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("IndexActivity");
    }

    // Stops the headline timer before teardown so its thread stops scheduling moveNext on a
    // destroyed activity.
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    // Watches page loads: index pages keep the native screen, and any other page is forwarded to a
    // second activity.
    class ReaderWebViewClient extends WebViewClient {


        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        /**
         * 客户端证书请求
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        /**
         * Only logs the URL and returns the default result, so the WebView itself loads every
         * link.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("shouldOverride----", url);
            return super.shouldOverrideUrlLoading(view, url);
        }


        /**
         * Runs after every page load, including hash-route changes that the page makes itself.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            afterUrl = url;


            Log.e("index页面加载后", url + "-----" + System.currentTimeMillis());
            // Any finished URL outside the index route opens in IndexSecondPageActivity and this
            // activity finishes. Navigation away from the index therefore never stays in this
            // screen.
            if (!url.contains("http://m.coursehub.example/#/index")) {

                startActivity(new Intent(CourseMarketActivity.this,
                        IndexSecondPageActivity.class)
                        .putExtra("index_second_page_url", url));
                finish();
            } else {
                // On the index route, the toolbar is reset and a pull-to-refresh still in progress
                // is stopped.
                setShowIndexButton();
                if (mPullToRefreshScrollView.isRefreshing()) {
                    mPullToRefreshScrollView.setRefreshing(false);
                }
                // Pull-to-refresh is turned off for the register, registration-protocol, login and
                // forgot-password routes and back on for every other URL.
                if (url.equals("http://m.coursehub.example/#/user/register") || url.equals("http://m.coursehub.example/#/app/registerprotocol") || url.contains("#/login") || url.equals("http://m.coursehub.example/#/user/forget")) {


                    mPullToRefreshScrollView.setPullToRefreshEnabled(false);
                } else {
                    mPullToRefreshScrollView.setPullToRefreshEnabled(true);
                }
                // The share icon is tagged "share"; onClick passes that tag on to BaseActivity.
                if (isSharePage) {
                    showToolbarRightIcon();
                    setToolbarRightIcon(R.drawable.share_blue);
                    setToolbarRightIconTag("share");
                    setToolbarRightIconListener(CourseMarketActivity.this);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.e("index页面加载前", url + "-----" + System.currentTimeMillis());
        }
    }

}
