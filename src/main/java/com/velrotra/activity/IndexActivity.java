/*
 * Builds the app's home screen from five JSON feeds and an embedded web page. onCreate and each
 * pull-to-refresh start five worker threads (modules, carousel, headlines, a four-course grid and
 * a two-courseware grid) and load the mobile site's index route into the WebView. Each worker
 * posts its raw response to the main-thread handler under its own `what` code. The handler parses
 * the response into the matching list and adapter. Headlines drive a timer-fed ticker of two
 * ViewFlippers that stay in step. ReaderWebViewClient hands any page outside the index route to
 * IndexSecondPageActivity and closes this screen. Token, user id and org id from shared
 * preferences shape the request URLs, the user agent and the unread-message check.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import android.widget.Toast;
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
 * Home activity; BaseActivity supplies the shared toolbar pieces used here (message icon, search
 * fields, right-icon helpers) and the fallback click handling.
 */
@SuppressLint({"InlinedApi", "ResourceAsColor", "NewApi"})
public class IndexActivity extends BaseActivity {
    private final String TAG = IndexActivity.class.getSimpleName();
    // Time of the last root-level back press, used by onBackPressed for the press-twice-to-exit
    // window of 2000 ms; it is static, so it is shared by every instance in the process.
    private static long firstTime = 0;
    private SlideShowView mSlideShowView;
    private SlideShowTextView mSlideShowTextView;
    private ScrollTextViewLayout mTopContentTextView;
    private ScrollTextViewLayout mTopTypeTextView;
    // Parallel to imageUris index by index: entry i is the link for carousel image i, so both
    // lists are always cleared and filled together.
    private static List<String> loadImageUrls;
    private static List<String> imageUris;
    // topTypeList, topJumpList and topContentList are parallel lists; index i in each is the
    // label, jump target and text of headline i, and the ticker and its click listener read them
    // by the same index.
    private static List<String> topTypeList;
    private static List<String> topJumpList;
    private static List<String> topContentList;
    // 模块展示列表
    private List<IndexModule> moduleList;
    // 课程
    private List<IndexCourse> courseList;
    // 课件
    private List<IndexCourseWare> courseWaresList;
    private GridView mModuleGridView;
    private GridView mCourseGridView;
    private GridView mCourseWareGridView;
    private PullToRefreshScrollView mPullToRefreshScrollView;
    private IndexTabAdapter indexTabAdapter;
    private IndexCourseAdapter indexCourseAdapter;
    private IndexCourseWareAdapter indexCourseWareAdapter;
    private ViewFlipper vf_top_type;
    private ViewFlipper vf_top_content;
    private LinearLayout top_ll;
    private LinearLayout top_parent_ll;
    // Scratch fields that the headline parse loop overwrites for each entry; indextopImgurl holds
    // the entry's staticUrl jump target, not an image.
    private int type;
    private String indextopTitle;
    private String indextopImgurl;
    private WebView mWebView;
    // Set in onConfigurationChanged to whether the keyguard is in restricted input mode.
    private boolean isnock = false;
    private SharedPreferencesUtil spf;
    private boolean isloadCourse = false;
    private boolean isJump = false;
    // When true, onPageFinished puts a share icon tagged "share" on the toolbar; goBackEvent
    // clears it.
    public boolean isPayReturn = false;
    public boolean isSharePage = false;
    // Last URL reported by onPageFinished.
    private String afterUrl = "";
    public Toolbar toolbar;
    public ImageView img_back;
    public LinearLayout img_search_index;
    public LinearLayout ll_line;
    public TextView toolbarTitle;
    public int actualStudyHours;
    public TextView tv_position;// 岗位
    public TextView tv_course;// 课程
    public LinearLayout ll_head;
    public String masterID;
    public String source;
    public String packageId;
    public String userStudyPlanID;
    public String kngid;
    public String url;
    public String title;
    public LinearLayout ll_index_top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        // Must be created before initView, because initView and getMessage read preferences
        // through it.
        spf = new SharedPreferencesUtil(this);
        // All lists are allocated before any fetch starts, because the handler clears and fills
        // them when responses arrive.
        imageUris = new ArrayList<String>();
        loadImageUrls = new ArrayList<String>();
        moduleList = new ArrayList<>();
        courseList = new ArrayList<>();
        courseWaresList = new ArrayList<>();

        topTypeList = new ArrayList<String>();
        topJumpList = new ArrayList<String>();
        topContentList = new ArrayList<String>();
        // Binds every view and sets up the WebView; it must run before the fetches and loadUrl
        // below, which write into these views.
        initView();
        // 加载模块
        getIndexModules(Urls.BaseApiUrl + "appad/search?type=5");
        // 加载轮播图
        getIndexCornerImageUrls(Urls.BaseApiUrl + "news?type=4&num=5");
        // 加载头条
        getIndexTopMsg(Urls.BaseApiUrl + "appad/search?type=2");
        // 加载4格课程
        getIndex4Course(Urls.BaseApiUrl + "appad/search?type=3");
        // 加载2格课件
        getIndex2Course(Urls.BaseApiUrl + "appad/search?type=4");
        // Logs the identity values that are about to go into the index URL.
        Log.e("token", "userId=" + spf.getString("USERID", "") + "&orgId=" + spf.getString("ORGID", ""));
        // With no stored token the index page gets only the version parameter. With a token it
        // also gets token, userId and orgId. For example, token "t", user "5", org "9" and version
        // "3" give "?token=t&userId=5&orgId=9&v=3".
        if (spf.getString("TOKEN", "") == null || spf.getString("TOKEN", "").equals("")) {
            mWebView.loadUrl("http://m.learnapp.example/#/index?v=" + spf.getString("H5_VERSION", ""));
        } else {
            mWebView.loadUrl("http://m.learnapp.example/#/index?token=" + spf.getString("TOKEN", "") + "&userId=" + spf.getString("USERID", "") + "&orgId=" + spf.getString("ORGID", "") + "&v=" + spf.getString("H5_VERSION", ""));
        }
        // Only a pull down from the top triggers a refresh.
        mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // A refresh repeats the five onCreate requests and reloads the page. The spinner is
        // cleared by onProgressChanged at 100 or by onPageFinished on the index route, not by the
        // JSON responses.
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getIndexModules(Urls.BaseApiUrl + "appad/search?type=5");
                getIndexCornerImageUrls(Urls.BaseApiUrl + "news?type=4&num=5");
                getIndexTopMsg(Urls.BaseApiUrl + "appad/search?type=2");
                getIndex4Course(Urls.BaseApiUrl + "appad/search?type=3");
                getIndex2Course(Urls.BaseApiUrl + "appad/search?type=4");
                mWebView.reload();
            }
        });
    }

    int[] in = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    // Replaces any existing ticker in fl_top with a freshly inflated one and restarts its timer,
    // so a re-parse after refresh does not leave two timers driving the flippers. It is called
    // only when at least one headline was parsed.
    private void initRollNotice() {
        FrameLayout main_notice = (FrameLayout) findViewById(R.id.fl_top);
        top_parent_ll = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_scrolltextview, null);
        top_ll = (LinearLayout) top_parent_ll.findViewById(R.id.homepage_notice_ll);
        vf_top_type = (ViewFlipper) top_parent_ll.findViewById(R.id.vf_top_type);
        vf_top_content = (ViewFlipper) top_parent_ll.findViewById(R.id.vf_top_content);
        // Drops the previous ticker layout so a refresh does not stack copies.
        main_notice.removeAllViews();
        // Cancels the old timer first; otherwise its task would keep calling moveNext on the old
        // flippers alongside the new one.
        if (timer != null) {
            timer.cancel();
        }
        main_notice.addView(top_parent_ll);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, and flipper changes must happen
                // on the UI thread, so each tick is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveNext();
                    }
                });
            }
        };
        timer = new Timer();
        // First tick fires at once, then every 2000 ms until cancelled here on the next re-init or
        // in onDestroy.
        timer.schedule(task, 0, 2000);
    }

    // Appends the next headline's views, then animates both flippers with the same bottom-to-top
    // animations so the label and the text change together.
    private void moveNext() {
        setView(mCurrPos, mCurrPos + 1);
        vf_top_type.setInAnimation(this, R.anim.in_bottomtop);
        vf_top_type.setOutAnimation(this, R.anim.out_bottomtop);
        vf_top_type.showNext();
        vf_top_content.setInAnimation(this, R.anim.in_bottomtop);
        vf_top_content.setOutAnimation(this, R.anim.out_bottomtop);
        vf_top_content.showNext();
    }

    // Builds the item views for index next, wrapping it into range. With 3 headlines and curr 2,
    // next 3 exceeds 2 and wraps to 0. A backward step from 0 gives -1, which wraps to 2. Because
    // mCurrPos starts at 0, the first tick shows headline 1 when there are two or more headlines,
    // and headline 0 when there is one.
    private void setView(int curr, int next) {
        View top_type_view = getLayoutInflater().inflate(R.layout.top_type_item, null);
        TextView tv_top_type = (TextView) top_type_view.findViewById(R.id.tv_type_);
        View top_content_view = getLayoutInflater().inflate(R.layout.top_content_item, null);
        TextView tv_top_content = (TextView) top_content_view.findViewById(R.id.top_content_);
        // moveNext always passes curr + 1, so only this forward branch wraps on that path.
        if (curr < next) {
            if (next > topContentList.size() - 1) {
                next = 0;
            }
        } else if (curr > next) {
            if (next < 0) {
                next = topContentList.size() - 1;
            }
        }
        // When the lists are empty the inflated items keep their layout text. With 0 headlines,
        // next becomes 0 through the wrap above, and the check on topTypeList avoids reading index
        // 0.
        if (topTypeList.size() != 0) {
            tv_top_type.setText(topTypeList.get(next));
            tv_top_content.setText(topContentList.get(next));
        }
        // Removes the oldest child before appending, so each flipper holds at most two children
        // instead of gaining one view every 2 s.
        if (vf_top_type.getChildCount() > 1) {
            vf_top_type.removeViewAt(0);
        }
        if (vf_top_content.getChildCount() > 1) {
            vf_top_content.removeViewAt(0);
        }
        vf_top_type.addView(top_type_view, vf_top_type.getChildCount());
        vf_top_content.addView(top_content_view, vf_top_content.getChildCount());

        // Records the shown index for the click listener, which reads current when tapped rather
        // than when it was attached.
        current = next;
        // The listener is reattached on every tick; the latest one replaces the previous one on
        // top_ll.
        top_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the second page only when the index is within topJumpList and the
                // jump target is non-null and non-empty; otherwise it does nothing.
                if (current < topJumpList.size() && topJumpList.get(current) != null && !topJumpList.get(current).equals("")) {
                    Log.e("Current------", topJumpList.get(current) + "----" + current);
                    Intent intent = new Intent(IndexActivity.this, IndexSecondPageActivity.class);
                    intent.putExtra("index_second_page_url", topJumpList.get(current));
                    startActivity(intent);
                }
            }
        });
        // The next tick advances from the index just shown.
        mCurrPos = next;
    }

    // Owned by initRollNotice; onDestroy cancels it.
    private Timer timer;
    private int mCurrPos;
    private int current = 0;

    // Maps adType 1, 2 and 3 to fixed labels. Any other value gives an empty string, which appears
    // as a blank label in the ticker.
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

    // Switches the toolbar to inner-page style: a visible back button tagged "back", hidden
    // message and search controls, dark title on a light bar, and MainActivity's tabs hidden.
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

    // Restores home-page style: the right icon shows the no-unread drawable tagged "msg" with this
    // activity as listener, so taps reach onClick's "msg" case. The search placeholder text
    // replaces the editable field, the title and head row are hidden, the bar turns blue and
    // MainActivity's tabs are shown. Called from initView, from onResume when jumptosecond is set,
    // and after each index page finishes.
    public void setShowIndexButton() {
        Log.e("显示首页Tab", "-----");
        showToolbarRightIcon();
        setToolbarRightIcon(R.drawable.unmsg);
        setToolbarRightIconTag("msg");
        setToolbarRightIconListener(this);
        img_back.setVisibility(View.GONE);
        iv_msg.setVisibility(View.VISIBLE);
        img_search_index.setVisibility(View.VISIBLE);
        et_search_text.setVisibility(View.GONE);
        tv_search_text.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.GONE);
        ll_head.setVisibility(View.GONE);
        toolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        toolbar.setBackgroundColor(Color.parseColor("#55a4f3"));
        ll_line.setBackgroundColor(Color.parseColor("#55a4f3"));
        MainActivity.showTab();
    }

    // Dispatches on the clicked view's String tag. Tags come from initView, setShowIndexButton and
    // onPageFinished. A view routed here must carry a non-null String tag, since a switch on a
    // null String throws NullPointerException.
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        switch (tag) {
            case "msg":
                // The message page opens only for a logged-in user; otherwise the login screen
                // opens.
                if (!spf.getBoolean("ISLOGIN", false)) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, IndexSecondPageActivity.class).putExtra("index_second_page_url", "http://m.learnapp.example/#/app/message"));
                }
                break;
            case "back":
                goBackEvent();
                break;
            case "index_search":
                startActivity(new Intent(this, IndexSearchPageActivity.class).putExtra("index_second_page_url", "http://m.learnapp.example/#/app/search"));
                break;

            // Tags not handled here, such as "share", go to the base class handler.
            default:
                super.onClick(v);
                break;
        }
    }

    // Steps the WebView back one history entry, and does nothing at the start of history. The
    // share flag is cleared so the next finished page does not show the share icon.
    public void goBackEvent() {
        if (mWebView.canGoBack()) {
            isSharePage = false;
            mWebView.goBack();
        }
    }

    // HTTP cannot run on Android's main thread, so each feed request runs on its own new Thread
    // and reports back through the handler.
    private void getIndexModules(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIndexModuleImageUrls(url);
            }
        }).start();
    }

    /**
     * 获取tab地址
     *
     * @param url
     */
    private void getIndexModuleImageUrls(String url) {
        // If the request throws, nothing is posted; the module list and grid keep their previous
        // content.
        try {
            String result = HttpUtils.getHttpRequestJson2(url);
            Message msg = new Message();
            msg.what = ConstantsData.GET_URL_FOR_MODULES;
            msg.obj = result;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same worker-thread pattern for the carousel feed.
    private void getIndexCornerImageUrls(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCornerImageUrls(url);
            }
        }).start();
    }

    /**
     * 获取图片轮播地址
     *
     * @param url
     */
    private void getCornerImageUrls(String url) {
        // On an exception no message is sent, so the carousel keeps its last images.
        try {
            String result = HttpUtils.getHttpRequestJson2(url);
            Message msg = new Message();
            msg.obj = result;
            msg.what = ConstantsData.GET_URL_FOR_IMAGE;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same worker-thread pattern for the headline feed.
    private void getIndexTopMsg(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIndexTopDates(url);
            }
        }).start();
    }

    // On an exception no message is sent, and the running ticker keeps its old headlines.
    private void getIndexTopDates(String url) {
        try {
            String result = HttpUtils.getHttpRequestJson2(url);
            Message msg = new Message();
            msg.what = ConstantsData.GET_URL_FOR_TOP_MSG;
            msg.obj = result;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same worker-thread pattern for the four-course grid feed.
    private void getIndex4Course(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIndex4CourseDates(url);
            }
        }).start();
    }

    // Posts the raw course response, or nothing if the request throws.
    private void getIndex4CourseDates(String url) {
        try {
            String result = HttpUtils.getHttpRequestJson2(url);
            Message msg = new Message();
            msg.what = ConstantsData.GET_DATA_FOR_FOUR_COURSE;
            msg.obj = result;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same worker-thread pattern for the two-courseware grid feed.
    private void getIndex2Course(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getIndex2CourseDates(url);
            }
        }).start();
    }

    // Posts the raw courseware response, or nothing if the request throws.
    private void getIndex2CourseDates(String url) {
        try {
            String result = HttpUtils.getHttpRequestJson2(url);
            Message msg = new Message();
            msg.what = ConstantsData.GET_DATA_FOR_TWO_COURSE;
            msg.obj = result;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A no-argument Handler binds to the looper of the thread that creates it. The activity is
    // built on the main thread, so handleMessage runs there and may touch views. Each case clears
    // its list before parsing, so a newer response replaces older data instead of appending to it.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ConstantsData.GET_URL_FOR_MODULES:// 获取首页模块
                    String topModuleResult = (String) msg.obj;
                    // Clearing happens before the null check, so a null response also empties the
                    // module list.
                    moduleList.clear();
                    if (topModuleResult != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(topModuleResult);
                            JSONArray array = jsonObject.getJSONArray("datas");
                            IndexModule indexModule;

                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    indexModule = new IndexModule();
                                    indexModule.iconTitle = array.getJSONObject(i).getString("title");
                                    indexModule.imgUrl = array.getJSONObject(i).getString("imgUrl");
                                    // Module links are absolute: the site root followed by the
                                    // entry's staticUrl.
                                    indexModule.linkUrl = "http://m.learnapp.example/" + array.getJSONObject(i).getString("staticUrl");
                                    moduleList.add(indexModule);
                                }
                            }

                            // A new adapter is set even when the array is empty, so an empty
                            // response leaves an empty module grid.
                            indexTabAdapter = new IndexTabAdapter(IndexActivity.this, moduleList);
                            mModuleGridView.setAdapter(indexTabAdapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case ConstantsData.GET_URL_FOR_IMAGE:// 获取轮播图
                    String result = (String) msg.obj;
                    // Both carousel lists are cleared together to keep them index-aligned.
                    imageUris.clear();
                    loadImageUrls.clear();
                    if (result != null) {
                        Log.e(TAG, "轮播图数据:" + result);
                        try {
                            JSONObject jo = new JSONObject(result);
                            JSONArray array = jo.getJSONArray("datas");
                            for (int i = 0; i < array.length(); i++) {
                                Log.e(i + "", array.getJSONObject(i).getString("coverLarge"));
                                imageUris.add(array.getJSONObject(i).getString("coverLarge"));
                                loadImageUrls.add(array.getJSONObject(i).getString("mobileUrl"));
                            }
                            mSlideShowView.setImageUris(imageUris, loadImageUrls, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case ConstantsData.GET_URL_FOR_TOP_MSG: // 获取首页头条信息
                    String topResult = (String) msg.obj;
                    // The three headline lists are cleared together to keep them index-aligned for
                    // setView and the click listener.
                    topTypeList.clear();
                    topContentList.clear();
                    topJumpList.clear();
                    if (topResult != null) {
                        Log.e(TAG, "头条数据:" + topResult);
                        try {
                            JSONObject jo = new JSONObject(topResult);
                            JSONArray array = jo.getJSONArray("datas");
                            // The ticker restarts only for a non-empty array. After an empty
                            // response the lists are empty, but the old timer keeps ticking;
                            // setView then wraps next to 0 and shows blank items, and the click
                            // guard fails because 0 is not below a size of 0.
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // getInt and getString throw JSONException when a field is
                                    // missing. That ends the loop without starting the ticker, and
                                    // the headlines already added stay in the lists.
                                    type = array.getJSONObject(i).getInt("adType");
                                    indextopTitle = array.getJSONObject(i).getString("title");
                                    indextopImgurl = array.getJSONObject(i).getString("staticUrl");
                                    topTypeList.add(getTitleByType(type));
                                    topContentList.add(indextopTitle);
                                    topJumpList.add(indextopImgurl);
                                }
                                initRollNotice();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case ConstantsData.GET_DATA_FOR_FOUR_COURSE:// 获取首页4格课程
                    result = (String) msg.obj;
                    courseList.clear();
                    if (result != null) {
                        Log.e(TAG, "首页4格课程数据:" + result);
                        try {
                            JSONObject jo = new JSONObject(result);
                            JSONArray array = jo.getJSONArray("datas");
                            IndexCourse indexCourse;
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    indexCourse = new IndexCourse();
                                    // optString gives "" for a missing key and the text "null" for
                                    // a JSON null, which is why the fields below compare against
                                    // "null".
                                    String title = array.getJSONObject(i).optString("title");
                                    String subTitle = array.getJSONObject(i).optString("firstSubtitle");
                                    String imgUrl = array.getJSONObject(i).optString("imgUrl");
                                    String staticUrl = array.getJSONObject(i).optString("staticUrl");
                                    indexCourse.title = (title == null ? "" : title);
                                    // A JSON null subtitle becomes an empty string. For example,
                                    // {"firstSubtitle":null} yields "" rather than the word
                                    // "null".
                                    indexCourse.content = (subTitle.equals("null") ? "" : subTitle);
                                    indexCourse.imgUrl = (imgUrl.equals("null") ? "" : imgUrl);
                                    indexCourse.linkUrl = (staticUrl.equals("null") ? "" : staticUrl);
                                    courseList.add(indexCourse);
                                }
                                // The adapter is replaced only when the array has entries.
                                indexCourseAdapter = new IndexCourseAdapter(IndexActivity.this,
                                        courseList);
                                mCourseGridView.setAdapter(indexCourseAdapter);
                                indexCourseAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case ConstantsData.GET_DATA_FOR_TWO_COURSE:// 获取首页2格课件
                    String courseWareResult = (String) msg.obj;
                    courseWaresList.clear();
                    if (courseWareResult != null) {
                        Log.e(TAG, "首页2格课程数据:" + courseWareResult);
                        try {
                            JSONObject jo = new JSONObject(courseWareResult);
                            JSONArray array = jo.getJSONArray("datas");
                            IndexCourseWare indexCourseWare;
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    indexCourseWare = new IndexCourseWare();
                                    String title = array.getJSONObject(i).optString("title");
                                    String subContent = array.getJSONObject(i).optString("firstSubtitle");
                                    String sub2Content = array.getJSONObject(i).optString("secondSubtitle");
                                    String imgUrl = array.getJSONObject(i).optString("imgUrl");
                                    String staticUrl = array.getJSONObject(i).optString("staticUrl");
                                    // Every courseware field maps JSON null to an empty string, in
                                    // the same way as the course case.
                                    indexCourseWare.title = (title.equals("null") ? "" : title);
                                    indexCourseWare.content = (subContent.equals("null") ? "" : subContent);
                                    indexCourseWare.subContent = (sub2Content.equals("null") ? "" : sub2Content);
                                    indexCourseWare.imgUrl = (imgUrl.equals("null") ? "" : imgUrl);
                                    indexCourseWare.linkUrl = (staticUrl.equals("null") ? ""
                                            : staticUrl);
                                    courseWaresList.add(indexCourseWare);
                                }
                                // Replaced only for a non-empty array, as in the course case.
                                indexCourseWareAdapter = new IndexCourseWareAdapter(
                                        IndexActivity.this, courseWaresList);
                                mCourseWareGridView.setAdapter(indexCourseWareAdapter);
                                indexCourseWareAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // This result arrives in the message's Bundle under "value" rather than in
                // msg.obj; getMessage posts it that way.
                case ConstantsData.REQUEST_MSG_CASE:// 获取未读消息
                    Bundle msgdata = msg.getData();
                    String msgresult = msgdata.getString("value");
                    Log.e("msg", msgresult);
                    if (msgresult != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(msgresult);
                            // An empty "datas" array means no unread messages. The icon is changed
                            // only while its tag is still "msg", so a share icon set by
                            // onPageFinished is not overwritten.
                            if (jsonObject.getJSONArray("datas").length() == 0) {// 没有消息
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
            }
        }
    };

    // Must run after setContentView. It binds views, tags the back and search controls so onClick
    // can route them, starts the unread check and configures the WebView.
    public void initView() {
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
        getMessage();
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.index_pulltorefresh);
        mSlideShowView = (SlideShowView) findViewById(R.id.slideshowView);
        mModuleGridView = (GridView) findViewById(R.id.gridview_module);
        mCourseGridView = (GridView) findViewById(R.id.gridview_course);
        mCourseWareGridView = (GridView) findViewById(R.id.gridview_courseware);
        ll_index_top = (LinearLayout) findViewById(R.id.rel_ad);
        // Placed after toolbar, img_back, ll_line, ll_head and toolbarTitle are bound, because
        // setShowIndexButton writes to all of them.
        setShowIndexButton();
        mWebView = (WebView) findViewById(R.id.webView);
        // Enables JavaScript, zoom, pop-up windows from script, DOM storage and file or content
        // access for the embedded site.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Page-finish handling in ReaderWebViewClient decides whether to stay on this screen or
        // hand off to the second page.
        mWebView.setWebViewClient(new ReaderWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar shows the current page's title.
                toolbarTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A full page load ends the pull-to-refresh spinner.
                if (newProgress == 100) {
                    mPullToRefreshScrollView.onRefreshComplete();
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.i(TAG, "--> onJsPrompt()");
                Log.e(TAG, "url = " + message);
                result.cancel();
                return true;
            }
        });
        // Logs the user agent with its identity suffix.
        Log.e("user_agent", mWebView.getSettings().getUserAgentString() + " " + spf.getString("ORGID", "") + " learnapp//" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        // The user agent gets ";learnapp/<version code>;deviceid/<uuid>". When an org id is
        // stored, ";orgid/<id>" comes first, for example ";orgid/42;learnapp/7;deviceid/…". It is
        // set once here, so a later org id change shows up only when the activity is created
        // again.
        if (spf.getString("ORGID", "").equals("")) {
            Log.e("user_agent", mWebView.getSettings().getUserAgentString() + ";learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            mWebView.getSettings().setUserAgentString(
                    mWebView.getSettings().getUserAgentString() + ";learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        } else {
            Log.e("user_agent", mWebView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
            mWebView.getSettings().setUserAgentString(
                    mWebView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";learnapp/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
        }
    }

    // Records whether the keyguard is in restricted input mode whenever the configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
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

    // The analytics resume and page-start calls pair with the calls in onPause.
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("IndexActivity");
        // Refreshes the unread-message icon each time the screen returns.
        getMessage();
        Log.e("index", "--> onResume()---" + spf.getBoolean("jumptosecond", false));
        // One-shot flag: it is reset before restoring the home toolbar, so a later resume does not
        // repeat this.
        if (spf.getBoolean("jumptosecond", false)) {
            Log.e("onResume显示首页Tab", "-----");
            spf.putBoolean("jumptosecond", false);
            setShowIndexButton();
        }

        // One-shot flag that reloads the index with the current token, user and org. Unlike
        // onCreate, this URL carries no version parameter. The flag is cleared so the reload
        // happens once.
        if (spf.getBoolean("ISINDEXLASTTOKEN", false)) {
            System.out.println("ISFROMLOGIN----" + spf.getBoolean("ISFROMLOGIN", false));
            mWebView.reload();
            mWebView
                    .loadUrl("http://m.learnapp.example/#/index?token=" + spf.getString("TOKEN", "") + "&userId=" + spf.getString("USERID", "") + "&orgId=" + spf.getString("ORGID", ""));
            spf.putBoolean("ISINDEXLASTTOKEN", false);
        }
    }


    // Checks unread messages only when both org id and token are stored; otherwise nothing is
    // fetched and the icon keeps its state.
    public void getMessage() {
        if (!"".equals(spf.getString("ORGID", ""))) {
            String msgUrl = Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", "") + "/messages?readed=false";
            System.out.println("消息地址" + msgUrl);
            if (!"".equals(spf.getString("TOKEN", ""))) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Uses the token, org id and user id as request credentials. A
                                // CommonException is caught here on the worker thread, and no
                                // message is sent in that case.
                                String reusult = HttpUtils.getHttpRequestJson3(msgUrl, spf.getString("TOKEN", ""), spf.getString("ORGID", ""), spf.getString("USERID", ""));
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

    // Ends the analytics page and session started in onResume.
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("IndexActivity");
    }

    // Cancels the ticker timer so it stops posting moveNext to a destroyed activity.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    // Observes page navigation. The error and client-certificate callbacks defer to the defaults,
    // and only onPageFinished changes behaviour.
    class ReaderWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        /**
         * Only logs, then returns the default result so the WebView loads the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)// 用于拦截url地址
        {
            Log.e("shouldOverride----", url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Any finished URL outside the index route opens in IndexSecondPageActivity, and this
         * screen closes. On the index route it restores the home toolbar, stops refreshing,
         * toggles pull-to-refresh for account pages and shows the share icon when isSharePage is
         * set.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            afterUrl = url;
            Log.e("index页面加载后", url + "-----" + System.currentTimeMillis());
            if (!url.contains("http://m.learnapp.example/#/index")) {
                startActivity(new Intent(IndexActivity.this, IndexSecondPageActivity.class).putExtra("index_second_page_url", url));
                // When hosted inside a parent activity, the parent is finished so the whole host
                // closes, not just this child.
                if (getParent() != null) {
                    getParent().finish();
                } else {
                    finish();
                }
            } else {
                setShowIndexButton();
                if (mPullToRefreshScrollView.isRefreshing()) {
                    mPullToRefreshScrollView.setRefreshing(false);
                }
                if (url.equals("http://m.learnapp.example/#/user/register") || url.equals("http://m.learnapp.example/#/app/registerprotocol") || url.contains("#/login") || url.equals("http://m.learnapp.example/#/user/forget")) {
                    mPullToRefreshScrollView.setPullToRefreshEnabled(false);
                } else {
                    mPullToRefreshScrollView.setPullToRefreshEnabled(true);
                }
                if (isSharePage) {
                    showToolbarRightIcon();
                    setToolbarRightIcon(R.drawable.share_blue);
                    setToolbarRightIconTag("share");
                    setToolbarRightIconListener(IndexActivity.this);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e("index页面加载前", url + "-----" + System.currentTimeMillis());
        }

    }

    // Press-twice-to-exit applies only when the fragment back stack is empty. With a first press
    // at 10000 ms, a second press at 11500 ms exits because 12000 > 11500, while a press at 12500
    // ms shows the toast again. firstTime starts at 0, so the first press always shows the toast.
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            if ((firstTime + 2000) > System.currentTimeMillis()) {
                // Records in preferences that the app was left through a double press.
                spf.putBoolean("double_click_exit", true);
                super.onBackPressed();
            } else {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
            // Updated after every root-level press, including the one that exits.
            firstTime = System.currentTimeMillis();
        } else {
            // With fragments on the back stack, the default handling pops them.
            super.onBackPressed();
        }
    }

}
