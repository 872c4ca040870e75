/*
 * Shows an enterprise home screen that switches between an embedded web page for signed-out users
 * and two native grids of feature tiles for signed-in users. Tile lists are rebuilt from parallel
 * resource, URL and tag arrays on every resume, then pruned by role ID, purchase flags and
 * structure flags read from shared preferences (spf). Tapping a tile opens another activity
 * directly, opens a web module activity with the tile's URL, or first fetches an id from the API
 * and builds the URL from it. A carousel of monthly task progress is requested half a second after
 * each resume. The web view reports finished pages back, so once a sign-in is seen the screen
 * reruns onResume and switches to the native layout.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.velrotra.App;
import com.velrotra.R;
import com.velrotra.activity.adapter.EnterPriseAdapter;
import com.velrotra.commonData.Urls_Manager;
import com.velrotra.entity.EtpModule;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.Utils_DeviceInfo;
import com.velrotra.util.Utils_Dialog;
import com.velrotra.widget.MyGridView;
import com.velrotra.widget.SlideShowDash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "InlinedApi", "ResourceAsColor", "NewApi" })
public class EnterPriseActivity extends BaseActivity {

	// Static, so the time of the last back press outlives any one instance of this activity; it
	// starts at 0, so the first press always shows the toast.
	private static long firstTime;
	// Visible only while ISLOGIN is false; onResume hides it and shows the native tile sections
	// otherwise.
	private WebView enterpriseWebView;
	
	private final String TAG = EnterPriseActivity.class.getSimpleName();
	// URL of the last page the embedded web view finished loading; onResume checks it for the org
	// page reached with a token.
	private String afterUrl = "";

	// Containers for the two tile sections; onResume hides both for signed-out users and may hide
	// the gold section alone based on purchase and structure flags.
	private LinearLayout ll_golddedal,ll_myEnerprise;

	// 金牌销售
	private MyGridView goldGridView;// 金牌销售
	private EnterPriseAdapter goldEnterPriseAdapter;// 金牌销售
	// Rebuilt by initDate on each resume and then pruned in onResume; the click handler reads
	// entries by grid position, so it must always see this same list after removals.
	private List<EtpModule> goldList;// 金牌销售

	// 企业E学
	private MyGridView etpGridView;// 企业E学
	private EnterPriseAdapter etpEnterPriseAdapter;// 企业E学
	// Same life cycle as goldList; entries may also have their jump URL rewritten on click.
	private List<EtpModule> etpList;// 企业E学

	private SlideShowDash mSlideShowDash;// 轮播控件
	private List<String> topTextList;// 轮播控件
	// Kept index-aligned with topTextList: geyTaskNum appends one name and one percentage per
	// task.
	private List<Integer> progressList;// 轮播控件

	// 金牌销售
	private int goldNameArray[] = { R.string.xsyj, R.string.yjpm, R.string.xszl, R.string.bbzs, R.string.mryj,
			R.string.qycx, R.string.qzts, R.string.xsjg, R.string.sjsb };
	// The four gold arrays are parallel: initDate reads index i from each to build one tile and
	// loops over goldNameArray's length, so every other array needs at least that many entries (9
	// here).
	private int goldIconArray[] = { R.drawable.yj_sales, R.drawable.yj, R.drawable.sales_zl, R.drawable.nesy_kng,
			R.drawable.every_mark, R.drawable.etp_search, R.drawable.help_worker, R.drawable.sales_zl, R.drawable.sjsb };
	private String[] goldJumpUrl = { "http://m.app.example/#/task", "http://m.app.example/#/sales/rank", "",
			Urls_Manager.BBZS, "", "http://m.app.example/#/sales/companysearch", "",
			"http://m.app.example/#/sales/structure", "http://m.app.example/#/sales/report" };
	// Click handling and the removal rules in onResume find tiles by these tags, not by position,
	// so tiles can shift after removals without changing which behaviour a tile gets.
	private String[] goldTag = { "XSYJ", "YJPM", "XSZL", "BBZS", "MRYJ", "QYCX", "QZTS", "XSJG", "SJSB" };

	// 企业E学
	private int[] etpNameArray = { R.string.qywk, R.string.xxjh, R.string.kszx, R.string.xxtj, R.string.qyxxb,
			R.string.etpcx, R.string.kcsc, R.string.yhgl };
	// The four etp arrays are parallel in the same way, with 8 entries each, driven by
	// etpNameArray's length.
	private int[] etpIconArray = { R.drawable.etp_wk, R.drawable.study_plan, R.drawable.exam, R.drawable.study_tj,
			R.drawable.etp_studypackage, R.drawable.didi, R.drawable.course, R.drawable.user_manager };
	private String[] etpJumpUrl = { "http://m.app.example/#/org/kngs", "http://m.app.example/#/org/studyplan", "",
			"http://m.app.example/#/org/studyreport", "http://m.app.example/#/activity/studypack", "http://m.app.example/x/#/didi",
			"http://m.app.example/#/index", "" };
	// XXTJ, YHGL and QYXXB may be removed per role in onResume; KSZX and QYXXB get their URL
	// replaced when tapped.
	private String[] etpTag = { "QYWK", "XXJH", "KSZX", "XXTJ", "QYXXB", "QXDD", "KCSC", "YHGL" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_native_list);
		
		// 存储数据
		spf = new SharedPreferencesUtil(getApplicationContext());
		// initView binds the views and then calls initDate, so both grids have adapters before the
		// first onResume, which rebuilds them again.
		initView();
	}

	private void initView() {
		
		enterpriseWebView = (WebView) findViewById(R.id.enterprise_webView);
		ll_golddedal = (LinearLayout) findViewById(R.id.gold_dedal);
		ll_myEnerprise = (LinearLayout) findViewById(R.id.my_enterprise);
		goldGridView = (MyGridView) findViewById(R.id.gold_gridlist);
		etpGridView = (MyGridView) findViewById(R.id.etp_gridlist);
		mSlideShowDash = (SlideShowDash) findViewById(R.id.slideshowView);

		initDate();
	}

	// Creates fresh lists and adapters on every call, so tiles removed during an earlier resume
	// come back before the next pruning, and the carousel lists start empty before geyTaskNum
	// appends to them.
	private void initDate() {
		// 轮播控件数据
		topTextList = new ArrayList<String>();
		progressList = new ArrayList<Integer>();

		
		// 金牌销售
		goldList = new ArrayList<EtpModule>();
		// One EtpModule per index, e.g. index 3 pairs R.string.bbzs, its icon, Urls_Manager.BBZS
		// and tag BBZS.
		for (int i = 0; i < goldNameArray.length; i++) {
			EtpModule goldEtpModule = new EtpModule();
			goldEtpModule.setNameId(goldNameArray[i]);
			goldEtpModule.setImageId(goldIconArray[i]);
			goldEtpModule.setJumpUrl(goldJumpUrl[i]);
			goldEtpModule.setTag(goldTag[i]);
			goldList.add(goldEtpModule);
		}
		goldEnterPriseAdapter = new EnterPriseAdapter(this, goldList);
		goldGridView.setAdapter(goldEnterPriseAdapter);
		goldGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转
				if(goldList.get(position).getTag().equals("XSZL")){
					getSalseInfo();
				}else if(goldList.get(position).getTag().equals("MRYJ")){
					getEveryKngId();
				}else if(goldList.get(position).getTag().equals("QZTS")){
					// Every launch from this screen clears jumptosecond first; onResume shows the
					// main tab only when it finds the flag set.
					spf.putBoolean("jumptosecond", false);
					startActivity(new Intent(EnterPriseActivity.this, HelpToWorkMateActivity.class));
				}else if(goldList.get(position).getTag().equals("XSYJ")||goldList.get(position).getTag().equals("YJPM")||goldList.get(position).getTag().equals("SJSB")){
					// For XSYJ, YJPM and SJSB, only a user with ISSALESBUY 1, ISJOINSTRUTS false
					// and role ID 100004 gets an info dialog whose button adds no action; every
					// other combination opens the tile's URL.
					if (spf.getInt("ISSALESBUY", 0) == 1) {
						if (!spf.getBoolean("ISJOINSTRUTS", false)) {
							if ("100004".equals(spf.getString("roleID", ""))) {
								Utils_Dialog.showBindDialog(EnterPriseActivity.this, new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
	
									}
								}, getString(R.string.i_know), getString(R.string.msg_access));
							}else{
								spf.putBoolean("jumptosecond", false);
								startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", goldList.get(position).getJumpUrl()));
							}
						} else {
							spf.putBoolean("jumptosecond", false);
							startActivity(new Intent(EnterPriseActivity.this,
									EnterPriseModelManagerActivity.class)
											.putExtra("enterprise_load_url", goldList.get(position).getJumpUrl()));
						}
					}else{
						spf.putBoolean("jumptosecond", false);
						startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", goldList.get(position).getJumpUrl()));
					}
					
				}else{
					spf.putBoolean("jumptosecond", false);
					startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", goldList.get(position).getJumpUrl()));
				}
			}
		});

		// 企业E学
		etpList = new ArrayList<EtpModule>();
		for (int j = 0; j < etpNameArray.length; j++) {
			EtpModule etpEtpModule = new EtpModule();
			etpEtpModule.setNameId(etpNameArray[j]);
			etpEtpModule.setImageId(etpIconArray[j]);
			etpEtpModule.setJumpUrl(etpJumpUrl[j]);
			etpEtpModule.setTag(etpTag[j]);
			etpList.add(etpEtpModule);
		}
		etpEnterPriseAdapter = new EnterPriseAdapter(this, etpList);
		etpGridView.setAdapter(etpEnterPriseAdapter);
		etpGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转
				if(etpList.get(position).getTag().equals("KSZX")){
					
					// Role IDs 100004 and 100002 get the exam-manage page, all others the personal
					// exam page; setJumpUrl stores the choice on the module until initDate
					// rebuilds the list.
					if (spf.getString("roleID", "").equals("100004")||spf.getString("roleID", "").equals("100002")) {
						etpList.get(position).setJumpUrl("http://m.app.example/#/org/exammanage");
						spf.putBoolean("jumptosecond", false);
						startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", etpList.get(position).getJumpUrl()));
					} else {
						etpList.get(position).setJumpUrl("http://m.app.example/#/org/exammy");
						spf.putBoolean("jumptosecond", false);
						startActivity(new Intent(EnterPriseActivity.this,
								EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", etpList.get(position).getJumpUrl()));
					}
				}else if(etpList.get(position).getTag().equals("YHGL")){
					spf.putBoolean("jumptosecond", false);
					startActivity(new Intent(EnterPriseActivity.this, EnterPriseManagerActivity.class));
				}else if(etpList.get(position).getTag().equals("KCSC")){
					spf.putBoolean("jumptosecond", false);
					startActivity(new Intent(EnterPriseActivity.this, CourseMarketActivity.class));
				}else if(etpList.get(position).getTag().equals("QYXXB")){
					// With ISSTUDYBUY 1 the array URL is swapped for Urls_Manager.QYXXB_BUY before
					// launch; otherwise the stored URL is used.
					if (spf.getInt("ISSTUDYBUY", 0) == 1) {
						etpList.get(position).setJumpUrl(Urls_Manager.QYXXB_BUY);
					}
					spf.putBoolean("jumptosecond", false);
					startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", etpList.get(position).getJumpUrl()));
				}else{
					spf.putBoolean("jumptosecond", false);
					startActivity(new Intent(EnterPriseActivity.this,
							EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", etpList.get(position).getJumpUrl()));
				}
			}
		});
	}
	

	/**
	 * 每日亮点获取knaid
	 */
	private void getEveryKngId() {
		// 设置请求头部
				HashMap<String, String> mapheaders = new HashMap<>();
				// Source 103 and the stored token are sent as headers by all three requests in
				// this class.
				mapheaders.put("Source", "103");
				mapheaders.put("Token", spf.getString("TOKEN", ""));

				// GET news?type=12&num=5 relative to Urls.BaseApiUrl; only the first item's pid is
				// used, e.g. pid 42 opens the daily page ending in /daily/42.
				HttpUtil.getAndHeaders(Urls.BaseApiUrl, "news?type=12&num=5", mapheaders, null, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(TAG, "getEveryKngId--" + "AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Log.e(TAG, "getEveryKngId--" + "AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
						// Any other status, an empty datas array or a JSON error ends without a
						// launch, so the tap has no visible effect.
						if (statusCode == Urls.OK) {
							try {
								JSONObject jo = new JSONObject(responseString);
								if (jo != null) {
									JSONArray jsonArray = jo.getJSONArray("datas");

									if (jsonArray != null && jsonArray.length() > 0) {
										String pid=jsonArray.getJSONObject(0).getString("pid");
										spf.putBoolean("jumptosecond", false);
										startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", "http://m.app.example/#/sales/daily/"+pid));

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
	
	/**
	 * 轮播条目数据请求
	 */
	private void geyTaskNum() {

		// 设置请求头部
		HashMap<String, String> mapheaders = new HashMap<String, String>();
		mapheaders.put("Source", "103");
		mapheaders.put("Token", spf.getString("TOKEN", ""));
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Only year and month are sent, formatted yyyy-MM with the device's default locale and
		// time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		params.put("startTime", sdf.format(new Date()));
		
		// POST with params as the body to sales/tasks/search; the carousel is filled from the
		// datas array of the reply.
		HttpUtil.postAndHeadersEntity(Urls.BaseApiUrl, "sales/tasks/search", mapheaders, params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.e(TAG, "geyTaskNum--" + "AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
				// On failure the carousel shows its empty state labelled with the stored
				// enterprise full name, and setTextView gets the lists as they are.
				mSlideShowDash.ll_dash.setVisibility(View.GONE);
				mSlideShowDash.tv_empty.setVisibility(View.VISIBLE);
				mSlideShowDash.img_empty.setVisibility(View.VISIBLE);
				mSlideShowDash.tv_empty.setText(spf.getString("ENTERPRISEFULLNAME", ""));
				mSlideShowDash.setTextView(topTextList, progressList);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Log.e(TAG, "geyTaskNum--" + "AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
				if (statusCode == Urls.OK) {
					try {
						JSONObject jo = new JSONObject(responseString);
						if (jo != null) {
							JSONArray jsonArray = jo.getJSONArray("datas");
							// 设置任务栏数据

							if (jsonArray != null && jsonArray.length() > 0) {

								for (int i = 0; i < jsonArray.length(); i++) {

									topTextList.add(jsonArray.getJSONObject(i).optString("name"));
									// Progress is finishedValue / targetValue, or 0 when the
									// target is 0 or missing; e.g. 150 of 200 gives 0.75.
									double progress = jsonArray.getJSONObject(i).optDouble("targetValue") > 0 ? jsonArray.getJSONObject(i).optDouble("finishedValue") / jsonArray.getJSONObject(i).optDouble("targetValue") : 0;
									Log.e(TAG, "任务数：" + i + "-----任务名称：" + jsonArray.getJSONObject(i).optString("name") + "----完成度：" + new Double(progress * 100).intValue());
									int p;
									// A started task below 1% is shown as 1 rather than 0, e.g. 3
									// of 400 gives 0.75 and becomes 1; other values are truncated,
									// so 99.9 becomes 99, and values over the target stay above
									// 100, e.g. 250 of 200 gives 125.
									if (progress * 100 > 0 && progress * 100 < 1) {
										p = 1;
									} else {
										p = new Double(progress * 100).intValue();
									}
									progressList.add(p);

									// The visibility switch and setTextView run inside the loop,
									// so the carousel is refreshed after each task with the lists
									// grown by one.
									mSlideShowDash.ll_dash.setVisibility(View.VISIBLE);
									mSlideShowDash.tv_empty.setVisibility(View.GONE);
									mSlideShowDash.img_empty.setVisibility(View.GONE);
									mSlideShowDash.setTextView(topTextList, progressList);
								}
								
							} else {
								// An empty task list shows the same empty state as a failed
								// request.
								mSlideShowDash.ll_dash.setVisibility(View.GONE);
								mSlideShowDash.tv_empty.setVisibility(View.VISIBLE);
								mSlideShowDash.img_empty.setVisibility(View.VISIBLE);
								mSlideShowDash.tv_empty.setText(spf.getString("ENTERPRISEFULLNAME", ""));
								mSlideShowDash.setTextView(topTextList, progressList);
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

	/**
	 * 销售助理根据orgid 
	 */
	private void getSalseInfo() {

		// 设置请求头部
		HashMap<String, String> mapheaders = new HashMap<String, String>();
		// This request also sends the stored user id and org id as headers.
		mapheaders.put("Source", "103");
		mapheaders.put("Token", spf.getString("TOKEN", ""));
		mapheaders.put("UserId", spf.getString("USERID", ""));
		mapheaders.put("OrgId", spf.getString("ORGID", ""));

		// replaceFirst swaps the first literal question mark, the one after orgs/, for the org id,
		// e.g. org id 77 gives orgs/77/folders?isflat=false; the query's own question mark stays.
		String url = "orgs/?/folders?isflat=false".replaceFirst("\\?", spf.getString("ORGID", ""));
		HttpUtil.getAndHeaders(Urls.BaseApiUrl, url, mapheaders, null, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.e(TAG, "getSalseInfo--" + "AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Log.e(TAG, "getSalseInfo--" + "AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
				if (statusCode == Urls.OK) {
					try {
						JSONObject jo = new JSONObject(responseString);
						if (jo != null) {
							JSONArray jsonArray = jo.getJSONArray("datas");

							// Each item's detail field is itself a JSON string parsed separately;
							// the first folder with type 1 opens its detail page and break
							// prevents further launches, while a detail lacking type throws and
							// ends the scan in the catch.
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									String detail=jsonArray.getJSONObject(i).getString("detail");
									JSONObject json=new JSONObject(detail);
									int type=json.getInt("type");
									if(type==1){
										String salsePid=new JSONObject(detail).getString("pid");			
										spf.putBoolean("jumptosecond", false);
										startActivity(new Intent(EnterPriseActivity.this,EnterPriseModelManagerActivity.class).putExtra("enterprise_load_url", "http://m.app.example/#/account/floderdetail/"+salsePid));
										break;
										
									}
								}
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
	
	@Override
    protected void onResume() {
        super.onResume();
        // Analytics page tracking under the name CourseActivity, ended by the matching call in
        // onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("CourseActivity");
        
		// Rebuilding here means the pruning below always starts from the full tile sets.
		initDate();
		
		Common_Utils.getBuyInfo(this);
		Common_Utils.judgeIsStructs(this);
		Common_Utils.IsSetStructs(this);
		
		if (mSlideShowDash != null) {
			// Carousel autoplay runs only between this call and stopPlay in onPause.
			mSlideShowDash.startPlay();
		}
		// The task request is posted 500 ms later on the main thread's Handler, after initDate has
		// emptied the carousel lists.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 获取轮播条数据
				geyTaskNum();
				
			}
		}, 500);
		
		Log.e(TAG, "人员身份：" + spf.getString("roleID", "") + "----是否购买企业人效包：" + spf.getInt("ISSALESBUY", 0) + "----是否购买企业学习包："
				+ spf.getInt("ISSTUDYBUY", 0) + "---是否加入组织架构：" + spf.getBoolean("ISJOINSTRUTS", false) + "----是否要设置组织架构："
				+ spf.getBoolean("ISSETSTRUCTS", false));
		
		 Log.e("CourseResume","onResume---"+spf.getString("roleID", "")+"----"+spf.getBoolean("ISSETSTRUCTS", false));
		
		// Shows the main tab when jumptosecond is set or the last web page was the org page opened
		// with a token; the flag is cleared so this runs once per set.
		if (spf.getBoolean("jumptosecond", false)||afterUrl.contains("http://m.app.example/#/org?token")) {
			spf.putBoolean("jumptosecond", false);
			
			MainActivity.showTab();
			 
		 }
		
		// Signed-out users see the toolbar and web view; setWebView reloads the org page on each
		// such resume.
		if(!spf.getBoolean("ISLOGIN", false)){
			toolbar.setVisibility(View.VISIBLE);
			ll_golddedal.setVisibility(View.GONE);
			ll_myEnerprise.setVisibility(View.GONE);
			enterpriseWebView.setVisibility(View.VISIBLE);
			setWebView(enterpriseWebView);
			
			MainActivity.setTabText(getString(R.string.tabbar_course));
			
		}else{
			toolbar.setVisibility(View.GONE);
			ll_golddedal.setVisibility(View.VISIBLE);
			ll_myEnerprise.setVisibility(View.VISIBLE);
			enterpriseWebView.setVisibility(View.GONE);
			
			// Role 100001 loses XXTJ and YHGL, role 100002 loses YHGL, other roles keep all etp
			// tiles; matches are collected first and removed afterwards because removing from
			// etpList while iterating it would throw ConcurrentModificationException.
			if ("100001".equals(spf.getString("roleID", ""))) {
				// 去除学习统计和用户管理
				List<EtpModule> etpModuleList = new ArrayList<EtpModule>();
				for (EtpModule etpModule : etpList) {
					if (etpModule.getTag().equals("XXTJ")||etpModule.getTag().equals("YHGL")) {
						etpModuleList.add(etpModule);
					}
				}
				Log.e(TAG, "" + etpModuleList.size());
				for (EtpModule etpModule : etpModuleList) {
					etpList.remove(etpModule);
				}
				etpEnterPriseAdapter.notifyDataSetChanged();
				
			} else if ("100002".equals(spf.getString("roleID", ""))) {
				// 去除用户管理
				List<EtpModule> etpModuleList = new ArrayList<EtpModule>();
				for (EtpModule etpModule : etpList) {
					if (etpModule.getTag().equals("YHGL")) {
						etpModuleList.add(etpModule);
					}
				}
				Log.e(TAG, "" + etpModuleList.size());
				for (EtpModule etpModule : etpModuleList) {
					etpList.remove(etpModule);
				}
				etpEnterPriseAdapter.notifyDataSetChanged();
				
			}
		
			// Without ISSTUDYBUY, roles 100001 and 100002 also lose the QYXXB tile; the loop keeps
			// the last module with that tag, starting from a new placeholder instance.
			if (spf.getInt("ISSTUDYBUY", 0)==0&&("100001".equals(spf.getString("roleID", ""))||"100002".equals(spf.getString("roleID", "")))) {
				EtpModule etpModule = new EtpModule();
				for (EtpModule enModule : etpList) {
					if (enModule.getTag().equals("QYXXB")) {
						etpModule = enModule;
					}
				}
				etpList.remove(etpModule);
				etpEnterPriseAdapter.notifyDataSetChanged();
			}
			// 未购买人效包时，隐藏金牌销售
			if (spf.getInt("ISSALESBUY", 0) != 1) {
				ll_golddedal.setVisibility(View.GONE);
			} else {
				// Role 100004 at LEVEL 16 loses the SJSB tile, and while ISSETSTRUCTS is false
				// each resume shows a dialog whose second button opens the sales structure page.
				if ("100004".equals(spf.getString("roleID", ""))) {
					if ("16".equals(spf.getString("LEVEL", ""))) {
						EtpModule etpModule = new EtpModule();
						for (EtpModule enModule : goldList) {
							if (enModule.getTag().equals("SJSB")) {
								etpModule = enModule;
							}
						}
						goldList.remove(etpModule);
						goldEnterPriseAdapter.notifyDataSetChanged();
					}
					
					// 未设置组织架构提示
					if (!spf.getBoolean("ISSETSTRUCTS", false)) {
						Utils_Dialog.showCommonDialog(EnterPriseActivity.this, new View.OnClickListener() {
		
									@Override
									public void onClick(View v) {
		
									}
								}, new View.OnClickListener() {
		
									@Override
									public void onClick(View v) {
										startActivity(new Intent(EnterPriseActivity.this,
												EnterPriseModelManagerActivity.class)
														.putExtra("enterprise_load_url", "http://m.app.example/#/sales/structure"));
									}
								},
								getString(R.string.msg_yhzs), getString(R.string.msg_set),
								getString(R.string.msg_setSalseInfo), R.color.c_999999, R.color.color_ff7f50);
					}
				}else{
					
					// Other roles see the gold section only when ISJOINSTRUTS is true, and at
					// LEVEL 16 they also lose SJSB.
					if (!spf.getBoolean("ISJOINSTRUTS", false)) {
						ll_golddedal.setVisibility(View.GONE);
					}else{
						if ("16".equals(spf.getString("LEVEL", ""))) {
							EtpModule etpModule = new EtpModule();
							for (EtpModule enModule : goldList) {
								if (enModule.getTag().equals("SJSB")) {
									etpModule = enModule;
								}
							}
							goldList.remove(etpModule);
							goldEnterPriseAdapter.notifyDataSetChanged();
						}
					}
				}

			} 

		}
	
		// 用户绑定弹框
		if (spf.getBoolean("ISFROMBINDMOBILE", false)) {
			// Shown on every resume until its button clears ISFROMBINDMOBILE.
			Utils_Dialog.showBindDialog(this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					spf.putBoolean("ISFROMBINDMOBILE", false);
				}
			}, getString(R.string.i_know), getString(R.string.didi_bind));
		}
		
	}
	

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setWebView(WebView webView) {

		// JavaScript, DOM storage, file access and content access are enabled for the pages loaded
		// here.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		// ReaderWebViewClient hands link navigations to another activity instead of loading them
		// in this view.
		webView.setWebViewClient(new ReaderWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The toolbar title follows the current page's title.
				toolbarTitle.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.e("加载进度",""+newProgress);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

				Log.i(TAG, "--> onJsPrompt()");
				Log.i(TAG, "------" + url);
				Log.i(TAG, "------" + message);
				Log.i(TAG, "------" + defaultValue + webView.getUrl());
				String encodedUrl = message;
				Log.e(TAG, "url = " + encodedUrl);
				// prompt() is used as a bridge to native code: a message starting with yxtapp is
				// matched by substring to the login, org-change, registration or bind-mobile
				// handler, each given the full message. Every path cancels and returns true, so no
				// prompt dialog is ever shown.
				if (encodedUrl.startsWith("yxtapp")) {
					if (encodedUrl.contains("ntv_util:user_login")) {// 用户信息
						Common_Utils.getUserInfo(EnterPriseActivity.this, encodedUrl);
						result.cancel();
						return true;
					} else if (encodedUrl.contains("ntv_util:user_changeorg")) {// 修改企业信息
						Common_Utils.getUserOrgInfo(EnterPriseActivity.this, encodedUrl);
						result.cancel();
						return true;
					} else if (encodedUrl.contains("ntv_util:user_reg")) {// 用户信息+修改企业信息
						Common_Utils.getUserAllInfo(EnterPriseActivity.this, encodedUrl);
						result.cancel();
						return true;
					} else if (encodedUrl.contains("yxtapp:ntv_util:user_bindaccount")) {// 用户绑定手机号
						Common_Utils.isBindMobile(EnterPriseActivity.this, encodedUrl);

					} 

					result.cancel();
					return true;
				}

				// 不弹出提示框，直接返回结果给 WebView
				result.cancel();
				return true;
			}
		});
		// Passing null restores the default user agent, so the segments appended below do not pile
		// up when setWebView runs on each signed-out resume.
		webView.getSettings().setUserAgentString(null);
		Log.e("user_agent",webView.getSettings().getUserAgentString() + " " + spf.getString("ORGID", "") + " galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
		// Without a stored org id the org segment is left out; otherwise the agent ends with
		// orgid, version-code and device-id segments joined by semicolons.
		if (spf.getString("ORGID", "").equals("")) {
			Log.e("user_agent",webView.getSettings().getUserAgentString() + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
			webView.getSettings().setUserAgentString(
					webView.getSettings().getUserAgentString() + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));

		} else {
			Log.e("user_agent",webView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
			webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";orgid/" + spf.getString("ORGID", "") + ";galleren/" + App.getLocalVersionCode(getApplicationContext()) + ";deviceid/" + Utils_DeviceInfo.getUUId(getApplicationContext()));
		}

		// The stored H5 version goes in the v query value; with none stored the URL ends in v=.
		webView.loadUrl("http://m.app.example/#/org?v=" + spf.getString("H5_VERSION", ""));
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "onKeyDown");
		// Back first steps through the web view's history and only leaves the activity when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && enterpriseWebView.canGoBack()) {
			enterpriseWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 内部类，WebViewClient
	 */
	class ReaderWebViewClient extends WebViewClient {
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Every link navigation is opened in HtmlBackActivity, and returning true stops this
			// web view from loading it.
			Log.e("ac_native----------", url);
			spf.putBoolean("jumptosecond", false);
			startActivity(new Intent(EnterPriseActivity.this, HtmlBackActivity.class).putExtra("webview_url", url));
			return true;

		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("Ac_Nativt页面加载后", url);
			 // Read by onResume to detect arrival on the org page with a token.
			 afterUrl=url;
	         if(spf.getBoolean("ISLOGIN", false)){
	  			// If the user is now signed in, onResume is rerun a second later while the web
	  			// view is still visible, which hides it and shows the native tiles.
	  			new Handler().postDelayed(new Runnable() {
					
						@Override
						public void run() {
							if (enterpriseWebView.getVisibility() == View.VISIBLE) {
								onResume();
							}
						}
				}, 1000);
	         } 
	         
	         // Any URL containing the org page address, including deeper paths such as #/org/kngs,
	         // counts as the root: no back icon, history cleared and main tab shown; other pages
	         // get a back icon and the tab is hidden.
	         if (url.contains("http://m.app.example/#/org")) {
	 			hideToolbarLeftIcon();
	 			
	 			enterpriseWebView.clearHistory();
	 			MainActivity.showTab();
	 		} else {
	 			showToolbarLeftIcon();
	 			setToolbarLeftIcon(R.drawable.blue_back);
	 			setToolbarLeftIconListener(new View.OnClickListener() {

	 				@Override
	 				public void onClick(View v) {
	 					if (enterpriseWebView.canGoBack()) {
	 						enterpriseWebView.goBack();
	 					}
	 				}
	 			});
	 			MainActivity.hideTab();
	 		}

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
		}
		
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("CourseActivity");
        // Stops the autoplay begun in onResume.
        if (mSlideShowDash != null) {
			mSlideShowDash.stopPlay();
		}
    }
	
	@Override
	public void onBackPressed() {
		Log.e("Course", "onBackPressed()");
		// The double-press exit applies only when the fragment back stack is empty; otherwise back
		// pops it normally.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			// 两次按下的时间差小于2秒，则退出程序
			if (firstTime + 2000 > System.currentTimeMillis()) {
				// Exit needs two presses within 2000 ms, e.g. presses at 10000 and 11500 ms exit
				// because 12000 exceeds 11500, while a second press at 12500 only shows the toast
				// again.
				spf.putBoolean("double_click_exit", true);
				super.onBackPressed();
			}else{
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
			// Updated on every press, so each toasted press restarts the two-second window.
			firstTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}
    

}
