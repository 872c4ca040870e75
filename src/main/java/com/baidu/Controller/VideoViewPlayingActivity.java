/*
 * Full-screen landscape video player built on BVideoView, with subclasses receiving the
 * end-of-video and exit reports. onCreate reads the source URL, course id, resume position and
 * alternate-resolution URLs from the Intent or saved state, then initUI wires the controls and
 * player listeners. Playback starts when onResume posts EVENT_PLAY to a background HandlerThread,
 * whose EventHandler waits on SYNC_Playing until any earlier stream is idle before it sets the
 * path and starts. Player callbacks move mPlayerStatus through idle, preparing and prepared, and
 * onPrepared starts a once-a-second UI loop that refreshes the seek bar, the time labels and the
 * played-time count. Touch swipes seek, or change volume at the right edge or brightness at the
 * left edge, unless the lock button is on, and a popup list restarts playback on another
 * resolution from the remembered position.
 */
package com.baidu.Controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bvideoviewsample1.R;
import com.baidu.bvideoviewsample1.view.SubtitleSettingPopupWindow;
import com.baidu.cyberplayer.core.BMediaController;
import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.core.BVideoView.OnCompletionListener;
import com.baidu.cyberplayer.core.BVideoView.OnCompletionWithParamListener;
import com.baidu.cyberplayer.core.BVideoView.OnErrorListener;
import com.baidu.cyberplayer.core.BVideoView.OnInfoListener;
import com.baidu.cyberplayer.core.BVideoView.OnPlayingBufferCacheListener;
import com.baidu.cyberplayer.core.BVideoView.OnPositionUpdateListener;
import com.baidu.cyberplayer.core.BVideoView.OnPreparedListener;
import com.baidu.cyberplayer.core.BVideoView.OnTotalCacheUpdateListener;
import com.baidu.cyberplayer.subtitle.SubtitleManager;
import com.baidu.cyberplayer.subtitle.utils.SubtitleError;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 基于BVideoView的视频播放页面，播放完成、退出等事件交由子类回调处理
 */
public abstract class VideoViewPlayingActivity extends Activity implements
		OnPreparedListener, OnCompletionListener, OnErrorListener,
		OnInfoListener, OnPlayingBufferCacheListener, OnClickListener,
		OnCompletionWithParamListener, OnPositionUpdateListener,
		OnTotalCacheUpdateListener {
	private final String TAG = "VideoViewPlayingActivity";
	/**
	 * Tag passed to PowerManager.newWakeLock in onCreate.
	 */
	private static final String POWER_LOCK = "VideoViewPlayingActivity";
	public static final String PlayUrl = "VideoViewPlayingActivity";

	private AudioManager mAudioManager;
	// 最大声音
	private int mMaxVolume;
	// 当前声音
	private int mVolume = -1;
	// 当前亮度
	private float mBrightness = -1f;

	// 当前播放位置
	private int currPosition;
	// 最大位置
	private int duration;

	private TextView txt_current_time;
	private TextView txt_max_time;
	private SeekBar video_videoview_pres_bg;
	/**
	 * Overlay frame shown while volume or brightness is being dragged and hidden again on
	 * ACTION_UP in onTouchEvent.
	 */
	private View view;

	private ImageView img_bg;
	private ImageView img_white;
	/**
	 * Level bar inside the overlay; setVoiceNum and onBrightnessSlide set its width to
	 * dip2px(this, 100) scaled by the current level.
	 */
	private ImageView img_pres_white;
	/** 亮度和声音的图片 */
	private ImageView img_center;
	/** 快进、快退图标 */
	private ImageView img_center_speed;
	/** 播放/暂停键 */
	private ImageView idvideo_img_start;

	public TextView tv_local;

	/**
	 * Grows by one on each position-update tick during which mVV reports playing, and is handed to
	 * both subclass callbacks as the played time.
	 */
	long palyTotalTime;

	public LinearLayout ll_tip;
	public RelativeLayout rel_audio;
	public ImageView img_icon;

	public ImageView img_buffer;

	/**
	 * Display size read once in initUI; onScroll, forward and backward divide swipe distances by
	 * these values to turn pixels into fractions of the screen.
	 */
	private int width;
	private int height;

	private RelativeLayout controller_Top;

	private float downX = 0;
	private float downY = 0;
	private float moveX = 0;
	private float moveY = 0;
	/**
	 * Last scroll point seen by MyGestureListener; 0 marks a fresh gesture, so the first onScroll
	 * seeds it from the down point, and ACTION_UP resets it to 0.
	 */
	private float OldMoveX = 0;
	private float OldMoveY = 0;
	/**
	 * Counts setVoiceNum calls so the volume only steps on every second call, which halves swipe
	 * sensitivity.
	 */
	private int evens = 0;
	/**
	 * These three flags lock a gesture to the first mode onScroll picks (seek, volume or
	 * brightness) until ACTION_UP clears them, so a diagonal drag can't switch modes midway.
	 */
	private boolean isVideo = false;
	private boolean isVoice = false;
	private boolean isBright = false;

	private ImageView luck;
	/**
	 * Down position of the current touch, compared against the lift position on ACTION_UP.
	 */
	private int startY;
	private int startX;
	/**
	 * Point the last ACTION_MOVE delta was measured from; it only advances once a move passes
	 * threshold, so small moves add up.
	 */
	private float mLastMotionY;
	private float mLastMotionX;

	/********************* 视频资源列表部分 *********************/
	public TextView tv_resolution;
	// 播放地址集
	private ArrayList<String> urlList;

	/**
	 * One entry per urlList item, in the same order, so a list position maps straight back to its
	 * URL.
	 */
	private List<BaiduEntity> entities;

	private VideoResourceAdapter mVideoResourceAdapter;

	/**
	 * Pixel height of the resolution list, set by getTotalHeightofListView and used to place the
	 * popup just above the selector.
	 */
	private int listviewHeight;
	private PopupWindow popupWindow;

	private Toast toast;

	/**
	 * Pixel distance a move must exceed in onTouchEvent before it counts; nothing here assigns it,
	 * so it holds its default of 0.
	 */
	private int threshold;

	private String cousename;

	// 视频加载页面
	private LinearLayout mLoadlayout;
	private TextView mLoadnameTv;
	private ImageView mLoadlightIv;
	private Animation mTranslateAnimation;

	// 播放器 AK
	private String AK = "YOUR_BAIDU_AK";

	// 视频原始路径
	private String mVideoSource = null;
	private BVideoView mVV = null;
	private BMediaController mVVCtl = null;
	private ProgressDialog mProgressDialog;

	// 根布局
	private RelativeLayout mRoot;
	private RelativeLayout mViewHolder = null;
	private RelativeLayout mControllerHolder = null;

	private boolean mIsHwDecode = false; // 是否硬解码，由Intent传入
	/**
	 * Monitor shared by the EventHandler thread and the player callbacks: EVENT_PLAY waits on it
	 * while mPlayerStatus is not idle, and onError or a switch completion sets idle and notifies
	 * under it.
	 */
	private final Object SYNC_Playing = new Object();

	private final static int handKey = 123;

	private final int EVENT_PLAY = 0; // 开始播放事件
	/**
	 * Handled by mEventHandler on the background thread, not by mUIHandler, despite its prefix.
	 */
	private final int UI_EVENT_TAKESNAPSHOT = 2;

	/**
	 * mUIHandler codes: position refresh loop, end-of-video report, and the seek to a saved
	 * position after prepare.
	 */
	private final int UI_EVENT_UPDATE_CURRPOSITION = 3;
	private final int UI_EVENT_Complete = 5;
	private final int UI_EVENT_INVISIBLE = 6;

	private HandlerThread mHandlerThread;
	private EventHandler mEventHandler;

	/**
	 * Acquired in onResume and released in onPause so the screen stays on only while this page is
	 * in front.
	 */
	private WakeLock mWakeLock = null;
	private String courseid;

	/**
	 * Set when a new resolution is picked while a stream is active; it tells onCompletion, the
	 * next position tick and UI_EVENT_INVISIBLE that the stream is being replaced rather than
	 * finished.
	 */
	private boolean isSwitch;

	/**
	 * True from the start of a seek-bar drag until onInfo reports buffering end (702); while it is
	 * set the position loop leaves the seek bar where the user put it.
	 */
	public boolean isFastPlay = false;

	private SubtitleSettingPopupWindow mSubtitleSettingWindow;

	private Context context = this;

	/**
	 * Idle until EVENT_PLAY starts a stream, preparing until onPrepared, then prepared until
	 * onError or onCompletion returns it to idle.
	 */
	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
	}

	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;

	/**
	 * Resume position supplied by the launcher, or restored from saved state; a value above 0
	 * makes onPrepared trigger a one-time seek to it.
	 */
	private long current;

	/**
	 * Position kept when playback is paused, stopped or switched; EVENT_PLAY or UI_EVENT_INVISIBLE
	 * seeks back to it and then clears it to 0.
	 */
	private int mLastPos = 0;

	private boolean isAdjustAudio;

	private float deltaY;

	private float absDeltaX;

	private float absDeltaY;

	private float deltaX;

	private GestureDetector mGestureDetector;

	private SubtitleManager mSubtitleManager;

	private Button mSubtitleButton;

	/**
	 * Created in a field initializer while the Activity is being built, so it runs on the main
	 * thread and may touch views.
	 */
	Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_EVENT_UPDATE_CURRPOSITION: {
				Log.e("运行", currPosition + ":" + mVV.getCurrentPosition());
				img_buffer.setVisibility(View.GONE);
				mLoadlayout.setVisibility(View.GONE);
				// Duration is re-read on every tick, so the seek bar maximum and max label follow
				// the stream once its length is known.
				duration = mVV.getDuration();
				video_videoview_pres_bg.setMax(duration);
				updateTextViewWithTimeFormat(txt_max_time, duration);
				// Right after a resolution switch, this tick keeps the position from before the
				// switch and clears the flag instead of reading the new stream's position.
				if (!isSwitch) {
					currPosition = mVV.getCurrentPosition();
				} else {
					isSwitch = false;
				}
				if (!isFastPlay) {
					video_videoview_pres_bg.setProgress(currPosition);
				}
				updateTextViewWithTimeFormat(txt_current_time, currPosition);
				Log.e("-------", "currposition" + currPosition + "----duration"
						+ duration);
				if (mVV.isPlaying()) {
					palyTotalTime++;
				}
				// The update reschedules itself every 1000 ms until removed, which happens in
				// onError, onCompletion, onDestroy and when a seek drag starts. palyTotalTime
				// grows by one per tick only while playing, so it counts roughly seconds of actual
				// playback. A tick already queued (by onPrepared or a seek) is dropped, so only
				// one loop runs.
				mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
				mUIHandler
						.sendEmptyMessageDelayed(UI_EVENT_UPDATE_CURRPOSITION,
								1000);

			}
				break;
			// Posted by onCompletion at a real end of video; it resets the play icon and reports
			// the last refreshed currPosition to the subclass.
			case UI_EVENT_Complete:
				// 播放完成
				idvideo_img_start.setImageResource(R.drawable.start_video_df);
				VideoPayCompeteCallBack(courseid, currPosition, duration,
						palyTotalTime);
				break;
			// Posted by onPrepared when mLastPos or current is above 0. It seeks to the switch
			// position or to the launcher's resume position and clears the one used, so a later
			// prepare won't seek again.
			case UI_EVENT_INVISIBLE:
				img_buffer.setVisibility(View.GONE);
				mLoadlayout.setVisibility(View.GONE);
				SystemClock.sleep(1000);
				if (isSwitch) {
					mVV.seekTo(mLastPos);
					Log.e(TAG, "mLastPos:" + mLastPos + "---isSwitch:"
							+ isSwitch);
					mLastPos = 0;
				} else {
					mVV.seekTo(current);
					toast = Toast.makeText(context, "已从上次播放位置开始播放", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					current = 0;
				}

				break;

			default:
				break;
			}
		};
	};

	/**
	 * Saves the same keys that the restore branch of onCreate reads; mLastPos and the played-time
	 * count are not saved.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mVideoSource", mVideoSource);
		outState.putString("id", courseid);
		outState.putLong("current", current);
		outState.putString("cousename", cousename);
		outState.putSerializable("urlList", urlList);
	}

	/**
	 * Setup must keep this order: window flags and content view first, then the launch data, then
	 * initUI, which reads that data, then the event thread that playback needs.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.controllerplaying);

		// FULL_WAKE_LOCK keeps the screen bright while held, and ON_AFTER_RELEASE restarts the
		// user-activity timer when it is let go.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, POWER_LOCK);

		// 和解码方式设置相关
		mIsHwDecode = getIntent().getBooleanExtra("isHW", true);
		urlList = new ArrayList<String>();
		Bundle extras = this.getIntent().getExtras();
		// A fresh launch copies each Intent extra only when present, so absent keys keep their
		// defaults; a long of 0 counts as absent. A restore takes every value from the saved
		// state.
		if (savedInstanceState == null) {
			if (extras != null) {
				if (extras.getString("id") != null) {
					courseid = extras.getString("id");
				}
				if (extras.getString("url") != null) {
					mVideoSource = extras.getString("url");
				}
				if (extras.getLong("current") != 0) {
					current = extras.getLong("current");
				}
				if (extras.getString("cousename") != null) {
					cousename = extras.getString("cousename");
				}
				if (extras.getSerializable("urlList") != null) {
					urlList = (ArrayList<String>) extras
							.getSerializable("urlList");
				}
			}
		} else {
			courseid = savedInstanceState.getString("id");
			mVideoSource = savedInstanceState.getString("mVideoSource");
			current = savedInstanceState.getLong("current");
			cousename = savedInstanceState.getString("cousename");
			urlList = (ArrayList<String>) savedInstanceState
					.getSerializable("urlList");
		}

		// initUI reads urlList, cousename and mVideoSource, and calls endsWith on mVideoSource, so
		// the source URL must be set before this point.
		initUI();
		if (mHandlerThread != null) {
			mHandlerThread.getLooper().quit();
		}

		// EVENT_PLAY may block in SYNC_Playing.wait, so it runs on this background thread to keep
		// the UI thread free.
		mHandlerThread = new HandlerThread("event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mEventHandler = new EventHandler(mHandlerThread.getLooper());

		// 初始化加载动画
		mTranslateAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.videoloadleft2right);
		mLoadlightIv.setAnimation(mTranslateAnimation);
		mTranslateAnimation.startNow();

	}

	private void initUI() {

		rel_audio = (RelativeLayout) findViewById(R.id.rel_audio_bg);
		img_icon = (ImageView) findViewById(R.id.icon);
		tv_local = (TextView) findViewById(R.id.tv_local);
		img_buffer = (ImageView) findViewById(R.id.buffer);
		// 调节音量部分
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mControllerHolder = (RelativeLayout) findViewById(R.id.controller_holder);
		img_center = (ImageView) findViewById(R.id.video_img_center);
		img_pres_white = (ImageView) findViewById(R.id.video_img_pres_front);
		img_center_speed = (ImageView) findViewById(R.id.video_img_center_speed);
		idvideo_img_start = (ImageView) findViewById(R.id.video_img_start);
		idvideo_img_start.setOnClickListener(this);

		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		txt_current_time = (TextView) findViewById(R.id.video_txt_current_time);
		txt_max_time = (TextView) findViewById(R.id.video_txt_max_time);
		video_videoview_pres_bg = (SeekBar) findViewById(R.id.video_videoview_pres_bg);

		view = findViewById(R.id.video_frame);
		TextView couse_name = (TextView) findViewById(R.id.couse_name);

		/********************** 更多资源列表 ********************/
		/********************** 初始化更多分辨率列表的下拉列表 ********************/
		entities = new ArrayList<BaiduEntity>();
		// Each URL becomes one entity labelled by the first resolution tag it contains, checked in
		// order 360p, 480p, 720p, 1080p with later matches overwriting; for example "a_720p.m3u8"
		// gets 高清. A URL with no tag still adds an entity, with no URL or label set.
		for (String url : urlList) {
			Log.e(TAG, urlList.size() + "---" + entities.size());
			BaiduEntity bEntity = new BaiduEntity();
			if (url.contains("360p")) {
				bEntity.setConvertedFileUrl(url);
				bEntity.setResolution("普清");
			}
			if (url.contains("480p")) {
				bEntity.setConvertedFileUrl(url);
				bEntity.setResolution("标清");
			}
			if (url.contains("720p")) {
				bEntity.setConvertedFileUrl(url);
				bEntity.setResolution("高清");
			}
			if (url.contains("1080p")) {
				bEntity.setConvertedFileUrl(url);
				bEntity.setResolution("超清");
			}

			entities.add(bEntity);
		}
		for (int i = 0; i < entities.size(); i++) {
			Log.e(TAG,
					"i:" + i + "-- url:" + entities.get(i).getConvertedFileUrl()
							+ "---source :" + entities.get(i).getResolution());
		}

		couse_name.setText(cousename);

		luck = (ImageView) findViewById(R.id.luck);

		mLoadlayout = (LinearLayout) findViewById(R.id.loadlayout);
		mLoadlightIv = (ImageView) findViewById(R.id.load_light);
		mLoadnameTv = (TextView) findViewById(R.id.videoloadname);
		tv_resolution = (TextView) findViewById(R.id.resolution_selector);
		// .mp4 sources hide the resolution selector. Otherwise the label starts as the second
		// entry's resolution when there are two or more URLs, or as the first when there is one.
		if (mVideoSource.endsWith(".mp4")) {
			tv_resolution.setVisibility(View.GONE);
		} else {
			if (urlList == null || urlList.size() == 0) {
				tv_resolution.setVisibility(View.GONE);
			} else if (urlList.size() >= 2) {
				tv_resolution.setText(entities.get(1).getResolution());
			} else if (urlList.size() > 0) {
				tv_resolution.setText(entities.get(0).getResolution());
			}
			tv_resolution.setOnClickListener(this);
		}
		mProgressDialog = new ProgressDialog(this);
		mVideoResourceAdapter = new VideoResourceAdapter(this, entities);

		ll_tip = (LinearLayout) findViewById(R.id.text_tip);

		luck.setOnClickListener(this);
		controller_Top = (RelativeLayout) findViewById(R.id.controller_Top);
		controller_Top.setOnClickListener(this);
		TextView name = (TextView) findViewById(R.id.couse_name);
		// 获取屏幕宽和高
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		height = this.getWindowManager().getDefaultDisplay().getHeight();

		idvideo_img_start.setImageResource(R.drawable.pause_video_df);

		// 设置AK
		BVideoView.setAK(AK);

		// 获取BVideoView对象
		mVV = (BVideoView) findViewById(R.id.video_view);
		mVV.setOnPreparedListener(this);
		mVV.setOnCompletionListener(this);
		mVV.setOnCompletionWithParamListener(this);
		mVV.setOnErrorListener(this);
		mVV.setOnPlayingBufferCacheListener(this);
		mVV.setOnTotalCacheUpdateListener(this);

		mVV.setOnInfoListener(this);

		// Seek-bar values share units with mVV.getDuration and getCurrentPosition, since the max
		// and progress come from them. Dragging stops the refresh loop so ticks don't pull the
		// thumb back, and releasing seeks, then restarts the loop.
		OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int seekPos = seekBar.getProgress();
				Log.e("---", "" + seekPos);
				mVV.seekTo(seekPos);
				mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
				isFastPlay = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateTextViewWithTimeFormat(txt_current_time, progress);
			}
		};

		video_videoview_pres_bg.setOnSeekBarChangeListener(listener);

		mVV.setEnableDolby(false);
		mVV.setDecodeMode(1);
		// 初始化字幕信息展示
		initSubtitleSetting();
	}

	/**
	 * 将毫秒转换成 HH:MM:SS 时间格式
	 */
	@SuppressLint("DefaultLocale")
	private String length2time(long length) {
		long time = length / 1000;
		long second = time % 60;
		time = time / 60;
		long minute = time % 60;
		time = time / 60;
		long hour = time;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 初始化字幕控件
	 */
	private void initSubtitleSetting() {
		// 根据需求创建合适的SubtitleErrorCallback
		mSubtitleManager = mVV
				.getSubtitlePlayManger(new SubtitleErrorCallback() {
					@Override
					public void onSubtitleError(SubtitleError error) {
						Log.e("test_subtitle", "code: " + error.errorCode
								+ " msg: " + error.errorMsg);
					}
				});

		mRoot = (RelativeLayout) findViewById(R.id.root);
		mSubtitleButton = (Button) findViewById(R.id.subtitle_setting);
		mSubtitleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trigerSubtitleSettingPopupWindow();
			}
		});
	}

	/**
	 * The window is built on first use and reused afterwards; each press toggles it, centred on
	 * the root layout.
	 */
	protected void trigerSubtitleSettingPopupWindow() {
		if (mSubtitleSettingWindow == null) {
			mSubtitleSettingWindow = createSubtitleSettingWindow();
		}
		if (mSubtitleSettingWindow != null) {
			if (mSubtitleSettingWindow.isShowing()) {
				mSubtitleSettingWindow.dismiss();
			} else {
				mSubtitleSettingWindow.showAtLocation(mRoot, Gravity.CENTER,
						0, 0);
			}
		}
	}

	private SubtitleSettingPopupWindow createSubtitleSettingWindow() {
		return new SubtitleSettingPopupWindow(this, mSubtitleManager);
	}

	/**
	 * Besides lifecycle use, onClick calls this directly for the pause button, so a user pause
	 * also saves mLastPos and releases the wake lock.
	 */
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");

		if (mVV.isPlaying() && !(mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE)) {
			idvideo_img_start.setImageResource(R.drawable.start_video_df);
			mLastPos = mVV.getCurrentPosition();
			mVV.pause();
		}
		// The wake lock taken in onResume is let go while the player is not in front.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * On the first resume after onCreate the status is still idle, so this posts EVENT_PLAY and
	 * starts playback; later, a paused but loaded stream is resumed in place instead.
	 */
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		if (mWakeLock != null && (!mWakeLock.isHeld())) {
			mWakeLock.acquire();
		}

		if (!mVV.isPlaying() && !(mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE)) {
			idvideo_img_start.setImageResource(R.drawable.pause_video_df);
			mVV.resume();
		} else {
			mEventHandler.sendEmptyMessage(EVENT_PLAY);
		}

	}

	/**
	 * Repeats the onPause guard; after onPause has paused the player, isPlaying is normally false
	 * and only the toast is cancelled.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.e(TAG, "onStop");
		if (mVV.isPlaying() && !(mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE)) {
			idvideo_img_start.setBackgroundResource(R.drawable.start_video_df);
			mLastPos = mVV.getCurrentPosition();
			mVV.pause();
		}
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Stops an active stream after saving its position, ends the event thread's looper and the
	 * refresh loop, then reports mLastPos, the last duration and the played time; if the player is
	 * already idle, mLastPos is whatever was last saved.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!(mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE)) {
			mLastPos = mVV.getCurrentPosition();
			mVV.stopPlayback();
		}
		if (toast != null) {
			toast.cancel();
		}
		if (mHandlerThread != null) {
			mHandlerThread.getLooper().quit();
		}
		if (mUIHandler != null) {
			mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
		}
		Log.e(TAG, "onDestroy-- mLastPosition:" + mLastPos);
		// 退出页面时回调观看位置、总时长和播放时长
		VideoDestoryCallBack(courseid, mLastPos, duration, palyTotalTime);
	}

	@Override
	public boolean onInfo(int what, int extra) {
		// 701 and 702 mark the start and end of buffering; the end clears isFastPlay so the seek
		// bar follows playback again after a drag.
		switch (what) {
		case 701:
			// 开始缓冲
			Log.e(TAG, "caching start,now playing url : "
					+ mVV.getCurrentPlayingUrl());
			break;
		case 702:
			// 缓冲结束
			Log.e(TAG, "caching end,now playing url : "
					+ mVV.getCurrentPlayingUrl());
			isFastPlay = false;
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onPlayingBufferCache(int percents) {
		Log.e("缓存进度：", percents + "");
	}

	/**
	 * Setting idle and notifying under the lock releases any EVENT_PLAY blocked waiting for the
	 * previous stream; the refresh loop is stopped because the stream is gone.
	 */
	@Override
	public boolean onError(int what, int extra) {
		Log.e(TAG, "onError");
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);

		return true;
	}

	@Override
	public void onCompletion() {
		Log.e(TAG, "onCompletion" + "---mLastPos：" + mLastPos + "----isSwitch："
				+ isSwitch);
		// With isSwitch set, this completion belongs to the stream being replaced, so it only
		// releases the waiting EVENT_PLAY. Otherwise the video has ended: the end report is posted
		// and the page closes.
		if (isSwitch) {
			synchronized (SYNC_Playing) {
				mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
				SYNC_Playing.notify();
			}
			isSwitch = false;
		} else {
			Log.e(TAG, "goBack()");
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
			mUIHandler.sendEmptyMessage(UI_EVENT_Complete);
			goBack();
		}
	}

	@Override
	public void onPrepared() {
		Log.e(TAG, "onPrepared" + "------" + mLastPos + "-----current:"
				+ current);
		// A saved or launch position means UI_EVENT_INVISIBLE must seek there now that the stream
		// is ready.
		if (current > 0 || mLastPos > 0) {
			mUIHandler.sendEmptyMessage(UI_EVENT_INVISIBLE);
		}
		mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
		mEventHandler.sendEmptyMessage(EVENT_PLAY);
		// Starts the refresh loop, which keeps rescheduling itself every second.
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
	}

	@Override
	public void OnCompletionWithParam(int status) {
		Log.e(TAG, "OnCompletionWithParam=" + status + "-----mLastPos :"
				+ mLastPos);
	}

	/** touch监听 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		if (!islock) {
			mGestureDetector.onTouchEvent(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				startX = (int) x;
				startY = (int) y;
				break;
			case MotionEvent.ACTION_MOVE:
				deltaX = x - mLastMotionX;
				deltaY = y - mLastMotionY;
				absDeltaX = Math.abs(deltaX);
				absDeltaY = Math.abs(deltaY);

				// Either one needs to be over threshold, and the other one
				// should be less than threshold to initiate move
				isAdjustAudio = false;
				// The dominant axis decides: if both deltas pass threshold the larger wins,
				// vertical marks an audio move and horizontal a seek preview. If neither passes,
				// the break skips the mLastMotion update so small steps add up to a later move.
				if (absDeltaX > threshold && absDeltaY > threshold) {
					if (absDeltaX < absDeltaY) {
						isAdjustAudio = true;

					} else {
						isAdjustAudio = false;
					}
				} else if (absDeltaX < threshold && absDeltaY > threshold) {
					isAdjustAudio = true;
				} else if (absDeltaX > threshold && absDeltaY < threshold) {
					isAdjustAudio = false;
				} else {
					break;
				}
				// 滑动控制播放快进和快退，需要在滑动主界面的时候才有效果。
				if (!isAdjustAudio) {
					if (deltaX > 0) {
						forward(absDeltaX, true);
					} else if (deltaX < 0) {
						backward(absDeltaX, true);
					}
				}
				mLastMotionX = x;
				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs((x - startX)) > threshold
						|| Math.abs((y - startY)) > threshold) {
					isClick = false;
				}
				// Lifting resets all per-gesture state, so the next touch starts a new mode choice
				// in onScroll.
				mLastMotionX = 0;
				mLastMotionY = 0;
				startX = 0;
				isClick = true;
				isVideo = false;
				isVoice = false;
				isBright = false;
				OldMoveX = 0;
				OldMoveY = 0;
				img_center.setVisibility(View.GONE);
				img_center_speed.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				// Every lift toggles the top bar, controller and tip together, swipes included.
				if (mControllerHolder.getVisibility() == View.GONE) {
					controller_Top.setVisibility(View.VISIBLE);
					mControllerHolder.setVisibility(View.VISIBLE);
					ll_tip.setVisibility(View.VISIBLE);
				} else {
					controller_Top.setVisibility(View.GONE);
					mControllerHolder.setVisibility(View.GONE);
					ll_tip.setVisibility(View.GONE);
				}

				break;

			// Other action codes, such as cancel or extra pointers, commit a real seek using the
			// last computed horizontal delta.
			default:
				if (!isAdjustAudio) {
					if (deltaX > 0) {
						forward(absDeltaX, false);
					} else if (deltaX < 0) {
						backward(absDeltaX, false);
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * e1 is the gesture's down event, so downX fixes the zone for the whole swipe. For example,
	 * with width 1920, volume needs downX above 1536, brightness needs it below 384, and vertical
	 * swipes in between do nothing. Upward moves give positive fractions, so dragging up raises
	 * the level.
	 */
	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		public boolean onDoubleTap(MotionEvent arg0) {
			// 双击事件
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			downX = e1.getX();
			downY = e1.getY();
			moveX = e2.getX();
			moveY = e2.getY();

			if (OldMoveX == 0) {
				OldMoveX = downX;
				OldMoveY = downY;
			}
			if (Math.abs(moveY - downY) < Math.abs(moveX - downX)
					&& !isVoice && !isBright) {
				onVideoSpeed((OldMoveX - moveX) / width);// 视频进度进行跳转
				OldMoveX = moveX;
				isVideo = true;
			} else if (downX > (width * 4 / 5) && !isVideo && !isBright) {
				// 屏幕右边调节音量
				setVoiceNum((OldMoveY - moveY) / height);
				OldMoveY = moveY;
				isVoice = true;
			} else if (downX < width / 5 && !isVideo && !isVoice) {// 屏幕左边调节亮度
				onBrightnessSlide((OldMoveY - moveY) / height);
				OldMoveY = moveY;
				isBright = true;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	// 手势横向滑动调整播放进度
	private void onVideoSpeed(float percent) {

		// Only the sign of percent counts: a positive value (finger moved left) steps back 10
		// units, and a negative one steps forward 10 units per scroll event. For example, 300
		// becomes 290 on a left swipe.
		long mVideo_current_length = mVV.getCurrentPosition();
		long mVideo_total_length = mVV.getDuration();
		if (percent > 0) {
			img_center_speed.setVisibility(View.VISIBLE);
			img_center_speed.setImageResource(R.drawable.retreat_video);
			if (mVideo_current_length < 0) {
				mVideo_current_length = 0;
			} else {
				mVideo_current_length = mVideo_current_length - 10;
			}
		} else if (percent < 0) {
			img_center_speed.setVisibility(View.VISIBLE);
			img_center_speed.setImageResource(R.drawable.speed_video);
			if (mVideo_current_length > mVV.getDuration()) {
				mVideo_current_length = mVV.getDuration();
			} else {
				mVideo_current_length = mVideo_current_length + 10;
			}

		}
		mVV.seekTo((int) mVideo_current_length);
		// Restarts the refresh loop, which drops any queued tick first, so repeated calls leave
		// just one loop.
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
	}

	/**
	 * Only the sign of percent is used: every second call moves the volume one step, clamped to
	 * 0..mMaxVolume. The bar width multiplies before dividing so integer division keeps the ratio;
	 * for example, with mMaxVolume 15 and mVolume 9 the width is 9/15 of dip2px(this, 100).
	 */
	private void setVoiceNum(float percent) {
		evens++;
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (mVolume < 0) {
			mVolume = 0;
		}
		if (percent < 0 && evens % 2 == 0) {
			mVolume--;

		} else if (percent > 0 && evens % 2 == 0) {
			mVolume++;
		}
		if (mVolume > mMaxVolume) {
			mVolume = mMaxVolume;
		} else if (mVolume < 0) {
			mVolume = 0;
		}

		img_center.setImageResource(R.drawable.video_voice_bg);
		img_center.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
		LayoutParams lp = img_pres_white.getLayoutParams();
		lp.width = DisplayUtils.dip2px(this, 100)
				* mVolume / mMaxVolume;
		img_pres_white.setLayoutParams(lp);
	}

	// 滑动到最左边，调节亮度0-1；改变窗口亮度
	private void onBrightnessSlide(float percent) {
		WindowManager.LayoutParams lpa = getWindow().getAttributes();
		mBrightness = lpa.screenBrightness;
		img_center.setImageResource(R.drawable.video_brightness_bg);
		img_center.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		// 窗口亮度
		lpa.screenBrightness = mBrightness + percent;
		if (lpa.screenBrightness > 1.0f) {
			lpa.screenBrightness = 1.0f;
		} else if (lpa.screenBrightness < 0.01f) {
			lpa.screenBrightness = 0.01f;
		}
		getWindow().setAttributes(lpa);
		LayoutParams lp = img_pres_white.getLayoutParams();
		lp.width = (int) (DisplayUtils.dip2px(this, 100) * lpa.screenBrightness);
		img_pres_white.setLayoutParams(lp);
	}

	private boolean isClick = true;
	private OnClickListener mSnapshotListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mEventHandler.sendEmptyMessage(UI_EVENT_TAKESNAPSHOT);
			Log.v(TAG, "Snapshot clicked");
		}
	};

	/**
	 * Offsets from the player position by half the duration times the fraction of screen width
	 * dragged, with no bounds clamp; isTouch true only previews on the seek bar and false also
	 * seeks the player.
	 */
	private void backward(float delataX, boolean isTouch) {
		img_center_speed.setVisibility(View.VISIBLE);
		img_center_speed.setImageResource(R.drawable.retreat_video);
		int current = mVV.getCurrentPosition();
		int backwardTime = (int) (delataX / width * mVV.getDuration() / 2);
		int currentTime = current - backwardTime;
		if (!isTouch) {
			mVV.seekTo(currentTime);
		}
		video_videoview_pres_bg.setProgress(currentTime);
	}

	private void forward(float delataX, boolean isTouch) {
		img_center_speed.setVisibility(View.VISIBLE);
		img_center_speed.setImageResource(R.drawable.speed_video);
		int current = mVV.getCurrentPosition();
		int forwardTime = (int) (delataX / width * mVV.getDuration() / 2);
		int currentTime = current + forwardTime;
		if (!isTouch) {
			mVV.seekTo(currentTime);
		}
		video_videoview_pres_bg.setProgress(currentTime);
	}

	/** 更新播放界面的时间 */
	private void updateTextViewWithTimeFormat(TextView view, int second) {
		int hh = second / 3600;
		int mm = second % 3600 / 60;
		int ss = second % 60;
		String strTemp = null;
		if (0 != hh) {
			strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
		} else {
			strTemp = String.format("%02d:%02d", mm, ss);
		}
		view.setText(strTemp);
	}

	/** 是否锁屏 */
	private boolean islock = false;

	/**
	 * The play button calls the lifecycle onPause and onResume directly to toggle playback. The
	 * lock disables the play button, seek bar and centre icon and makes onTouchEvent ignore
	 * touches. The selector opens the list only when there is more than one URL.
	 */
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.video_img_start) {
			if (mVV.isPlaying()) {
				onPause();
			} else {
				onResume();
			}

		} else if (i == R.id.controller_Top) {
			goBack();

		} else if (i == R.id.luck) {
			if (islock) {
				luck.setImageResource(R.drawable.lock);
				idvideo_img_start.setEnabled(true);
				img_center.setEnabled(true);
				video_videoview_pres_bg.setEnabled(true);
				islock = false;
			} else {
				luck.setImageResource(R.drawable.locked);
				idvideo_img_start.setEnabled(false);
				img_center.setEnabled(false);
				video_videoview_pres_bg.setEnabled(false);
				islock = true;
			}
		} else if (i == R.id.resolution_selector) {
			if (urlList.size() > 1) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					showPopupWindow(view);

				}
			}
		}
	}

	/** 显示视频资源列表 */
	private void showPopupWindow(View view) {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popuwindow_list, null);
		ListView play_resouce = (ListView) contentView
				.findViewById(R.id.play_more_sourse);

		// Marks the entry whose label matches the selector text so the adapter can highlight the
		// stream now playing.
		for (BaiduEntity entity : entities) {
			if (entity.getResolution().equals(tv_resolution.getText().toString())) {
				entity.setCurrent(true);
			} else {
				entity.setCurrent(false);
			}
		}
		play_resouce.setAdapter(mVideoResourceAdapter);
		getTotalHeightofListView(play_resouce);
		popupWindow = new PopupWindow(contentView, 120, listviewHeight, true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Log.e("位置：", location[0] + "------" + location[1] + "---" + view.getTop()
				+ "----" + view.getLeft() + "----" + popupWindow.getHeight()
				+ "----" + listviewHeight);
		// The y offset is the anchor's top on screen minus the measured list height, so the list's
		// bottom edge sits on the selector.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0],
				location[1] - listviewHeight);
		play_resouce.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 修改停止播放状态，释放当前视频资源

				if (!(mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE)) {
					isSwitch = true;
					img_buffer.setVisibility(View.VISIBLE);
					mLastPos = mVV.getCurrentPosition();
					mVV.stopPlayback();
				}

				mVideoSource = entities.get(position).getConvertedFileUrl();

				tv_resolution.setText(entities.get(position).getResolution());
				Log.e("播放地址：",
						position + ":"
								+ entities.get(position).getConvertedFileUrl());
				// 移除尚未处理的播放消息
				if (mEventHandler.hasMessages(EVENT_PLAY)) {
					mEventHandler.removeMessages(EVENT_PLAY);
				}
				// 开始播放视频
				mEventHandler.sendEmptyMessage(EVENT_PLAY);
				popupWindow.dismiss();

			}
		});

	}

	// 动态测量ListView的总高度
	public void getTotalHeightofListView(ListView listView) {

		VideoResourceAdapter mAdapter = (VideoResourceAdapter) listView
				.getAdapter();

		if (mAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec
					.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
		}
		LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight()
				* (mAdapter.getCount() - 1);
		listviewHeight = params.height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Called from onDestroy with mLastPos as the last position.
	 */
	public abstract void VideoDestoryCallBack(String courseid, long lastPostion,
			long duration, long playTotalTime);

	/**
	 * Called on the UI thread from UI_EVENT_Complete with the last refreshed currPosition.
	 */
	public abstract void VideoPayCompeteCallBack(String courseid,
			long lastPostion, long duration, long playTotalTime);

	public abstract void VideoDownloadCallBack(Bundle bundle);

	public void onBackPressed() {
		goBack();
	}

	/**
	 * Shared by the back key, the top bar and the end of video; the result is always RESULT_OK.
	 */
	private void goBack() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Only MEDIA_MOUNTED counts, as that is the state with read and write access.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_PLAY:
				// 如果已经播放了，等待上一次播放结束
				Log.e(TAG, "wait player status to idle");
				Log.e(TAG, "如果已经播放了，等待上一次播放结束");
				// The wait runs on the handler thread, not the UI thread. When a previous stream
				// is not idle, it returns only after onError or onCompletion calls notify on
				// SYNC_Playing. Any other path back to idle would leave this thread blocked for
				// good. The status is read under the same lock that those callbacks set it idle
				// under before they notify, so a notify can't fall between the check and the wait.
				synchronized (SYNC_Playing) {
					if (!(mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE)) {
						try {
							SYNC_Playing.wait();
							Log.e(TAG, "wait player status to idle");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// This handler runs off the UI thread, so the icon change is posted back to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						idvideo_img_start.setImageResource(R.drawable.pause_video_df);
					}
				});
				// 设置播放url
				mVV.setVideoPath(mVideoSource);
				Log.e("播放：", mLastPos + "");
				// A position saved before the switch or pause is applied to the new path once,
				// then cleared.
				if (mLastPos > 0) {
					mVV.seekTo(mLastPos);
					mLastPos = 0;
				}
				// 显示或隐藏缓冲拉载进度
				mVV.showCacheInfo(false);
				// 开始播放
				if (mVideoSource != null) {
					mVV.start();
				}
				System.out.println("播放");
				// onPrepared later moves the status to prepared; until then a new EVENT_PLAY still
				// waits.
				mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
				break;
			// The file is named from the current time down to milliseconds, so repeated shots
			// don't overwrite each other. It goes to external storage when mounted, and the toast
			// shows the path even when takeSnapshot returns null.
			case UI_EVENT_TAKESNAPSHOT: {
				boolean sdCardExist = isExternalStorageWritable();
				Date date = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss-SSSS");
				String time = formatter.format(date);
				String strpath = null;
				Log.i(TAG, "sdcardExist=" + sdCardExist);
				if (sdCardExist) {
					File sdDir = Environment.getExternalStorageDirectory();

					strpath = sdDir.toString() + "/" + time + ".jpg";
				} else {
					strpath = "/data/data/" + "/" + time + ".jpg";
				}
				Log.e(TAG, "snapshot save path=" + strpath);
				Bitmap bitmap = mVV.takeSnapshot();
				if (null != bitmap) {
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(strpath, false);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						os.flush();
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						if (null != os) {
							try {
								os.close();
							} catch (Throwable e) {
							}
						}
					}
				}

				// One toast object is reused so quick repeated shots replace the text instead of
				// stacking toasts.
				if (toast == null) {
					toast = Toast.makeText(VideoViewPlayingActivity.this,
							strpath, Toast.LENGTH_SHORT);
				} else {
					toast.setText(strpath);
				}
				toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
				toast.show();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Rows show resolution labels in list order, blue for the entry flagged current and white
	 * otherwise; a ViewHolder stored as the row's tag lets recycled rows skip findViewById.
	 */
	class VideoResourceAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context mContext;
		private boolean isCurrent = false;
		private List<BaiduEntity> baiduEntities;

		public VideoResourceAdapter(Context mContext,
				List<BaiduEntity> baiduEntities) {
			inflater = LayoutInflater.from(mContext);
			this.mContext = mContext;
			this.baiduEntities = baiduEntities;
		}

		@Override
		public int getCount() {
			return baiduEntities == null ? 0 : baiduEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return baiduEntities == null ? "" : baiduEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.resolution_item, null);
				viewHolder.tv_resource = (TextView) convertView
						.findViewById(R.id.resolution_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Log.e("-----", "" + isCurrent);
			viewHolder.tv_resource
					.setText(baiduEntities.get(position).getResolution());
			if (baiduEntities.get(position).isCurrent()) {
				viewHolder.tv_resource.setTextColor(Color.parseColor("#008ee1"));
			} else {
				viewHolder.tv_resource.setTextColor(Color.parseColor("#ffffff"));
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView tv_resource;
		}
	}
}
