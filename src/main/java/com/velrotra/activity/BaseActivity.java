/*
 * Common base for toolbar screens. setContentView sets the layout and creates spf and the loading
 * dialog. When the layout has a toolbar, it also installs the toolbar as the support action bar
 * and caches its title, icon, text and search views in fields. Most of the small setters and
 * show/hide helpers check their cached view and do nothing when it is null, so they only take
 * effect after setContentView has found the views. Lifecycle overrides report to Umeng and ask
 * Common_Utils to record foreground or background state. Depending on a stored flag, they also
 * refresh the token on resume and run a version check on restart. gotoActivity,
 * gotoActivityForResult and finishActivity wrap navigation with transition animations, and
 * setNeedEventBus keeps EventBus registration in step with a flag that onDestroy clears.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.http.Urls;
import com.velrotra.util.CheckVersion;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.widget.LoadingDialog;

import de.greenrobot.event.EventBus;

@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity implements View.OnClickListener{
	/**
	 * Created in setContentView rather than onCreate. onResume and onRestart read it, so they
	 * depend on setContentView(int) having run first.
	 */
	public SharedPreferencesUtil spf;
	protected ImageView iv_back;
	protected TextView tv_left_text;
	protected TextView tv_right_text;
	protected TextView tv_search_text;
	protected ImageView iv_msg;
	public Toolbar toolbar;
	public ImageView titleLoadingIcon;
	protected TextView toolbarTitle;
	public EditText et_search_text;
	/**
	 * Replaced with a new LoadingDialog on every setContentView call.
	 */
	public LoadingDialog loadingDialog = null;
	/**
	 * Records whether this activity asked for EventBus registration, and unregisterEventBus checks
	 * it on destroy.
	 */
	private boolean isNeedEventBus;

	/**
	 * 设置布局并初始化toolbar中的控件
	 */
	@Override
	public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);
    	// Null for layouts without R.id.toolbar. In that case every toolbar field stays null, and
    	// the null-checking helpers below do nothing.
    	View v = findViewById(R.id.toolbar);
    	spf = new SharedPreferencesUtil(getApplicationContext());
    	loadingDialog = new LoadingDialog(this);
		if (v != null) {
			toolbar = (Toolbar) v;
			// Installed first so that the getSupportActionBar() call further down refers to this
			// toolbar.
			setSupportActionBar(toolbar);
			toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
			// These lookups search the whole activity layout. Only toolbarTitle and
			// titleLoadingIcon are searched inside the toolbar view.
			iv_msg = (ImageView) findViewById(R.id.msg);
			iv_back = (ImageView) findViewById(R.id.back);
			et_search_text = (EditText)findViewById(R.id.edittext_search_text);
			tv_right_text = (TextView) findViewById(R.id.right_textview);
			tv_left_text = (TextView) findViewById(R.id.left_textview);
			tv_search_text = (TextView) findViewById(R.id.textview_search_text);
			titleLoadingIcon = (ImageView) v.findViewById(R.id.loading_icon);
			// The message icon is wired to this activity's onClick only when a title view exists,
			// and iv_msg must then also exist. onClick is empty here, so a subclass override
			// receives the tap.
			if (toolbarTitle != null) {
				iv_msg.setOnClickListener(this);
		    	// 不显示系统默认title
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		}
    }
	/**
	 * 使toolbar能够响应activity的退出
	 */
	public void setHomeAsUpEnabled(boolean is) {
			// Relies on an action bar being present, such as the toolbar installed by
			// setContentView, because getSupportActionBar() is dereferenced without a check.
			getSupportActionBar().setDisplayHomeAsUpEnabled(is);
	}

	/**
	 * 子类设置toolbar标题
	 */
	public void setToolbarTitle(CharSequence title) {
		if (toolbarTitle != null) {
			toolbarTitle.setText(title);
		}
	}

	/**
	 * 是否显示actionbar
	 * 
	 * @param isShow
	 */
	public void showActionBar(boolean isShow) {
		// Prefers the support action bar. Only when that is null does it fall back to the
		// framework action bar from getValidActionBar.
		android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			if (isShow) {
				supportActionBar.show();
			} else {
				supportActionBar.hide();
			}
			return;
		}
		ActionBar actionBar = getValidActionBar();
		if (actionBar != null) {
			if (isShow) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * 隐藏title bar
	 * 
	 */
	public void hideToolBar() {
		showToolBar(false);
	}

	/**
	 * 显示title bar
	 * 
	 */
	public void showToolBar() {
		showToolBar(true);
	}

	public void showToolBar(boolean isShow) {
		if (toolbar != null) {
			if (isShow) {
				toolbar.setVisibility(View.VISIBLE);
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	public ActionBar getValidActionBar() {
		ActionBar actionBar;
		// An activity embedded in a parent activity uses the parent's action bar.
		if (getParent() != null) {
			actionBar = getParent().getActionBar();
		} else {
			actionBar = getActionBar();
		}
		return actionBar;
	}

	/**
	 * 设置标题左边图标
	 * 
	 * @param resId
	 */
	public void setToolbarLeftIcon(int resId) {
		if (iv_back != null) {
			iv_back.setImageResource(resId);
		}
	}
	/**
	 * 显示标题左边图标
	 */
	public void showToolbarLeftIcon() {
		showToolbarLeftIcon(true);
	}
	public void hideToolbarLeftIcon(){
		showToolbarLeftIcon(false);
	}
	/**
	 * 显示或者隐藏标题左边图标
	 * 
	 * @param isShow
	 */
	public void showToolbarLeftIcon(boolean isShow) {
		if (iv_back != null) {
			iv_back.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置左边图表事件
	 * 
	 * @param listener
	 */
	public void setToolbarLeftIconListener(View.OnClickListener listener) {
		if (iv_back != null) {
			iv_back.setOnClickListener(listener);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void gotoActivityForResult(Activity instance, Intent intent, Bundle bundle,int REQ_CODE) {
		// The overload taking an options Bundle exists from API 16, hence the TargetApi
		// annotation. A null bundle uses the older two-argument overload.
		if (bundle == null) {
			instance.startActivityForResult(intent, REQ_CODE);
		} else {
			instance.startActivityForResult(intent, REQ_CODE,bundle);
		}
		// overridePendingTransition must come right after the start call to apply to that
		// transition.
		instance.overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
	}

	/**
	 * 设置左边图标事件标志
	 * 
	 * @param tag
	 */
	public void setToolbarLeftIconTag(String tag) {
		if (iv_back != null) {
			iv_back.setTag(tag);
		}
	}

	/**
	 * 设置右边图标
	 * 
	 * @param resId
	 */
	public void setToolbarRightIcon(int resId) {
		if (iv_msg != null) {
			iv_msg.setBackgroundResource(resId);
		}
	}

	/**
	 * 显示右边图标
	 */
	public void showToolbarRightIcon() {
		showToolbarRightIcon(true);
	}

	/**
	 * 隐藏右边图标
	 */
	public void hideToolbarRightIcon() {
		showToolbarRightIcon(false);
	}

	/**
	 * @param isShow
	 */
	public void showToolbarRightIcon(boolean isShow) {
		if (iv_msg != null) {
			iv_msg.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置右边图标事件
	 * 
	 * @param listener
	 */
	public void setToolbarRightIconListener(View.OnClickListener listener) {
		if (iv_msg != null) {
			iv_msg.setOnClickListener(listener);
		}
	}

	/**
	 * 设置右边图标事件标志
	 * 
	 * @param tag
	 */
	public void setToolbarRightIconTag(String tag) {
		if (iv_msg != null) {
			iv_msg.setTag(tag);
		}
	}
	/**
	 * 获取右边图标事件标志
	 * 
	 */
	public String getToolbarRightIconTag() {
		String tag = "";
		if (iv_msg != null) {
		 // The cast requires the tag to be a String. The result is "" only when iv_msg is missing,
		 // and null when the view has no tag set.
		 tag = (String) iv_msg.getTag();
		}
		return tag;
	}
	/** 
	 * 设置左边文字int
	 * 
	 * @param rid
	 */
	public void setToolbarLeftText(int rid) {
		if (tv_left_text != null) {
			tv_left_text.setText(getString(rid));
		}
	}

	/**
	 * 设置左边文字
	 * 
	 * @param text
	 */
	public void setToolbarLeftTextString(CharSequence text) {
		if (tv_left_text != null) {
			tv_left_text.setText(text);
		}
	}
	/**
	 * 设置左边文字大小
	 * 
	 * @param size
	 */
	public void setToolbarLeftTextSize(int size) {
		if (tv_left_text != null) {
			tv_left_text.setTextSize(size);
		}
	}

	/**
	 * 显示左边文字
	 */
	public void showToolbarLeftTextView() {
		showToolbarLeftTextView(true);
	}

	/**
	 * 隐藏左边文字
	 */
	public void hideToolbarLeftTextView() {
		showToolbarLeftTextView(false);
	}

	/**
	 * @param isShow
	 */
	public void showToolbarLeftTextView(boolean isShow) {
		if (tv_left_text != null) {
			tv_left_text.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置标题左字体颜色
	 * 
	 * @param resId
	 */
	public void setToolbarLeftTextViewColor(int resId) {
		if (tv_left_text != null) {
			// resId must be a color resource id, which getColor resolves to the actual color
			// value.
			tv_left_text.setTextColor(getResources().getColor(resId));
		}
	}

	/**
	 * 设置左字事件
	 * 
	 * @param listener
	 */
	public void setToolbarLeftTextViewListener(View.OnClickListener listener) {
		if (tv_left_text != null) {
			tv_left_text.setOnClickListener(listener);
		}
	}

	/**
	 * 设置左字事件标志
	 * 
	 * @param tag
	 */
	public void setToolbarLeftTextViewTag(String tag) {
		if (tv_left_text != null) {
			tv_left_text.setTag(tag);
		}
	}
	
	
	/** 
	 * 设置右边文字
	 * 
	 * @param rid
	 */
	public void setToolbarRightText(int rid) {
		if (tv_right_text != null) {
			tv_right_text.setText(getString(rid));
		}
	}

	/**
	 * 设置右边文字
	 * 
	 * @param text
	 */
	public void setToolbarRightTextString(CharSequence text) {
		if (tv_right_text != null) {
			tv_right_text.setText(text);
		}
	}
	/**
	 * 设置右边文字大小
	 * 
	 * @param size
	 */
	public void setToolbarRightTextSize(int size) {
		if (tv_right_text != null) {
			tv_right_text.setTextSize(size);
		}
	}

	/**
	 * 显示右边文字
	 */
	public void showToolbarRightTextView() {
		showToolbarRightTextView(true);
	}

	/**
	 * 隐藏右边文字
	 */
	public void hideToolbarRightTextView() {
		showToolbarRightTextView(false);
	}

	/**
	 * @param isShow
	 */
	public void showToolbarRightTextView(boolean isShow) {
		if (tv_right_text != null) {
			tv_right_text.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置标题右字体颜色
	 * 
	 * @param resId
	 */
	public void setToolbarRightTextViewColor(int resId) {
		if (tv_right_text != null) {
			tv_right_text.setTextColor(getResources().getColor(resId));
		}
	}

	/**
	 * 设置右字事件
	 * 
	 * @param listener
	 */
	public void setToolbarRightTextViewListener(View.OnClickListener listener) {
		if (tv_right_text != null) {
			tv_right_text.setOnClickListener(listener);
		}
	}

	/**
	 * 设置右字事件标志
	 * 
	 * @param tag
	 */
	public void setToolbarRightTextViewTag(String tag) {
		if (tv_right_text != null) {
			tv_right_text.setTag(tag);
		}
	}
	
	/**
	 * 获取右边文字事件标志
	 */
	public String getToolbarRightTextViewTag() {
		String tag = "";
		if (tv_right_text != null) {
			// As with the right icon tag, this returns "" only when the view is missing and null
			// when no tag was set.
			tag =  (String) tv_right_text.getTag();
		}
		return tag;
	}
	
	
	/**
	 * Show a short toast
	 */
	public void showToast(final int id) {
		// The toast is built from the application context rather than from this activity.
		Toast.makeText(BaseActivity.this.getApplicationContext(), getResources().getString(id),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show a short toast
	 */
	public void showToast(final String toast) {
		Toast.makeText(BaseActivity.this.getApplicationContext(),
				toast, Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	public void onClick(View v) {
	}

	
	 /** 
	     *  Activity的统一跳转方法
	     */ 
	public void gotoActivity(Activity instance, Intent intent, Bundle bundle) { 

		if (bundle == null) { 
			instance.startActivity(intent); 
		} else { 
			// The bundle is passed as activity launch options, not merged into the intent's
			// extras.
			instance.startActivity(intent, bundle);
		}
		instance.overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out); 
	} 
	
	//结束Activity并播放退出动画
	public void finishActivity(Activity instance) { 

		// finish comes first, and the overridePendingTransition call right after it sets the
		// animation for that finish.
		instance.finish();
		instance.overridePendingTransition(R.anim.left_come_in, R.anim.right_go_out); 
		
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		//从后台回到前台时刷新token
		Log.d("--KEY_APP_BACKGROUNG--", spf.getBoolean("KEY_APP_BACKGROUNG", false)+"");
		// The flag is read before setAppStatusForegroundOrBackground runs at the end of this
		// method, so it still holds whatever was stored before this resume.
		if (spf.getBoolean("KEY_APP_BACKGROUNG", false))
		{
			SharedPreferencesUtil spf = new SharedPreferencesUtil(getApplicationContext());
			Log.d("KEY_APP_BACKGROUNG----", spf.getBoolean("KEY_APP_BACKGROUNG", false)+"");
			Common_Utils.refreshToken(getApplicationContext());	
		}
		// Called on every resume, pause and stop so Common_Utils sees each state change.
		Common_Utils.setAppStatusForegroundOrBackground(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Common_Utils.setAppStatusForegroundOrBackground(getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common_Utils.setAppStatusForegroundOrBackground(getApplicationContext());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("onRestart", spf.getBoolean("KEY_APP_BACKGROUNG", false)+"");
		// On a restart, onRestart runs before onResume. When the flag is set, this marks
		// ISFROMBACKGROUND and starts a version check.
		if (spf.getBoolean("KEY_APP_BACKGROUNG", false))
		{
			spf.putBoolean("ISFROMBACKGROUND", true);
			//从后台回来时检查版本
			new CheckVersion(this).update();
			// The enterprise name is fetched only for the roleID equal to this literal. For
			// example, ORGID 42 gives the url BaseApiUrl + "orgs/42".
			if("100004".equals(spf.getString("roleID","")))
			{
				String EntID=spf.getString("ORGID","");
				String url=Urls.BaseApiUrl+"orgs/"+EntID;
				Common_Utils.getEnterPriseName(url, this);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from EventBus only if this activity had asked to be registered.
		unregisterEventBus();
	}


	/**
	 * Brings the default EventBus registration in line with the flag. Register is called only when
	 * not yet registered and unregister only when registered, so repeating a call with the same
	 * value changes nothing.
	 */
	protected void setNeedEventBus(boolean isNeedEventBus) {
		this.isNeedEventBus = isNeedEventBus;
		if (isNeedEventBus&&EventBus.getDefault().isRegistered(this)) {
			// 已注册，保持注册状态
		} else if (isNeedEventBus&&!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		else if(!isNeedEventBus&&EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}

	private void unregisterEventBus() {
		// Going through setNeedEventBus also resets the flag to false before unregistering.
		if (isNeedEventBus) {
			setNeedEventBus(false);
		}
	}
}
