/*
 * Plays a video full screen in landscape with a VideoView and ties playback to a study-time timer.
 * onCreate reads the intent extras, sets up the shared StudyProcessHelper and starts playback,
 * which also sets the timer counting. onPause saves the position under kngid and pauses both the
 * video and the timer, onResume starts them again, and onDestroy posts the final progress and
 * stops the timer. The helper calls getCurrentProgress for each counted second, which auto-hides
 * the top bar and can end a preview. Media info events set mMediaStatus, and play() maps it to
 * showing the buffer overlay and pausing or resuming.
 */
package com.velrotra.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velrotra.R;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.play.studyprocess.OnProgressListener;
import com.velrotra.play.studyprocess.StudyProcessHelper;
import com.velrotra.util.SharedPreferencesUtil;

@SuppressLint("NewApi")
public class PlayVideoViewActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,OnProgressListener{
    private ImageView mBack;
    private MediaController mMediaController;
    private VideoView mVideoView;
    private String url;
    private boolean islocal;
    private TextView mVideoTitle;
    private String title,sourse;
    private LinearLayout mLoadlayout,mBufferlayout;
    private RelativeLayout mTopRel;
    private Animation mTranslateAnimation;
    private ImageView mLoadlightIv;
    private TextView mLoadnameTv;
    private TextView mBufferRateTv;

    private boolean isPreviewVideo = false;
    private String kngid;
    private String packageID,userStudyPlanID;
    private String masterid;
    private int actualstudyhours;
    /**
     * Holds the last playback position in milliseconds, keyed by kngid.
     */
    private SharedPreferencesUtil spf;
    /**
     * ep is in seconds; it is multiplied by 1000 before it is compared with the position in
     * milliseconds.
     */
    private int ep, sp;
    private static final int CANPLAY_BUFFEREDPERCENT=0;
    private StudyTimeModule module;
    /**缓冲提示码，提示缓冲中*/
    private static enum MediaStatus {
        /**从网络来*/
        FROMNET,
        /**缓冲好的后*/
        BUFFERCOMPLETED,
        /**缓冲开启*/
        BUFFERINGSTART,
        /**缓冲中可播放*/
        BUFFERINGANDPLAYABLE,
        /**缓冲中不可播放*/
        BUFFERINGANDUNPLAYABLE
    }

    /**
     * Starts as FROMNET, which play() has no case for, so until a buffering info event arrives
     * play() only hides the loading layout.
     */
    private MediaStatus mMediaStatus=MediaStatus.FROMNET;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 设置横屏
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 设置屏幕长亮
        // Must run before setContentView below, because Android throws if a window feature is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playvideo);
        spf = new SharedPreferencesUtil(getApplicationContext());
        // 获取播放地址
        initIntentValue();
        // The helper is set up after initIntentValue because init needs url and module. create()
        // must run before initPlay, because startPlayer calls the helper's play(), which uses the
        // timer that create() obtains.
        studyProcessHelper = StudyProcessHelper.getInstance();
        studyProcessHelper.init(this,url,module);
        studyProcessHelper.create();
        studyProcessHelper.setOnProgressListener(this);
        initView();
        initPlay();

    }

    /**
     * Requires intent extras that contain a serializable "module"; without them the reads below
     * throw. kngid doubles as the preference key for the saved position.
     */
    private void initIntentValue() {
        Bundle extras = this.getIntent().getExtras();
        islocal = extras.getBoolean("islocal", false);
        url = extras.getString("url");
        title = extras.getString("cousename");
        actualstudyhours = extras.getInt("actualStudyHours", 0);
        module = (StudyTimeModule) extras.getSerializable("module");
        kngid = module.kngid;
    }

    private void initView() {
        mVideoView = (VideoView) PlayVideoViewActivity.this.findViewById(R.id.surface_view);
        mTopRel = (RelativeLayout) findViewById(R.id.rel);
        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The top bar starts hidden; a tap shows it, and getCurrentProgress hides it again.
        mTopRel.setVisibility(View.GONE);


        mVideoTitle = (TextView) findViewById(R.id.videotitle);
        mBufferlayout = (LinearLayout) findViewById(R.id.video_loading);
        mBufferRateTv = (TextView) findViewById(R.id.tv_rate);
        mVideoTitle.setText(title);

        mLoadlayout = (LinearLayout) findViewById(R.id.loadlayout);
        mLoadlightIv = (ImageView) findViewById(R.id.load_light);
        mLoadnameTv = (TextView) findViewById(R.id.videoloadname);
        mLoadnameTv.setText(title);
        // The light sweeps across the loading layout until hideLoadLayout cancels it.
        mTranslateAnimation =
                AnimationUtils.loadAnimation(this, R.anim.videoloadleft2right);
        mLoadlightIv.setAnimation(mTranslateAnimation);
        mTranslateAnimation.startNow();


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        // ACTION_DOWN toggles the top bar. Returning true consumes every event, so the activity
        // keeps receiving the UP and MOVE events of the same gesture.
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                Log.v("test", "ACTION_DOWN");
                if(mTopRel.getVisibility() == View.GONE){
                    mTopRel.setVisibility(View.VISIBLE);
                }else{
                    mTopRel.setVisibility(View.GONE);
                }

                break;

            case MotionEvent.ACTION_UP:
                Log.v("test", "ACTION_UP");
                break;

            case MotionEvent.ACTION_MOVE:
                Log.v("test", "ACTION_MOVE");
                break;
        }
        return true;
    }

    /**
     * 播放视频
     */
    @SuppressLint("NewApi")
    private void initPlay() {
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setVideoPath(url);
        // Restores the position that onPause saved for this kngid, or 0 on the first play.
        // VideoView keeps the seek and applies it once the media is prepared.
        int t = spf.getInt(kngid, 0);
        mVideoView.seekTo(t);

        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        // Also sets the study timer counting.
        startPlayer();

    }



    /**
     * 准备完成
     *
     * @参数 MediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    /**
     * 隐藏加载界面
     */
    public void hideLoadLayout() {
        if (mLoadlayout != null) {
            // Cancels the sweep unless it has already ended.
            if(mTranslateAnimation != null && !mTranslateAnimation.hasEnded()){
                mTranslateAnimation.cancel();
            }

            if (mLoadlayout != null)
                mLoadlayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示加载界面
     */
    public void showLoadLayout() {
        if (mLoadlayout != null) {
            // Restarts the sweep only when it has neither started nor ended.
            if(mTranslateAnimation != null && !mTranslateAnimation.hasEnded() && !mTranslateAnimation.hasStarted()){
                mTranslateAnimation.startNow();
            }



            if (mLoadlayout != null)
                mLoadlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示缓冲界面
     */
    public void showBufferLayout() {
        mBufferlayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏缓冲界面
     */
    public void hideBufferLayout() {
        mBufferlayout.setVisibility(View.GONE);
    }

    /**
     * 开始监听播放
     */
    private void startPlayer() {
        if (mVideoView != null) {
            // Starting the video and starting the timer count always go together here.
            mVideoView.start();
            //开始累计，播放时间
            studyProcessHelper.play();
        }
    }

    /**
     * 暂停监听播放
     */
    private void stopPlayer() {
        // Pauses only the video; callers that must also stop the timer, such as onPause, call the
        // helper's pause separately.
        if (mVideoView != null)
            mVideoView.pause();
    }

    /**
     * 设置屏幕是否旋转时
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        KeyguardManager mKeyguardManager = (KeyguardManager) this
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Keeps playback paused while the lock screen is showing; otherwise resumes it.
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {

            // 暂停播放
            stopPlayer();
        } else {
            // 开始播放
            startPlayer();

        }
    }

    /**
     * 重新运行时
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        // After the activity comes back from being stopped, hides the loading layout 1000 ms
        // later.
        if (mLoadlayout != null)
            mLoadlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoadLayout();
                }
            }, 1000);
    }

    /**
     * 暂停时
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved before the video pauses, so the next initPlay seeks to where the
        // user left off. The helper's pause stops the timer counting while the activity is off
        // screen.
        spf.putInt(kngid, mVideoView.getCurrentPosition());
        // 停止播放
        stopPlayer();
        //暂停累计播放时间
        studyProcessHelper.pause();
    }
    @Override
    protected void onResume() {
        // Also runs right after onCreate, so on first launch startPlayer is called a second time
        // after initPlay.
        super.onResume();
        // 恢复播放并继续累计播放时间
        startPlayer();
    }
    @Override
    protected void onDestroy() {
        //彻底结束计时器时调用
        if(studyProcessHelper!=null){
            // destroy(0) posts the final counts and cancels the timer before the views are
            // dropped.
            studyProcessHelper.destroy(0);
        }
        stopPlayer();
        if (mLoadlayout != null)
            mLoadlayout = null;
        if (mVideoView != null)
            mVideoView = null;
        super.onDestroy();
    }

    /**
     * 资源加载错误
     *
     * @参数
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Both handled codes ask the VideoView to resume; any other code gets no action. Returning
        // true marks the error handled, so VideoView shows no error dialog and does not go on to
        // onCompletion.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                if (mVideoView != null)
                    mVideoView.resume();
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:// 200
                if (mVideoView != null)
                    mVideoView.resume();
                break;
        }
        return true;
    }


    /**
     * 播放完毕
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clears the saved position so the next launch starts from the beginning.
        spf.putInt(kngid, 0);
        finish();
    }
    /**
     * Set in onCreate to the shared singleton.
     */
    private StudyProcessHelper studyProcessHelper=null;
    @Override
    public void getCurrentProgress() {
        // Runs on the Timer's background thread once per counted second, so UI work goes through
        // the handler or postDelayed, which both run on the main thread. Example: with ep = 30, a
        // position past 30000 ms sends message 1, and the handler closes the activity.
        if(mVideoView!=null && isPreviewVideo && mVideoView.getCurrentPosition() > ep* 1000){
            handler.sendEmptyMessage(1);
        }
        // Each tick that finds the bar visible queues another hide, so the bar disappears about
        // 2.5 s after the first tick that sees it.
        if(mTopRel.getVisibility()==View.VISIBLE){
            mTopRel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTopRel.setVisibility(View.GONE);
                }
            },2500);
        }

    }

    /**
     * info 提示，根据缓冲开始或结束更新播放状态
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int arg1, int rate) {

        // Only buffering start and end change mMediaStatus; any other info code keeps the previous
        // status but still reaches play().
        switch (arg1) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // 进入缓冲。

                mMediaStatus = MediaStatus.BUFFERINGSTART;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                mMediaStatus = MediaStatus.BUFFERCOMPLETED;

                break;
        }

        // Returning true below marks every info event as handled.
        play(mediaPlayer);

        return true;
    }


    private void play(MediaPlayer mediaPlayer) {
        // The loading splash is dropped on every info event, whatever its code.
        hideLoadLayout();

        // 根据缓冲状态显示或隐藏缓冲界面，并开始或暂停播放

        switch (mMediaStatus) {
            // FROMNET has no case here, so it leaves the buffer overlay and playback as they are.
            case BUFFERINGANDPLAYABLE:
            case BUFFERCOMPLETED:
                hideBufferLayout();
                startPlayer();
                break;
            case BUFFERINGSTART:
                showBufferLayout();
                // Pauses only while the player reports that it is playing.
                if (mediaPlayer.isPlaying()) {
                    stopPlayer();
                }
                break;
            case BUFFERINGANDUNPLAYABLE:
                showBufferLayout();
                stopPlayer();
                break;
        }
    }

        /**
         * Built as a field on the main thread, so it uses the main looper and can close the
         * activity on behalf of the timer thread. Every message, whatever its what value, shows
         * the preview-ended toast and finishes.
         */
        private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("ep * 1000 = " + ep * 1000,
                    "mVideoView.getCurrentPosition() = " + mVideoView.getCurrentPosition());
                Toast.makeText(PlayVideoViewActivity.this, "试看完成，如需继续观看，请移步平台选购！", Toast.LENGTH_SHORT).show();
                finish();
        }
    };
}
