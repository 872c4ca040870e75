/*
 * Hosts a web view for second-level course pages. It loads the address passed in the launch intent
 * and switches its header between a course-sort tab and a course-list tab as each page finishes
 * loading. pagefinished reads every loaded address to pick the tab selection, whether the header
 * or the title is shown, and a search or share icon. Reaching the home index route sends control
 * back to CourseMarketActivity. The back icon and the hardware back key follow one rule: list,
 * sort and pay-result routes return to the market, and other pages step back through web history,
 * falling back to the market when no history remains.
 */
package com.velrotra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;

public class IndexSecondPageActivity extends BaseWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//显示二级页面按钮
		setShowSecondButton();
		
		//返回：列表页直接回课程首页，其它页面能后退则后退
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list and sort routes must match exactly, while pay results match any address
				// containing the pay-result prefix, so a trailing segment after it still counts.
				if(webView.getUrl().equals("http://m.learning.example/#/courses") || webView.getUrl().equals("http://m.learning.example/#/coursessort") || webView.getUrl().contains("http://m.learning.example/#/payresult/")){
					Intent intent = new Intent();
					intent.setClass(IndexSecondPageActivity.this, CourseMarketActivity.class);
					startActivity(intent);
					finishActivity(IndexSecondPageActivity.this);
				}else{
					// On other pages web history comes first. With no history left, the activity
					// is replaced by the market instead of simply closing.
					if(webView.canGoBack()){
						webView.goBack();
					}else{
						Intent intent = new Intent();
						intent.setClass(IndexSecondPageActivity.this, CourseMarketActivity.class);
						startActivity(intent);
						finishActivity(IndexSecondPageActivity.this);
					}
				}
				
			}
		});
		
		tv_course.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an unselected tab triggers a load. Tapping the active tab keeps it selected
				// and leaves the current page as it is.
				if(!tv_course.isSelected()){
					tv_course.setSelected(true);
					tv_position.setSelected(false);
					webView.loadUrl("http://m.learning.example/#/coursessort");
				}else{
					tv_course.setSelected(true);
				}
			}
		});
		tv_position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the course tab, selecting the position tab and loading the list route.
				if(!tv_position.isSelected()){
					tv_position.setSelected(true);
					tv_course.setSelected(false);
					webView.loadUrl("http://m.learning.example/#/courses");
				}else{
					tv_position.setSelected(true);
				}
			}
		});

		System.out.println("---------"+getIntent().getStringExtra("index_second_page_url")+"&userId="+spf.getString("USERID", "")+"&orgId="+spf.getString("ORGID", ""));
		// The starting address comes only from the index_second_page_url intent extra.
		webView.loadUrl(getIntent().getStringExtra("index_second_page_url"));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("IndexSecondPageActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("IndexSecondPageActivity");
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void OverrideUrlLoading(WebView view, String url) {
		// Every followed link loads into this same web view, so navigation builds the web history
		// that the back handling relies on.
		view.loadUrl(url);
	}

	@Override
	public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		
	}


	/**
	 * 页面加载完成触发
	 */
	@Override
	public void pagefinished(WebView view, final String url) {
		Log.e("index---", url);
		afterUrl = url;
		//当加载完成后，右上角显示二级页面的按钮
		if(url.contains("http://m.learning.example/#/index")){
			Intent intent = new Intent();
			intent.setClass(IndexSecondPageActivity.this, CourseMarketActivity.class);
			startActivity(intent);
			finishActivity(IndexSecondPageActivity.this);
		}else{
			setShowSecondButton();
			MainActivity.hideTab();
			// The list route selects the position tab, shows the two-tab header in place of the
			// title, and sets a search icon tagged "search" with this activity as its listener.
			if(url.equals("http://m.learning.example/#/courses")){
				tv_position.setSelected(true);
				tv_course.setSelected(false);
				ll_head.setVisibility(View.VISIBLE);
				toolbarTitle.setVisibility(View.GONE);
				showToolbarRightIcon();
				setToolbarRightIcon(R.drawable.search_blue);
				setToolbarRightIconTag("search");
				setToolbarRightIconListener(this);
			}else{
				tv_position.setSelected(false);
				ll_head.setVisibility(View.GONE);
				toolbarTitle.setVisibility(View.VISIBLE);
				// Pages other than list and sort clear both tabs and show the title. A share icon
				// tagged "share" appears only while the inherited isSharePage flag is true.
				if(!url.equals("http://m.learning.example/#/coursessort")){
					tv_course.setSelected(false);
					ll_head.setVisibility(View.GONE);
					toolbarTitle.setVisibility(View.VISIBLE);
					if(isSharePage){
						showToolbarRightIcon();
						setToolbarRightIcon(R.drawable.share_blue);
						setToolbarRightIconTag("share");
						setToolbarRightIconListener(this);
					}
				}else{
					// The sort route is the mirror case: the course tab is selected, and the
					// header and search icon are shown.
					tv_course.setSelected(true);
					tv_position.setSelected(false);
					ll_head.setVisibility(View.VISIBLE);
					toolbarTitle.setVisibility(View.GONE);
					showToolbarRightIcon();
					setToolbarRightIcon(R.drawable.search_blue);
					setToolbarRightIconTag("search");
					setToolbarRightIconListener(this);
				}
			}
		}


	}

	/**
	 * 监听返回按钮
	 *
	 * 1.课程列表、课程分类和支付结果页面，返回课程首页
	 * 2.其它页面能后退则后退，否则返回课程首页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Here equals is called on the constant and the contains check is null-guarded, so a
			// null current address falls through to the history branch.
			if("http://m.learning.example/#/courses".equals(webView.getUrl()) || "http://m.learning.example/#/coursessort".equals(webView.getUrl()) || (webView.getUrl() != null && webView.getUrl().contains("http://m.learning.example/#/payresult/"))){
				Intent intent = new Intent();
				intent.setClass(IndexSecondPageActivity.this, CourseMarketActivity.class);
				startActivity(intent);
				finishActivity(IndexSecondPageActivity.this);
			}else{
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					Intent intent = new Intent();
					intent.setClass(IndexSecondPageActivity.this, CourseMarketActivity.class);
					startActivity(intent);
					finishActivity(IndexSecondPageActivity.this);
				}
			}
			// Every back key press is consumed. Other keys return false without reaching the base
			// class.
			isConsumed = true;
		}
		return isConsumed;
	}
}
