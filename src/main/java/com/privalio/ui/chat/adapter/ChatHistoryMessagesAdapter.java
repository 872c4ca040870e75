/*
 * Binds a conversation's history messages to list rows, picking one of 23 view types from the
 * message class and from whether the sender is the current owner. getView inflates a row, or
 * reuses it when its holder type matches, then fills it through displayMsgTip or displayMsg;
 * displayMsg dispatches to a per-kind display method using the same branching as getItemViewType.
 * Rows attach GestureUtil listeners that open image, file, member, web or app-account detail
 * screens, and text rows show a copy popup on long press. Voice clips are downloaded
 * asynchronously and played through one shared MediaPlayer, with the playing row tracked in
 * lastAudioPosition until releaseMediaPlayer frees it. setPeerID and setPeerType feed the
 * conversation key used when an image is opened.
 */
package com.privalio.ui.chat.adapter;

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

import com.privalio.R;
import com.privalio.common.emoji.EmotionUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.FileIconUtil;
import com.privalio.common.util.GestureUtil;
import com.privalio.ui.base.adapter.AdapterBase;
import com.privalio.ui.chat.activity.FilePreviewActivity;
import com.privalio.ui.chat.activity.ShowImageActivity;
import com.privalio.ui.chat.view.AppAccountMsgBaseView;
import com.privalio.ui.customize.CircleImageView;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.web.activity.ThirdPartyWebActivity;

import io.bravitra.bfs.client.BfsDownloader;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.downloader.DownLoadManager;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.FileBody;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessageV2;
import io.bravitra.starfish.logic.model.message.conversation.AppUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentDisBandedMessage;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.conversation.GroupDisbandedMessage;
import io.bravitra.starfish.logic.model.message.conversation.GroupMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.message.conversation.VoiceUpdateMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ChatHistoryMessagesAdapter extends AdapterBase {

    /**
     * Log tag used by the Logger calls in this adapter.
     */
    private static final String TAG = ChatHistoryMessagesAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Held by reference from setMessageList; null until set, which getCount treats as an empty
     * list.
     */
    private ArrayList<ConversationMessage> conversationMessageList = null;
    /**
     * Milliseconds between two consecutive messages before a new time header is shown: 300000 ms
     * is five minutes.
     */
    private static final int TIME_INTERVAL_TIME = 300000;
    /**
     * Maximum width, in pixels, of a voice-message bubble; showAudioLength clamps to it.
     */
    private int layoutLength;
    /**
     * Width given to voice bubbles of two seconds or less, and the base width for longer clips.
     */
    private int minLength;
    /**
     * Extra width added per second beyond two seconds of audio.
     */
    private int dividerLength;
    private long peerID;
    /**
     * Current user's id, read once in the constructor; messages whose source id equals it are
     * drawn on the right.
     */
    private long ownerId = -1L;
    /**
     * Link found under the last touch in any text row; shared by all text rows and read by the
     * single-click handler.
     */
    private URLSpan clickSpan;
    /**
     * Row position of the clip currently playing, or -1 when nothing is playing.
     */
    private int lastAudioPosition = -1;
    private Contact.CONTACT_TYPE peerType;
    private Animation loadingAnim;
    /**
     * Created lazily on the first playback and reused for every clip until releaseMediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Static (non-animated) voice icon for the clip last passed to showAudioPlayIcon; restored
     * when playback ends or fails.
     */
    private int voiceIconId;
    /**
     * ImageView last given the playing animation, so the next playback can reset it to its static
     * icon.
     */
    private ImageView audioAnimImageView;
    /**
     * Static icon id matching audioAnimImageView; -1 until the first playback.
     */
    private int oldVoiceIconId = -1;
    private PopupWindow popupWindow;

    /**
     * View types 1 to 11 are rows from other senders; each has a right-side twin exactly
     * LEFT_DIVIDER higher.
     */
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
     * Right-side types 12 to 22 mirror the left ones in the same order, so left + 11 gives the
     * matching right type.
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
     * Type 0 is a centred system tip row that has no avatar, time header or send state.
     */
    private static final int MSG_TYPE_TIP = 0;
    /**
     * Offset between paired types: 12 - 1 = 11, so for example LEFT_MEDIA_AUDIO 3 becomes
     * RIGHT_MEDIA_AUDIO 14.
     */
    private static final int LEFT_DIVIDER = MSG_TYPE_RIGHT_TEXT - MSG_TYPE_LEFT_TEXT;

    /**
     * Resolves the bubble dimensions and loading animation once, so binding rows does no resource
     * lookups for them.
     */
    public ChatHistoryMessagesAdapter(Context context) {
        this.context = context;
        layoutLength = (int) this.context.getResources().getDimension(R.dimen.chat_layout_length);
        minLength = (int) this.context.getResources().getDimension(R.dimen.chat_layout_min_length);
        dividerLength = (int) this.context.getResources().getDimension(R.dimen.chat_layout_divider_length);
        inflater = LayoutInflater.from(context);
        // Fixed for the adapter's lifetime; a change of owner needs a new adapter.
        ownerId = Owner.getInstance().getId();
        loadingAnim = AnimationUtils.loadAnimation(this.context, R.anim.loading_anim);
    }

    public void setPeerID(long peerID) {
        this.peerID = peerID;
    }

    public void setPeerType(Contact.CONTACT_TYPE peerType) {
        this.peerType = peerType;
    }

    /**
     * Replaces the whole list and redraws; later changes to the same list object also need
     * notifyDataSetChanged.
     */
    public void setMessageList(ArrayList<ConversationMessage> messageList) {
        this.conversationMessageList = messageList;
        this.notifyDataSetChanged();
    }

    /**
     * A null list counts as empty, so the list view never calls getView before setMessageList.
     */
    @Override
    public int getCount() {
        return conversationMessageList != null ? conversationMessageList.size() : 0;
    }

    /**
     * Rows are not selectable as list items; every tap is handled by listeners attached inside
     * each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public Object getItem(int position) {
        if (conversationMessageList != null && position >= 0 && position < conversationMessageList.size()) {
            return conversationMessageList.get(position);
        }

        return null;
    }

    /**
     * Returns the message's own id so ids stay stable across refreshes; -1 for a position outside
     * the list.
     */
    @Override
    public long getItemId(int position) {
        if (conversationMessageList != null && position >= 0 && position < conversationMessageList.size()) {
            return conversationMessageList.get(position).getId();
        }

        return -1;
    }

    /**
     * Classifies a message into a view type: the order of the instanceof checks matters, since
     * tips are caught first and anything unmatched becomes a text row. For example, an image
     * MediaMessage from another user gives 2, and the same message sent by the owner gives 2 + 11
     * = 13. Assumes the list is non-null, which holds because getCount returns 0 otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        int type = MSG_TYPE_TIP;
        ConversationMessage msg = conversationMessageList.get(position);
        // own messages use the right-side types
        int ct = ownerId == msg.getSrcId() ? LEFT_DIVIDER : 0;
        // Member-left and disbanded notices for departments and groups always render as centred
        // tips, whoever sent them.
        if (msg instanceof DepartmentMemberLeftMessage || msg instanceof GroupMemberLeftMessage
                || (msg instanceof GroupDisbandedMessage)
                || msg instanceof DepartmentDisBandedMessage) {
            type = MSG_TYPE_TIP;
        } else if (msg instanceof MediaMessage) { // 多媒体
            if (((MediaMessage) msg).isImageMessage()) {
                type = MSG_TYPE_LEFT_MEDIA_IMAGE + ct;
            } else if (((MediaMessage) msg).isAudioMessage()) {
                type = MSG_TYPE_LEFT_MEDIA_AUDIO + ct;
            } else {
                type = MSG_TYPE_LEFT_MEDIA_FILE + ct;
            }
        } else if (msg instanceof AppUpdateMessage) {

            // Task, email and file updates each get their own type; any other update kind falls
            // back to the task type.
            if (((AppUpdateMessage) msg).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Task) {
                type = MSG_TYPE_LEFT_TASK + ct;
            } else if (((AppUpdateMessage) msg).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Email) {
                type = MSG_TYPE_LEFT_EMAIL + ct;
            } else if (((AppUpdateMessage) msg).getAppUpdateType() == AppUpdateMessage.AppUpdateType.File) {
                type = MSG_TYPE_LEFT_FILE + ct;
            } else {
                type = MSG_TYPE_LEFT_TASK + ct;
            }
        } else if (msg instanceof VoiceUpdateMessage) {
            type = MSG_TYPE_LEFT_VOICE_CALL + ct;
        } else if (msg instanceof AppAccountChatMessage) {
            // Only an app-account type equal to 2 selects the second layout; every other value
            // uses the first.
            int appAccountType = ((AppAccountChatMessage) msg).getAppAccountMsgType();
            if (appAccountType == 2) {
                type = MSG_TYPE_LEFT_APP_ACCOUNT2 + ct;
            } else {
                type = MSG_TYPE_LEFT_APP_ACCOUNT1 + ct;
            }
        } else if (msg instanceof AppAccountChatMessageV2) {
            type = MSG_TYPE_LEFT_APP_ACCOUNT3 + ct;
        } else {
            type = MSG_TYPE_LEFT_TEXT + ct;
        }

        return type;
    }

    /**
     * Types run from 0 to 22, so the count is the highest type plus one, 23.
     */
    @Override
    public int getViewTypeCount() {
        return MSG_TYPE_RIGHT_APP_ACCOUNT3 + 1;
    }

    /**
     * True only when the recycled view's holder was built for the same type, so holder fields
     * always match the layout.
     */
    private boolean typeMatch(int type, View view) {
        if (view == null)
            return false;

        ViewHolder v = (ViewHolder) view.getTag();
        return v.type == type ? true : false;
    }

    /**
     * Inflates a fresh row when there is no view to reuse or its type differs, otherwise reuses
     * the stored holder, then binds the message and toggles the bottom divider. An unknown type
     * only logs a warning, leaving convertView as passed in.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ConversationMessage msg = conversationMessageList.get(position);
        Contact peer;
        int type = getItemViewType(position);

        ViewHolder v;
        if (convertView == null || !typeMatch(type, convertView)) {
            switch (type) {
                case MSG_TYPE_TIP: // msg tip
                    convertView = inflater.inflate(R.layout.chat_item_tip, null);
                    break;
                case MSG_TYPE_LEFT_TEXT:
                    convertView = inflater.inflate(R.layout.chat_item_left_text, null);
                    break;
                case MSG_TYPE_LEFT_MEDIA_IMAGE:
                    convertView = inflater.inflate(R.layout.chat_item_left_media_image, null);
                    break;
                case MSG_TYPE_RIGHT_TEXT:
                    convertView = inflater.inflate(R.layout.chat_item_right_text, null);
                    break;
                case MSG_TYPE_RIGHT_MEDIA_IMAGE:
                    convertView = inflater.inflate(R.layout.chat_item_right_media_image, null);
                    break;
                case MSG_TYPE_RIGHT_VOICE_CALL:
                    convertView = inflater.inflate(R.layout.chat_item_right_voice_call, null);
                    break;
                case MSG_TYPE_LEFT_VOICE_CALL:
                    convertView = inflater.inflate(R.layout.chat_item_left_voice_call, null);
                    break;
                case MSG_TYPE_LEFT_MEDIA_AUDIO:
                    convertView = inflater.inflate(R.layout.chat_item_left_media_audio, null);
                    break;
                case MSG_TYPE_RIGHT_MEDIA_AUDIO:
                    convertView = inflater.inflate(R.layout.chat_item_right_media_audio, null);
                    break;
                case MSG_TYPE_LEFT_EMAIL:
                case MSG_TYPE_LEFT_FILE:
                case MSG_TYPE_LEFT_MEDIA_FILE:
                case MSG_TYPE_LEFT_TASK:
                    convertView = inflater.inflate(R.layout.chat_item_left_media_file, null);
                    break;
                case MSG_TYPE_RIGHT_EMAIL:
                case MSG_TYPE_RIGHT_FILE:
                case MSG_TYPE_RIGHT_MEDIA_FILE:
                case MSG_TYPE_RIGHT_TASK:
                    convertView = inflater.inflate(R.layout.chat_item_right_task, null);
                    break;
                case MSG_TYPE_LEFT_APP_ACCOUNT1:
                    convertView = inflater.inflate(R.layout.chat_item_left_app_account_type1, null);
                    break;
                case MSG_TYPE_LEFT_APP_ACCOUNT2:
                    convertView = inflater.inflate(R.layout.chat_item_left_app_account_type2, null);
                    break;
                case MSG_TYPE_RIGHT_APP_ACCOUNT1:
                    convertView = inflater.inflate(R.layout.chat_item_right_app_account_type1, null);
                    break;
                case MSG_TYPE_RIGHT_APP_ACCOUNT2:
                    convertView = inflater.inflate(R.layout.chat_item_right_app_account_type2, null);
                    break;
                case MSG_TYPE_LEFT_APP_ACCOUNT3:
                    convertView = inflater.inflate(R.layout.chat_item_left_app_account_type3, null);
                    break;
                case MSG_TYPE_RIGHT_APP_ACCOUNT3:
                    convertView = inflater.inflate(R.layout.chat_item_right_app_account_type3, null);
                    break;

                default:
                    Logger.w(TAG, "undefined value of switch/case, type :" + type);
                    break;
            }

            // The holder caches the subviews for this type and is stored as the view's tag, which
            // typeMatch reads on the next reuse.
            v = new ViewHolder(type, convertView);
            if (convertView != null) {
                convertView.setTag(v);
            }
        } else {
            v = (ViewHolder) convertView.getTag();
        }

        if ((msg instanceof AppUpdateMessage) && msg.getSrcContact() != null) {
            peer = msg.getSrcContact();
        } else {
            peer = msg.getSrcContact();
        }

        // Tip rows go to displayMsgTip; all other types go to displayMsg, which needs the sender
        // contact for avatar and name.
        if (type == MSG_TYPE_TIP) { // tip
            displayMsgTip(position, msg, v);
        } else {
            displayMsg(position, msg, v, peer);
        }

        if (convertView != null) {
            // Every row layout is expected to contain this bottom divider; it is shown only under
            // the last row of the list.
            View viewBottom = convertView.findViewById(R.id.chat_tip_divider_bottom);
            if (position == getCount() - 1) {
                viewBottom.setVisibility(View.VISIBLE);
            } else {
                viewBottom.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Per-row cache of subviews, keyed by view type; only the fields the type's layout uses are
     * looked up, and the rest stay null.
     */
    private static class ViewHolder {
        TextView itemTip;
        View itemTipDivider;
        TextView itemMsgTime;
        CircleImageView itemPhotoAvatar;
        TextView itemUserName;
        ImageView itemUnreadMark;
        ImageView itemSendProgressBar;
        ImageView sendFailImageView;
        /**
         * The view type this holder was built for, compared by typeMatch before a row is reused.
         */
        int type;
        CheckBox itemCheckBox;
        View itemCheckBoxTrigger;
        LinearLayout itemTextContentLayout;
        TextView itemTextContent;
        RelativeLayout itemChatImageLayout;
        ImageView itemImageView;
        TextView itemUpLoadImage;
        LinearLayout itemTaskLayout;
        TextView itemAudioTime;
        ImageView itemAudioImage;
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

        /**
         * Looks up the subviews for the given type, then the avatar, time and checkbox shared by
         * every non-tip type, and finally the side-specific views. The checkbox starts hidden.
         */
        public ViewHolder(int type, View view) {
            this.type = type;
            switch (this.type) {
                case MSG_TYPE_TIP:
                    itemTip = (TextView) view.findViewById(R.id.chat_item_tip_tv);
                    itemTipDivider = view.findViewById(R.id.chat_tip_divider_top);
                    break;
                case MSG_TYPE_LEFT_TEXT:
                case MSG_TYPE_RIGHT_TEXT:
                    itemTextContentLayout = (LinearLayout) view.findViewById(R.id.chat_item_text_content_layout);
                    itemTextContent = (TextView) view.findViewById(R.id.chat_item_content);
                    break;
                case MSG_TYPE_LEFT_MEDIA_IMAGE:
                case MSG_TYPE_RIGHT_MEDIA_IMAGE:
                    itemChatImageLayout = (RelativeLayout) view.findViewById(R.id.chat_item_image_layout);
                    itemImageView = (ImageView) view.findViewById(R.id.chat_item_content_image);
                    // Only the right image layout has the upload overlay, so itemUpLoadImage stays
                    // null on left image rows.
                    if (type == MSG_TYPE_RIGHT_MEDIA_IMAGE)
                        itemUpLoadImage = (TextView) view.findViewById(R.id.loading_progress);
                    break;
                case MSG_TYPE_LEFT_MEDIA_AUDIO:
                case MSG_TYPE_RIGHT_MEDIA_AUDIO:
                    // Looked up here for both sides because the left audio layout also has a
                    // progress view, used while a clip downloads.
                    itemSendProgressBar = (ImageView) view.findViewById(R.id.chat_item_send_progress);
                    itemTextContentLayout = (LinearLayout) view.findViewById(R.id.chat_item_text_content_layout);
                    itemAudioTime = (TextView) view.findViewById(R.id.chat_item_audio_time);
                    itemAudioImage = (ImageView) view.findViewById(R.id.chat_item_audio_image);
                    break;
                case MSG_TYPE_LEFT_MEDIA_FILE:
                case MSG_TYPE_LEFT_FILE:
                case MSG_TYPE_LEFT_TASK:
                case MSG_TYPE_LEFT_EMAIL:
                case MSG_TYPE_RIGHT_FILE:
                case MSG_TYPE_RIGHT_EMAIL:
                case MSG_TYPE_RIGHT_MEDIA_FILE:
                case MSG_TYPE_RIGHT_TASK:
                    itemTaskLayout = (LinearLayout) view.findViewById(R.id.chat_item_task_layout);
                    itemTaskIcon = (ImageView) view.findViewById(R.id.chat_item_task_image);
                    itemChatEmailOrFileName = (TextView) view.findViewById(R.id.chat_item_email_or_file_name);
                    itemChatEmailOrgFileTitle = (TextView) view.findViewById(R.id.chat_item_file_email_title);
                    itemTaskContent = (TextView) view.findViewById(R.id.chat_item_task_content);
                    itemChatFileSize = (TextView) view.findViewById(R.id.chat_item_file_size);
                    itemChatTagTitle = (TextView) view.findViewById(R.id.chat_item_tag_title);
                    itemChatTagIcon = (ImageView) view.findViewById(R.id.chat_item_tag_icon);
                    itemChatFileTagLayout = view.findViewById(R.id.chat_item_file_tag_layout);
                    break;
                case MSG_TYPE_LEFT_VOICE_CALL:
                case MSG_TYPE_RIGHT_VOICE_CALL:
                    itemTextContentLayout = (LinearLayout) view.findViewById(R.id.chat_item_text_content_layout);
                    itemTextContent = (TextView) view.findViewById(R.id.chat_item_content);
                    break;
                case MSG_TYPE_LEFT_APP_ACCOUNT1:
                case MSG_TYPE_LEFT_APP_ACCOUNT2:
                case MSG_TYPE_LEFT_APP_ACCOUNT3:
                case MSG_TYPE_RIGHT_APP_ACCOUNT1:
                case MSG_TYPE_RIGHT_APP_ACCOUNT2:
                case MSG_TYPE_RIGHT_APP_ACCOUNT3:
                    // initView is called once per inflated row, before any updateView call in the
                    // bind methods.
                    appAccountMsgLayout = (AppAccountMsgBaseView) view.findViewById(R.id.app_account_msg_layout);
                    appAccountMsgLayout.initView();
                    appAccountWholeLayout = appAccountMsgLayout.findViewById(R.id.whole_layout);
                    break;

            }

            if (type != MSG_TYPE_TIP) {
                itemMsgTime = (TextView) view.findViewById(R.id.chat_msg_time);
                itemPhotoAvatar = (CircleImageView) view.findViewById(R.id.chat_item_photo);
                itemCheckBox = (CheckBox) view.findViewById(R.id.chat_item_checkbox);
                itemCheckBoxTrigger = view.findViewById(R.id.chat_item_checkbox_view);
                itemCheckBox.setVisibility(View.GONE);
            }
            // Left rows carry the unread mark and sender name; right rows carry the failure icon
            // and send progress. Tip rows get neither.
            if (isLeft()) {
                itemUnreadMark = (ImageView) view.findViewById(R.id.chat_item_unread_mark);
                itemUserName = (TextView) view.findViewById(R.id.chat_item_name);
            } else if (isRight()) {
                sendFailImageView = (ImageView) view.findViewById(R.id.chat_item_msg_fail);
                itemSendProgressBar = (ImageView) view.findViewById(R.id.chat_item_send_progress);
            }
        }

        /**
         * Types 1 to 11 inclusive.
         */
        public boolean isLeft() {
            return type >= MSG_TYPE_LEFT_TEXT && type <= MSG_TYPE_LEFT_APP_ACCOUNT3 ? true : false;
        }

        /**
         * Types 12 to 22 inclusive.
         */
        public boolean isRight() {
            return type > MSG_TYPE_LEFT_APP_ACCOUNT3 && type <= MSG_TYPE_RIGHT_APP_ACCOUNT3 ? true : false;
        }
    }

    /**
     * Binds the parts shared by every bubble type (avatar with its click to member details, time
     * header, send state or sender name), then hands the body to the display method for the
     * message kind.
     */
    private void displayMsg(final int position, final ConversationMessage msg, ViewHolder baseHoldView,
            final Contact peer) {
        baseHoldView.itemCheckBoxTrigger.setVisibility(View.GONE);
        // head image from members wherever msg from
        ImageLoaderUtil.displayContactAvatar(peer, baseHoldView.itemPhotoAvatar, R.drawable.member_info_default_icon);
        baseHoldView.itemPhotoAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMemberDetailActivity(peer);
            }
        });
        showItemDividerTime(position, msg, baseHoldView.itemMsgTime);
        // Own messages show send progress; the sender name is hidden in one-to-one chats and shown
        // in group-style chats where several people post.
        if (baseHoldView.isRight()) {
            baseHoldView.sendFailImageView.setVisibility(View.GONE);
            showSendState(msg, baseHoldView.itemSendProgressBar);
        } else if (peerType == Contact.CONTACT_TYPE.CONTACT_MEMBER || ownerId == msg.getSrcId()) {
            baseHoldView.itemUserName.setVisibility(View.GONE);
        } else {
            baseHoldView.itemUserName.setText(peer.getName());
            baseHoldView.itemUserName.setVisibility(View.VISIBLE);
        }

        if (msg instanceof MediaMessage) {
            if (((MediaMessage) msg).isImageMessage()) {
                displayMsgMediaImage((MediaMessage) msg, baseHoldView);
            } else if (((MediaMessage) msg).isAudioMessage()) {
                displayMsgMediaAudio(position, (MediaMessage) msg, baseHoldView);
            } else {
                displayMsgMediaFile((MediaMessage) msg, baseHoldView);
            }
        } else if (msg instanceof AppUpdateMessage) {
            if (((AppUpdateMessage) msg).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Task) {
                displayMsgTask((AppUpdateMessage) msg, baseHoldView);
            } else if (((AppUpdateMessage) msg).getAppUpdateType() == AppUpdateMessage.AppUpdateType.Email) {
                displayMsgEmail((AppUpdateMessage) msg, baseHoldView);
            } else if (((AppUpdateMessage) msg).getAppUpdateType() == AppUpdateMessage.AppUpdateType.File) {
                displayMsgFile((AppUpdateMessage) msg, baseHoldView);
            } else {
                displayMsgTask((AppUpdateMessage) msg, baseHoldView);
            }

        } else if (msg instanceof VoiceUpdateMessage) {
            displayMsgVoiceMessage((VoiceUpdateMessage) msg, baseHoldView);
        } else if (msg instanceof AppAccountChatMessage) {
            displayMsgAppAccountMessage((AppAccountChatMessage) msg, baseHoldView);
        } else if (msg instanceof AppAccountChatMessageV2) {
            displayMsgAppAccountMessageV2((AppAccountChatMessageV2) msg, baseHoldView);
        } else {
            displayMsgText(msg, baseHoldView);
        }

        if (baseHoldView.isLeft() && msg instanceof MediaMessage && ((MediaMessage) msg).isAudioMessage()) {
        }
    }

    // image msg display
    private void displayMsgMediaImage(final MediaMessage mediaMessage, ViewHolder baseHoldView) {
        baseHoldView.itemCheckBox.setVisibility(View.GONE);

        setViewWidthAndHeight(mediaMessage, baseHoldView.itemImageView);
        if (baseHoldView.isRight()) {
            setViewWidthAndHeight(mediaMessage, baseHoldView.itemUpLoadImage);
            // The upload overlay is shown while the message id is negative and hidden once it is
            // not.
            baseHoldView.itemUpLoadImage.setVisibility(mediaMessage.getId() < 0 ? View.VISIBLE : View.GONE);
        }

        String fileUrl = mediaMessage.getUrl();
        // prefer the local copy when it exists
        if (CommonUtil.isValid(mediaMessage.getPrivacyData())
                && FileUtil.isFileExist(mediaMessage.getPrivacyData())) {
            ImageLoaderUtil.disPlay("file://" + mediaMessage.getPrivacyData(), baseHoldView.itemImageView,
                    R.drawable.drawable_null, null);
        } else {
            ImageLoaderUtil.disPlay("" + fileUrl, baseHoldView.itemImageView, R.drawable.drawable_null);
        }

        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemChatImageLayout,
                new GestureUtil.OnDoubleAndSingleClickListener() {
                    @Override
                    public void onSingleClick() {
                        // The viewer receives a single-item list through a static setter, so
                        // position 0 always points at this image.
                        ArrayList<MediaMessage> tempMsgList = new ArrayList<>();
                        tempMsgList.add(mediaMessage);
                        ShowImageActivity.setImageMsgList(tempMsgList);
                        Intent intentImage = new Intent(context, ShowImageActivity.class);
                        // The key joins the peer id and the ordinal of the peer type with an
                        // underscore, e.g. 42 and ordinal 1 give "42_1".
                        intentImage.putExtra("extra_cvs_key", peerID + "_" + peerType.ordinal());
                        intentImage.putExtra("extra_image_position", 0);
                        context.startActivity(intentImage);
                    }

                    @Override
                    public void onDoubleClick() {
                    }
                });

    }

    /**
     * Tags the duration view with this message so asynchronous download callbacks can tell whether
     * the row still shows it, then shows the length or starts a download.
     */
    private void displayMsgMediaAudio(final int position, final MediaMessage mediaMessage, ViewHolder baseHoldView) {

        baseHoldView.itemAudioTime.setTag(mediaMessage);
        if (mediaMessage.isDownload()) {
            // A clip already on disk needs no spinner; on left rows any spinner left by a previous
            // bind of this view is cleared.
            if (baseHoldView.isLeft()) {
                baseHoldView.itemSendProgressBar.clearAnimation();
                baseHoldView.itemSendProgressBar.setVisibility(View.GONE);
            }
            showAudioLength(mediaMessage, baseHoldView.itemTextContentLayout, baseHoldView.itemAudioTime);
        } else { // 异步加载
            loadAudioItem(mediaMessage, baseHoldView.itemSendProgressBar, baseHoldView.itemTextContentLayout, baseHoldView.itemAudioTime);
        }

        // Captured for the click handler, which swaps this icon between static and animated
        // states.
        final ImageView imageView = baseHoldView.itemAudioImage;

        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTextContentLayout,
                new GestureUtil.OnDoubleAndSingleClickListener() {
                    @Override
                    public void onSingleClick() {
                        // The position is passed along so a second tap on the same row stops
                        // playback instead of restarting it.
                        playAudio(mediaMessage, imageView, position);
                    }

                    @Override
                    public void onDoubleClick() {
                    }
                });

    }

    /**
     * Fills the shared file card with the file's type icon, name and human-readable size; a single
     * tap opens the preview only when clickValid passes.
     */
    private void displayMsgMediaFile(final MediaMessage mediaMessage, ViewHolder baseHoldView) {
        baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
        baseHoldView.itemTaskContent.setVisibility(View.GONE);
        baseHoldView.itemChatFileTagLayout.setVisibility(View.GONE);
        baseHoldView.itemChatTagIcon.setImageResource(R.drawable.see_folder_icon);
        baseHoldView.itemTaskIcon.setImageResource(FileIconUtil.getFileIconByMimeType(mediaMessage.getMimeType()));
        baseHoldView.itemChatEmailOrFileName.setText(mediaMessage.getName());
        // Commons IO rounds down to whole units, so 2048 bytes shows as "2 KB".
        baseHoldView.itemChatFileSize.setText(FileUtils.byteCountToDisplaySize(mediaMessage.getSize()));
        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener() {
            @Override
            public void onSingleClick() {
                if (clickValid()) {
                    starFilePreViewActivity(mediaMessage);
                }
            }

            @Override
            public void onDoubleClick() {
            }
        });

    }

    /**
     * Shows a task update as a card with the subject as body text and the project tag; name, title
     * and size lines are hidden.
     */
    private void displayMsgTask(final AppUpdateMessage appUpdateMessage, ViewHolder baseHoldView) {

        baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
        baseHoldView.itemChatEmailOrFileName.setVisibility(View.GONE);
        baseHoldView.itemChatFileSize.setVisibility(View.GONE);
        baseHoldView.itemTaskContent.setVisibility(View.VISIBLE);
        baseHoldView.itemTaskIcon.setImageResource(R.drawable.task_app_icon);
        baseHoldView.itemChatTagTitle.setText(R.string.more_project);
        baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_project_icon);
        baseHoldView.itemTaskContent.setText(appUpdateMessage.getSubject());
        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener() {
            @Override
            public void onSingleClick() {
                if (clickValid()) {
                }
            }

            @Override
            public void onDoubleClick() {
            }
        });

    }

    /**
     * Same card as a task but with the mail icons and tag; a missing or invalid subject clears the
     * body text instead of leaving stale text from a reused row.
     */
    private void displayMsgEmail(final AppUpdateMessage appUpdateMessage, ViewHolder baseHoldView) {
        baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
        baseHoldView.itemChatFileSize.setVisibility(View.GONE);
        baseHoldView.itemChatEmailOrFileName.setVisibility(View.GONE);
        baseHoldView.itemTaskContent.setVisibility(View.VISIBLE);
        baseHoldView.itemChatTagTitle.setText(R.string.more_email);
        baseHoldView.itemTaskIcon.setImageResource(R.drawable.session_more_mail);
        baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_mail_icon);
        if (CommonUtil.isValid(appUpdateMessage.getSubject()))
            baseHoldView.itemTaskContent.setText(appUpdateMessage.getSubject());
        else
            baseHoldView.itemTaskContent.setText("");
        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener() {
            @Override
            public void onSingleClick() {
                if (clickValid()) {
                }
            }

            @Override
            public void onDoubleClick() {
            }
        });

    }

    /**
     * Same card layout as tasks, with the file icons and tag and the subject as body text.
     */
    private void displayMsgFile(final AppUpdateMessage appUpdateMessage, ViewHolder baseHoldView) {
        baseHoldView.itemChatEmailOrgFileTitle.setVisibility(View.GONE);
        baseHoldView.itemChatEmailOrFileName.setVisibility(View.GONE);
        baseHoldView.itemChatFileSize.setVisibility(View.GONE);
        baseHoldView.itemTaskContent.setVisibility(View.VISIBLE);
        baseHoldView.itemTaskIcon.setImageResource(R.drawable.file_app_icon);
        baseHoldView.itemChatTagTitle.setText(R.string.more_file);
        baseHoldView.itemChatTagIcon.setImageResource(R.drawable.share_file_icon);
        baseHoldView.itemTaskContent.setText(appUpdateMessage.getSubject());
        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTaskLayout, new GestureUtil.OnDoubleAndSingleClickListener() {
            @Override
            public void onSingleClick() {
                if (clickValid()) {
                }
            }

            @Override
            public void onDoubleClick() {
            }
        });

    }

    /**
     * Shows the call record's text in a plain bubble.
     */
    private void displayMsgVoiceMessage(final VoiceUpdateMessage chatMessage, ViewHolder baseHoldView) {
        baseHoldView.itemCheckBox.setVisibility(View.GONE);
        baseHoldView.itemTextContent.setText(chatMessage.getMessageContent());
        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTextContentLayout,
                new GestureUtil.OnDoubleAndSingleClickListener() {
                    @Override
                    public void onSingleClick() {
                    }

                    @Override
                    public void onDoubleClick() {
                    }
                });
    }

    /**
     * Lets the custom app-account view render the message, then opens its detail from the message
     * body JSON on single tap.
     */
    private void displayMsgAppAccountMessage(final AppAccountChatMessage chatMessage, final ViewHolder baseHoldView) {
        baseHoldView.itemCheckBox.setVisibility(View.GONE);

        baseHoldView.appAccountMsgLayout.updateView(chatMessage);

        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.appAccountWholeLayout,
                new GestureUtil.OnDoubleAndSingleClickListener() {
                    @Override
                    public void onSingleClick() {
                        // Any exception while reading the body or opening the detail is logged so
                        // a bad payload cannot crash the list.
                        try {
                            if (chatMessage != null && chatMessage.getMsgBodyJson() != null) {
                                JSONObject bodyJson = chatMessage.getMsgBodyJson();
                                if (baseHoldView.appAccountMsgLayout != null && bodyJson != null) {
                                    baseHoldView.appAccountMsgLayout.gotoDetail(bodyJson);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onDoubleClick() {
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                });
    }


    /**
     * Identical flow to the first app-account binder but for the V2 message class, which the same
     * view renders through its own updateView.
     */
    private void displayMsgAppAccountMessageV2(final AppAccountChatMessageV2 chatMessage, final ViewHolder baseHoldView) {
        baseHoldView.itemCheckBox.setVisibility(View.GONE);

        baseHoldView.appAccountMsgLayout.updateView(chatMessage);

        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.appAccountWholeLayout,
                new GestureUtil.OnDoubleAndSingleClickListener() {
                    @Override
                    public void onSingleClick() {
                        try {
                            if (chatMessage != null && chatMessage.getMsgBodyJson() != null) {
                                JSONObject bodyJson = chatMessage.getMsgBodyJson();
                                if (baseHoldView.appAccountMsgLayout != null && bodyJson != null) {
                                    baseHoldView.appAccountMsgLayout.gotoDetail(bodyJson);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onDoubleClick() {
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                });
    }

    /**
     * Renders text with emoji expanded and web links detected, and routes taps through the gesture
     * helper: a tap on a link opens it in the in-app browser, and a long press offers copy.
     */
    private void displayMsgText(final ConversationMessage chatMessage, final ViewHolder baseHoldView) {
        baseHoldView.itemCheckBox.setVisibility(View.GONE);

        SpannableString spannableString = EmotionUtil.getInstance().getExpressionString(context,
                chatMessage.getContentForConversation());
        // The mask is set before setText so links are detected in the new text.
        baseHoldView.itemTextContent.setAutoLinkMask(Linkify.WEB_URLS);
        baseHoldView.itemTextContent.setText(spannableString);
        baseHoldView.itemTextContent.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // remember the link under the touch point; the click itself is handled by the gesture listener
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    clickSpan = link[0];
                } else {
                    clickSpan = null;
                }
                // Returning false leaves the event unconsumed, so the gesture listener on the
                // layout still sees the tap and can act on clickSpan.
                return false;
            }
        });

        GestureUtil.setOnDoubleAndSingleClick(baseHoldView.itemTextContentLayout,
                new GestureUtil.OnDoubleAndSingleClickListener() {
                    @Override
                    public void onSingleClick() {
                        // clickSpan was set by the movement method during the same touch; null
                        // means the tap missed every link and nothing opens.
                        if (clickSpan != null) {
                            Intent intentUrl = new Intent(context, ThirdPartyWebActivity.class);
                            intentUrl.putExtra("URL", clickSpan.getURL());
                            context.startActivity(intentUrl);
                        }
                    }

                    @Override
                    public void onDoubleClick() {
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Only the copy action is offered, so the popup gets a single button.
                        showMsgActionPopWindow(baseHoldView.itemTextContentLayout, chatMessage, true, false, false);
                    }
                });
    }

    /**
     * Hides the top divider when the previous row is also a tip, so a run of tips shares one
     * divider, then shows the tip text.
     */
    private void displayMsgTip(final int position, final ConversationMessage msg, final ViewHolder holdViewTip) {

        if (position > 0 && (conversationMessageList.get(position - 1) instanceof DepartmentMemberLeftMessage
                || conversationMessageList.get(position - 1) instanceof GroupMemberLeftMessage
                || (conversationMessageList.get(position - 1) instanceof GroupDisbandedMessage)
                || conversationMessageList.get(position - 1) instanceof DepartmentDisBandedMessage)) {
            holdViewTip.itemTipDivider.setVisibility(View.GONE);
        } else {
            holdViewTip.itemTipDivider.setVisibility(View.VISIBLE);
        }

        holdViewTip.itemTip.setText(msg.getContentForConversation());
    }

    /**
     * Asks DisplayUtil for a screen-fitted size from the original width and height and writes it
     * into the view's existing layout params, which must already exist from inflation.
     */
    private void setViewWidthAndHeight(MediaMessage mediaMessage, View imageView) {
        float original_W = mediaMessage.getWidth();
        float original_H = mediaMessage.getHeight();

        Logger.i(TAG, "original_W: " + original_W + " original_H: " + original_H);
        // Calculate the appropriate width and height to adapt to the screen size
        int[] imageWidthAndHeight = DisplayUtil.getImageViewWidthAndHeight(original_W, original_H);

        imageView.getLayoutParams().width = imageWidthAndHeight[0];
        imageView.getLayoutParams().height = imageWidthAndHeight[1];
    }

    /**
     * 播放语音
     */
    private void playAudio(MediaMessage message, ImageView itemAnimation, int position) {
        String downloadFile = BfsDownloader.getMD5FileName(message.getUrl(),
                FileSystem.getAudioPath() + message.getName());
        String selfFile = FileSystem.getAudioPath() + message.getName();
        String audioFile;
        try {
            audioFile = FileUtil.isFileExist(downloadFile) ? downloadFile : selfFile;
            if (!FileUtil.isFileExist(audioFile)) {
                return;
            }

            // Runs before the toggle check, so on a second tap lastAudioPosition still equals
            // position and the icon reverts to static.
            showAudioPlayIcon(message, itemAnimation, position);
            if (lastAudioPosition == position && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
                lastAudioPosition = -1;
                return;
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // Recorded before preparing so the completion and error paths can reset it to -1.
            lastAudioPosition = position;
            // reset is needed before setDataSource because the shared player may still hold the
            // previous clip.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioFile);
            // prepare is synchronous, blocking this thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    lastAudioPosition = -1;
                    mediaPlayer.reset();
                    itemAnimation.setImageResource(voiceIconId);
                }
            });
        } catch (IOException e) {
            Logger.logException(e);
            lastAudioPosition = -1;
            itemAnimation.setImageResource(voiceIconId);
        }
    }

    /**
     * Compares the stored state with the ordinal of IS_SENDING; only that state shows the spinning
     * indicator, and every other state clears it.
     */
    private void showSendState(ConversationMessage msg, ImageView progressBar) {
        if (msg.getMessageState() == ConversationMessage.ConversationMessageState.IS_SENDING.ordinal()) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation(loadingAnim);
        } else {
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a time header on the first row and whenever this message is more than five minutes
     * after the previous one. createAt is in seconds: previous at 1000 and current at 1200 gives
     * 200000 ms, hidden; current at 1400 gives 400000 ms, shown.
     */
    private void showItemDividerTime(int position, ConversationMessage msg, TextView itemTime) {
        if (position != 0 && (msg.getCreateAt() * 1000L
                - conversationMessageList.get(position - 1).getCreateAt() * 1000L <= TIME_INTERVAL_TIME)) {
            itemTime.setVisibility(View.GONE);
        } else {
            itemTime.setVisibility(View.VISIBLE);
            itemTime.setText(CommonUtil.getTimeFormatString(new Date(msg.getCreateAt() * 1000L)));
        }
    }

    /**
     * 异步加载音频
     */
    private void loadAudioItem(final MediaMessage message, final ImageView progressBar,
                               final LinearLayout animationLayout, final TextView itemAudioLong) {

        // Local target path, used here only in the success log.
        final String filename = (FileSystem.getAudioPath()) + message.getName();

        // The callbacks update the views passed in at bind time only while they still show this
        // message, and progressBar animates with the adapter's shared loadingAnim.
        DownLoadManager.getInstance().asyncLoadingAudioFile(message, new DownLoadManager.OnLoaderListener() {

            @Override
            public void onStartLoader() { // 开始下载
                // A reused row now shows another message, so this callback leaves its views alone.
                if (itemAudioLong.getTag() != message) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(loadingAnim);
                showAudioLength(message, animationLayout, itemAudioLong);
            }

            @Override
            public void onSuccess() {
                if (itemAudioLong.getTag() != message) {
                    // The flag is still set when the row has moved on, so the next bind of this
                    // message skips the download.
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
            public void onProgressUpdated(double percent) {

            }

            @Override
            public void onFailure() {
                if (itemAudioLong.getTag() != message) {
                    return;
                }
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoader(Bitmap bitmap) {
            }

        });

    }

    /**
     * Shows the length in seconds with a minimum of 1 and sizes the bubble. A 5-second clip gets
     * (5 - 2) * dividerLength + minLength, and clips of 2 seconds or less get minLength.
     */
    private void showAudioLength(MediaMessage message, LinearLayout itemTextContent, TextView itemAudioTime) {
        int timeBeUsing = message.getLength() > 1 ? message.getLength() : 1;
        itemAudioTime.setText(timeBeUsing + "”");
        // bubble width grows with the audio length, within [minLength, layoutLength]
        if (timeBeUsing <= 2) {
            itemTextContent.getLayoutParams().width = minLength;
        } else if (((timeBeUsing - 2) * dividerLength + minLength) > layoutLength) {
            itemTextContent.getLayoutParams().width = layoutLength;
        } else {
            itemTextContent.getLayoutParams().width = (timeBeUsing - 2) * dividerLength + minLength;
        }
    }


    /**
     * Picks the static icon and animation for the sender's side, resets the previously animating
     * view to its static icon, then animates this one unless it is the clip being stopped.
     */
    private void showAudioPlayIcon(MediaMessage message, ImageView itemAnimation, int position) {
        int voiceAnimationId;
        if (ownerId == message.getSrcId()) {
            voiceIconId = R.drawable.self_dialogue_voice_icon;
            voiceAnimationId = R.drawable.voice_animation_right;
        } else {
            voiceIconId = R.drawable.other_dialogue_voice_icon;
            voiceAnimationId = R.drawable.voice_animation_left;
        }

        if (audioAnimImageView != null && oldVoiceIconId != -1) {
            audioAnimImageView.setImageResource(oldVoiceIconId);
        }
        itemAnimation.setImageResource(lastAudioPosition == position ? voiceIconId : voiceAnimationId);

        // Only an AnimationDrawable is started; the static icon is a plain drawable and is left as
        // is.
        if (itemAnimation.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) itemAnimation.getDrawable()).start();
        }

        // Remembered so the next call can reset this view when another clip starts.
        oldVoiceIconId = voiceIconId;
        audioAnimImageView = itemAnimation;
    }
    /**
     * release MediaPlayer
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Opens the member detail screen with the contact's id and organisation id.
     */
    public void goMemberDetailActivity(Contact contact) {
        Intent openSetting = new Intent(context, MemberDetailActivity.class);
        openSetting.putExtra("extra_contact_id", contact.getId());
        openSetting.putExtra("extra_org_id", contact.getOrgId());
        context.startActivity(openSetting);
    }
    /**
     * Copies the media message's URL, name, MIME type, file id and size into a FileBody passed to
     * the preview screen.
     */
    private void starFilePreViewActivity(MediaMessage mediaMessage) {
        FileBody fileBody = new FileBody();
        fileBody.url = mediaMessage.getUrl();
        fileBody.name = mediaMessage.getName();
        fileBody.mimeType = mediaMessage.getMimeType();
        fileBody.fileId = mediaMessage.getFileId();
        fileBody.size = mediaMessage.getSize();

        Intent intentPreview = new Intent(context, FilePreviewActivity.class);
        intentPreview.putExtra("extra_file_body", fileBody);
        context.startActivity(intentPreview);
    }

    /**
     * Builds a small popup with copy, forward and more buttons, showing only the requested ones,
     * and places it centred above the anchor view. Returns at once if no button is requested.
     */
    private void showMsgActionPopWindow(View parent, ConversationMessage msg, boolean isShowCopy, boolean isShowTran,
                                        boolean isShowMore) {
        if (!isShowCopy && !isShowTran && !isShowMore)
            return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.message_popup_windows, null);

        Button copyBtn = (Button) view.findViewById(R.id.copy);
        Button transmitBtn = (Button) view.findViewById(R.id.transmit);
        Button moreBtn = (Button) view.findViewById(R.id.more);

        // 设置背景
        Button firstBtn = isShowCopy ? copyBtn : (isShowTran ? transmitBtn : moreBtn);
        Button lastBtn = isShowMore ? moreBtn : (isShowTran ? transmitBtn : copyBtn);

        if (firstBtn == lastBtn) {
            firstBtn.setBackgroundResource(R.drawable.selector_popup_window_single);
        } else {
            firstBtn.setBackgroundResource(R.drawable.selector_popup_window_left);
            lastBtn.setBackgroundResource(R.drawable.selector_popup_window_right);
        }

        View firstLine = view.findViewById(R.id.first_line);
        View secondLine = view.findViewById(R.id.second_line);

        copyBtn.setVisibility(isShowCopy ? View.VISIBLE : View.GONE);
        transmitBtn.setVisibility(isShowTran ? View.VISIBLE : View.GONE);
        moreBtn.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        // Width is 69 dip per visible button, used only to centre the popup horizontally; one
        // button gives 69 dip.
        int itemNum = (isShowCopy ? 1 : 0) + (isShowMore ? 1 : 0) + (isShowTran ? 1 : 0);
        int width = DisplayUtil.dip2px(context, itemNum * 69);

        // Separators follow copy and more; with a single visible button both are hidden.
        firstLine.setVisibility(isShowCopy ? View.VISIBLE : View.GONE);
        secondLine.setVisibility(isShowMore ? View.VISIBLE : View.GONE);
        if (1 == itemNum) {
            firstLine.setVisibility(View.GONE);
            secondLine.setVisibility(View.GONE);
        }

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点击空白处时，隐藏掉pop窗口
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();
        // Only copy has a handler: it closes the popup and copies the emoji-expanded message text
        // as plain text.
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("已复制到剪切板",
                        EmotionUtil.getInstance().getExpressionString(context, msg.getContentForConversation())));
            }
        });

        int location[] = new int[2];
        parent.getLocationOnScreen(location);
        // Centres the popup on the anchor horizontally and raises it above the anchor by the
        // anchor's height plus 45 dip.
        popupWindow.showAsDropDown(parent,
                ((parent.getWidth() - width) >> 1),
                -parent.getHeight() - DisplayUtil.dip2px(context, 45));
    }

}
