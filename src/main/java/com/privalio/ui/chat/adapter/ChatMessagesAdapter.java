/*
 * Binds a conversation's messages to chat list rows and handles the taps, long presses and
 * background work those rows start. getItemViewType maps each message to one of 23 layout ids.
 * getView inflates a row, or reuses one whose ViewHolder has the same id, then fills it through
 * displayMsgTip or displayMsg and the per-kind display methods. The message list is replaced
 * through setMessages and read under messageLock. Binding also queues messages as read, which
 * markMsgRead sends to the server. Audio rows share one MediaPlayer, and a long press opens a
 * popup of copy, forward, more, save and revoke actions that need curConversation to be set.
 */
package com.privalio.ui.chat.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.privalio.R;
import com.privalio.common.emoji.EmotionUtil;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.FileIconUtil;
import com.privalio.common.util.GestureUtil;
import com.privalio.common.util.ImageUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.adapter.AdapterBase;
import com.privalio.ui.chat.activity.FilePreviewActivity;
import com.privalio.ui.chat.activity.ShowImageActivity;
import com.privalio.ui.chat.view.AppAccountMsgBaseView;
import com.privalio.ui.customize.CircleImageView;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.select.activity.ChooseContactActivity;
import com.privalio.ui.web.activity.ThirdPartyWebActivity;

import io.bravitra.bfs.client.BfsDownloader;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.BitmapUtil;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.downloader.DownLoadManager;
import io.bravitra.starfish.logic.manager.server.ConversationManager;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.UnreadMessage;
import io.bravitra.starfish.logic.model.greendao.UnreadMessageDao;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.FileBody;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessageV2;
import io.bravitra.starfish.logic.model.message.conversation.AppUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentDisBandedMessage;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.conversation.GroupDisbandedMessage;
import io.bravitra.starfish.logic.model.message.conversation.GroupMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.message.conversation.VoiceUpdateMessage;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.chat.presenter.ChatPresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ChatMessagesAdapter extends AdapterBase
{
    private static final String TAG = ChatMessagesAdapter.class.getSimpleName();
    /**
     * Five minutes in milliseconds (300000). showItemDividerTime shows a timestamp above a row
     * when its message is more than this much newer than the one before it.
     */
    private final static int TIME_INTERVAL_TIME = 1000 * 60 * 5;

    /**
     * Row layout ids run from 0 to 22, which is why getViewTypeCount returns 23. Ids 1 to 11 are
     * kinds of message from other senders, and 0 is the centred tip row used for notices and
     * revoked messages.
     */
    private static final int MSG_TYPE_TIP = 0;
    private static final int MSG_TYPE_LEFT_TEXT = 1;
    private static final int MSG_TYPE_LEFT_MEDIA_IMAGE = 2;
    private static final int MSG_TYPE_LEFT_MEDIA_AUDIO = 3;
    private static final int MSG_TYPE_LEFT_MEDIA_FILE = 4;
    private static final int MSG_TYPE_LEFT_FILE = 5;
    private static final int MSG_TYPE_LEFT_TASK = 6;
    private static final int MSG_TYPE_LEFT_EMAIL = 7;
    private static final int MSG_TYPE_LEFT_VOICE_CALL = 8;
    private static final int MSG_TYPE_LEFT_APP_ACCOUNT1 = 9;
    private static final int MSG_TYPE_LEFT_APP_ACCOUNT2 = 10;
    private static final int MSG_TYPE_LEFT_APP_ACCOUNT3 = 11;

    /**
     * Each right-side id is its left-side id plus LEFT_DIVIDER, so both halves must keep the same
     * order when a kind is added.
     */
    private static final int MSG_TYPE_RIGHT_TEXT = 12;
    private static final int MSG_TYPE_RIGHT_MEDIA_IMAGE = 13;
    private static final int MSG_TYPE_RIGHT_MEDIA_AUDIO = 14;
    private static final int MSG_TYPE_RIGHT_MEDIA_FILE = 15;
    private static final int MSG_TYPE_RIGHT_FILE = 16;
    private static final int MSG_TYPE_RIGHT_TASK = 17;
    private static final int MSG_TYPE_RIGHT_EMAIL = 18;
    private static final int MSG_TYPE_RIGHT_VOICE_CALL = 19;
    private static final int MSG_TYPE_RIGHT_APP_ACCOUNT1 = 20;
    private static final int MSG_TYPE_RIGHT_APP_ACCOUNT2 = 21;
    private static final int MSG_TYPE_RIGHT_APP_ACCOUNT3 = 22;

    /**
     * Worked example: an image sent by the owner gets 11 + MSG_TYPE_LEFT_MEDIA_IMAGE (2) = 13,
     * which is MSG_TYPE_RIGHT_MEDIA_IMAGE. ViewHolder.isLeft and isRight also split the ids at 11.
     */
    private static final int LEFT_DIVIDER = 11;
    /**
     * Pixel sizes read once from dimension resources. showAudioLength uses them to make audio
     * bubbles grow with clip length, up to a fixed maximum width.
     */
    private int               layoutLength, minLength, dividerLength;
    private ChatInterface     listener;

    private Context           context            = null;
    private PopupWindow     popupWindow;
    /**
     * Holds the URL span under the most recent touch in any text row. The movement method in
     * displayMsgText writes it and the gesture's onSingleClick reads it. It is one adapter-wide
     * field, so it reflects whichever text row was touched last.
     */
    private URLSpan           clickSpan;
	/**
	 * One animation instance shared by every send-progress and audio-download spinner;
	 * showSendState and loadAudioItem start it on the spinner views.
	 */
	private Animation loadingAnim;

	/**
	 * In select mode, non-voice-call rows show a checkbox. selectMessageMap keeps the checked
	 * messages keyed by id, so each message is held once, and setSelectOpened resets the map.
	 */
	private boolean isSelectOpened = false;
	private HashMap<Long, ConversationMessage> selectMessageMap = new HashMap<>();

    private LayoutInflater    inflater           = null;
    /**
     * Holds the adapter's own copy of the messages. Every read in this class takes messageLock,
     * because setMessages can swap the list while rows are being bound.
     */
    private LinkedList<ConversationMessage> conversationMessageList = null;
    private ReentrantLock messageLock = new ReentrantLock();
    /**
     * The current owner's id, read once in the constructor. It is compared with each message's
     * source id to place the message on the right, or sender's, side.
     */
    private long              ownerId            = -1;
    private Conversation curConversation = null;

    /**
     * Maps a position to the row view last bound there. showImageUpProgress uses it to find a
     * row's upload-percentage label. Entries are overwritten on each bind and never removed.
     */
    private HashMap<Integer, View> viewHashMap      = new HashMap<>();
    /**
     * The MediaPlayer is created on the first playback and reused. lastAudioPosition is the row
     * now playing, or -1 when nothing plays, and lets a second tap on that row stop it.
     */
    private MediaPlayer      mediaPlayer        = null;
    private int              lastAudioPosition  = -1;
    /**
     * A position whose timestamp is shown even when it is within five minutes of the previous
     * message.
     */
    private int              keepPosition       = -1;
    /**
     * voiceIconId is the still voice icon for the row being played. oldVoiceIconId and
     * audioAnimImageView remember the previous playing row so its animation can be replaced by a
     * still icon when another clip starts.
     */
    private int			     voiceIconId;
    private int			     oldVoiceIconId     = -1;
    private ImageView audioAnimImageView;

    /**
     * Messages marked read locally and waiting to be reported. hasPendingMarkUnReadTask keeps
     * getView from scheduling more than one delayed markMsgRead at a time.
     */
    private Set<ConversationMessage> unReadMessages = new HashSet<>();
    private boolean hasPendingMarkUnReadTask = false;

    /**
     * This field may stay null; every use checks it first. When set, it is told about displayed
     * message ids and about proximity-sensor registration during audio playback.
     */
    private ChatPresenter chatPresenter;

    /**
     * The context is used to inflate rows and to start activities, and the save action casts it to
     * Activity, so it is expected to be one.
     */
    public ChatMessagesAdapter(Context context, ChatInterface listener)
    {
        this.context = context;
        this.listener = listener;
        layoutLength = (int) this.context.getResources().getDimension(R.dimen.chat_layout_length);
        minLength    = (int) this.context.getResources().getDimension(R.dimen.chat_layout_min_length);
        dividerLength = (int) this.context.getResources().getDimension(R.dimen.chat_layout_divider_length);
        inflater = LayoutInflater.from(context);
        ownerId = Owner.getInstance().getId();
        loadingAnim = AnimationUtils.loadAnimation(this.context, R.anim.loading_anim);
    }

    public void setChatPresenter(ChatPresenter value)
    {
        this.chatPresenter = value;
    }

    public void setCurConversation(Conversation conversation)
    {
        curConversation = conversation;
    }


    /**
     * Copies the given messages into a fresh list under the lock, so later changes to the caller's
     * list do not reach the adapter. A null or empty argument leaves an empty list rather than
     * null. The method does not notify the list view itself.
     */
    public void setMessages(LinkedList<ConversationMessage> value)
    {
        messageLock.lock();
        try
        {
            this.conversationMessageList = new LinkedList<>();
            if (CommonUtil.isValid(value))
            {
                this.conversationMessageList.addAll(value);
            }
        }
        finally
        {
            messageLock.unlock();
        }
    }

    /**
     * Returns false for every position so the ListView's own item selection and click do not fire.
     * Taps reach rows through the listeners getView and the display methods attach.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Sets the position whose timestamp showItemDividerTime must show regardless of the
     * five-minute gap.
     */
    public void setKeepPosition(int value)
    {
        keepPosition = value;
    }

    @Override
    public int getCount()
    {
        // A null list, before setMessages has been called, counts as zero rows.
        messageLock.lock();
        try
        {
            if (conversationMessageList == null)
            {
                return 0;
            }
            return conversationMessageList.size();
        }
        finally
        {
            messageLock.unlock();
        }
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null instead of throwing for a missing list or an out-of-range position.
        messageLock.lock();
        try
        {
            if (conversationMessageList == null || position < 0 || position >= conversationMessageList.size())
            {
                return null;
            }
            return conversationMessageList.get(position);
        }
        finally
        {
            messageLock.unlock();
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the message's own id as the row id, and -1 when the position is out of range.
        messageLock.lock();
        try
        {
            if (conversationMessageList == null || position < 0 || position >= conversationMessageList.size())
            {
                return -1;
            }
            return conversationMessageList.get(position).getId();
        }
        finally
        {
            messageLock.unlock();
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // own messages use the right-side types, offset by LEFT_DIVIDER
        int type = 0;
        // Only the list lookup is under the lock; the type is then worked out from the local
        // message reference. Unlike getItem, there is no bounds check, so position must be below
        // getCount.
        messageLock.lock();
        ConversationMessage message;
        try
        {
            message = conversationMessageList.get(position);
        }
        finally
        {
            messageLock.unlock();
        }

        if (ownerId == message.getSrcId())
        {
            type = LEFT_DIVIDER;
        }

        // Membership-left, disbanded and revoked messages become tips whichever side sent them,
        // and this overrides the LEFT_DIVIDER offset set just above.
        if ((message instanceof DepartmentMemberLeftMessage) || (message instanceof GroupMemberLeftMessage)
				|| (message instanceof GroupDisbandedMessage) || (message instanceof DepartmentDisBandedMessage)
            || (message.getIsRevoked()))
        {
            type = MSG_TYPE_TIP;
        }
        else if (message instanceof MediaMessage)
        {
			if (((MediaMessage) message).isImageMessage())
			{
				type += MSG_TYPE_LEFT_MEDIA_IMAGE;
			}
			else if (((MediaMessage) message).isAudioMessage())
			{
				type += MSG_TYPE_LEFT_MEDIA_AUDIO;
			}
			else
			{
				type += MSG_TYPE_LEFT_MEDIA_FILE;
			}
        }
        else if (message instanceof AppUpdateMessage)
        {
            // Update types other than Task, Email and File fall back to the task layout, matching
            // the fallback to displayMsgTask in displayMsg.
            if (((AppUpdateMessage)message).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Task)
            {
                type += MSG_TYPE_LEFT_TASK;
            }
            else if (((AppUpdateMessage)message).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Email)
            {
                type += MSG_TYPE_LEFT_EMAIL;
            }
            else if (((AppUpdateMessage)message).getAppUpdateType() == AppUpdateMessage.AppUpdateType.File)
            {
                type += MSG_TYPE_LEFT_FILE;
            }
            else
            {
                type += MSG_TYPE_LEFT_TASK;
            }
        }
		else if (message instanceof VoiceUpdateMessage)
		{
			type += MSG_TYPE_LEFT_VOICE_CALL;
		}
        else if(message instanceof AppAccountChatMessage )
        {
            // An app-account message of subtype 2 uses the second layout; every other subtype uses
            // the first.
            if (((AppAccountChatMessage) message).getAppAccountMsgType() == 2)
            {
                type += MSG_TYPE_LEFT_APP_ACCOUNT2;
            }
            else
            {
                type += MSG_TYPE_LEFT_APP_ACCOUNT1;
            }
        }
        else if (message instanceof AppAccountChatMessageV2) {
            type += MSG_TYPE_LEFT_APP_ACCOUNT3;
        }
        else
        {
			type += MSG_TYPE_LEFT_TEXT;
        }

        return type;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must stay one more than the highest layout id (22), or ListView would be handed a type
        // outside its recycling range.
        return 23;
    }

    /**
     * A recycled view is reusable only when its ViewHolder was built for the same layout id, since
     * each holder looks up only that layout's views. This relies on every non-null convertView
     * carrying a ViewHolder tag, which getView sets.
     */
    private boolean typeMatch(int type, View convertView)
    {
        boolean isMatch = false;
        if (convertView != null)
        {
            ViewHolder holdView = (ViewHolder) convertView.getTag();
            if (holdView.type == type)
            {
                isMatch = true;
            }
        }
        return isMatch;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holdView;
        messageLock.lock();
        final ConversationMessage message;
        try
        {
            message =  conversationMessageList.get(position);
        }
        finally
        {
            messageLock.unlock();
        }

        if(chatPresenter != null){
            // Reports each bound message id to the presenter as the row is shown.
            chatPresenter.checkUnreadMessage(message.getId());
        }

        int type = getItemViewType(position);
        Contact srcMember = null;
        // Inflates a new row when there is no recycled view or its holder type differs. In that
        // case a fresh ViewHolder looks up this layout's child views once and is stored as the
        // row's tag.
        if (convertView == null || !typeMatch(type, convertView))
        {
            switch (type)
            {
                case MSG_TYPE_TIP:
                	convertView = inflater.inflate(R.layout.chat_item_tip, null);
                    break;
				case MSG_TYPE_LEFT_TEXT:
					convertView = inflater.inflate(R.layout.chat_item_left_text, null);
                    break;
				case MSG_TYPE_LEFT_MEDIA_IMAGE:
					convertView = inflater.inflate(R.layout.chat_item_left_media_image, null);
                    break;
				case MSG_TYPE_LEFT_MEDIA_AUDIO:
					convertView = inflater.inflate(R.layout.chat_item_left_media_audio, null);
                    break;
				case MSG_TYPE_LEFT_MEDIA_FILE:
				// File, task and email kinds share one layout and ViewHolder lookup. Because their
				// ids differ, a row is never recycled across these kinds, and each display method
				// sets the visibility of the parts it needs.
				case MSG_TYPE_LEFT_FILE:
				case MSG_TYPE_LEFT_TASK:
				case MSG_TYPE_LEFT_EMAIL:
					convertView = inflater.inflate(R.layout.chat_item_left_media_file, null);
                    break;
				case MSG_TYPE_LEFT_VOICE_CALL:
					convertView = inflater.inflate(R.layout.chat_item_left_voice_call, null);
					break;
				case MSG_TYPE_LEFT_APP_ACCOUNT1:
					convertView = inflater.inflate(R.layout.chat_item_left_app_account_type1, null);
					break;
				case MSG_TYPE_LEFT_APP_ACCOUNT2:
					convertView = inflater.inflate(R.layout.chat_item_left_app_account_type2, null);
					break;
				case MSG_TYPE_LEFT_APP_ACCOUNT3:
					convertView = inflater.inflate(R.layout.chat_item_left_app_account_type3, null);
					break;
                case MSG_TYPE_RIGHT_TEXT:
					convertView = inflater.inflate(R.layout.chat_item_right_text, null);
                    break;
				case MSG_TYPE_RIGHT_MEDIA_IMAGE:
					convertView = inflater.inflate(R.layout.chat_item_right_media_image, null);
                    break;
				case MSG_TYPE_RIGHT_MEDIA_AUDIO:
					convertView = inflater.inflate(R.layout.chat_item_right_media_audio, null);
                    break;
				case MSG_TYPE_RIGHT_MEDIA_FILE:
				case MSG_TYPE_RIGHT_FILE:
				case MSG_TYPE_RIGHT_TASK:
				case MSG_TYPE_RIGHT_EMAIL:
					convertView = inflater.inflate(R.layout.chat_item_right_task, null);
                    break;
				case MSG_TYPE_RIGHT_VOICE_CALL:
					convertView = inflater.inflate(R.layout.chat_item_right_voice_call, null);
                    break;
				case MSG_TYPE_RIGHT_APP_ACCOUNT1:
					convertView = inflater.inflate(R.layout.chat_item_right_app_account_type1, null);
					break;
				case MSG_TYPE_RIGHT_APP_ACCOUNT2:
					convertView = inflater.inflate(R.layout.chat_item_right_app_account_type2, null);
					break;
				case MSG_TYPE_RIGHT_APP_ACCOUNT3:
					convertView = inflater.inflate(R.layout.chat_item_right_app_account_type3, null);
					break;
				// Reached only for an id outside 0 to 22, which getItemViewType does not produce.
				default:
					Logger.w(TAG, "undefined value of switch/case, type :" + type);
                    break;
            }
            holdView = new ViewHolder(type, convertView);
            if (convertView != null)
            {
                convertView.setTag(holdView);
            }
        }
        else
        {
            holdView = (ViewHolder) convertView.getTag();
        }

        // srcMember may be null; displayMsg then shows the default avatar and skips the sender
        // name.
        if (message instanceof AppUpdateMessage && message.getSrcContact() != null)
        {
            srcMember = message.getSrcContact();
        }
        else
        {
            srcMember = message.getSrcContact();
        }

        // Tip rows only need their text and top divider, so they skip avatar, time, send state and
        // selection handling.
        if (type == MSG_TYPE_TIP)
        {
            displayMsgTip(position, message, holdView);
        }
        else
        {
            displayMsg(position, message, holdView, srcMember);
        }

		if (convertView != null)
		{
			// The listener is replaced on each bind, so a recycled row always forwards taps for
			// the host without holding anything from the message it showed before.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onMessageItemClick();
					}
				}
			});

			// Every layout must contain chat_tip_divider_bottom. It is shown only under the last
			// row, for example at position 9 of a 10-message list.
			View viewBottom = convertView.findViewById(R.id.chat_tip_divider_bottom);
			if (position == getCount() - 1)
			{
				viewBottom.setVisibility(View.VISIBLE);
			}
			else
			{
				viewBottom.setVisibility(View.GONE);
			}

            // Records the row for showImageUpProgress, replacing whichever view held this position
            // before.
            viewHashMap.put(position, convertView);
            // Schedules one flush of queued read ids a second after binding. This check runs
            // before the current message is queued below, so that message is reported by a flush
            // already pending or by one a later bind schedules.
            if(unReadMessages != null && unReadMessages.size() > 0 && !hasPendingMarkUnReadTask)
            {
                hasPendingMarkUnReadTask = true;
                convertView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        markMsgRead();
                    }
                },1000);
            }
		}

        // Only persisted messages (id above 0) that are still unread are queued. They are marked
        // read and saved at once, so a rebind does not queue them again. Audio messages are left
        // unread until the user plays them.
        if(message.getId() > 0 && !message.getIsRead())
        {
            if(!(message instanceof MediaMessage) || !((MediaMessage)message).isAudioMessage())
            {
                unReadMessages.add(message);
                message.setIsRead(true);
                message.saveToDBNow(OrgPool.getInstance().getCurrentOrgID());
            }
        }

		return convertView;
    }
	
	private void displayMsg(int position, final ConversationMessage message, final ViewHolder baseHoldView, final Contact srcMember)
	{
        // Voice-call rows never take part in selection. For other rows the checkbox reflects
        // selectMessageMap, so a recycled row shows the right state for its current message.
        if (isSelectOpened && !(message instanceof VoiceUpdateMessage))
		{
			baseHoldView.itemCheckBox.setChecked(selectMessageMap.containsKey(message.getId()));
			baseHoldView.itemCheckBoxTrigger.setVisibility(View.VISIBLE);
			baseHoldView.itemCheckBoxTrigger.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					baseHoldView.itemCheckBox.setChecked(!baseHoldView.itemCheckBox.isChecked()); // 修改选中状态
					if (baseHoldView.itemCheckBox.isChecked())
					{
						selectMessageMap.put(message.getId(), message);
					}
					else
					{
						selectMessageMap.remove(message.getId());
					}
					
					listener.onSelectMessageClick();
				}
			});
		}
		else
		{
			baseHoldView.itemCheckBoxTrigger.setVisibility(View.GONE);
		}
		// The avatar opens member details, except on app-account messages and when the contact is
		// an AppAccount.
		if (srcMember != null)
		{
			ImageLoaderUtil.displayContactAvatar(srcMember, baseHoldView.itemPhotoAvatar, R.drawable.member_info_default_icon);
			if(!(message instanceof AppAccountChatMessage))
			{
				baseHoldView.itemPhotoAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (!(srcMember instanceof AppAccount))
						{
							goMemberDetailActivity(srcMember);
						}
					}
				});
			}
		} 
		else
		{
			ImageLoaderUtil.disPlay(null, baseHoldView.itemPhotoAvatar, R.drawable.member_info_default_icon);
		}
		// Shows or hides the timestamp above this row using the gap from the previous message.
		showItemDividerTime(position, message, baseHoldView.itemMsgTime);
		if (baseHoldView.isRight())
		{
			// The retry icon appears only for SEND_FAILED messages, and tapping it hands the
			// message back to the host to resend.
			baseHoldView.sendFailImageView.setVisibility(message.getMessageState() != ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal() ? View.GONE : View.VISIBLE);
			baseHoldView.sendFailImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.sendMsgAgain(message);
					}
				}
			});
			showSendState(message, baseHoldView.itemSendProgressBar, baseHoldView.sendFailImageView);
		}
		else
		{
			// Incoming rows show the sender's name only when the conversation peer is not a single
			// member, for example in a group, where several people can speak.
			if (curConversation != null && curConversation.getPeerContact() != null && curConversation.getPeerContact().getType() != Contact.CONTACT_TYPE.CONTACT_MEMBER && ownerId != message.getSrcId())
			{
				if(srcMember != null)
				{
					baseHoldView.itemUserName.setText(srcMember.getName());
				}
				baseHoldView.itemUserName.setVisibility(View.VISIBLE);
			}
			else
			{
				baseHoldView.itemUserName.setVisibility(View.GONE);
			}
		}

		// This dispatch mirrors the branches of getItemViewType, so each display method finds the
		// views its ViewHolder type looked up.
		if (message instanceof MediaMessage)
		{
			if(((MediaMessage) message).isImageMessage())
			{//显示图片;
				displayMsgMediaImage((MediaMessage) message, baseHoldView);
			}
			else if(((MediaMessage) message).isAudioMessage())
			{//显示语音
				displayMsgMediaAudio(position, (MediaMessage) message, baseHoldView);
			}
			else
			{//显示mediaMsg
				displayMsgMediaFile((MediaMessage) message, baseHoldView);
			}
		}
		else if ( message instanceof AppUpdateMessage )
		{
			if(((AppUpdateMessage) message).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Task)
			{
				displayMsgTask((AppUpdateMessage) message, baseHoldView);
			}
			else if(((AppUpdateMessage) message).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Email)
			{
				displayMsgEmail((AppUpdateMessage) message, baseHoldView);
			}
			else if(((AppUpdateMessage) message).getAppUpdateType() == AppUpdateMessage.AppUpdateType.File)
			{
				displayMsgFile((AppUpdateMessage) message, baseHoldView);
			}
			else
			{
				displayMsgTask((AppUpdateMessage) message, baseHoldView);
			}
		}
		else if ( message instanceof VoiceUpdateMessage )
		{
			displayMsgVoiceMessage((VoiceUpdateMessage)message, baseHoldView);
		}
		else if ( message instanceof AppAccountChatMessage )
		{
			displayMsgAppAccountMessage((AppAccountChatMessage) message, baseHoldView);
		}
		else if ( message instanceof AppAccountChatMessageV2 )
		{
			displayMsgAppAccountMessageV2((AppAccountChatMessageV2) message, baseHoldView);
		} 
		else
		{
			displayMsgText(message, baseHoldView);
		}
		
		if (baseHoldView.isLeft() && message instanceof MediaMessage
				&& ((MediaMessage) message).isAudioMessage())
		{
		}
	}

	private void displayMsgMediaImage(final MediaMessage mediaMessage, final ViewHolder baseHoldView)
	{
		// The checkbox shows whenever select mode is on.
		baseHoldView.itemCheckBox.setVisibility(isSelectOpened ? View.VISIBLE : View.GONE);
		// Sizes the image view from the message's stored width and height before loading, so the
		// row keeps its height while the image loads.
		setViewWidthAndHeight(mediaMessage, baseHoldView.itemImageView);
		if (baseHoldView.isRight())
		{
			setViewWidthAndHeight(mediaMessage, baseHoldView.itemUpLoadImage);
			// The upload overlay on own images shows only while the message id is negative, so it
			// stays up until the message has an id of zero or more.
			baseHoldView.itemUpLoadImage.setVisibility(mediaMessage.getId() >= 0 ? View.GONE : View.VISIBLE);
		}

		String fileUrl = mediaMessage.getUrl();
		// Prefers the local file named by getPrivacyData when it exists. A non-zero EXIF rotation
		// makes the loaded bitmap go through reviewPicRotate before it is shown; otherwise the
		// image is loaded from the message URL.
		if (CommonUtil.isValid(mediaMessage.getPrivacyData()) && FileUtil.isFileExist(mediaMessage.getPrivacyData()))
		{
			String filepath = "file://" + mediaMessage.getPrivacyData();
			int degree = BitmapUtil.getPicRotate(mediaMessage.getPrivacyData());
			if(degree != 0)
			{
				ImageLoaderUtil.disPlay(filepath, baseHoldView.itemImageView, R.drawable.session_details_picture,new ImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String imageUri, View view)
					{

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						BitmapUtil.getPicRotate(mediaMessage.getPrivacyData());
						baseHoldView.itemImageView.setImageBitmap(BitmapUtil.reviewPicRotate(loadedImage,mediaMessage.getPrivacyData()));
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{

					}
				});
			}
			else
			{
				ImageLoaderUtil.disPlay(filepath, baseHoldView.itemImageView, R.drawable.drawable_null);
			}
		} 
		else
		{
			ImageLoaderUtil.disPlay("" + fileUrl, baseHoldView.itemImageView, R.drawable.drawable_null);
		}
		
		// Long press offers forward, save and, for project-linked groups, more. A single tap opens
		// the viewer over every image message in the list.
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemChatImageLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onDoubleClick()
			{

			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				showMsgActionPopWindow(baseHoldView.itemChatImageLayout, e.getY(),mediaMessage, false, true, isNeedShowTaskBtn(), true);
			}

			@Override
			public void onSingleClick()
			{
				// The image list is rebuilt under the lock at tap time in list order, so the index
				// passed to the viewer matches the viewer's list.
				ArrayList<MediaMessage> imageMessages = new ArrayList<>();
				messageLock.lock();
				try
				{
					for (ConversationMessage message : conversationMessageList) {
						if (message != null && message instanceof MediaMessage
								&& ((MediaMessage) message).isImageMessage())
						{
							imageMessages.add((MediaMessage) message);
						}
					}
				}
				finally
				{
					messageLock.unlock();
				}
				int position = imageMessages.indexOf(mediaMessage);
				
				// The viewer receives the image list through a static setter rather than the
				// intent; only the conversation key and index go in extras.
				ShowImageActivity.setImageMsgList(imageMessages);
				Intent mIntent = new Intent(context, ShowImageActivity.class);
				mIntent.putExtra("extra_cvs_key", curConversation.getKey());
				mIntent.putExtra("extra_image_position", position);
				
				context.startActivity(mIntent);
			}
		});
	}

    private void displayMsgMediaAudio(final int position, final MediaMessage mediaMessage, final ViewHolder baseHoldView)
    {
		// Tags the duration label with its message. loadAudioItem's callbacks compare this tag to
		// know whether the row still shows the message they were started for.
		baseHoldView.itemAudioTime.setTag(mediaMessage);
		if (baseHoldView.isLeft())
		{
			baseHoldView.itemSendProgressBar.clearAnimation();
			baseHoldView.itemSendProgressBar.setVisibility(View.GONE);
		}
		// Clips with no length keep whatever bubble width and label the row had.
		if (mediaMessage != null && mediaMessage.getLength() > 0)
		{
			showAudioLength(mediaMessage, baseHoldView.itemTextContentLayout, baseHoldView.itemAudioTime);
		}
		
		// Download is skipped for failed sends and for messages already flagged as downloaded. An
		// own clip counts as downloaded when its local file exists, another sender's when the
		// MD5-named file exists; otherwise an async download starts.
		if (mediaMessage != null 
				&& mediaMessage.getMessageState() != ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal()
				&& !mediaMessage.isDownload())
		{
			String downloadFile = BfsDownloader.getMD5FileName(mediaMessage.getUrl(), FileSystem.getAudioPath() + mediaMessage.getName());
			String localFile = FileSystem.getAudioPath() + mediaMessage.getName();
			if (mediaMessage.getSrcId() == Owner.getInstance().getId() && FileUtil.isFileExist(localFile))
			{
				mediaMessage.setIsDownload(true);
			}
			else
			{
				if (FileUtil.isFileExist(downloadFile))
				{
					mediaMessage.setIsDownload(true);
				} 
				else
				{
					loadAudioItem(mediaMessage, baseHoldView.itemSendProgressBar, baseHoldView.itemTextContentLayout, baseHoldView.itemAudioTime);
				}
			}
		}

		final ImageView imageView = baseHoldView.itemAudioImage;
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTextContentLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onDoubleClick()
			{

			}

			// Long press on audio offers only revoke, so no popup opens unless the owner sent the
			// message as a member and it is in the NORMAL state.
			@Override
			public void onLongPress(MotionEvent e)
			{
				boolean isShowRevoke = false;
				if(mediaMessage.getMessageState() == ConversationMessage.ConversationMessageState.NORMAL.ordinal()
						&& mediaMessage.getSrcId() == Owner.getInstance().getId()
						&& mediaMessage.getSrcType() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())
				{
					isShowRevoke = true;
				}
				if (isShowRevoke)
				{
					showMsgActionPopWindow(baseHoldView.itemTextContentLayout, e.getY(),mediaMessage, false, false, false, false);
				}
			}

			@Override
			public void onSingleClick()
			{
				// The first tap on an unread incoming clip marks it read, saves it, fades the
				// unread dot over one second, and flushes the read queue at once instead of
				// waiting for the delayed task.
				if(baseHoldView.isLeft() && mediaMessage.getId() > 0 && !mediaMessage.getIsRead())
				{
					mediaMessage.setIsRead(true);
					mediaMessage.saveToDBNow(OrgPool.getInstance().getCurrentOrgID());
					ObjectAnimator.ofFloat(baseHoldView.itemUnreadMark, "alpha", 1.0f, 0.4f, 0f).setDuration(1000).start();
					unReadMessages.add(mediaMessage);
					markMsgRead();
				}
				playAudio(mediaMessage, imageView, position);
			}
		});

		// The unread dot is INVISIBLE rather than GONE, so the bubble keeps its place when the dot
		// hides.
		if(baseHoldView.isLeft())
		{
			baseHoldView.itemUnreadMark.setVisibility(mediaMessage.getIsRead() ? View.INVISIBLE : View.VISIBLE);
		}
    }

    private void displayMsgMediaFile(final MediaMessage mediaMessage, final ViewHolder baseHoldView)
    {
		// Hides the title, task text and tag strip that app-update rows in this shared layout use.
		baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
		baseHoldView.itemTaskContent.setVisibility(View.GONE);
		baseHoldView.itemChatFileTagLayout.setVisibility(View.GONE);
		baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_file_icon);
		
		baseHoldView.itemTaskIcon.setImageResource(FileIconUtil.getFileIconByMimeType(mediaMessage.getMimeType()));
		baseHoldView.itemChatEmailOrFileName.setText(mediaMessage.getName());
		// byteCountToDisplaySize rounds down to whole units, so 2500 bytes shows as "2 KB".
		baseHoldView.itemChatFileSize.setText(FileUtils.byteCountToDisplaySize(mediaMessage.getSize()));

		
		// A single tap opens the file preview when clickValid allows it; a long press offers
		// forward only.
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onSingleClick()
			{
				if (clickValid())
				{
					starFilePreViewActivity(mediaMessage);
                }
            }
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				showMsgActionPopWindow(baseHoldView.itemTaskLayout, e.getY(),mediaMessage, false, true, false, false);
			}
			
			@Override
			public void onDoubleClick()
			{

			}
		});
	}

    /**
     * Task rows hide the file name and size and show the update's subject under the task icon and
     * project tag.
     */
    private void displayMsgTask(final AppUpdateMessage appUpdateMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
		baseHoldView.itemChatEmailOrFileName.setVisibility(View.GONE);
		baseHoldView.itemChatFileSize.setVisibility(View.GONE);
		baseHoldView.itemTaskContent.setVisibility(View.VISIBLE);
		baseHoldView.itemTaskIcon.setImageResource(R.drawable.task_app_icon);
		baseHoldView.itemChatTagTitle.setText(R.string.more_project);
		baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_project_icon);
		baseHoldView.itemTaskContent.setText(appUpdateMessage.getSubject());

		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onSingleClick()
			{
				if (clickValid())
				{
                }
            }
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				showMsgActionPopWindow(baseHoldView.itemTaskLayout, e.getY(),appUpdateMessage, false, true, false, false);
			}
			
			@Override
			public void onDoubleClick()
			{

			}
		});

    }

    /**
     * Email rows show an empty body for a missing or invalid subject. The long press passes no
     * action flags, so the popup opens only when revoke applies.
     */
    private void displayMsgEmail(final AppUpdateMessage appUpdateMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
		baseHoldView.itemChatFileSize.setVisibility(View.GONE);
		baseHoldView.itemChatEmailOrFileName.setVisibility(View.GONE);
		baseHoldView.itemTaskContent.setVisibility(View.VISIBLE);
		baseHoldView.itemChatTagTitle.setText(R.string.more_email);
		baseHoldView.itemTaskIcon.setImageResource(R.drawable.session_more_mail);
		baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_mail_icon);
		
		if (CommonUtil.isValid(appUpdateMessage.getSubject()))
		{
			baseHoldView.itemTaskContent.setText(appUpdateMessage.getSubject());
		}
		else
		{
			baseHoldView.itemTaskContent.setText("");
		}

		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onSingleClick()
			{
				if (clickValid())
				{
                }
            }
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				showMsgActionPopWindow(baseHoldView.itemTaskLayout, e.getY(),appUpdateMessage, false, false, false, false);
			}
			
			@Override
			public void onDoubleClick()
			{

			}
		});
	}

    /**
     * Folder-share rows reuse the task layout with a folder icon and the subject as text. A long
     * press offers forward.
     */
    private void displayMsgFile(final AppUpdateMessage appUpdateMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
		baseHoldView.itemChatEmailOrFileName.setVisibility(View.GONE);
		baseHoldView.itemChatFileSize.setVisibility(View.GONE);
		baseHoldView.itemTaskContent.setVisibility(View.VISIBLE);
		baseHoldView.itemTaskIcon.setImageResource(R.drawable.see_folder_icon);
		baseHoldView.itemChatTagTitle.setText(R.string.more_file);
		baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_file_icon);
		baseHoldView.itemTaskContent.setText(appUpdateMessage.getSubject());
		
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onSingleClick()
			{
				if (clickValid())
				{
                }
            }
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				showMsgActionPopWindow(baseHoldView.itemTaskLayout, e.getY(),appUpdateMessage, false, true, false, false);
			}
			
			@Override
			public void onDoubleClick()
			{

			}
		});
	}

    /**
     * Voice-call rows never show the selection checkbox. The join button appears only for the
     * conference-started type.
     */
    private void displayMsgVoiceMessage(final VoiceUpdateMessage chatMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemCheckBox.setVisibility(View.GONE);
		baseHoldView.itemTextContent.setText(chatMessage.getMessageContent());
		if(chatMessage.getVoiceMessageType() == VoiceUpdateMessage.TYPE_CONFERENCE_STARTED)
        {
            baseHoldView.itemAudioJoinBtn.setVisibility(View.VISIBLE);
            baseHoldView.itemAudioJoinBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(CommonUtil.clickValid())
                            {
                            }
                        }
                    }
            );
            
        }
        else
        {
			baseHoldView.itemAudioJoinBtn.setVisibility(View.GONE);
        }
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTextContentLayout,
				new GestureUtil.OnDoubleAndSingleClickListener()
				{
					@Override
					public void onDoubleClick()
					{
						
					}
					
					@Override
					public void onSingleClick()
					{
					}
				});
	}

    /**
     * Rendering and the detail screen are delegated to the AppAccountMsgBaseView in the row. A tap
     * passes the message's JSON body to it, and any exception there is logged rather than thrown.
     */
    private void displayMsgAppAccountMessage(final AppAccountChatMessage chatMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemCheckBox.setVisibility(isSelectOpened ? View.VISIBLE : View.GONE);
		baseHoldView.appAccountMsgLayout.updateView(chatMessage);
		
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.appAccountWholeLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onDoubleClick() {}
			
			@Override
			public void onSingleClick()
			{
				try
				{
					if(chatMessage != null && chatMessage.getMsgBodyJson() != null)
					{
						JSONObject msgBody = chatMessage.getMsgBodyJson();
						if(baseHoldView.appAccountMsgLayout != null && msgBody != null)
						{
                            baseHoldView.appAccountMsgLayout.gotoDetail(msgBody);
						}
					}
				}
				catch (Exception ex)
				{
					Logger.logException(ex);
				}
			}
			
			@Override
			public void onLongPress(final MotionEvent e)
			{
				// Copy appears only when the message allows it; forward always appears.
				showMsgActionPopWindow(baseHoldView.appAccountWholeLayout, e.getY(),chatMessage, chatMessage.isCanCopy(), true, isNeedShowTaskBtn(), false);
			}
		});
		
	}

    /**
     * Works like displayMsgAppAccountMessage for the V2 message class, including copy depending on
     * isCanCopy and forward always shown.
     */
    private void displayMsgAppAccountMessageV2(final AppAccountChatMessageV2 chatMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemCheckBox.setVisibility(isSelectOpened ? View.VISIBLE : View.GONE);
		baseHoldView.appAccountMsgLayout.updateView(chatMessage);

		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.appAccountWholeLayout, new GestureUtil.OnDoubleAndSingleClickListener()
		{
			@Override
			public void onDoubleClick() {}

			@Override
			public void onSingleClick()
			{
				try
				{
					if(chatMessage != null && chatMessage.getMsgBodyJson() != null)
					{
						JSONObject msgBody = chatMessage.getMsgBodyJson();
						if(baseHoldView.appAccountMsgLayout != null && msgBody != null)
						{
							baseHoldView.appAccountMsgLayout.gotoDetail(msgBody);
						}
					}
				}
				catch (Exception ex)
				{
					Logger.logException(ex);
				}
			}

			@Override
			public void onLongPress(final MotionEvent e)
			{
				showMsgActionPopWindow(baseHoldView.appAccountWholeLayout, e.getY(),chatMessage, chatMessage.isCanCopy(), true, isNeedShowTaskBtn(), false);
			}
		});

    }

    private void displayMsgText(final ConversationMessage chatMessage, final ViewHolder baseHoldView)
    {
		baseHoldView.itemCheckBox.setVisibility(isSelectOpened ? View.VISIBLE : View.GONE);
		// Converts emoji codes in the content to image spans before web URLs are turned into
		// links.
		SpannableString spannableString = EmotionUtil.getInstance().getExpressionString(context, chatMessage.getContentForConversation());

        baseHoldView.itemTextContent.setAutoLinkMask(Linkify.WEB_URLS);
		baseHoldView.itemTextContent.setText(spannableString);
        // The movement method records the link under the touch and returns false. Handling the
        // touch is left to the gesture helper, whose single tap then opens clickSpan.
        baseHoldView.itemTextContent.setMovementMethod(new LinkMovementMethod()
        {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
            {
                // Maps the touch into layout coordinates. For example, a touch at x = 40 in a view
                // with 16 px left padding and no scroll becomes x = 24, and the line and character
                // offset there are looked up.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                
                x += widget.getScrollX();
                y += widget.getScrollY();
                
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                
                // An empty result resets clickSpan, so tapping plain text after a link does not
                // reopen that link.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0)
                {
                    clickSpan = link[0];
                }
                else
                {
                    clickSpan = null;
                }
                
                return false;
            }
        });
		
		GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTextContentLayout,
				new GestureUtil.OnDoubleAndSingleClickListener()
				{
					@Override
					public void onDoubleClick()
					{
						
					}
					
					@Override
					public void onSingleClick()
					{
						if (clickSpan != null)
						{
							// Links open in the in-app web activity with the span's URL as the
							// "URL" extra.
							Intent it = new Intent(context, ThirdPartyWebActivity.class);
							it.putExtra("URL", clickSpan.getURL());
							context.startActivity(it);
						}
					}
					
					@Override
					public void onLongPress(MotionEvent e)
					{
						
						showMsgActionPopWindow(baseHoldView.itemTextContentLayout, e.getY(),chatMessage, true, true, isNeedShowTaskBtn(), false);
					}
				});
	}
	
	/**
	 * Each change of select mode clears the selection and rebinds every row so checkboxes appear
	 * or disappear.
	 */
	public void setSelectOpened(boolean isSelectOpened)
	{
		this.isSelectOpened = isSelectOpened;
		selectMessageMap.clear();
		notifyDataSetChanged();
	}

	private void displayMsgTip(int position, ConversationMessage message, ViewHolder holdViewTip)
    {
		messageLock.lock();
        try
        {
            // The top divider is hidden when the previous row is also a tip kind, so consecutive
            // notices read as one block. The first row always shows it.
            if (position > 0
                    && position - 1 < conversationMessageList.size() && (
                    conversationMessageList.get(position - 1) instanceof DepartmentMemberLeftMessage
                        || conversationMessageList.get(position - 1) instanceof GroupMemberLeftMessage
						|| conversationMessageList.get(position - 1)instanceof GroupDisbandedMessage
						|| conversationMessageList.get(position - 1) instanceof DepartmentDisBandedMessage
                    || conversationMessageList.get(position - 1).getIsRevoked()
            ))
            {
				holdViewTip.itemTipDivider.setVisibility(View.GONE);
            }
            else
            {
				holdViewTip.itemTipDivider.setVisibility(View.VISIBLE);
            }
        }
        finally
        {
            messageLock.unlock();
        }
		
		// A revoked message says the owner revoked it when the owner sent it as a member.
		// Otherwise the member's name is joined to the revoke text, or the text is empty when the
		// member is not in MemberPool.
		if (message.getIsRevoked())
		{
			if (message.getSrcId() == Owner.getInstance().getId() && message.getSrcType() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())
			{
				holdViewTip.itemTip.setText(R.string.chat_message_revoke_by_owner);
			}
			else
			{
				Member member = MemberPool.getInstance().getMemberByID(message.getSrcId());
				if (context != null && member != null)
				{
					holdViewTip.itemTip.setText(member.getName() + context.getString(R.string.chat_message_revoke_by_other));
				}
				else
				{
					holdViewTip.itemTip.setText("");
				}
			}
		}
		else
		{
			holdViewTip.itemTip.setText(message.getContentForConversation());
		}
	}

    /**
     * A missing or zero width or height falls back to DisplayUtil's maximum, and the pair is
     * scaled by DisplayUtil. The layout params are changed in place and apply at the view's next
     * layout pass.
     */
    private void setViewWidthAndHeight(MediaMessage mediaMessage, View imageView)
    {
        float original_W = mediaMessage.getWidth();
        float original_H = mediaMessage.getHeight();
		Logger.i(TAG, "original_W: " + original_W + " original_H: " + original_H);
        if (original_H <= 0)
        {
            original_H = DisplayUtil.MAX_H;
        }

        if (original_W <= 0)
        {
            original_W = DisplayUtil.MAX_W;
        }

        int[] imageWidthAndHeight = DisplayUtil.getImageViewWidthAndHeight(original_W, original_H);

        imageView.getLayoutParams().width = imageWidthAndHeight[0];
        imageView.getLayoutParams().height = imageWidthAndHeight[1];
    }

    /**
     * Plays the downloaded MD5-named file when present, otherwise the owner's own recorded file,
     * and returns quietly when neither exists. The proximity sensor is registered for the duration
     * of playback.
     */
    private void playAudio(MediaMessage message, final ImageView itemAnimation, int position) 
    {
        String downloadFile = BfsDownloader.getMD5FileName(message.getUrl(), FileSystem.getAudioPath() + message.getName());
        String selfFile = FileSystem.getAudioPath() + message.getName();
    	String audioFile;
        try
        {
			if (FileUtil.isFileExist(downloadFile))
			{
				audioFile = downloadFile;
			}
			else
			{
				audioFile = selfFile;
			}

			if (!FileUtil.isFileExist(audioFile))
			{
				return;
			}

            if(chatPresenter != null)
            {
                chatPresenter.registerSensor();
            }
			showAudioPlayIcon(message, itemAnimation, position);

            // A second tap on the row that is playing stops it: the player is reset, the position
            // cleared and the sensor released. showAudioPlayIcon has already shown the still icon
            // for this case.
            if (lastAudioPosition == position && mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.reset();
                lastAudioPosition = -1;
                if(chatPresenter != null)
                {
                    chatPresenter.unRegisterSensor();
                }
                return;
            }

			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			
            // prepare runs synchronously on the calling thread before start. Every new clip reuses
            // the same player after reset, so only one clip plays at a time.
            lastAudioPosition = position;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // When playback ends, the row's still icon comes back and the sensor is released. This
            // uses the voiceIconId current at completion.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    lastAudioPosition = -1;
                    mediaPlayer.reset();
                    itemAnimation.setImageResource(voiceIconId);
                    if(chatPresenter != null)
                    {
                        chatPresenter.unRegisterSensor();
                    }
                }
            });
        } catch (IOException e) {
            // A file that cannot be opened or prepared leaves the row idle with its still icon and
            // the sensor released.
            Logger.logException(e);
            lastAudioPosition = -1;
            itemAnimation.setImageResource(voiceIconId);
            if(chatPresenter != null)
            {
                chatPresenter.unRegisterSensor();
            }
        }
    }
    
	private void showSendState(ConversationMessage message, ImageView progressBar, ImageView imageView)
	{
		// A message still marked IS_SENDING but created before the SDK's recorded start time is
		// treated as failed. It is saved that way and shows the retry icon instead of a spinner.
		if (message.getMessageState() == ConversationMessage.ConversationMessageState.IS_SENDING.ordinal()) {
            if(message.getCreateAt() < StarfishSDKApplication.getStartTime())
            {
                message.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());
                message.saveToDBNow(OrgPool.getInstance().getCurrentOrgID());
                imageView.setVisibility(View.VISIBLE);
                progressBar.clearAnimation();
				progressBar.setVisibility(View.GONE);
            }
            else
            {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(loadingAnim);
            }
        } else {
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);
        }
	}

    private void showItemDividerTime(int position, ConversationMessage message, TextView itemTime)
    {
        messageLock.lock();
        try
        {
            // createAt is in seconds and is scaled to milliseconds. Worked example: previous
            // message at 1000 and this one at 1400 gives 400000 ms, more than 300000, so the time
            // shows; at 1200 it is 200000 and hidden unless this is keepPosition.
            if (position == 0 || (message.getCreateAt() * 1000L - conversationMessageList.get(position - 1).getCreateAt() * 1000L) > TIME_INTERVAL_TIME)
            {
                itemTime.setVisibility(View.VISIBLE);
                itemTime.setText(CommonUtil.getTimeFormatString(new Date(message.getCreateAt() * 1000L)));
            }
            else
            {
                if (position == keepPosition)
                {
                    itemTime.setVisibility(View.VISIBLE);
                    itemTime.setText(CommonUtil.getTimeFormatString(new Date(message.getCreateAt() * 1000L)));
                }
                else
                {
                    itemTime.setVisibility(View.GONE);
                }
            }
        }
        finally
        {
            messageLock.unlock();
        }
    }

    private void loadAudioItem(final MediaMessage message, final ImageView progressBar, final LinearLayout animationLayout, final TextView itemAudioLong)
    {
        // The callbacks update the views passed in while they still show this message. On success
        // the message is marked downloaded, so later binds skip the file check.
        final String filename = FileSystem.getAudioPath() + message.getName();
        DownLoadManager.getInstance().asyncLoadingAudioFile(message, new DownLoadManager.OnLoaderListener()
        {
            @Override
            public void onStartLoader()
            {
                // If the row now shows another message, the callback leaves the views alone.
                if (itemAudioLong.getTag() != message)
                {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(loadingAnim);
                showAudioLength(message, animationLayout, itemAudioLong);
            }

            @Override
            public void onSuccess()
            {
                if (itemAudioLong.getTag() != message)
                {
                    message.setIsDownload(true);
                    return;
                }
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                Logger.i(TAG, filename);
                showAudioLength(message, animationLayout, itemAudioLong);
                message.setIsDownload(true);
            }

            @Override
            public void onFailure()
            {
                if (itemAudioLong.getTag() != message)
                {
                    return;
                }
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressUpdated(double pencent)
            {

            }

            @Override
            public void onImageLoader(Bitmap bitmap)
            {

            }
        });
    }

    private void showAudioLength(MediaMessage message, LinearLayout audioContentLayout, TextView itemAudioTime)
	{
		// Lengths below 1 are shown as 1. Up to 2 seconds uses minLength. Each extra second adds
		// dividerLength, capped at layoutLength; for example 5 seconds gives minLength + 3 ×
		// dividerLength.
		int time = message.getLength();
		int timeBeUsing = time > 1 ? time : 1;
		itemAudioTime.setText(timeBeUsing + "”");
		if (timeBeUsing <= 2)
		{
			audioContentLayout.getLayoutParams().width = minLength;
		} 
		else if ( ( (timeBeUsing - 2) * dividerLength + minLength) > layoutLength)
		{
			audioContentLayout.getLayoutParams().width = layoutLength;
		}
		else
		{
			audioContentLayout.getLayoutParams().width = (timeBeUsing - 2) * dividerLength + minLength;
		}
	}
	
	/**
	 * Chooses the still icon and animation by side. The previous playing row gets its still icon
	 * back. This row shows the still icon if it is the one playing (about to stop), otherwise it
	 * starts the animation, and it is remembered for the next call.
	 */
	private void showAudioPlayIcon(MediaMessage message, ImageView itemAnimation, int position)
    {
    	int voice_animation_id;
    	if (ownerId == message.getSrcId()) 
    	{
			voiceIconId = R.drawable.self_dialogue_voice_icon;
			voice_animation_id = R.drawable.voice_animation_right;
		} 
    	else
    	{
    		voiceIconId = R.drawable.other_dialogue_voice_icon;
    		voice_animation_id = R.drawable.voice_animation_left;
		}
    	
		if (audioAnimImageView != null && oldVoiceIconId != -1)
		{
			audioAnimImageView.setImageResource(oldVoiceIconId);
		}
		
        itemAnimation.setImageResource(lastAudioPosition == position ? voiceIconId : voice_animation_id);
        if (itemAnimation.getDrawable() instanceof AnimationDrawable)
        {
            ((AnimationDrawable) itemAnimation.getDrawable()).start();
        }

        oldVoiceIconId = voiceIconId;
        audioAnimImageView = itemAnimation;
	}
    
    /**
     * Releases the player and drops it so the next playAudio creates a new one, and releases the
     * proximity sensor.
     */
    public void releaseMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(chatPresenter != null)
        {
            chatPresenter.unRegisterSensor();
        }
    }

    /**
     * Synchronized so a delayed flush and a tap-triggered flush cannot interleave. Queued ids are
     * joined with commas, e.g. 12 and 15 become "12,15" in HashSet order, and the queue is cleared
     * before the request. On failure each id is stored as an UnreadMessage row. The pending flag
     * is cleared only when the queue was non-empty.
     */
    private synchronized void markMsgRead()
    {
        if(CommonUtil.isValid(unReadMessages))
        {
            StringBuilder msgBuilder = new StringBuilder("");
            boolean isFirst = true;
            for(ConversationMessage conversationMsg : unReadMessages)
            {
                if(isFirst)
                {
                    isFirst = false;
                    msgBuilder.append(conversationMsg.getId());
                }
                else
                {
                    msgBuilder.append(",").append(conversationMsg.getId());
                }
            }
            unReadMessages.clear();

            final String msgIds = msgBuilder.toString();
            Logger.i(TAG, "mark read msgId: " + msgIds);

            if(CommonUtil.isValid(msgIds))
            {
                MessageManager.markReadConversationMessage(OrgPool.getInstance().getCurrentOrgID(), msgIds,new AsyncCallback()
                {
                    @Override
                    public void onFailure(int errorCode)
                    {
                        DaoSession daoSession = DatabaseManager.getUserOrgSession();
                        if(daoSession != null)
                        {
                            UnreadMessageDao unreadMessageDao = daoSession.getUnreadMessageDao();
                            long ownerID = Owner.getInstance().getId();
                            ArrayList<Long> msgIDs = StringUtils.getLongArrayFromSplit(msgIds, ",");
                            for(long msgId : msgIDs)
                            {
                                UnreadMessage msg = new UnreadMessage(msgId, ownerID);
                                if(unreadMessageDao != null)
                                {
                                    unreadMessageDao.insertOrReplace(msg);
                                }
                            }
                        }
                    }
                });
                if (curConversation != null)
                {
                    // Refreshes the current conversation on the server after the mark-read request
                    // is sent, without waiting for its result.
                    ConversationManager.updateConversation(OrgPool.getInstance().getCurrentOrgID(),curConversation.getKey(),null);
                }
            }
            hasPendingMarkUnReadTask = false;
        }
    }


    /**
     * Opens member details for the given contact, with its id and org and a flag that it came from
     * chat.
     */
    public void goMemberDetailActivity(Contact contact)
    {
        Intent mIntent = new Intent(context, MemberDetailActivity.class);
        mIntent.putExtra("extra_contact_id", contact.getId());
        mIntent.putExtra("extra_org_id", contact.getOrgId());
		mIntent.putExtra("is_from_chat",true);
        context.startActivity(mIntent);
    }

	/**
	 * True only for group conversations whose DiscussionGroup is tied to a project (id above 0).
	 * curConversation and its peer must be non-null, and a group-type peer must be a
	 * DiscussionGroup.
	 */
	private boolean isNeedShowTaskBtn()
	{
		return Contact.CONTACT_TYPE.CONTACT_GROUP == curConversation.getPeerContact().getType() && ((DiscussionGroup)curConversation.getPeerContact()).getRelatedProjectId() > 0;
	}

	private void showMsgActionPopWindow(View parent, float y,final ConversationMessage msg, boolean isShowCopy, boolean isShowTran, boolean isShowMore, boolean isShowSave)
    {
		boolean isShowRevoke = false;
        // Revoke is offered only for messages in the NORMAL state that the owner sent as a member,
        // in addition to the caller's flags.
        if(msg.getMessageState() == ConversationMessage.ConversationMessageState.NORMAL.ordinal()
                && msg.getSrcId() == Owner.getInstance().getId()
				&& msg.getSrcType() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())
        {
            isShowRevoke = true;
        }
        // Save alone does not open the popup; the popup needs at least one of copy, forward, more
        // or revoke.
        if(isShowCopy || isShowTran || isShowMore || isShowRevoke)
		{
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.message_popup_windows, null);
			
			Button copyBtn = (Button) view.findViewById(R.id.copy);
			Button transmitBtn = (Button) view.findViewById(R.id.transmit);
			Button moreBtn = (Button) view.findViewById(R.id.more);
			Button saveBtn = (Button) view.findViewById(R.id.save);
			Button revokeBtn = (Button) view.findViewById(R.id.revoke);

			Button leftBtn;
			// The left button is the first visible one in copy, forward, more, save, revoke order,
			// and the right button is the last. For example, copy plus revoke puts copy left and
			// revoke right; with one button, both are the same and it gets the single background.
			if (isShowCopy)
			{
				leftBtn = copyBtn;
			}
			else if (isShowTran)
			{
				leftBtn = transmitBtn;
			}
			else if (isShowMore)
			{
				leftBtn = moreBtn;
			}
			else if (isShowSave)
			{
				leftBtn = saveBtn;
			}
			else
			{
				leftBtn = revokeBtn;
			}

			Button rightBtn;
            if (isShowRevoke)
            {
                    rightBtn = revokeBtn;
            }
			else if (isShowSave)
			{
				rightBtn = saveBtn;
			}
			else if (isShowMore)
			{
				rightBtn = moreBtn;
			}
			else if (isShowTran)
			{
				rightBtn = transmitBtn;
			}
			else
			{
				rightBtn = copyBtn;
			}

			if(leftBtn == rightBtn)
            {
                leftBtn.setBackgroundResource(R.drawable.selector_popup_window_single);
            }
            else
            {
                leftBtn.setBackgroundResource(R.drawable.selector_popup_window_left);
                rightBtn.setBackgroundResource(R.drawable.selector_popup_window_right);
            }
			View firstLine = view.findViewById(R.id.first_line);
			View secondLine = view.findViewById(R.id.second_line);
			View thirdLine = view.findViewById(R.id.third_line);
            View fourthLine = view.findViewById(R.id.fourth_line);

			copyBtn.setVisibility(isShowCopy ? View.VISIBLE : View.GONE);
			transmitBtn.setVisibility(isShowTran ? View.VISIBLE : View.GONE);
			moreBtn.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
			saveBtn.setVisibility(isShowSave ? View.VISIBLE : View.GONE);
            revokeBtn.setVisibility(isShowRevoke ? View.VISIBLE : View.GONE);

			// The popup is given 69 dp per visible button. Three buttons give 207 dp, which is
			// converted to pixels and used only to centre the popup over the row.
			int btnCount = (isShowCopy ? 1 : 0) + (isShowMore ? 1 : 0) + (isShowTran ? 1 : 0) + (isShowSave ? 1 : 0) + (isShowRevoke ? 1 : 0);
			int width = DisplayUtil.dip2px(context, btnCount * 69);

			// Each separator line goes with one button's visibility. All of them hide when a
			// single button shows.
			firstLine.setVisibility(isShowCopy ? View.VISIBLE : View.GONE);
			secondLine.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
			thirdLine.setVisibility(isShowSave ? View.VISIBLE : View.GONE);
            fourthLine.setVisibility(isShowRevoke ? View.VISIBLE : View.GONE);
            if(1 == btnCount)
            {
                firstLine.setVisibility(View.GONE);
				secondLine.setVisibility(View.GONE);
				thirdLine.setVisibility(View.GONE);
                fourthLine.setVisibility(View.GONE);
            }
			
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置下面两个弹出的窗口会消失
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.update();
			
			// App-account messages copy their dedicated copy content; other messages copy their
			// conversation text, with emoji converted to spans first.
			copyBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					if (msg instanceof AppAccountChatMessage) {
						cm.setPrimaryClip(ClipData.newPlainText("已复制到剪切板", EmotionUtil.getInstance().getExpressionString(context, ((AppAccountChatMessage)msg).getCopyContent())));
					} else {
						cm.setPrimaryClip(ClipData.newPlainText("已复制到剪切板", EmotionUtil.getInstance().getExpressionString(context, msg.getContentForConversation())));
					}
				}
			});
			// Forwarding passes the conversation key and message id to contact selection rather
			// than the message itself.
			transmitBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ChooseContactActivity.class);
					intent.putExtra("conversation_key", curConversation.getKey());
					intent.putExtra("message_id", msg.getId());
					context.startActivity(intent);
					popupWindow.dismiss();
				}
			});

			// More switches the list into select mode, which clears any selection, before telling
			// the host to open the send-task flow.
			moreBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setSelectOpened(true);
					popupWindow.dismiss();
					listener.onOpenSendTaskClick();
				}
			});

			// Only image rows pass isShowSave, so the cast to MediaMessage holds there. The file
			// name joins org id, conversation key and message id; the remote URL is used unless it
			// is empty, then the local file URI.
			saveBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String destPath = FileSystem.getGalleryPath() + "gallery_" + OrgPool.getInstance().getCurrentOrgID() + "_" + curConversation.getKey() + "_" + msg.getId() + ".png";
					MediaMessage mediaMessage = (MediaMessage) msg;
					String fileUrl = mediaMessage.getUrl();
					if (!fileUrl.equals(""))
					{
						fileUrl = "" + fileUrl;
					}
					else
					{
						fileUrl = "file://" + mediaMessage.getPrivacyData();
					}
					ImageUtil.saveImageToGallery((Activity)context, fileUrl, destPath);
				}
			});

            // Revoking shows a loading dialog and asks the server to delete the message. A
            // time-out error gets a one-button dialog on the UI thread, and other errors a toast.
            // Success marks the message revoked and rebinds, so the row turns into a tip, and
            // onFinish closes the loader.
            revokeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupWindow.dismiss();
					if (context != null)
					{
						DialogUtil.showLoadingDialog(context, R.string.chat_delete_message_waiting);
					}
					MessageManager.deleteMessage(OrgPool.getInstance().getCurrentOrgID(),
							Owner.getInstance().getId(), msg.getId(), new AsyncCallback()
					{
						@Override
						public void onFailure(int errorCode)
						{
							if(errorCode != ErrorConfig.ErrorMessage.EC_REVOKE_MESSAGE_TIME_OUT.getErrorCode())
							{
								ToastUtil.showToast(errorCode);
							}
							else
							{
								UiThreadUtil.post(new Runnable()
								{
									@Override
									public void run()
									{
										if(context != null)
										{
											CommonDialog dialog = new CommonDialog(context, R.layout.update_dialog_body, new CommonDialog.IDialogClickCallBack()
											{
												@Override
												public void onRightClick(Dialog dialog)
												{

												}

												@Override
												public void onLeftClick(Dialog dialog)
												{
													dialog.dismiss();
												}
											});

											dialog.setTitle(R.string.TIP);
											dialog.singleBtnMode();
											dialog.setLeftBtnText(context.getString(R.string.alert_dlg_determine));
											TextView textView = (TextView) dialog.findViewById(R.id.update_dialog_body_text);
											textView.setText(ErrorConfig.ErrorMessage.EC_REVOKE_MESSAGE_TIME_OUT.getErrorString());
											dialog.setCancelable(false);
											dialog.show();
										}
									}
								});
							}
						}

						@Override
						public void onSuccess(String strJsonData)
						{
							UiThreadUtil.post(new Runnable()
							{
								@Override
								public void run()
								{
									msg.setIsRevoked(true);
									ChatMessagesAdapter.this.notifyDataSetChanged();
								}
							});
						}

						@Override
						public void onFinish()
						{
							if (context != null)
							{
								UiThreadUtil.post(new Runnable()
								{
									@Override
									public void run()
									{
										DialogUtil.dismissLoadingDialog();
									}
								});
							}
						}
					});
                }
            });
			
            int[] locations = new int[2];
            parent.getLocationOnScreen(locations);
            // Centres the popup horizontally: a 600 px row with a 414 px popup gives an x offset
            // of 93. Vertically it sits above the row by the row's height plus 45 dp, moved down
            // by the touch y minus 50.
            popupWindow.showAsDropDown(parent, (parent.getWidth() - width )>> 1, -parent.getHeight()- DisplayUtil.dip2px(context,45f)+(int)(y-50f));
		}
	}
	
	/**
	 * Builds the preview activity's FileBody from the message's URL, name, MIME type, file id and
	 * size.
	 */
	private void starFilePreViewActivity(MediaMessage mediaMessage)
    {
    	FileBody fileBody = new FileBody();
    	fileBody.url = mediaMessage.getUrl();
    	fileBody.name = mediaMessage.getName();
    	fileBody.mimeType = mediaMessage.getMimeType();
		fileBody.fileId = mediaMessage.getFileId();
		fileBody.size = mediaMessage.getSize();
    	
    	Intent intent = new Intent(context, FilePreviewActivity.class);
        intent.putExtra("extra_file_body", fileBody);
        context.startActivity(intent);
	}

    /**
     * Progress values outside 0 to 100 are ignored. The message's position is found by id under
     * the lock, and the row last bound there has its upload label set to "n%", or hidden when
     * isEnd is true. Rows without an upload label are skipped by the null check.
     */
    public void showImageUpProgress(long num, long id, boolean isEnd)
    {
        if(num >= 0 && num <= 100)
        {
            messageLock.lock();
            try
            {
                if (CommonUtil.isValid(conversationMessageList))
                {
                    int position = 0;
                    for(Message message : conversationMessageList)
                    {
                        if(message.getId() == id)
                        {
                            break;
                        }
                        position++;
                    }
                    if (CommonUtil.isValid(viewHashMap) && viewHashMap.containsKey(position))
                    {
                        View view = viewHashMap.get(position);
                        if (view != null)
                        {
                            ViewHolder holdViewRight = (ViewHolder) view.getTag();
                            if (holdViewRight != null && holdViewRight.itemUpLoadImage != null)
                            {
                                if (isEnd)
                                {
                                    holdViewRight.itemUpLoadImage.setVisibility(View.GONE);
                                }
                                else
                                {
                                    holdViewRight.itemUpLoadImage.setVisibility(View.VISIBLE);
                                    holdViewRight.itemUpLoadImage.setText(num + "%");
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                messageLock.unlock();
            }
        }
    }

    /**
     * Returns the live map, so callers see later selection changes and their own edits change the
     * adapter's selection.
     */
    public HashMap<Long, ConversationMessage> getSelectMessageMap()
	{
		return selectMessageMap;
	}

	public void clearSelectMessageMap()
	{
		selectMessageMap.clear();
	}
	
	/**
	 * Caches the child views of one inflated layout. type records which layout the holder was
	 * built for; typeMatch compares it, and it decides left or right. Fields that a layout does
	 * not use stay null.
	 */
	private static class ViewHolder
	{
		public int type;

		TextView itemUserName;
		TextView itemMsgTime;

		ImageView sendFailImageView;
		ImageView itemUnreadMark;
		TextView unreadCountTextView;
		CircleImageView itemPhotoAvatar;
		CheckBox itemCheckBox;
		View itemCheckBoxTrigger;

		TextView itemTip;
		View itemTipDivider;

		// 文本类型
		LinearLayout itemTextContentLayout;
		TextView itemTextContent;

		// 图片类型
		RelativeLayout itemChatImageLayout;
		ImageView itemImageView;
		TextView itemUpLoadImage;
		ImageView itemSendProgressBar;

		// 音频类型itemAudioJoinBtn
		TextView itemAudioTime;
		ImageView itemAudioImage;
		TextView itemAudioJoinBtn;
		
		//Task类型
		LinearLayout itemTaskLayout;
		ImageView itemTaskIcon;
		TextView itemChatEmailOrFileName;
		TextView itemChatEmailOrgFileTitle;
		TextView itemTaskContent;
		TextView itemChatFileSize;
		TextView itemChatTagTitle;
		ImageView itemChatTagIcon;
		View itemChatFileTagLayout;
		
		AppAccountMsgBaseView appAccountMsgLayout;
		View appAccountWholeLayout;

		public ViewHolder(int type, View convertView)
		{
			this.type = type;
			switch (type)
			{
				case MSG_TYPE_TIP:
					itemTip = (TextView) convertView.findViewById(R.id.chat_item_tip_tv);
					itemTipDivider = convertView.findViewById(R.id.chat_tip_divider_top);
					break;
				case MSG_TYPE_LEFT_TEXT:
				case MSG_TYPE_RIGHT_TEXT:
					itemTextContentLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_text_content_layout);
					itemTextContent = (TextView) convertView.findViewById(R.id.chat_item_content);
					break;
				case MSG_TYPE_LEFT_MEDIA_IMAGE:
				case MSG_TYPE_RIGHT_MEDIA_IMAGE:
					itemChatImageLayout = (RelativeLayout) convertView.findViewById(R.id.chat_item_image_layout);
					itemImageView = (ImageView) convertView.findViewById(R.id.chat_item_content_image);
					if (type == MSG_TYPE_RIGHT_MEDIA_IMAGE)
					{
						itemUpLoadImage = (TextView) convertView.findViewById(R.id.loading_progress);
					}
					break;
				case MSG_TYPE_LEFT_MEDIA_AUDIO:
				case MSG_TYPE_RIGHT_MEDIA_AUDIO:
					itemSendProgressBar = (ImageView) convertView.findViewById(R.id.chat_item_send_progress);
					itemTextContentLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_text_content_layout);
					itemAudioTime = (TextView) convertView.findViewById(R.id.chat_item_audio_time);
					itemAudioImage = (ImageView) convertView.findViewById(R.id.chat_item_audio_image);
					break;
				case MSG_TYPE_LEFT_MEDIA_FILE:
				case MSG_TYPE_LEFT_FILE:
				case MSG_TYPE_LEFT_TASK:
				case MSG_TYPE_LEFT_EMAIL:
				case MSG_TYPE_RIGHT_MEDIA_FILE:
				case MSG_TYPE_RIGHT_FILE:
				case MSG_TYPE_RIGHT_TASK:
				case MSG_TYPE_RIGHT_EMAIL:
					itemTaskLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_task_layout);
					itemTaskIcon = (ImageView) convertView.findViewById(R.id.chat_item_task_image);
					itemChatEmailOrFileName = (TextView) convertView.findViewById(R.id.chat_item_email_or_file_name);
					itemChatEmailOrgFileTitle = (TextView) convertView.findViewById(R.id.chat_item_file_email_title);
					itemTaskContent = (TextView) convertView.findViewById(R.id.chat_item_task_content);
					itemChatFileSize = (TextView) convertView.findViewById(R.id.chat_item_file_size);
					itemChatTagTitle = (TextView) convertView.findViewById(R.id.chat_item_tag_title);
					itemChatTagIcon = (ImageView) convertView.findViewById(R.id.chat_item_tag_icon);
					itemChatFileTagLayout = convertView.findViewById(R.id.chat_item_file_tag_layout);
					break;
				case MSG_TYPE_LEFT_VOICE_CALL:
				case MSG_TYPE_RIGHT_VOICE_CALL:
					itemTextContentLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_text_content_layout);
					itemTextContent = (TextView) convertView.findViewById(R.id.chat_item_content);
					itemAudioJoinBtn = (TextView) convertView.findViewById(R.id.begin_button);
					break;
				case MSG_TYPE_LEFT_APP_ACCOUNT1:
				case MSG_TYPE_LEFT_APP_ACCOUNT2:
				case MSG_TYPE_LEFT_APP_ACCOUNT3:
				case MSG_TYPE_RIGHT_APP_ACCOUNT1:
				case MSG_TYPE_RIGHT_APP_ACCOUNT2:
				case MSG_TYPE_RIGHT_APP_ACCOUNT3:
					// initView runs once per inflated row, before the whole-row view is looked up
					// inside it.
					appAccountMsgLayout = (AppAccountMsgBaseView) convertView.findViewById(R.id.app_account_msg_layout);
					appAccountMsgLayout.initView();
					appAccountWholeLayout = appAccountMsgLayout.findViewById(R.id.whole_layout);
					break;
			}

			// Every non-tip layout must contain the time, avatar and checkbox views. The checkbox
			// starts hidden, and display methods show it in select mode.
			if(type != MSG_TYPE_TIP)
			{
				itemMsgTime = (TextView) convertView.findViewById(R.id.chat_msg_time);
				itemPhotoAvatar = (CircleImageView) convertView.findViewById(R.id.chat_item_photo);
				itemCheckBox = (CheckBox) convertView.findViewById(R.id.chat_item_checkbox);
				itemCheckBoxTrigger = convertView.findViewById(R.id.chat_item_checkbox_view);
				itemCheckBox.setVisibility(View.GONE);
			}

			// Tip rows (0) are neither left nor right, so they get no unread mark, name, retry or
			// spinner views.
			if (isLeft())
			{
				itemUnreadMark = (ImageView)convertView.findViewById(R.id.chat_item_unread_mark);
				itemUserName = (TextView) convertView.findViewById(R.id.chat_item_name);
			} 
			else if (isRight())
			{
				sendFailImageView = (ImageView) convertView.findViewById(R.id.chat_item_msg_fail);
				itemSendProgressBar = (ImageView) convertView.findViewById(R.id.chat_item_send_progress);
				if (type != MSG_TYPE_TIP)
				{
					unreadCountTextView = (TextView) convertView.findViewById(R.id.read_status);
				}
			}
		}
		
		/**
		 * Ids 1 to 11 are incoming layouts.
		 */
		public boolean isLeft() {
			return type >= MSG_TYPE_LEFT_TEXT && type <= MSG_TYPE_LEFT_APP_ACCOUNT3;
		}
		
		/**
		 * Ids 12 to 22 are the owner's layouts.
		 */
		public boolean isRight() {
			return type > MSG_TYPE_LEFT_APP_ACCOUNT3 && type <= MSG_TYPE_RIGHT_APP_ACCOUNT3;
		}
	}

    /**
     * Callbacks to the hosting screen: selection changes, taps on a row, resending a failed
     * message, and the more action that opens the send-task flow.
     */
    public interface ChatInterface
    {
        void onSelectMessageClick();
        void onMessageItemClick();
        void sendMsgAgain(ConversationMessage message);
		void onOpenSendTaskClick();
    }
}
