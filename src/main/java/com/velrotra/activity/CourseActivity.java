/*
 * Hosts the course web app in the inherited WebView and keeps the native toolbar icons, back
 * arrow, bottom tabs and image carousel in step with the page being shown. onCreate and onResume
 * pick the page to load from login data and one-shot flags in spf. pagefinished reacts to each
 * finished URL by switching native controls, and records that URL in afterUrl for onResume to
 * read. Carousel data is fetched on a background thread by getImageUrls and handed to the main
 * thread through handler as message 1, which rebuilds the shared image lists. Back presses inside
 * the web content go through ManageBackUrl, which sends known pages to fixed parent pages instead
 * of plain history.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.privalio.ui.initial.view.InitialView;
import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.Utils_Dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"InlinedApi","ResourceAsColor","NewApi"})
public class CourseActivity extends BaseWebViewActivity{
    private final String TAG = CourseActivity.class.getSimpleName();
    private ClipData myClip;
    private ClipboardManager myClipboard;
    // Static, so the last press time outlives a recreated activity; it starts at zero, so the very
    // first press always shows the toast.
    private static long firstTime;//记录第一次按下统计时间，双击间隔最大为2s
    private PopupWindow popupWindow;
    private InitialView initialView;
    private String backUrl = "";
    private String currentUrl = "";
    private static final String UNLOGINIMAGEURL = "http://pic.course.example/index/m/imgs/new_bg33.jpg";

    // These two lists run in parallel: entry i of imageUris is shown and entry i of loadImageUrls
    // is the page it opens. They are static and recreated in onCreate.
    private static List<String> imageUris;
    private static List<String> loadImageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlideShowView.setVisibility(View.VISIBLE);
        imageUris = new ArrayList<>();
        loadImageUrls = new ArrayList<>();
        initialView = (InitialView)findViewById(R.id.initial_view);
        //课程升级
        if("100004".equals(spf.getString("roleID", ""))) {
            // Only role ID 100004 gets the settings icon, and any other or absent role hides it;
            // pagefinished repeats this same check whenever the home page finishes loading.
            showToolbarRightIcon();
            setToolbarRightIcon(R.drawable.course_set);
            setToolbarRightIconTag("course_set");
            setToolbarRightIconListener(this);
        } else {
            hideToolbarRightIcon();
        }
        //设置顶部图片listView
        getImageUrls(Urls.BaseApiUrl + "offlineCourse/search");
        // With a non-empty token the home page URL carries the token, user, org IDs and H5
        // version; without one only the version is sent.
        if(spf.getString("TOKEN","")!=null && !spf.getString("TOKEN","").equals("")){
            webView.loadUrl("http://m.course.example/#/org?token="
                    + spf.getString("TOKEN", "")
                    + "&userId="
                    + spf.getString("USERID", "")
                    + "&orgId="
                    + spf.getString("ORGID", "")
                    + "&v="
                    + spf.getString("H5_VERSION", ""));
        }else{
            webView.loadUrl("http://m.course.example/#/org?v=" + spf.getString("H5_VERSION", ""));
        }
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("back返回：", webView.canGoBack() +"");
                // The arrow acts only when the WebView has history; otherwise a tap does nothing.
                if(webView.canGoBack()){
					isSharePage = false;
                    ManageBackUrl();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("CourseActivity");
        Log.e("CourseResume", "onResume---");
        // Coming back after a study plan is created reloads the home page, and jumptosecond is
        // cleared so the check below cannot also fire.
        if(spf.getBoolean("ISFROMCREATESTUDYPLAN", false)) {
            spf.putBoolean("jumptosecond",false);
            webView.loadUrl("http://m.course.example/#/org?token="
                    + spf.getString("TOKEN", "")
                    + "&userId="
                    + spf.getString("USERID", "")
                    + "&orgId="
                    + spf.getString("ORGID", "")
                    + "&v="
                    + spf.getString("H5_VERSION", ""));
            MainActivity.showTab();
        }
        if(spf.getBoolean("jumptosecond",false)) {
            // afterUrl is the last URL seen by pagefinished, so the tabs reappear only if the
            // tokened home page is already showing.
            if(afterUrl.contains("http://m.course.example/#/org?token")) {
                spf.putBoolean("jumptosecond",false);
                MainActivity.showTab();
            }
        }
        if(spf.getBoolean("ISCOURSELASTTOKEN", false)) {
            Log.e("ISCOURSELASTTOKEN:", "loadUrl");
            webView.loadUrl("http://m.course.example/#/org?token="
                    + spf.getString("TOKEN", "")
                    + "&userId="
                    + spf.getString("USERID", "")
                    + "&orgId="
                    + spf.getString("ORGID", "")
                    + "&v="
                    + spf.getString("H5_VERSION", ""));
            // The flag is cleared after one reload so later resumes don't reload again.
            spf.putBoolean("ISCOURSELASTTOKEN", false);
            initialView.initView();
            initialView.updateView();
        }
        // While logged out, every resume reloads the public page and refetches the carousel, which
        // re-adds the logged-out banner.
        if(!spf.getBoolean("ISLOGIN", false)){
            webView.loadUrl("http://m.course.example/#/org?v=" + spf.getString("H5_VERSION", ""));
            getImageUrls(Urls.BaseApiUrl + "offlineCourse/search");
            MainActivity.setTabText(getString(R.string.tabbar_course));
        }
        if(spf.getBoolean("ISFROMBINDMOBILE", false)) {
            // ISFROMBINDMOBILE is cleared only inside the listener given to the dialog, so the
            // dialog comes back on each resume until that listener runs.
            Utils_Dialog.showBindDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spf.putBoolean("ISFROMBINDMOBILE", false);
                }
            },getString(R.string.i_know),getString(R.string.didi_bind));
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key with web history is consumed here; with no history it falls to the default
        // handling, which leads to onBackPressed's double-press exit.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            Log.e("KEYCODE_BACK","--------");
			isSharePage = false;
            ManageBackUrl();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Created during construction on the main thread, so handleMessage runs on the UI thread;
    // message 1 carries the raw JSON string or null.
    Handler handler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    // All three lists are emptied before refilling so repeated fetches don't stack
                    // duplicate slides.
                    imageUris.clear();
                    loadImageUrls.clear();
                    mSlideShowView.imageViewsList.clear();
                    if(!spf.getBoolean("ISLOGIN", false)){
                        // For logged-out users the fixed banner goes first with an empty target,
                        // keeping both lists the same length; two entries in datas give three
                        // slides, the first opening nothing.
                        imageUris.add(UNLOGINIMAGEURL);
                        loadImageUrls.add("");
                    }
                    // With a null result, or a parse error partway through the loop, setImageUris
                    // is never called, so the cleared or partly filled lists are not pushed to the
                    // view.
                    if(result!=null){
                        Log.e(TAG, "Course轮播图数据:"+result);
                        try {
                            JSONObject object = new JSONObject(result);
                            JSONArray array = object.getJSONArray("datas");
                            for(int i=0;i<array.length();i++){
                                Log.e(i+"", array.getJSONObject(i).getString("logoUrl"));
                                imageUris.add(array.getJSONObject(i).getString("logoUrl"));
                                // Each slide opens the offline course page built from that entry's
                                // pid.
                                loadImageUrls.add("http://m.course.example/#/offline/" + array.getJSONObject(i).getString("pid"));
                            }
                            mSlideShowView.setImageUris(imageUris, CourseActivity.loadImageUrls, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            };
        };
    };

    private void getImageUrls(final String url) {
        // The HTTP call must stay off the main thread; its result reaches the UI only through
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCornerImageUrls(url);
            }
        }).start();
    }

    private void getCornerImageUrls(String url) {
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The request asks for the first ten records from offset 0, with fixed type and status
            // filters.
            map.put("limit", 10);// 必须
            map.put("offset", 0);// 必须
            map.put("orderby", "");// 可选
            map.put("createTime", "");// 可选
            map.put("type",1);
            map.put("status",  2);
            String result = HttpUtils.postHttpRequestJson(url, map);
            Message msg = new Message();
            msg.obj = result;
            msg.what = 1;
            // If the request throws, no message is sent and the carousel keeps its earlier
            // contents.
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // These base-class hooks are overridden with empty bodies, so prompts, URL overrides and
    // destroy do nothing extra here.
    @Override public void JsPrompt(WebView view, String url, String message,
                                   String defaultValue, JsPromptResult result) {}

    @Override public void OverrideUrlLoading(WebView view, String url) {}

    @Override public void destroy() {}

    // Ends the analytics page session started in onResume, so the two must stay paired.
    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("CourseActivity");
    }

    /**
     * 再次双击退出程序
     */
    @Override
    public void onBackPressed() {
        Log.e("Course", "onBackPressed()");
        // With an empty fragment back stack, a second press within 2000 ms exits; a press at 10000
        // then one at 11500 exits, but one at 12500 only shows the toast and restarts the timer.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            //如果2次按下间隔小于2s则退出程序
            if (firstTime + 2000 > System.currentTimeMillis()) {
                spf.putBoolean("double_click_exit", true);
                super.onBackPressed();
            } else {
                Toast.makeText(CourseActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
            firstTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    private void ManageBackUrl() {
       // The home-level pages reload the tokened home page and clear history, so back cannot
       // return into them; checks run in order, so task resolve pages go to the task list before
       // the broader task check sends other task pages to sales.
       if(webView.getUrl().equals("http://m.course.example/#/org/exammanage")
               || webView.getUrl().equals("http://m.course.example/#/org/exammy")
               || webView.getUrl().equals("http://m.course.example/#/org/studyplan")
               || webView.getUrl().equals("http://m.course.example/#/sales")) {
           webView.loadUrl("http://m.course.example/#/org?token="
                   + spf.getString("TOKEN", "")
                   + "&userId="
                   + spf.getString("USERID", "")
                   + "&orgId="
                   + spf.getString("ORGID", "")
                   + "&v="
                   + spf.getString("H5_VERSION", ""));
           webView.clearHistory();
           MainActivity.showTab();
       } else if(webView.getUrl().equals("http://m.course.example/#/org/examingAnalysis")
               || webView.getUrl().contains("http://m.course.example/#/org/examresult/")) {
           webView.loadUrl("http://m.course.example/#/org/exammy");
       } else if(webView.getUrl().contains("http://m.course.example/#/org/examusersingle/")
               || webView.getUrl().contains("http://m.course.example/#/org/exampapersingle/")) {
           webView.loadUrl("http://m.course.example/#/org/exammanage");
       } else if(webView.getUrl().contains("http://m.course.example/#/sales/daily/")) {
           webView.loadUrl("http://m.course.example/#/sales");
       } else if(webView.getUrl().equals("http://m.course.example/#/sales/structure/")) {
           webView.loadUrl("http://m.course.example/#/sales");
       } else if(webView.getUrl().contains("http://m.course.example/#/task/resolve/")) {
           webView.loadUrl("http://m.course.example/#/task");
       } else if(webView.getUrl().contains("http://m.course.example/#/task")) {
           webView.loadUrl("http://m.course.example/#/sales");
       } else {
           // Any page not matched above uses ordinary WebView history.
           webView.goBack();
       }
   }

	@Override
	public void pagefinished ( WebView view,String url ) {
		Log.e("course.....", url);
        // Stored for onResume's jumptosecond check.
        afterUrl = url;
        // Common_Utils.isLogin works as a one-shot signal: the first page finished after it is set
        // reloads the tokened home page and refetches the carousel, and the toolbar updates are
        // skipped for that page.
        if(Common_Utils.isLogin) {
            webView.loadUrl("http://m.course.example/#/org?token="
                    + spf.getString("TOKEN", "")
                    + "&userId="
                    + spf.getString("USERID", "")
                    + "&orgId="
                    + spf.getString("ORGID", "")
                    + "&v="
                    + spf.getString("H5_VERSION", ""));
            getImageUrls(Urls.BaseApiUrl + "offlineCourse/search");
            Common_Utils.isLogin = false;
        } else {
            // Both forms of the home page, tokened or version-only, show the carousel and tabs,
            // hide the back arrow and clear history; every other page does the reverse.
            if(url.contains("http://m.course.example/#/org?token") || url.contains("http://m.course.example/#/org?v")){
                mSlideShowView.setVisibility(View.VISIBLE);
                img_back.setVisibility(View.GONE);
                webView.clearHistory();
                //课程升级
                if ("100004".equals(spf.getString("roleID", ""))) {
                    showToolbarRightIcon();
                    setToolbarRightIcon(R.drawable.course_set);
                    setToolbarRightIconTag("course_set");
                    setToolbarRightIconListener(this);
                } else {
                    hideToolbarRightIcon();
                }
                MainActivity.showTab();
            } else {
                img_back.setVisibility(View.VISIBLE);
                mSlideShowView.setVisibility(View.GONE);
                hideToolbarRightIcon();
                MainActivity.hideTab();
            }
            //创建学习计划
            if (url.equals("http://m.course.example/#/org/studyplan")) {
                // The create-plan button appears only on the exact study plan URL and only for
                // roles 100004 or 100002.
                if("100004".equals(spf.getString("roleID", "")) || "100002".equals(spf.getString("roleID", ""))) {
                    showToolbarRightTextView();
                    setToolbarRightTextString(getString(R.string.createPlan));
                    setToolbarRightTextViewColor(R.color.blue_bg);
                    setToolbarRightTextViewTag("create");
                    setToolbarRightTextViewListener(this);
                }
            } else {
                hideToolbarRightTextView();
            }
            // 日报的详情页
            if (url.contains("http://m.course.example/#/sales/daily/")) {
				Log.e(TAG, "everydayKng：" + url);
				notShowShareBtn = true;
                showToolbarRightIcon();
                setToolbarRightIcon(R.drawable.menu_more);
                setToolbarRightIconTag("more");
                setToolbarRightIconListener(this);
            }
			if (url.contains("http://m.course.example/#/sales/structure")) {
				Log.e(TAG, "salesStructure：" + url);
				showToolbarRightIcon();
				setToolbarRightIcon(R.drawable.delete);
				// Both structure and task manager pages use the delete icon, and only the tag,
				// disband or delete, lets the shared click listener tell them apart.
				setToolbarRightIconTag("disband");
				setToolbarRightIconListener(this);
			}
			//操盘任务管理页面
			if (url.contains("http://m.course.example/#/task/manager/")) {
				Log.e(TAG, "taskManager：" + url);
				showToolbarRightIcon();
				setToolbarRightIcon(R.drawable.delete);
				setToolbarRightIconTag("delete");
				setToolbarRightIconListener(this);
			}
        }
	}
}
