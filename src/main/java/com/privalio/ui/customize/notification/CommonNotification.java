/*
 * Keeps a single status-bar notification for incoming invitations and chat messages, shown only
 * while the app is in the background or the screen is locked. Messages arrive through
 * addInvitationMessage or addConversationMessage, which skip ids already seen by checking a static
 * map, append to a static list and call showNotification with a key for each sender.
 * showNotification counts messages under each key, and the number of distinct keys decides whether
 * the notification shows one sender and text or a summary. clearNotification empties all of this
 * shared static state and cancels the notification.
 */
package com.privalio.ui.customize.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.privalio.R;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.item.Invitation;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessageV2;
import io.bravitra.starfish.logic.model.message.conversation.AppUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.message.invite.InvitationMessage;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hold invitation messages
 */
public class CommonNotification {

	/**
	 * Key under which all invitations are counted in idKeySet, so every invitation shares one
	 * sender slot.
	 */
	public static final String ID_FROM_INVITATION = "is_from_invitation";
	/**
	 * Smallest gap, in milliseconds, between notifications that play a sound and vibrate.
	 */
	private static final int MIN_RING_DURATION = 5000;
	
	/**
	 * One id for everything, so each post replaces the previous notification instead of adding
	 * another.
	 */
	private static final int notificationId = 1;
	// {key : msg count}
	private static final HashMap<String, Integer> idKeySet = new HashMap<String, Integer>();
	// for invitation
    private static final ArrayList<InvitationMessage> invitationMsgList = new ArrayList<InvitationMessage>();
    /**
     * Each map and its list hold the same messages: the maps give id lookups to skip repeats, and
     * the list sizes give the total shown in the title.
     */
    private static final HashMap<Long, InvitationMessage> invitationMsgMap = new HashMap<Long, InvitationMessage>();
    // for conversation messages
    private static final ArrayList<ConversationMessage> conversationMsgList = new ArrayList<ConversationMessage>();
    private static final HashMap<Long, ConversationMessage> conversationMsgMap = new HashMap<Long, ConversationMessage>();
	
    /**
     * -1 means nothing has rung yet, so the first popup passes the interval check.
     */
    private static long lastNotifyTime = -1;
	
	public static int getIdKeySetSize() {
		return idKeySet.size();
	}

	/**
	 * Throws NoSuchElementException when no key has been counted, so check getIdKeySetSize first;
	 * with exactly one key it returns that sender's key.
	 */
	public static String getIdKeySetFirst() {
		return idKeySet.keySet().iterator().next();
	}

	/**
	 * A repeated id is ignored. A message is stored even when it has no invitation, but only one
	 * with an invitation raises a notification, titled with the peer user's name.
	 */
	public static void addInvitationMessage(InvitationMessage msg){
		if (msg == null) {
			return;
		}

		if (!invitationMsgMap.containsKey(msg.getId())) {
			invitationMsgMap.put(msg.getId(), msg);
			invitationMsgList.add(msg);
			Invitation invitation = msg.getInvitation();
			if (invitation != null) {
				String title = invitation.getPeerUser().getName();
				String content = invitation.getDetailString(StarfishSDKApplication.getContext());
				showNotification(ID_FROM_INVITATION, title, content);
			}
		}
	}
	
	/**
	 * Only text, multimedia and app-account chat types pass this filter; messages from outside the
	 * current organisation, or sent by the owner, are dropped before the id check and so are never
	 * stored.
	 */
	public static void addConversationMessage(ConversationMessage msg) {
		if (msg != null
				&& (Message.MESSAGE_TYPE_TEXT_CHAT_CREATED == msg.getType()
						|| Message.MESSAGE_TYPE_MULTIMEDIA_CHAT_CREATED == msg.getType() 
						|| Message.MESSAGE_TYPE_APP_ACCOUNT_CHAT_MESSAGE == msg.getType())) {
			String content = "";
			//私聊消息:别人给我发的消息
			Contact peerContact;
			// When the message is addressed to the owner as a member, the peer is the sender;
			// otherwise the destination contact is taken as the peer.
			if (msg.getDestType() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()
					&& msg.getDestId() == Owner.getInstance().getId()){
				peerContact = msg.getSrcContact();
			} else
				peerContact = msg.getDestContact();
			
			//是当前组织的的消息
			if (msg.getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
				if (msg.getSrcContact().getId() != Owner.getInstance().getId()) {
					if(msg instanceof ChatMessage){
						// For a member peer the text stands alone; otherwise the sender's name is
						// put in front, as in "Name:text".
						if (peerContact instanceof Member){
							content = msg.getContentForConversation();
						}
						else {
							content = msg.getSrcContact().getName() + ":" + msg.getContentForConversation();
						}
					}
					else if (msg instanceof MediaMessage) {
						// Media that is neither audio nor image leaves content empty, so for
						// non-member peers only the "Name:" prefix remains.
						if (((MediaMessage) msg).isAudioMessage()) {
							content = StarfishSDKApplication.getContext().getString(R.string.chat_audio);
						} else if (((MediaMessage) msg).isImageMessage()) {
							content = StarfishSDKApplication.getContext().getString(R.string.chat_image);
						}
						if (!(peerContact instanceof Member))
							content = msg.getSrcContact().getName() + ":" + content;
					}else if (msg instanceof AppUpdateMessage) {
						AppUpdateMessage appUpdateMsg = (AppUpdateMessage) msg;
						if (appUpdateMsg.getAppUpdateType() == AppUpdateMessage.AppUpdateType.Task) {
							content = StarfishSDKApplication.getContext().getString(R.string.chat_task);
						} else if (appUpdateMsg.getAppUpdateType() == AppUpdateMessage.AppUpdateType.Email) {
							content = StarfishSDKApplication.getContext().getString(R.string.chat_email);
						} else if (appUpdateMsg.getAppUpdateType() == AppUpdateMessage.AppUpdateType.File) {
							content = StarfishSDKApplication.getContext().getString(R.string.chat_file);
						}
					} else if(msg instanceof AppAccountChatMessage) {
					    content = ((AppAccountChatMessage) msg).getNotificationString();
					} else if(msg instanceof AppAccountChatMessageV2){
                        content = ((AppAccountChatMessageV2) msg).getNotificationString();
                    }  else return;
					
					// The id check comes after the content is built; a repeated id gives no
					// notification.
					if (!conversationMsgMap.containsKey(msg.getId())) {
						conversationMsgMap.put(msg.getId(), msg);
						conversationMsgList.add(msg);
						showNotification(peerContact.getContactKey(), peerContact.getName(), content);
					}
				}
			}
		}
	}
	
    
    /**
     * Falls back to a bundled icon if the package's own info cannot be found.
     */
    private static int getAppIconId() {
        int iconId = 0;
        try {
            PackageManager pm = StarfishSDKApplication.getContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(StarfishSDKApplication.getContext().getPackageName(), 0);
            iconId = info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            iconId = R.drawable.starfish_icon;
        }
        return iconId;
    }
	/**
	 * Does nothing unless content is non-null and the app is in the background or the screen is
	 * locked; otherwise it counts the message under key and posts or replaces the single
	 * notification. Messages stored while no popup was shown still count in later totals.
	 */
	private static void showNotification(String key, String title, String content) {
		Context context = StarfishSDKApplication.getContext();
		boolean isNeedPopup = CommonUtil.isBackground(context)
				|| CommonUtil.isScreenLocked(context);

		if (content != null && isNeedPopup) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context);
			mBuilder.setSmallIcon(getAppIconId());
			// The large icon is scaled to 60% of the platform's large-icon size and truncated to
			// int; a 64-pixel dimension gives 38.
			int targetWidth = (int) (0.6 * context.getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_width));
			int targetHeight = (int) (0.6 * context.getResources().getDimension(android.R.dimen.notification_large_icon_height));
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    getAppIconId());
            Bitmap maxHeightBitmap = Bitmap.createScaledBitmap(bitmap,
                    targetWidth, targetHeight, false);
            mBuilder.setLargeIcon(maxHeightBitmap);
            
            Intent i = new Intent(context, StarfishSDKApplication.getNotificationActivity());
			i.putExtra("extra_chat_activity_back", true);
			i.putExtra("extra_from_notification", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent intent = PendingIntent.getActivity(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			String path = "android.resource://" + context.getPackageName() + "/" + R.raw.bubble;
			Uri uri = Uri.parse(path);
			mBuilder.setAutoCancel(true);
			mBuilder.setOnlyAlertOnce(false);
			mBuilder.setLights(0xFF00FF00, 300, 1000);
			// Sound and vibration are added at most once per MIN_RING_DURATION; a popup three
			// seconds after the last ringing one is silent but still updates the text.
			if(System.currentTimeMillis() - lastNotifyTime > MIN_RING_DURATION) {
				lastNotifyTime = System.currentTimeMillis();
				mBuilder.setSound(uri);
				mBuilder.setVibrate(new long[]{0, 100, 200, 300});
			}
			else
				mBuilder.setSound(null);
			// Clears the default sound, vibration and light flags, so only the values set above
			// apply.
			mBuilder.setDefaults(0);

			//通知某个联系人类型消息数量计数
			if (!idKeySet.containsKey(key)){
				idKeySet.put(key, 1);
			}
			else {
				idKeySet.put(key, idKeySet.get(key) + 1);
			}

			// Total over both lists since the last clearNotification.
			int msgCount = invitationMsgList.size() + conversationMsgList.size();
			// With one sender the title gets a count when there are several messages, so "Team"
			// becomes "Team(3)", and the content is read as HTML; with several senders the app
			// name is shown with a summary built from the sender count and the message count.
			if (idKeySet.size() == 1){
				mBuilder.setContentTitle(title + (msgCount > 1?String.format("(%d)",msgCount):""));
				mBuilder.setContentText(Html.fromHtml(content));
			}
			else {
				mBuilder.setContentTitle(context.getString(R.string.app_name));
				String strTip = String.format(context.getString(R.string.notification_tip_mult),
						idKeySet.size(),msgCount);
				mBuilder.setContentText(strTip);
			}
			mBuilder.setTicker(title + ":" + content);
			mBuilder.setContentIntent(intent);

			Notification n;
			n = mBuilder.build();

			// Reusing the id replaces the visible notification.
			mNotificationManager.notify(notificationId, n);
		}
	}

    /**
     * Resets all counts and stored messages, so the next message starts a fresh notification with
     * counts from one.
     */
    public static void clearNotification(Context context) {
		idKeySet.clear();
        invitationMsgList.clear();
        invitationMsgMap.clear();
        conversationMsgList.clear();
        conversationMsgMap.clear();
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }
	
}
