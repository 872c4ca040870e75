/*
 * Runs one chat conversation screen. It gathers text, emoji, @-mentions, gallery photos, camera
 * shots, files and hold-to-talk voice clips and hands each to a ChatPresenter. The presenter calls
 * back through the IViewListener methods to fill the message list, title, unread banner and
 * loading overlay. Those callbacks post their view work through runOnUiThread or UiThreadUtil, so
 * they can be called from any thread. The presenter must exist before initView runs, because
 * initView passes it to the message adapter; the lifecycle callbacks then forward to it. Voice
 * recording shares state between UI-thread touch handling and a Timer thread, and switchRecordOff
 * decides which of the two sends the clip.
 */
package com.privalio.ui.chat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.emoji.ChatEmotion;
import com.privalio.common.emoji.EmotionRelativeLayout;
import com.privalio.common.emoji.EmotionUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.common.util.audio.AudioRecorderUtils;
import com.privalio.common.widget.gallery.bean.PhotoInfo;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.adapter.ChatMessagesAdapter;
import com.privalio.ui.chat.adapter.ChatMoreAdapter;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.CustomEditText;
import com.privalio.ui.customize.MonitorInputRelativeLayout;
import com.privalio.ui.organization.activity.DepartmentDetailActivity;
import com.privalio.ui.organization.activity.GroupDetailActivity;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.select.activity.ChooseFileActivity;
import com.privalio.ui.select.activity.SelectAtMemberActivity;
import com.privalio.ui.select.activity.SelectPhotoActivity;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.task.DBThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.common.AtLogic;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.chat.presenter.ChatPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the adapter's ChatInterface for row clicks, task selection and resend, and as the
 * presenter's view. The onClick override is reached for the action-bar icons handled by
 * ParentActivity.
 */
public class ChatActivity extends ParentActivity implements ChatMessagesAdapter.ChatInterface,
        ChatPresenter.IViewListener {
    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * recordState holds RECORD_ON from a successful recorder start until switchRecordOff flips it
     * back. Both the timer task and the delayed release handler test it.
     */
    private static final int RECORD_ON = 1;// 正在录音
    private static final int RECORD_OFF = 0;

    /**
     * Period of the recording timer in milliseconds. Each tick adds this amount to recordTime, so
     * the count only advances in 200 ms steps until the file's real duration is read on release.
     */
    private static final long TIME_OF_REFRESH_RECORD = 200;// 刷新录音时间间隔
    private static final long TIME_OF_STOP_RECORD = 100;
    /**
     * 0x64 is 100. Recordings shorter than this many milliseconds are deleted instead of sent.
     */
    private static final long MIN_RECORD_TIME = 0x64;// 录音最小时间
    /**
     * Above this count the unread banner shows "99+" rather than the exact number.
     */
    private static final int UNREAD_MESSAGE_NUMBER_MAX_DETAIL = 99; // 未读消息最大显示数字

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. Each
     * launcher must use its own code, or its result goes to the wrong branch.
     */
    private static final int CHAT_REQUEST_PHOTO_CODE = 2222;
    private static final int CHAT_REQUEST_CAMERA_CODE = 3333;
    private static final int CHAT_REQUEST_SHOW_IMAGE_CODE = 4444;
    private static final int CHAT_REQUEST_FILE_CODE = 5555;
    private static final int CHAT_REQUEST_AT_MEMBER = 1111;

    /**
     * Bundle keys under which onSaveInstanceState stores the pending camera file name and the text
     * and cursor saved for an @-mention. initOnCreateObject reads them back.
     */
    private static final String EXTRA_IMAGE_FILE_PATH = "extra_image_file_path";
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_INPUT_CURSOR = "extra_input_cursor";

    /**
     * Extra key under which the photo picker returns its selected PhotoInfo list.
     */
    public static final String PHOTO_DATA = "photo_data";

    /**
     * Defaults to -1 when the launching intent carries no org id. It is passed to every presenter
     * this screen builds.
     */
    private Long orgId;
    private String conversationKey; // 点击会话进来时，传过来的值
    private Timer recordTimer;

    private CustomEditText inputField; // 编辑消息输入框
    private ChatMessagesAdapter msgListAdapter; // 消息列表适配器
    private PullToRefreshListView msgHistoryList; // 消息列表
    private RelativeLayout bottomBarLayout; // 底部按钮布局
    private RelativeLayout bottomBarInputLayout; // 底部输入布局
    private RelativeLayout taskBtnLayout; // 任务添加布局
    private RelativeLayout bottomContentMoreLayout; // 更多图片梭子
    private ToggleButton emojiBtn; // 表情
    private EmotionRelativeLayout bottomContentFaceLayout; // 表情菜单选择布局
    private GridView moreGridView; // 添加选择图片梭子
    private ChatMoreAdapter chatMoreAdapter; // 更多图片梭子适配器
    private LinearLayout chatAudioTipWindow; // 语音窗口提示信息
    private TextView chatTipText; // 玩了聊语音发送提示，例如，松手取消
                                  // 发送等信息

    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    private ImageView chatTipImage; // 玩了聊语音发送提示的图片
    private TextView sendTextButton;
    private ImageView taskAboutButton;
    private TextView audioSend;
    private ToggleButton messageTypeButton;
    /**
     * Holds only the file name; the full path is FileSystem.getImagePath() plus this value. It is
     * saved across recreation so the camera result can still find the file when the activity is
     * rebuilt while the camera app is in front.
     */
    private String imageFilePath = ""; // 当相机从系统拍照后的图片缓存文件路径
    private String audioRecordFilePath = ""; // 录音转码后的文件路径
    private String fileName = ""; // 录音转码后的文件文件名
    /**
     * Latest amplitude sampled on the timer thread. It is read by the UI-thread runnable that
     * picks the level image, and stopRecordTimer resets it to zero.
     */
    private double voiceValue = 0;// 用来存储录音时声音的大小
    /**
     * Written by the touch handler and the timer thread alike. The check-and-clear in
     * switchRecordOff is synchronized so that exactly one of them sees RECORD_ON and sends the
     * clip.
     */
    private int recordState = RECORD_OFF;// 录音状态
    /**
     * Counts up in 200 ms ticks while recording. On release it is replaced by the duration read
     * from the file, or keeps the tick count if that read fails.
     */
    private long recordTime = 0;// 记录录音时间的变量
    private MonitorInputRelativeLayout chatLayout;// 聊天发送区域
    private View chatContentLine;

    /**
     * Set while a recording finger is outside the voice button. While it is set, the release
     * handler sends nothing and the timer stops updating the level image.
     */
    private boolean isMove = false;// 记录是否取消录音
    /**
     * Recomputed on every touch event in voice mode. Its last value decides whether a finished
     * clip is sent or discarded, and whether the countdown tip is shown.
     */
    private boolean isInside;// 判断手指是否离开发送按钮
    /**
     * True from 55 s of recording on. It keeps the move handler from overwriting the countdown
     * text with the normal send tip.
     */
    private boolean isAutoWarn; // 是否正在提示剩余录音时间
    /**
     * Last flag reported by chatLayout's input-state listener. showBottomMore compares it with
     * KEYBOARD_STATE_SHOW to decide whether to wait for the keyboard to close.
     */
    private int keyboardState = -1; // 键盘状态，-3为键盘弹出

    // 查看更多历史记录显示相关
    private Button focusToUnread; // 跳转到未读消息
    private ImageView findUnreadWaitingIv;
    /**
     * Switches focusToUnread between two modes. When false it is a "N unread" button running
     * FocusToUnreadClick; when true it is a back-to-bottom button running ReturnBottomClick. While
     * true, showUnreadMessage and hideUnreadButton leave the button alone.
     */
    private boolean isShowBackToBottom = false;
    /**
     * First visible row captured in onStop. The next updateMessageList scrolls there once and then
     * resets it to -1, so returning to the screen keeps the reading place.
     */
    private int lastVisiblePosition = -1;

    // @成员时保存的输入内容和光标位置
    private String extraInputText = "";
    /**
     * Cursor just after the characters that triggered the @ picker. Names chosen in the picker are
     * spliced into extraInputText at this offset.
     */
    private int extraInputCursor = 0;

    private ChatPresenter chatPresenter;
    /**
     * Kept in a field so a second initView call, from onNewIntent, can detach the previous watcher
     * before attaching a new one.
     */
    private TextWatcher inputWatcher;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.chat);
        // Intent extras are read first, and any saved state below overrides them. After a process
        // restart the Bundle therefore wins over the original intent.
        conversationKey = getIntent().getStringExtra("extra_conversation_key");
        orgId = getIntent().getLongExtra("extra_org_id", -1);
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey("extra_conversation_key")) {
                conversationKey = savedInstanceState
                        .getString("extra_conversation_key");
            }
            if (savedInstanceState.containsKey("extra_org_id")) {
                orgId = savedInstanceState.getLong("extra_org_id");
            }
            if (savedInstanceState.containsKey(EXTRA_INPUT_TEXT)) {
                extraInputText = savedInstanceState.getString(EXTRA_INPUT_TEXT);
            }
            if (savedInstanceState.containsKey(EXTRA_INPUT_CURSOR)) {
                extraInputCursor = savedInstanceState.getInt(EXTRA_INPUT_CURSOR);
            }
            if (savedInstanceState.containsKey(EXTRA_IMAGE_FILE_PATH)) {
                imageFilePath = savedInstanceState.getString(EXTRA_IMAGE_FILE_PATH);
            }
        }
        // The presenter must be built before initView, which reads its current conversation and
        // hands it to the adapter.
        this.chatPresenter = new ChatPresenter(this, orgId, conversationKey);
        this.chatPresenter.initSensor(this);
        initView();
    }

    /**
     * Reusing this activity for another conversation tears down the old presenter, builds one for
     * the new key and org, and runs initView again. The adapter is recreated there, so messages
     * from the previous conversation are not kept.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        conversationKey = intent.getStringExtra("extra_conversation_key");
        orgId = intent.getLongExtra("extra_org_id", -1);
        if (this.chatPresenter != null) {
            this.chatPresenter.onDestroy();
        }
        this.chatPresenter = new ChatPresenter(this, orgId, conversationKey);
        this.chatPresenter.initSensor(this);
        initView();
    }

    /**
     * Saves the conversation identity, the pending @-mention text and cursor, and the camera file
     * name, which initOnCreateObject restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("extra_conversation_key", conversationKey);
        outState.putLong("extra_org_id", orgId);
        outState.putString(EXTRA_INPUT_TEXT, extraInputText);
        outState.putInt(EXTRA_INPUT_CURSOR, extraInputCursor);
        outState.putString(EXTRA_IMAGE_FILE_PATH, imageFilePath);
        super.onSaveInstanceState(outState);

    }

    /**
     * Peer contact data is loaded again on every start, before onResume forwards to the presenter.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.chatPresenter.initPeerContactData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.chatPresenter.onResume();
    }

    /**
     * Leaving the screen stops any voice-message playback held by the adapter and closes the soft
     * keyboard.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.chatPresenter.onPause();
        if (null != msgListAdapter) {
            msgListAdapter.releaseMediaPlayer();
        }
        if (null != inputField) {
            InputMethodUtil.hideInputMethod(inputField);
        }
    }

    /**
     * Releases the audio recorder and remembers the first visible row, which updateMessageList
     * restores on the next refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioRecorderUtils.release();
        lastVisiblePosition = msgHistoryList.getRefreshableView().getFirstVisiblePosition();

    }

    /**
     * The presenter may already have been replaced in onNewIntent; only the current one is
     * destroyed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.chatPresenter != null) {
            this.chatPresenter.onDestroy();
        }
    }

    private void goBackMessageActivity() {
        finish();
    }

    /**
     * 数据加载中，显示这个页面来隐藏内容列表
     */
    public void showLoadingPeerInfo() {
        // Posts to the UI thread, so the presenter may call this from a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
                loadingView.startAnimation(loadingAnimation);
            }
        });

    }

    /**
     * 数据加载完毕，隐藏此页面显示内容列表
     */
    public void hideLoadingPeerInfo() {
        // Hides the loading overlay without stopping loadingAnimation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs from both initOnCreateObject and onNewIntent, so every listener set here is set again
     * and replaces its earlier one. The text watcher is added rather than set, and is therefore
     * removed by hand first.
     */
    private void initView() {
        this.setTouchOutSideHideInput(false);
        loadingLayout = (RelativeLayout) this.findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) this.findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        chatLayout = (MonitorInputRelativeLayout) findViewById(R.id.chat_screen);
        sendTextButton = (TextView) findViewById(R.id.chat_send_text);
        taskAboutButton = (ImageView) findViewById(R.id.task_about_btn);
        messageTypeButton = (ToggleButton) findViewById(R.id.chat_message_type);
        chatContentLine = findViewById(R.id.chat_content_line);
        inputField = (CustomEditText) findViewById(R.id.chat_content);

        msgHistoryList = (PullToRefreshListView) findViewById(R.id.chat_msg_list);
        // Single choice mode lets the list keep one checked row.
        msgHistoryList.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        bottomBarLayout = (RelativeLayout) findViewById(R.id.message_bottom_layout);
        bottomBarInputLayout = (RelativeLayout) findViewById(R.id.message_input_layout);
        taskBtnLayout = (RelativeLayout) findViewById(R.id.send_task_btn);
        bottomContentMoreLayout = (RelativeLayout) findViewById(R.id.chat_add_more);
        audioSend = (TextView) findViewById(R.id.chat_audio);
        emojiBtn = (ToggleButton) findViewById(R.id.chat_emoji_btn);
        chatAudioTipWindow = (LinearLayout) findViewById(R.id.chat_audio_tip_window);
        chatTipText = (TextView) findViewById(R.id.chat_audio_tip_text);
        chatTipImage = (ImageView) findViewById(R.id.chat_audio_tip_image);
        focusToUnread = (Button) findViewById(R.id.focus_to_unread_btn);
        findUnreadWaitingIv = (ImageView) findViewById(R.id.find_unread_loading);

        bottomContentFaceLayout = (EmotionRelativeLayout) findViewById(R.id.chat_emoji_layout);
        moreGridView = (GridView) bottomContentMoreLayout.findViewById(R.id.chat_bootom_more_gridview);
        // A new adapter per initView, with the presenter and its current conversation injected, so
        // it always refers to the presenter built just before.
        msgListAdapter = new ChatMessagesAdapter(this, this);
        msgListAdapter.setChatPresenter(this.chatPresenter);
        msgListAdapter.setCurConversation(this.chatPresenter.getCurConversation());
        showRightButton(true);
        bottomBarLayout.setVisibility(View.VISIBLE);
        // Each grid cell is identified by the drawable id the adapter holds at that position,
        // which updateView fills with the picture, camera and file entries in that order.
        moreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                int imageId = (Integer) chatMoreAdapter.getItem(position);
                if (imageId == R.drawable.session_more_picture_selector) {

                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, SelectPhotoActivity.class);
                    startActivityForResult(intent, CHAT_REQUEST_PHOTO_CODE);
                } else if (imageId == R.drawable.session_more_camera_selector) {
                    // A time-based name is stored in the imageFilePath field, not only in a local
                    // variable, because onActivityResult rebuilds the same path from it after the
                    // camera returns.
                    imageFilePath = "starfish" + System.currentTimeMillis()
                            + ".jpg";
                    String filepath = FileSystem.getImagePath() + imageFilePath;

                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(filepath)));
                    // The camera app writes the full-size image straight to filepath through
                    // EXTRA_OUTPUT, so its result intent is not read for the image.
                    startActivityForResult(intent, CHAT_REQUEST_CAMERA_CODE);
                } else if (imageId == R.drawable.session_more_file_selector) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, ChooseFileActivity.class);
                    // The file chooser is told the conversation key of the current presenter.
                    intent.putExtra("cvs_key", chatPresenter.getCurConversation().getKey());
                    startActivityForResult(intent, CHAT_REQUEST_FILE_CODE);
                }
            }

        });
        bottomContentFaceLayout
                .setOnCorpusSelectedListener(new EmotionRelativeLayout.OnCorpusSelectedListener() {
                    @Override
                    public void onCorpusSelected(ChatEmotion emojicon) {
                        // Only emotions with a description are inserted; EmotionUtil turns that
                        // description into the text appended at the end of the input.
                        if (!TextUtils.isEmpty(emojicon.getDescription())) {
                            inputField.append(EmotionUtil.getInstance()
                                    .getExpressionString(ChatActivity.this,
                                            emojicon.getDescription()));
                        }
                    }

                    // Deletes one character before the cursor, or a whole bracketed emotion code
                    // when the cursor sits right after "]". For example, "ab[smile]" with the
                    // cursor at 9 finds "[" at 2 and deletes 2 to 9, leaving "ab". If no "["
                    // precedes it, only the "]" goes; with the cursor at 0 nothing happens.
                    @Override
                    public void onCorpusDeleted() {
                        int selection = inputField.getSelectionStart();
                        String text = inputField.getText().toString();
                        if (selection > 0) {
                            String text2 = text.substring(selection - 1, selection);
                            // 光标前是表情的结尾时，整个表情一起删除
                            int start = text.lastIndexOf("[", selection - 1);
                            if ("]".equals(text2) && start >= 0) {
                                int end = selection;
                                inputField.getText().delete(start, end);
                            } else {
                                inputField.getText().delete(selection - 1,
                                        selection);
                            }
                        }
                    }
                });

        // Checking the emoji toggle leaves voice mode and closes the more panel. Either way the
        // input keeps focus so that emotions and the keyboard target it.
        emojiBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                    final boolean isChecked) {
                messageTypeButton.setChecked(false);
                bottomContentMoreLayout.setVisibility(View.GONE);
                inputField.requestFocus();
                if (isChecked) {
                    InputMethodUtil.hideInputMethod(inputField);
                    // The panel is made visible 90 ms after the keyboard is asked to hide, rather
                    // than in the same frame.
                    bottomContentFaceLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomContentFaceLayout.setVisibility(View.VISIBLE);
                        }
                    }, 90);
                } else {
                    // Unchecking swaps back: the panel is hidden and the keyboard is requested.
                    // The keyboard listener below also unchecks this button when the keyboard
                    // appears, which runs this branch.
                    bottomContentFaceLayout.setVisibility(View.GONE);
                    InputMethodUtil.showInputMethod(inputField);
                }
            }
        });
        setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goBackMessageActivity();
                overridePendingTransition(R.anim.left_come_in, R.anim.right_go_out);
            }
        });
        msgHistoryList.setAdapter(msgListAdapter);
        // Pulling only from the top of the list triggers onRefresh, which loads older history.
        msgHistoryList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Reaching the last row hides the banner only in back-to-bottom mode, since the user is
        // already at the bottom.
        msgHistoryList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (isShowBackToBottom) {
                    focusToUnread.setVisibility(View.GONE);
                }
            }
        });
        // Panels and the keyboard close as soon as the user starts dragging the list, not on
        // programmatic scrolls.
        msgHistoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    dismissBottomContent();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
        focusToUnread.setOnClickListener(new FocusToUnreadClick());

        // Without this removal, a second initView would leave two watchers attached, and one
        // keystroke could open the @ picker twice.
        if (inputWatcher != null) {
            inputField.removeTextChangedListener(inputWatcher);
        }
        inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Whitespace-only text counts as empty, so the send button appears only when
                // something other than spaces is typed; otherwise the more-panel button takes its
                // place.
                if (StringUtils.isNotEmpty(s) && !s.toString().trim().isEmpty()) {
                    sendTextButton.setVisibility(View.VISIBLE);
                    taskAboutButton.setVisibility(View.GONE);

                    // @功能
                    if (chatPresenter != null
                            && chatPresenter.getPeerContact() != null
                            && !(chatPresenter.getPeerContact() instanceof Member)
                            && AtLogic.getInstance().isNeedShow(s, start, before, count)) {
                        // Reached only when the peer is known and is not a Member, meaning a
                        // group-type chat, and AtLogic reports a mention trigger in this edit. The
                        // text and the cursor just past the inserted characters are saved, so
                        // typing "@" at index 3 stores cursor 4 for the picker result.
                        extraInputText = s.toString();
                        extraInputCursor = start + count;
                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this,
                                SelectAtMemberActivity.class);
                        intent.putExtra("extra_peer_contact_key",
                                chatPresenter.getPeerContact().getContactKey());
                        startActivityForResult(intent, CHAT_REQUEST_AT_MEMBER);
                        ChatActivity.this.overridePendingTransition(
                                R.anim.showpop_come_in, R.anim.stay_vanish);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the send button's space in the layout while
                    // the task button shows.
                    sendTextButton.setVisibility(View.INVISIBLE);
                    taskAboutButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        inputField.addTextChangedListener(inputWatcher);
        // Tapping the input closes the more and emoji panels; returning false lets the field still
        // handle the touch and raise the keyboard.
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showBottomMore(false);
                    bottomContentFaceLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        /*
         * 以下为按钮消息静听事件
         */
        sendTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sending always leaves voice mode, whose checked listener restores the text
                // field. What happens to the typed text afterwards is up to the presenter, which
                // can reset it through setInputField.
                messageTypeButton.setChecked(false);
                chatPresenter.sendTextMessage(inputField.getText().toString());
            }
        });
        taskAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Toggles the more panel based on whether it is currently GONE, and always hides
                // the emoji panel.
                messageTypeButton.setChecked(false);
                showBottomMore(bottomContentMoreLayout.getVisibility() == View.GONE);
                bottomContentFaceLayout.setVisibility(View.GONE);
            }
        });

        // 语音录制按钮消消息静听事件
        messageTypeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means voice mode: the panels and keyboard close, and the hold-to-talk
                // button replaces the text field and its underline.
                if (isChecked) {
                    bottomContentFaceLayout.setVisibility(View.GONE);
                    bottomContentMoreLayout.setVisibility(View.GONE);
                    InputMethodUtil.hideInputMethod(inputField);
                    AudioRecorderUtils.test();
                }
                inputField.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                chatContentLine.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                audioSend.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        msgHistoryList
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // A pull refreshes the conversation and then asks for older messages;
                        // hideLoadingHistoryMessage later ends the refresh spinner.
                        chatPresenter.updateConversation();
                        chatPresenter.fetchHistoryMessages();
                    }
                });
        // Rows cannot take focus from their children, so clicks go to the list itself.
        msgHistoryList.getRefreshableView().setDescendantFocusability(
                ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The reported flag is cached for showBottomMore. When the keyboard appears, the list
        // jumps to its last row after 100 ms so the newest message stays above the keyboard.
        chatLayout.setOnInputStateListener(new MonitorInputRelativeLayout.onInputChangeListener() {
            @Override
            public void onInputStateChange(final int flag) {
                keyboardState = flag;
                if (MonitorInputRelativeLayout.KEYBOARD_STATE_SHOW == flag) {
                    msgHistoryList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoPosition(msgHistoryList.getRefreshableView().getCount() - 1);
                        }
                    }, 100);
                }
                // Unchecking the emoji toggle here runs its listener only if it was checked, which
                // hides the emoji panel when the keyboard takes over.
                if (MonitorInputRelativeLayout.KEYBOARD_STATE_SHOW == flag
                        || MonitorInputRelativeLayout.KEYBOARD_STATE_INIT == flag) {
                    emojiBtn.setChecked(false);
                }
            }
        });

        // 对于语音录制消息触摸事件监听比较特殊处理方式
        audioSend.setOnTouchListener(new View.OnTouchListener() {

            // Returning false leaves the button's own touch handling in place; recording is driven
            // from the activity's onTouchEvent instead.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

        });

    }

    /**
     * Presenter callback that refreshes conversation-dependent views on the UI thread. If the
     * adapter holds no messages yet, it triggers the same refresh and history fetch as a pull.
     */
    @Override
    public void updateView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgListAdapter.setCurConversation(chatPresenter
                        .getCurConversation());
                showBottomMore(false);
                chatPresenter.getUnreadCount();
                // Only an empty list starts a fetch here, so repeated updateView calls do not
                // reload history already shown.
                if (msgListAdapter.getCount() <= 0) {
                    chatPresenter.updateConversation();
                    chatPresenter.fetchHistoryMessages();
                }
                ArrayList<Integer> imageIdsArray = new ArrayList<Integer>();
                imageIdsArray.add(R.drawable.session_more_picture_selector);
                imageIdsArray.add(R.drawable.session_more_camera_selector);
                imageIdsArray.add(R.drawable.session_more_file_selector);
                ArrayList<String> stringsArray = new ArrayList<String>();
                stringsArray.add(getString(R.string.chat_input_phone));
                stringsArray.add(getString(R.string.chat_input_camera));
                stringsArray.add(getString(R.string.chat_input_file));
                // The more panel offers picture, camera and file, the three its click listener
                // handles. The adapter is rebuilt on every updateView.
                chatMoreAdapter = new ChatMoreAdapter(ChatActivity.this,
                        imageIdsArray, stringsArray);
                moreGridView.setAdapter(chatMoreAdapter);
                chatMoreAdapter.notifyDataSetChanged();
                // The right icon shows a member glyph for one-to-one chats and a group glyph for
                // every other contact type, and is left unchanged while the peer is still null.
                if (chatPresenter.getPeerContact() != null) {
                    if (chatPresenter.getPeerContact().getType() == Contact.CONTACT_TYPE.CONTACT_MEMBER) {
                        setActionBarRightIcon(R.drawable.chat_member_selector);
                    } else {
                        setActionBarRightIcon(R.drawable.chat_group_selector);
                    }
                }
                chatPresenter.getTitleInfo();
            }
        });

    }

    /**
     * Back finishes the screen directly instead of running the default handling.
     */
    public void onBackPressed() {
        goBackMessageActivity();
    }

    /**
     * Hold-to-talk logic, active only in voice mode. Every event recomputes isInside against the
     * voice button's screen rectangle; the same event then starts, updates or ends a recording.
     * The superclass still receives every event.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (messageTypeButton.isChecked()) {
            int[] location = new int[2];
            audioSend.getLocationOnScreen(location);
            int btnRcY = location[1]; // 获取按钮对于屏幕的绝对坐标
            int btnRcX = location[0]; // 获取按钮对于屏幕的绝对坐标
            int width = audioSend.getWidth();
            int height = audioSend.getHeight();
            float eventX = event.getX();
            float eventY = event.getY();
            // Strict comparisons, so a touch exactly on the button's edge counts as outside.
            isInside = (eventX > btnRcX && eventX < (btnRcX + width)
                    && eventY > btnRcY && eventY < (btnRcY + height));
            if (isInside) {
                showAudioIsPress(true);
            }
            // An action outside DOWN, MOVE and UP, such as CANCEL, is only logged and leaves any
            // running recording and timer as they are.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 手指按下按钮时
                    // A recording starts only when the press lands on the button. A recorder still
                    // running from before is stopped first, together with its timer.
                    if (isInside) {
                        chatAudioTipWindow.setVisibility(View.GONE);
                        if (AudioRecorderUtils.isRecord()) {
                            stopRecordTimer();
                        }
                        // The name combines owner id, current org id, the time in milliseconds,
                        // three random digits and the fixed suffix, so two clips started in the
                        // same millisecond still differ.
                        fileName = Owner.getInstance().getId() + "_"
                                + OrgPool.getInstance().getCurrentOrgID() + "_"
                                + System.currentTimeMillis()
                                + StringUtils.getRandomNumStr(3) + ".starfish.m4a";
                        audioRecordFilePath = FileSystem.getAudioPath()
                                + fileName;
                        boolean isSuccess = AudioRecorderUtils.start(
                                audioRecordFilePath, true);
                        // Only a successful start sets RECORD_ON and schedules the timer, first
                        // run at once and then every 200 ms; on failure a toast is shown and the
                        // state stays off.
                        if (isSuccess) {
                            recordTime = 0;
                            recordTimer = new Timer();
                            recordState = RECORD_ON;
                            recordTimer.schedule(getRecordTimerTask(),
                                    0L,
                                    TIME_OF_REFRESH_RECORD);
                            chatAudioTipWindow.setVisibility(View.VISIBLE);
                        } else {
                            showToast(getString(R.string.audio_ioosen_error));
                        }
                    }
                    break;
                // While recording, dragging outside the button turns both texts into the cancel
                // prompt and sets isMove; coming back inside restores the send prompt, unless the
                // countdown tip is showing.
                case MotionEvent.ACTION_MOVE: // 移动时
                    if (recordState == RECORD_ON) { // 录声时
                        if (AudioRecorderUtils.isRecord()) {
                            if (!isInside) {
                                isMove = true;
                                chatTipText
                                        .setText(getString(R.string.audio_ioosen_cannel));
                                audioSend
                                        .setText(getString(R.string.audio_ioosen_cannel));
                            } else {
                                isMove = false;
                                if (!isAutoWarn) {
                                    chatTipText
                                            .setText(getString(R.string.audio_ioosen_send));
                                }
                                audioSend
                                        .setText(getString(R.string.audio_ioosen_send));
                            }
                        } else {
                            showToast(getString(R.string.audio_ioosen_error));
                            recordState = RECORD_OFF;
                            stopRecordTimer();
                            chatAudioTipWindow.setVisibility(View.GONE);
                        }
                    }
                    break;
                // The button look and texts reset at once, but the send or discard decision waits
                // 1000 ms. It uses the isInside and isMove values as they stand when the delayed
                // task runs.
                case MotionEvent.ACTION_UP: { // 松手抬起时
                    showAudioIsPress(false);
                    UiThreadUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the timer already sent the clip at the 60 s limit,
                            // switchRecordOff returns false and this release does nothing more.
                            if (switchRecordOff()) {
                                stopRecordTimer();
                                if (!isMove) {
                                    try {

                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        // The real length is read from the finished file in
                                        // milliseconds, replacing the tick count. If the read or
                                        // parse throws, the exception is logged and the tick-based
                                        // recordTime is used.
                                        retriever.setDataSource(audioRecordFilePath);
                                        String duration = retriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        retriever.release();
                                        recordTime = Long.parseLong(duration);

                                        Logger.v(TAG, "record time:"
                                                + recordTime);
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                    // Example: a tap whose file reports 60 ms is below 100, so the
                                    // file is deleted and a too-short toast shows 500 ms later.
                                    if (recordTime < MIN_RECORD_TIME) { // 如果录音时间小于100毫秒
                                        FileUtil.deleteFile(audioRecordFilePath);
                                        audioSend.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getString(R.string.audio_time_short));
                                            }
                                        }, 500);
                                    } else {
                                        // A clip long enough is sent with its path, name and
                                        // duration only if the finger was on the button at
                                        // release; otherwise it is deleted with a cancel toast.
                                        if (isInside) { // 松手后是否在发送区域内
                                            chatPresenter.sendAudioMessage(
                                                    audioRecordFilePath,
                                                    fileName, recordTime);
                                        } else {
                                            showToast(getString(R.string.audio_ioosen_cannel));
                                            FileUtil.deleteFile(audioRecordFilePath);
                                        }
                                    }
                                }
                                // isMove is cleared for the next recording whether or not anything
                                // was sent.
                                isMove = false; // 默认为未取消
                            }
                        }
                    }, 1000); // 延时执行
                    chatAudioTipWindow.setVisibility(View.GONE);
                    audioSend.setText(getString(R.string.audio_press));
                }
                break;
                default:
                    Logger.w(TAG,
                            "undefined value of switch/case,event.getAction():"
                                    + event.getAction());
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each call makes a new task, since a TimerTask cannot be scheduled twice. It runs on the
     * Timer thread, so every view change inside goes through runOnUiThread.
     */
    private TimerTask getRecordTimerTask() {
        return new TimerTask() {
            public void run() {
                // After stopRecordTimer cancels the timer, a run already under way still checks
                // the state first.
                if (recordState == RECORD_ON) {
                    recordTime += TIME_OF_REFRESH_RECORD;
                    // With 200 ms steps the count never equals 59900 and passes it at 60000, on
                    // the 300th run. The clip is then sent automatically, if this thread wins
                    // switchRecordOff against a pending release.
                    if (recordTime >= 59900L) {
                        if (!switchRecordOff()) {
                            return;
                        }
                        stopRecordTimer();
                        chatPresenter.sendAudioMessage(audioRecordFilePath,
                                fileName, recordTime); // 发送录音
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatAudioTipWindow.setVisibility(View.GONE);
                                chatTipText.setText(getString(R.string.audio_ioosen_send));
                            }
                        });
                    } else {
                        // From 55000 ms, the 275th run, a countdown replaces the tip while the
                        // finger is on the button. Example: 55000 gives ceil(5.0) = 5 seconds
                        // left, and 59800 gives ceil(0.2) = 1.
                        if (recordTime >= 55000L) {
                            if (isInside) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String tip = ""
                                                + (int)Math
                                                .ceil((60000L - recordTime) / 1000.0);
                                        chatTipText
                                                .setText(String
                                                        .format(getString(R.string.TIP_CHAT_TIME_STILL),
                                                                tip));
                                    }
                                });
                            }
                            isAutoWarn = true;
                        } else {
                            isAutoWarn = false;
                        }
                        // The level image follows the microphone amplitude only while the finger
                        // has not moved off the button.
                        if (!isMove) {
                            voiceValue = AudioRecorderUtils.getAmplitude();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateRecordVoiceImage(voiceValue);
                                }
                            });
                        }
                    }
                }
            }
        };
    }

    /**
     * Synchronized because both the UI thread and the Timer thread call it. Cancelling the timer
     * stops future runs, stopping the recorder ends the file, and voiceValue drops back to zero.
     */
    private synchronized void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        AudioRecorderUtils.stop();
        voiceValue = 0.0;
    }

    /**
     * Atomic test-and-clear of recordState. It returns true to exactly one caller per recording,
     * which then owns stopping and sending.
     */
    private synchronized boolean switchRecordOff() {
        if (recordState != RECORD_ON) {
            return false;
        }
        recordState = RECORD_OFF;
        return true;
    }

    /**
     * Before the base handling of the left action-bar icon, an open soft keyboard is toggled
     * closed. The right icon opens the detail page that matches the peer's contact type and does
     * nothing while the peer is unknown.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.actionbar_left_icon) {
            if (chatLayout.isInputMethodActive()) {
                InputMethodUtil.toggleSoftInput(getApplicationContext());
            }
            super.onClick(v);
        } else if (id == R.id.actionbar_right_icon) {
            if (chatPresenter.getPeerContact() == null) {
                return;
            }
            // Only member detail receives the contact's org id; group and department detail get
            // just the contact id and the from-chat flag.
            if (chatPresenter.getPeerContact().getType() == Contact.CONTACT_TYPE.CONTACT_MEMBER) {
                Intent intent = new Intent(this, MemberDetailActivity.class);
                intent.putExtra("extra_contact_id", chatPresenter.getPeerContact().getId());
                intent.putExtra("extra_org_id", chatPresenter.getPeerContact().getOrgId());
                intent.putExtra("is_from_chat", true);
                startActivity(intent);
            } else if (chatPresenter.getPeerContact().getType() == Contact.CONTACT_TYPE.CONTACT_GROUP) {
                Intent intent = new Intent(this, GroupDetailActivity.class);
                intent.putExtra("extra_contact_id", chatPresenter.getPeerContact().getId());
                intent.putExtra("is_from_chat", true);
                startActivity(intent);
            } else if (chatPresenter.getPeerContact().getType() == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT) {
                Intent intent = new Intent(this, DepartmentDetailActivity.class);
                intent.putExtra("extra_contact_id", chatPresenter.getPeerContact().getId());
                intent.putExtra("is_from_chat", true);
                startActivity(intent);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Maps amplitude to one of nine images, each band closed below and open above. For example,
     * 1500 falls in 1400 to 1600 and shows image 04, while 4000 and above shows 09.
     */
    private void updateRecordVoiceImage(final double voiceValue) {
        if (voiceValue < 800.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_01);
        } else if (voiceValue >= 800.0 && voiceValue < 1200.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_02);
        } else if (voiceValue >= 1200.0 && voiceValue < 1400.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_03);
        } else if (voiceValue >= 1400.0 && voiceValue < 1600.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_04);
        } else if (voiceValue >= 1600.0 && voiceValue < 1800.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_05);
        } else if (voiceValue >= 1800.0 && voiceValue < 2000.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_06);
        } else if (voiceValue >= 2000.0 && voiceValue < 3000.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_07);
        } else if (voiceValue >= 3000.0 && voiceValue < 4000.0) {
            chatTipImage.setImageResource(R.drawable.record_animate_08);
        } else {
            chatTipImage.setImageResource(R.drawable.record_animate_09);
        }
    }

    /**
     * Builds the title as the ellipsized name followed by a member count. Example: 1500 members
     * become "(999+)", while 0 or fewer add nothing.
     */
    @Override
    public void updateTitle(final String name, final int memberNum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String chatTitle = name;
                String memberText = "";
                if (memberNum > 0) {
                    if (memberNum <= 999) {
                        memberText = "(" + memberNum + ")";
                    } else {
                        memberText = "(999+)";
                    }
                }
                // The paint uses the title font size, so the measured widths match the text as it
                // will be drawn.
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(getResources().getDimension(R.dimen.title_font_size));

                int memberTextWidth = 0;
                if (CommonUtil.isValid(memberText)) {
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(memberText, 0, memberText.length(), bounds);
                    memberTextWidth = bounds.width();
                }
                // The room for the name is the screen width minus 100 dp and minus the measured
                // width of the count text, so the count is never cut off; only the name is
                // shortened with an ellipsis at the end.
                int width = DisplayUtil.getScreenWidth(ChatActivity.this)
                        - DisplayUtil.dip2px(ChatActivity.this, 100) - memberTextWidth;
                chatTitle = TextUtils.ellipsize(chatTitle, textPaint,
                        width,
                        TextUtils.TruncateAt.END).toString();
                chatTitle = chatTitle + memberText;
                setTitle(chatTitle);
            }
        });
    }

    /**
     * Closes whatever keyboard the focused view owns and both bottom panels.
     */
    private void dismissBottomContent() {
        InputMethodUtil.hideInputMethod(getCurrentFocus());
        bottomContentMoreLayout.setVisibility(View.GONE);
        bottomContentFaceLayout.setVisibility(View.GONE);
    }

    /**
     * A denied permission hides the right action-bar button and the whole bottom input bar;
     * otherwise both are shown.
     */
    @Override
    public void showPermissionView(final boolean isPermissionDeny) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (!isPermissionDeny) {
                    showRightButton(true);
                } else {
                    showRightButton(false);
                }
                bottomBarLayout.setVisibility(isPermissionDeny ? View.GONE : View.VISIBLE);
            }
        });

    }

    /**
     * When the keyboard is up, it is hidden first and the more panel appears 300 ms later. In any
     * other keyboard state the panel appears at once.
     */
    private void showBottomMore(final boolean isShow) {
        if (isShow) {
            if (keyboardState == MonitorInputRelativeLayout.KEYBOARD_STATE_SHOW) {
                InputMethodUtil.hideInputMethod(inputField);
                bottomContentMoreLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomContentMoreLayout.setVisibility(View.VISIBLE);
                    }
                }, 300);
            } else {
                bottomContentMoreLayout.setVisibility(View.VISIBLE);
                InputMethodUtil.hideInputMethod(inputField);
            }
        } else {
            bottomContentMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clamps the requested row into the list's range before selecting it. Example: with 10 rows,
     * 10 becomes 9; with 0 rows, -1 becomes 0.
     */
    private void gotoPosition(final int position) {
        if (null != msgHistoryList) {
            msgHistoryList.clearFocus();
            int p = position;
            if (p >= msgHistoryList.getRefreshableView().getCount()) {
                p = msgHistoryList.getRefreshableView().getCount() - 1;
            }
            p = (p < 0) ? 0 : p;
            msgHistoryList.getRefreshableView().setSelection(p);
        }
    }

    /**
     * Flips between the normal input bar and the task bar. While the task bar shows, it starts
     * disabled until a message is selected, the panels close, and a right text button labelled
     * cancel calls this method again to flip back.
     */
    private void triggerTaskBtn() {
        bottomBarInputLayout
                .setVisibility((bottomBarInputLayout.getVisibility() == View.VISIBLE) ? View.GONE
                        : View.VISIBLE);
        taskBtnLayout
                .setVisibility((taskBtnLayout.getVisibility() == View.VISIBLE) ? View.GONE
                        : View.VISIBLE);
        // The right text button is shown exactly while the task bar is visible.
        showRightTextBtn(taskBtnLayout.getVisibility() == View.VISIBLE);
        if (taskBtnLayout.getVisibility() == View.VISIBLE) {
            taskBtnLayout.setEnabled(false);
            dismissBottomContent();
            setRightTextContent(R.string.AVATER_CANCEL);
            setRightTextListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    triggerTaskBtn();
                }
            });
        } else {
            // Leaving task mode turns selection off in the adapter.
            msgListAdapter.setSelectOpened(false);
        }
    }

    private void showAudioIsPress(final boolean isPress) {
        if (isPress) {
            audioSend.setBackgroundResource(R.drawable.shape_btn_audio_press);
        } else {
            audioSend.setBackgroundResource(R.drawable.shape_btn_audio_normol);
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker or camera changes nothing, and the
     * saved @ text is left as it was.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Mentions are applied only when the picker reports its OK flag. Any exception
                // while parsing ids or splicing text is logged and the mentions applied so far are
                // kept.
                case CHAT_REQUEST_AT_MEMBER: {
                    if (data != null
                            && data.getBooleanExtra("extra_click_ok",
                                    false)) {
                        String memberIDs = data
                                .getStringExtra("extra_selected_member");
                        try {
                            // The picker answers a comma-separated id list. Each member's name
                            // and a space are inserted at the saved cursor, and the cursor moves
                            // after the space; names after the first get their own "@". For
                            // example, with "hi @" and cursor 4, a 3-letter name gives "hi @abc "
                            // and cursor 8.
                            String at = "";
                            for (Long memberID : StringUtils.getLongArrayFromSplit(memberIDs, ",")) {
                                Member member = MemberPool.getInstance()
                                        .getMemberByID(memberID);
                                if (member != null) {
                                    // The first name has no "@" prefix, since the typed "@" that
                                    // opened the picker already precedes the cursor.
                                    String name = at + member.getName();
                                    extraInputText = extraInputText.substring(0,
                                            extraInputCursor)
                                            + name
                                            + " "
                                            + extraInputText
                                                    .substring(extraInputCursor);
                                    extraInputCursor += name.length() + 1;
                                    at = "@";
                                    inputField.setText(extraInputText);
                                    inputField.setSelection(extraInputCursor);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }

                    }
                }
                    break;
                // Each returned photo is sent as its own image message, with the width and height
                // the picker reports.
                case CHAT_REQUEST_PHOTO_CODE: // 从本地图片选择获取图片后返回到当前activity
                {
                    // The extra is assumed present on RESULT_OK; the cast list is iterated
                    // directly.
                    @SuppressWarnings("unchecked")
                    List<PhotoInfo> hasList = (List<PhotoInfo>)data
                            .getSerializableExtra(PHOTO_DATA);
                    for (PhotoInfo photoInfo : hasList) {
                        chatPresenter.sendImageMessage(
                                photoInfo.getPathAbsolute(),
                                photoInfo.getWidthAndHeight());
                    }
                }
                    break;
                case CHAT_REQUEST_CAMERA_CODE: // 通过系统相机拍照获取图片后返回（存在本地路径）
                {
                    // The path is rebuilt from the saved file name, which onSaveInstanceState
                    // keeps across recreation.
                    String path = FileSystem.getImagePath() + imageFilePath;
                    Logger.v(TAG,
                            "come back from system camera, file path:" + path);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the image bounds are decoded, without allocating pixels, to obtain the
                    // width and height sent with the message.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path,
                            options);
                    int[] wh = new int[] {
                            options.outWidth, options.outHeight
                    };
                    chatPresenter.sendImageMessage(path, wh);
                }
                    break;
                // Sends the pending camera image using the width and height returned by the called
                // screen under "wh".
                case CHAT_REQUEST_SHOW_IMAGE_CODE: {
                    int[] wh = data.getIntArrayExtra("wh");
                    chatPresenter.sendImageMessage(FileSystem.getImagePath() + imageFilePath,
                            wh);
                }
                    break;
                // Each selected file path becomes a separate file message; a null or empty list
                // sends nothing.
                case CHAT_REQUEST_FILE_CODE: {
                    ArrayList<String> selectFiles = data
                            .getStringArrayListExtra("select_files");
                    if (CommonUtil.isValid(selectFiles)) {
                        for (String filePath : selectFiles) {
                            chatPresenter.sendFileMessage(filePath);
                        }
                    }
                }
                    break;
                default:
                    Logger.w(TAG,
                            "undefined value of switch/case,requestCode"
                                    + requestCode);
                    break;
            }
        }
    }

    /**
     * Adapter callback: tapping a message closes the keyboard and panels.
     */
    @Override
    public void onMessageItemClick() {
        dismissBottomContent();
    }

    @Override
    public void onOpenSendTaskClick() {
        triggerTaskBtn();
    }

    /**
     * The task bar is enabled only while at least one message is selected in the adapter.
     */
    @Override
    public void onSelectMessageClick() {
        taskBtnLayout.setEnabled(msgListAdapter.getSelectMessageMap().size() != 0);
    }

    /**
     * Asks for confirmation before resending a failed message. On confirm, the message is marked
     * as sending and re-stamped on the database pool, then sent and the dialog dismissed.
     */
    @Override
    public void sendMsgAgain(final ConversationMessage message) {
        CommonDialog dialog = new CommonDialog(this, -1,
                new CommonDialog.IDialogClickCallBack() {
                    @Override
                    public void onRightClick(final Dialog dialog) {
                        // 重新发送
                        Job job = new Job() {
                            // Runs on the DBThreadPool, where it stores the updated message in the
                            // pool for the current conversation.
                            @Override
                            protected void run() {
                                // The state is stored as the enum's ordinal, and the time as whole
                                // seconds since the epoch cast to int.
                                message.setMessageState(ConversationMessage.ConversationMessageState.IS_SENDING
                                        .ordinal());
                                message.setCreateAt((int)(System
                                        .currentTimeMillis() / 1000));
                                ConversationMessagePool
                                        .getInstance()
                                        .addConversationMessage(
                                                chatPresenter
                                                        .getCurConversation()
                                                        .getKey(),
                                                message, true);
                            }

                            @Override
                            protected void onPostRun() {
                                // Sending waits until the stored copy carries the sending state
                                // and new time.
                                chatPresenter.sendMessage(message);
                                dialog.dismiss();
                            }
                        };
                        DBThreadPool.submit(job);
                    }

                    @Override
                    public void onLeftClick(final Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        // Two buttons: the right one resends, the left one only closes.
        dialog.doubleBtnMode();
        dialog.setTitle(R.string.TIP_REPEAT_SEND);
        dialog.show();

    }

    /**
     * Click handler for the unread mode of focusToUnread. It shows a spinner and asks the
     * presenter for the first unread message; hideClickUnreadWaiting later switches the button to
     * back-to-bottom mode.
     */
    public class FocusToUnreadClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 加保护，以防连续点击
            if (CommonUtil.clickValid()) {
                // CommonUtil.clickValid gates the work, so rapid repeated taps start at most one
                // search.
                findUnreadWaitingIv.setVisibility(View.VISIBLE);
                findUnreadWaitingIv.startAnimation(loadingAnimation);
                // Clears any click handler on the spinner image itself while the search runs.
                findUnreadWaitingIv.setOnClickListener(null);
                Logger.v(TAG, "fetch first unread msg");
                chatPresenter.focusUnread();
            }
        }
    }

    /**
     * Click handler for the back-to-bottom mode. It scrolls to the last row and restores the
     * unread mode with a fresh FocusToUnreadClick, hiding the button.
     */
    public class ReturnBottomClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 加保护，以防连续点击
            if (CommonUtil.clickValid()) {
                // getCount is one past the last row; gotoPosition clamps it to the last row.
                if (0 < msgListAdapter.getCount()) {
                    gotoPosition(msgListAdapter.getCount());
                }
                isShowBackToBottom = false;
                focusToUnread.setOnClickListener(new FocusToUnreadClick());
                focusToUnread.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the unread banner with its count, unless the button is in back-to-bottom mode.
     * Example: 120 unread shows "99+" with the tip text, and 0 or fewer hides it.
     */
    @Override
    public void showUnreadMessage(final int unreadNum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowBackToBottom) {
                    focusToUnread
                            .setBackgroundResource(R.drawable.selector_unread_tip_bg);
                    if (unreadNum <= UNREAD_MESSAGE_NUMBER_MAX_DETAIL) {
                        focusToUnread
                                .setText(unreadNum
                                        + getString(R.string.unread_msg_tip));
                    } else {
                        focusToUnread.setText(UNREAD_MESSAGE_NUMBER_MAX_DETAIL
                                + "+" + getString(R.string.unread_msg_tip));
                    }
                    focusToUnread.setVisibility((unreadNum <= 0) ? View.GONE
                            : View.VISIBLE);
                }
            }
        });
    }

    // 语音功能不可用时的提示信息弹出框
    private void audioAlertNetDisable(final int bodyRes) {
        // Shows a one-button notice dialog with the given body text. Only the left button closes
        // it, since it cannot be cancelled by back or an outside tap.
        CommonDialog dialog = new CommonDialog(this,
                R.layout.update_dialog_body, new CommonDialog.IDialogClickCallBack() {
                    @Override
                    public void onRightClick(final Dialog dialog) {
                    }

                    @Override
                    public void onLeftClick(final Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setTitle(R.string.TIP);
        dialog.singleBtnMode();
        dialog.setLeftBtnText(getString(R.string.call_tip_i_know));
        TextView text = (TextView)dialog
                .findViewById(R.id.update_dialog_body_text);
        text.setText(bodyRes);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Lets the presenter replace the input text from any thread. This goes through the same text
     * watcher as typing, so the send and task buttons follow the new content.
     */
    @Override
    public void setInputField(final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputField.setText(text);
            }
        });
    }

    /**
     * Shows a toast for the given error code on the UI thread.
     */
    @Override
    public void showErrorToast(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(errorCode);
            }
        });
    }

    /**
     * Without a peer the conversation cannot be shown, so after the toast the screen closes.
     */
    @Override
    public void showPeerNullError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(getString(R.string.chat_conversation_data_error));
                finish();
            }
        });
    }

    /**
     * Ends the pull-to-refresh spinner once the presenter has finished loading history.
     */
    @Override
    public void hideLoadingHistoryMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != msgHistoryList) {
                    msgHistoryList.onRefreshComplete();
                }
            }
        });

    }

    /**
     * Replaces the adapter's messages and scrolls. When the list grew and position is above 0, the
     * adapter is told to keep row position - 1. A position saved in onStop takes precedence once;
     * otherwise the given position is used, and a target of 0 or below causes no scroll.
     */
    @Override
    public void updateMessageList(final LinkedList<ConversationMessage> messages, final int position, final boolean needDelay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old size must be read before setMessages replaces the data, since the
                // comparison decides whether rows were prepended.
                int oldSize = msgListAdapter.getCount();
                if (CommonUtil.isValid(messages) && messages.size() > oldSize && position > 0) {
                    msgListAdapter.setKeepPosition(position - 1);
                }
                msgListAdapter.setMessages(messages);
                msgListAdapter.notifyDataSetChanged();

                int targetPosition = position;
                // Example: onStop saved 7, so this refresh goes to row 7 instead of position and
                // clears the saved value; the next refresh uses position again.
                if (lastVisiblePosition <= 0) {
                    targetPosition = position >= 0 ? position : targetPosition;
                } else {
                    targetPosition = lastVisiblePosition;
                    lastVisiblePosition = -1;
                }
                if (targetPosition > 0) {
                    // needDelay defers the scroll by 200 ms; otherwise it happens in the same
                    // pass, right after notifyDataSetChanged.
                    if (needDelay) {
                        final int finalTargetPosition = targetPosition;
                        UiThreadUtil.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gotoPosition(finalTargetPosition);
                            }
                        }, 200L);
                    } else {
                        gotoPosition(targetPosition);
                    }
                }
            }
        });
    }

    /**
     * Reports whether the list shows rows short of the end, based on its last visible position; it
     * is false when the list view does not exist yet.
     */
    @Override
    public boolean isReadingHistory() {

        return null != msgHistoryList ? msgHistoryList.getRefreshableView().getLastVisiblePosition() < msgListAdapter
                .getCount() : false;
    }

    /**
     * Forwards upload progress for message id to the adapter on the UI thread; isEnd marks the
     * final update.
     */
    @Override
    public void showImageUpProgress(final long num, final long id, final boolean isEnd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgListAdapter.showImageUpProgress(num, id, isEnd);
            }
        });
    }

    /**
     * Called when the unread search finishes. It stops the spinner and turns the banner into a
     * back-to-bottom button, and any exception raised on the way is logged.
     */
    @Override
    public void hideClickUnreadWaiting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    findUnreadWaitingIv.setVisibility(View.GONE);
                    // Cancels the animation that FocusToUnreadClick started on this image.
                    findUnreadWaitingIv.getAnimation().cancel();
                    focusToUnread.setText(R.string.chat_back_bottom);
                    // Switching the listener is what moves the button into back-to-bottom mode;
                    // isShowBackToBottom then keeps later unread updates from overwriting it.
                    focusToUnread.setOnClickListener(new ReturnBottomClick());
                    focusToUnread
                            .setBackgroundResource(R.drawable.selector_return_bottom_tip_bg);

                    isShowBackToBottom = true;
                } catch (Exception e) {
                    Logger.logException(e);
                }

            }
        });
    }

    /**
     * Hides the unread banner, but only in its unread mode; a back-to-bottom button stays until it
     * is clicked or the last row becomes visible.
     */
    @Override
    public void hideUnreadButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowBackToBottom) {
                    if (focusToUnread.getVisibility() == View.VISIBLE) {
                        focusToUnread.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
