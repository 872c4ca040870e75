/*
 * Wraps the document viewer activity to track study time and remember the last page read. onCreate
 * reads the StudyTimeModule and document id from the intent and sets up StudyProcessHelper.
 * onResume and onPause drive the helper's play and pause. onDestroy ends the helper and stores the
 * page last reported through getCurrentPage, keyed by document id, in SharedPreferencesUtil.
 */
package com.velrotra.play;

import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.Controller.DocViewPlayingActivity;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.play.studyprocess.StudyProcessHelper;
import com.velrotra.util.SharedPreferencesUtil;

public class BaiduDocPlayActivity extends DocViewPlayingActivity {
	private static String TAG = BaiduDocPlayActivity.class.getName();
	private ImageView img_back;// 返回图标
	private TextView tv_title;// 顶部书籍名称
	private int startPage; // 开始浏览页数
	private int lastReadPage; // 停止浏览页数
	private int pages; // 书籍总页数

	private StudyProcessHelper studyProcessHelper = null;

	private String docId;
	public BaiduDocPlayActivity instants;

	public int actualstudyHours;
	public StudyTimeModule module;
	public SharedPreferencesUtil spf;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instants = this;
		spf = new SharedPreferencesUtil(instants);
		initDate();
	}

	private void initDate() {
		// The launching intent must carry extras, because getExtras() is dereferenced without a
		// null check.
		module = (StudyTimeModule) getIntent().getExtras().getSerializable("module");
		docId = getIntent().getStringExtra("BAIDU_PLAY_DOCID");
		studyProcessHelper = StudyProcessHelper.getInstance();
		// init and then create prepare the helper before onResume first calls play.
		studyProcessHelper.init(this, "", module);
		studyProcessHelper.create();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// While the lock screen shows, the study timer and viewer are paused; otherwise they
		// resume, through direct calls to the lifecycle methods.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
			this.onPause();
		} else {
			this.onResume();
		}
	}

	@Override
	protected void onResume() {

		studyProcessHelper.play();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		studyProcessHelper.pause();
	}

	@Override
	protected void onDestroy() {
		if (studyProcessHelper != null) {

			studyProcessHelper.destroy(0);
		}
		Log.e(TAG,"最后浏览页数：" + lastReadPage);
		// lastReadPage is still 0 if getCurrentPage was never called.
		spf.putInt(docId, lastReadPage);

		super.onDestroy();
	}

	@Override
	public void getCurrentPage(int currentPage) {
		lastReadPage = currentPage;
	}
}
