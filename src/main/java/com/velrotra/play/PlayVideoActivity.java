/*
 * Extends the video player to show audio, local-file and tip overlays and to save playback
 * progress. onCreate reads the launching intent first, because url, islocal and playType decide
 * which overlays appear. An EventBus registration lets a "NETWORK_MSG" event pause playback and
 * ask the user whether to go on. When the player reports its destruction, the position is stored
 * under the module's kngid and a StudyProcessRequest posts progress, unless isdomain is set.
 * onDestroy then unregisters from EventBus and passes the download path of the url's file to
 * FileEnDecryptManager.
 */
package com.velrotra.play;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.Controller.VideoViewPlayingActivity;
import com.velrotra.R;
import com.velrotra.activity.HtmlBackActivity;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.play.studyprocess.StudyProcessHelper;
import com.velrotra.play.studyprocess.StudyProcessRequest;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.Utils_Dialog;
import com.galleren.myvideo.download.DownloadFileUtil;
import com.galleren.myvideo.util.FileEnDecryptManager;

import de.greenrobot.event.EventBus;

@SuppressLint("NewApi")
public class PlayVideoActivity extends VideoViewPlayingActivity {
	private SharedPreferencesUtil spf;
	private String url;
	private String title;
	private long currentposition;
	private StudyTimeModule module;
	private int actualstudyhours;
	private boolean islocal = false;
	private boolean isdomain = false;
	private StudyProcessHelper studyProcessHelper = null;
	private int playType;
	private String playTypeUrl;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		spf = new SharedPreferencesUtil(getApplicationContext());
		// Registered here and unregistered in onDestroy, so onEventMainThread fires only while the
		// activity is alive.
		EventBus.getDefault().register(this);
		// Must run before the view setup below, which reads url, islocal, playType and
		// playTypeUrl.
		initIntentValue();
		LinearLayout ll_tip;
		TextView tv_tip1, tv_tip2, tv_local;
		ll_tip = (LinearLayout) this.findViewById(R.id.text_tip);
		tv_tip1 = (TextView) this.findViewById(R.id.text1_tip);
		tv_tip2 = (TextView) this.findViewById(R.id.text2_tip);
		tv_local = (TextView) this.findViewById(R.id.tv_local);
		ll_tip.setVisibility(View.GONE);

		// Makes one full turn around the icon's center every 5000 ms, repeated forever; the linear
		// interpolator keeps the speed constant.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		LinearInterpolator lir = new LinearInterpolator();
		rotateAnimation.setInterpolator(lir);
		rotateAnimation.setDuration(5000);// 设置动画持续周期
		rotateAnimation.setRepeatCount(Animation.INFINITE);// 设置重复次数
		rotateAnimation.setFillAfter(false);// 动画执行完后是否停留在执行完的状态
		// Only a url ending in ".mp3" shows the audio panel and spins the icon; a null url goes to
		// the hidden branch.
		if(url != null && url.endsWith(".mp3")) {
			rel_audio.setVisibility(View.VISIBLE);
			img_icon.startAnimation(rotateAnimation);
		}else{
			rel_audio.setVisibility(View.GONE);
		}
		Log.e("是否本地----", islocal+"");
		if(islocal){
			tv_local.setVisibility(View.VISIBLE);
		}else{
			tv_local.setVisibility(View.GONE);
		}
		Log.e("是否试看----", playType+"");
		// playType 1 and 2 differ only in their tip strings, and in both the link opens
		// HtmlBackActivity with playTypeUrl and finishes this player. Any other value, including
		// the default 0 when the extra is missing, hides the tip.
		if(playType==1){
			ll_tip.setVisibility(View.VISIBLE);
			tv_tip1.setText(getString(R.string.text_tip));
			tv_tip2.setText(getString(R.string.text_tip_buy));
			tv_tip2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv_tip1.setTextColor(Color.WHITE);
			tv_tip2.setTextColor(Color.parseColor("#00FFFF"));
			tv_tip2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(PlayVideoActivity.this, HtmlBackActivity.class).putExtra("webview_url", playTypeUrl));
					finish();
				}
			});
		}else if(playType==2){
			ll_tip.setVisibility(View.VISIBLE);
			tv_tip1.setText(getString(R.string.text_tip_));
			tv_tip2.setText(getString(R.string.text_tip_show));
			tv_tip2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv_tip1.setTextColor(Color.WHITE);
			tv_tip2.setTextColor(Color.parseColor("#00FFFF"));
			tv_tip2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(PlayVideoActivity.this, HtmlBackActivity.class).putExtra("webview_url", playTypeUrl));
					finish();
				}
			});
		}else{
			ll_tip.setVisibility(View.GONE);
		}
	}

	private void initIntentValue() {
		Bundle bundle = this.getIntent().getExtras();
		// Missing extras default to false, 0 or null, but getExtras() itself must not be null.
		islocal = bundle.getBoolean("islocal", false);
		isdomain = bundle.getBoolean("isdomain", false);
		url = bundle.getString("url");
		currentposition = bundle.getLong("current");
		title = bundle.getString("cousename");
		actualstudyhours = bundle.getInt("actualStudyHours", 0);
		module = (StudyTimeModule) bundle.getSerializable("module");
		playType = bundle.getInt("playtype");
		playTypeUrl = bundle.getString("playTypeUrl");
		Log.e("获取的学习时间", "" + actualstudyhours);
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public boolean onPositionUpdate(long position) {
		return false;
	}

	@Override
	public void VideoDestoryCallBack(String id, long curpos, long pos1, long pos2) {
		System.out.println("当前位置：" + curpos);
		// When isdomain is true, neither the position is saved nor progress posted.
		if(!isdomain) {
			// module must not be null here; its kngid is the key for the saved position in
			// SharedPreferencesUtil.
			spf.putLong(module.kngid, curpos);
			//提交播放进度
			StudyProcessRequest spr = new StudyProcessRequest(getApplicationContext(), url, module);
			// pos2 is passed for both arguments, narrowed from long to int.
			spr.postStudyProcess((int) pos2, (int) pos2);
		}
	}

	@Override
	public void VideoPayCompeteCallBack(String tag, long currentPosition, long videoTimeLength, long playDuration) {
		System.out.println("播放完成...");
	}

	@Override
	public void onTotalCacheUpdate(long totalCache) {

	}

	@Override
	public void VideoDownloadCallBack(Bundle bundle) {
	}

	// 秒数换算为分钟，不足一分钟按一分钟计
	public int getIntStudyTime(int time){
		// For example, 125 s gives 125 % 60 = 5, so 125/60 + 1 = 3 minutes; 120 s gives exactly 2
		// and 0 gives 0.
		int result = 0;
		int s = time%60;
		if(s==0){
			result = time/60;
		}else{
			result = time/60+1;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// While the screen is locked playback pauses, otherwise it resumes, through direct calls
		// to the lifecycle methods.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
			this.onPause();
		} else {
			this.onResume();
		}
	}

	/**
	 * "NETWORK_MSG" pauses playback through the base class and asks the user to stop, which closes
	 * the player (its onDestroy posts the study time once), or to continue, which calls onResume.
	 */
	public void onEventMainThread(String msg) {
		// Any other string is ignored.
		if ("NETWORK_MSG".equals(msg)) {
			super.onPause();
			Utils_Dialog.showFlowPromptDialog(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}

			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onResume();
				}
			}, getResources().getString(R.string.stopplay), getResources().getString(R.string.continueplay));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here means no further events reach this activity once it is destroyed.
		EventBus.getDefault().unregister(this);
		// The file name comes from the url and is joined to DownloadFileUtil's download path
		// before being passed to InitEncrypt.
		String filename = DownloadFileUtil.getDownloadFileNameByUrl(url);
		FileEnDecryptManager.getInstance().InitEncrypt(DownloadFileUtil.getDownloadPath() + filename);
	}
}
