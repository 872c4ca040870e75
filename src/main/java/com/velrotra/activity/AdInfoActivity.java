/*
 * Shows an ad image fetched from a url and counts down in a TextView before opening MainActivity.
 * Tapping the skip area opens MainActivity at once. Tapping the image opens AdImageLoadActivity
 * with the ad link and title, and that listener is only set when a non-empty link was supplied.
 * The shared isClick flag stops the countdown's last step from starting MainActivity again after
 * either tap, and onDestroy drops any countdown steps still queued. onResume and onPause report
 * the page to Umeng analytics.
 */
package com.velrotra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.util.ImageLoadUtil;
import com.velrotra.util.VolleyLoadPicture;

public class AdInfoActivity extends Activity {

	private ImageView img_ad;
	private String title;
	private String adUrl;
	private String imgInfo;
	private VolleyLoadPicture vlp;
	private static final int AD_MSG = 1;
	private ImageLoadUtil imageLoadUtil;
	private LinearLayout ll_jump;
	/**
	 * Built while the activity is constructed on the main thread, so posted Runnables run on the
	 * UI thread and may update views directly.
	 */
	private Handler handler = new Handler();
	private TextView upTime;
	/**
	 * Set by either tap so the countdown's final step skips its own MainActivity launch.
	 */
	private boolean isClick=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		imageLoadUtil=new ImageLoadUtil(this);

		// 获取传过来的title,广告链接,图片地址
		title = getIntent().getStringExtra("title");
		// Both extras may be absent. A null imgInfo skips the image request, and a null or empty
		// adUrl leaves the image without a click listener.
		adUrl = getIntent().getStringExtra("adUrl");
		imgInfo = getIntent().getStringExtra("imgInfo");
		
		img_ad=(ImageView) findViewById(R.id.img_ad);
		
		ll_jump=(LinearLayout) findViewById(R.id.jump);
		
		upTime=(TextView) findViewById(R.id.time);
		
		// 倒计时结束后进入主页面
		handler.post(new Runnable() {
			// Trace: the first run shows 3s and time becomes 2, so it reposts. A second later it
			// shows 2s and time becomes 1. The third run shows 1s and time becomes 0, so it opens
			// MainActivity about two seconds after the first run.
			private int time=3;
			@Override
			public void run() {
				upTime.setText(time+"s");
				time--;
				if (time >0) {
					handler.postDelayed(this, 1000);
				}else{
					// Skips the launch when a tap already started another screen and this step was
					// still queued.
					if (!isClick) {
						startActivity(new Intent(AdInfoActivity.this, MainActivity.class));
						finish();
					}
				}
			}
		});
		
		//点击跳过按钮后立即进入主页面
		ll_jump.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set before finish so that a countdown step running before onDestroy cannot start
				// MainActivity a second time.
				isClick=true;
				startActivity(new Intent(AdInfoActivity.this, MainActivity.class));
				finish();
				
			}
		});
		
		
		vlp=new VolleyLoadPicture(this, img_ad);
		// Requests the image only when a url was passed, handing the request the listener obtained
		// from vlp.
		if (imgInfo!=null)vlp.getmImageLoader().get(imgInfo,vlp.getOne_listener());
		//点击广告图片事件
		if (adUrl!=null&&!adUrl.equals("")) {
			
			img_ad.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(AdInfoActivity.this,AdImageLoadActivity.class);
					Bundle b=new Bundle();
					// Marks the tap so the countdown does not also open MainActivity.
					isClick=true;
					// AdImageLoadActivity reads url and cousename from these extras. Its other
					// keys, such as islocal, fall back to their defaults.
					b.putString("url", adUrl);
					b.putString("cousename", title);
					intent.putExtras(b);
					startActivity(intent);
					finish();
				}
			});
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("AdInfoActivity"); // 统计页面
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("AdInfoActivity");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every queued countdown step so none runs after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
}
