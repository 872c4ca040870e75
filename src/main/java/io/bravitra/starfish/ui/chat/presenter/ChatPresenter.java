/*
 * Runs one chat screen. It loads and checks the peer contact, keeps a window of loaded messages
 * for the conversation, sends text, image, audio and file messages, and pushes every change to the
 * view through IViewListener. The constructor looks up the organization, conversation and contact
 * from the pools. Next, initPeerContactData verifies the peer and its permission, while
 * getUnreadCount, fetchHistoryMessages and focusUnread fill historyMessages and historyMessageMap.
 * Event-bus handlers, registered between onResume and onPause, merge pushed messages, state
 * changes and revokes into the same list and map under historyMessageLock. Most slow work runs as
 * Job instances on UIThreadPool or in server callbacks. Between registerSensor and
 * unRegisterSensor, the proximity sensor switches the audio mode.
 */
package io.bravitra.starfish.ui.chat.presenter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.BitmapUtil;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.file.EventUploadImage;
import io.bravitra.starfish.logic.eventbus.message.EventMessagePush;
import io.bravitra.starfish.logic.eventbus.message.EventMessageRevoke;
import io.bravitra.starfish.logic.eventbus.message.EventMessageStateChange;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.chat.ChatManager;
import io.bravitra.starfish.logic.manager.server.ConversationManager;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChatPresenter {
    private static final String TAG = ChatPresenter.class.getSimpleName();
    //每页取的记录数量
    private final static int PAGE_NUM = 15;
    /**
     * Static, so one value is shared by every presenter instance. It starts at -1 and is set to
     * the open conversation's id in initPeerContactData.
     */
    private final static AtomicLong curConversationId = new AtomicLong(-1);
    /**
     * Callbacks the presenter calls from pool jobs, server callbacks and event handlers.
     * updateMessageList always receives the presenter's own historyMessages list, not a separate
     * copy, so the view reads the same list that later steps keep changing.
     */
    public interface IViewListener {
        public void updateTitle(String name, int res);
        public void updateView();
        public void showUnreadMessage(int unreadNum);
        public void hideUnreadButton();
        public void hideClickUnreadWaiting();
        public void hideLoadingHistoryMessage();
        public void updateMessageList(final LinkedList<ConversationMessage> messageList, int unreadCount, boolean needUIUpdate);
        public void setInputField(final CharSequence content);
        public void showImageUpProgress(long num, long msgID, boolean success);
        public boolean isReadingHistory();
        public void showPermissionView(boolean isPermission);
        public void showErrorToast(int errorCode);
        public void showPeerNullError();
        public void showLoadingPeerInfo();
        public void hideLoadingPeerInfo();
    }

    private IViewListener viewListener;

    /**
     * May be null when no contact exists for the key. initPeerContactData handles that case, and
     * after a successful server refresh it is replaced by a fresh lookup.
     */
    private Contact peerContact;
    private Conversation curConversation;
    private Organization curOrganization;

    private String conversationKey;
    /**
     * Holds the same messages as historyMessages, keyed by message id, for duplicate checks during
     * merges. Whenever an id changes, the entry must be moved to the new key, as sendMessage and
     * the state-change handler do.
     */
    private HashMap<Long, ConversationMessage> historyMessageMap;
    /**
     * Loaded messages, re-sorted by createAt (oldest first) after each merge. getFirst gives the
     * paging anchor for older history and getLast gives the newest message.
     */
    private LinkedList<ConversationMessage> historyMessages;
    /**
     * Guards the merge-and-sort steps on the list and map. These are changed from pool jobs,
     * server callbacks and event handlers.
     */
    private Lock historyMessageLock;
    /**
     * Ids already reported as sent or changed state. The push handler skips any message whose id
     * is in this set, so a pushed copy of an already-tracked message is not added again.
     */
    private HashSet<Long> completeSendMsgID;
    /**
     * Set while a push-merge job runs. onEvent(EventMessagePush) drops new push events while it is
     * true, so pushes arriving during a merge are not queued.
     */
    private boolean isDoingMessage = false;
    /**
     * Resolves the organization, conversation and contact by key from the pools. Any of them may
     * come back null. Nothing is loaded into the message list here; that starts with the fetch and
     * event methods.
     */
    public ChatPresenter(IViewListener viewListener, Long orgId, String conversationKey) {
        this.viewListener = viewListener;
        curOrganization = OrgPool.getInstance().getOrgById(orgId);
        this.conversationKey = conversationKey;
        this.curConversation = ConversationPool.getInstance().getConversationByKey(this.conversationKey);
        this.peerContact = DataStore.getContactByKey(this.conversationKey);

        historyMessageMap = new HashMap<>();
        historyMessages = new LinkedList<>();
        historyMessageLock = new ReentrantLock();
        completeSendMsgID = new HashSet<>();
    }

    private float proximity;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean isRegisterSensor;
    /**
     * Must run before registerSensor. If it fails, the exception is only logged and the managers
     * stay null, so a later register attempt throws inside its own try and isRegisterSensor stays
     * false.
     */
    public void initSensor(Context context) {
        try {
            audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Reset on every init, so registerSensor will attempt registration again after a fresh
        // init.
        isRegisterSensor = false;
    }
    /**
     * The isRegisterSensor flag makes repeated calls harmless. The flag is set only after
     * registerListener returns without throwing.
     */
    public void registerSensor() {
        if (!isRegisterSensor) {
            try {
                // In the SensorManager API the third argument is the requested sampling period in
                // microseconds.
                sensorManager.registerListener(sensorEventListener, proximitySensor, 10);
                isRegisterSensor = true;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
    /**
     * Besides removing the listener, this puts the audio mode back to MODE_NORMAL, so playback
     * does not stay on the in-call route after the screen stops listening.
     */
    public void unRegisterSensor() {
        if (isRegisterSensor) {
            try {
                sensorManager.unregisterListener(sensorEventListener);
                isRegisterSensor = false;
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                proximity = event.values[0];
                Logger.v(TAG, "proximity:" + proximity + "  |  " + proximitySensor.getMaximumRange());

                // A reading below the sensor's maximum range means something is near the sensor,
                // as when the phone is held to the ear. MODE_IN_CALL is then set so audio takes
                // the in-call route, and any other reading restores MODE_NORMAL.
                if(proximity<proximitySensor.getMaximumRange()){
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }else{
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * Event handlers below receive bus events only between this call and onPause.
     */
    public void onResume() {
        EventDelegate.register(this);
    }
    public void onPause() {
        EventDelegate.unregister(this);
    }
    /**
     * Calls updateConversation with no callback when a conversation exists. It also releases the
     * proximity listener, which restores normal audio mode.
     */
    public void onDestroy() {
        if (this.curConversation != null) {
            ConversationManager.updateConversation(OrgPool.getInstance().getCurrentOrgID(), this.curConversation.getKey(), null);
        }
        unRegisterSensor();
    }

    public Contact getPeerContact() {
        return this.peerContact;
    }
    public Conversation getCurConversation() {
        return this.curConversation;
    }

    /**
     * Runs on the pool. It stops early for an invalid organization id. A missing peer deletes the
     * conversation and reports the error. Otherwise it makes sure a conversation object exists and
     * sets the title, then either checks permission straight away or first refreshes the contact
     * from the server, depending on isNeedUpdate.
     */
    public void initPeerContactData() {
        Job job = new Job() {
            @Override
            protected void run() {
                if (!CommonUtil.isValid(curOrganization.getId())) {
                    return;
                }
                // Without a contact the conversation cannot be shown, so its pool entry is removed
                // by key before the view is told.
                if (peerContact == null) {
                    //删除该会话
                    ConversationPool.getInstance().deleteByCvsKey(conversationKey);
                    if (viewListener != null) {
                        viewListener.showPeerNullError();
                    }
                    return;
                } else {
                    // When no stored conversation exists, a base one is built from the contact.
                    // Later steps such as fetchHistoryMessages and sendMessage need
                    // curConversation to be non-null.
                    if (curConversation == null) {
                        Logger.i(TAG, "[ChatPresenter.initPeerContactData] null == curConversation");
                        curConversation = Conversation.createBaseConversation(peerContact);
                        Logger.i(TAG, "[ChatPresenter.initPeerContactData] curConversation.getkey" + curConversation.getKey());
                    }

                    curConversationId.set(curConversation.getId());
                    if (viewListener != null && peerContact != null) {
                        viewListener.updateTitle(peerContact.getName(), 0);
                    }
                    // When no refresh is needed, permission is checked against the cached contact.
                    // Otherwise the view updates at once and permission and title are checked
                    // again after the server reply.
                    if (!isNeedUpdate()) {
                        checkPermission();
                        if (viewListener != null) {
                            viewListener.updateView();
                        }
                    } else {
                        if (viewListener != null) {
                            viewListener.updateView();
                        }
                        peerContact.updateFromServer(new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {
                                // The server refresh updates the data store, so the contact is
                                // looked up again by its key to pick up the new fields before the
                                // permission and title checks.
                                peerContact = DataStore.getContactByKey(peerContact.getContactKey());
                                checkPermission();
                                getTitleInfo();
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                Logger.v(TAG, "获取联系人详细信息失败,errorCode:" + errorCode);
                                // Only a permission-denied error shows the no-permission view
                                // directly. Every other error falls back to checking permission
                                // from the cached contact.
                                if (errorCode == ErrorConfig.ErrorMessage.EC_PERMISSION_DENIED.getErrorCode()) {
                                    if (viewListener != null) {
                                        viewListener.showPermissionView(true);
                                    }
                                } else {
                                    checkPermission();
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                    }
                }
            }
        };
        UIThreadPool.submit(job);
    }

    /**
     * Returns false for a null contact. A non-group contact needs an update exactly when it is not
     * marked as updated. A group needs none only when it is marked updated, has a positive member
     * count and is not disbanded, so a disbanded group still returns true after its full flag is
     * cleared.
     */
    private boolean isNeedUpdate() {
        //要更新有两种情况：1.未标记了更新，2（只针对群组）需要全局更新
        boolean isNeedUpdate = true;
        if (peerContact != null) {
            if (peerContact instanceof DiscussionGroup) {
                if (peerContact.isUpdate()) {
                    int memberNum = ((DiscussionGroup) peerContact).getMemberCount();
                    if (memberNum > 0) {
                        if (peerContact.getIsDisbanded()) {
                            ((DiscussionGroup) peerContact).setIsFull(false);
                        } else {
                            isNeedUpdate = false;
                        }
                    }
                }
            } else {
                isNeedUpdate = !peerContact.isUpdate();
            }
        } else {
            isNeedUpdate = false;
        }
        return isNeedUpdate;
    }

    /**
     * Runs on the pool and reports a single flag to the view. The flag is denied for a disbanded
     * contact, a group or department the owner has left, or an AppAccount. A remaining department
     * is denied unless the owner is among its sub-members.
     */
    private void checkPermission() {
        Job job = new Job() {
            @Override
            protected void run() {
                boolean isPermissionDenied = false;
                if (peerContact.getIsDisbanded() ||
                        ((peerContact instanceof DiscussionGroup) && ((DiscussionGroup) peerContact).getIsLeft()) ||
                        (peerContact instanceof Department) && ((Department) peerContact).getIsLeft() ||
                        (peerContact instanceof AppAccount)) {
                    isPermissionDenied = true;
                }
                if (!isPermissionDenied) {
                    // Department access is denied by default and granted only when the owner's id
                    // matches one of the department's sub-members in the current organization.
                    if (peerContact instanceof Department) {
                        isPermissionDenied = true;
                        ArrayList<Member> arrayList = DepartmentPool.getInstance().getSubMembers(OrgPool.getInstance().getCurrentOrgID(),
                                peerContact.getId(), 0);
                        for (Member member : arrayList) {
                            if (member.getId() == Owner.getInstance().getId()) {
                                //属于本部门成员，无条件获得权限
                                isPermissionDenied = false;
                                break;
                            }
                        }
                    }
                }
                if (viewListener != null) {
                    viewListener.showPermissionView(isPermissionDenied);
                }
            }
        };
        UIThreadPool.submit(job);
    }

    /**
     * Builds the title on the pool. Groups use their stored member count, departments use the size
     * of their sub-member list in the current organization, and a disbanded member gets a fixed
     * suffix on the name. Other contacts get a count of 0.
     */
    public void getTitleInfo() {

        Job job = new Job() {
            @Override
            protected void run() {
                String name = peerContact.getName();
                int groupMemberNum = 0;
                if (peerContact != null) {
                    if (peerContact instanceof DiscussionGroup) {
                        groupMemberNum = ((DiscussionGroup) peerContact).getMemberCount();
                    } else if (peerContact instanceof Department) {
                        ArrayList<Member> arrayList = DepartmentPool.getInstance().getSubMembers(OrgPool.getInstance().getCurrentOrgID(),
                                peerContact.getId(), 0);
                        if (CommonUtil.isValid(arrayList)) {
                            groupMemberNum = arrayList.size();
                        }
                    } else if (peerContact instanceof Member) {
                        Member user = (Member) peerContact;
                        if (user.getIsDisbanded()) {
                            name = name + "(离开组织)";
                        }
                    }
                }
                if (viewListener != null) {
                    viewListener.updateTitle(name, groupMemberNum);
                }
            }
        };
        UIThreadPool.submit(job);
    }

    /**
     * Shows the conversation's unread count and sets lastOldMsgID from the conversation, so that
     * checkUnreadMessage and focusUnread can find the last message read.
     */
    public void getUnreadCount() {
        Job job = new Job() {
            @Override
            protected void run() {
                int unreadMsg = 0;
                if (curConversation != null) {
                    unreadMsg = curConversation.getUnreadCount();
                    //非起始位置，开启滚动到未读信息
                    lastOldMsgID = curConversation.getLastOldMessageId();
                }

                if (viewListener != null) {
                    viewListener.showUnreadMessage(unreadMsg);
                    // The conversation is updated on the server only when there is something
                    // unread and a view is attached. With zero unread, no server call is made.
                    if (unreadMsg > 0) {
                        if (curConversation != null) {
                            //归零
                            ConversationManager.updateConversation(OrgPool.getInstance().getCurrentOrgID(),
                                    curConversation.getKey(), null);
                        }
                    }
                }
            }
        };
        UIThreadPool.submit(job);
    }

    /**
     * Id of the last message read before this screen opened. It stays 0 until getUnreadCount runs
     * with a conversation.
     */
    private long lastOldMsgID;
    /**
     * The view reports each message it shows. Reaching the stored last-read id means the unread
     * messages have been seen, so the unread button goes away.
     */
    public void checkUnreadMessage(long receiveMessageID) {
        if (receiveMessageID == lastOldMsgID) {
            if (viewListener != null) {
                viewListener.hideUnreadButton();
            }
        }
    }

    /**
     * Jumps the view to the last message read. If that message is not loaded yet, the messages
     * after it are taken from the local pool and merged without duplicates, then the list is
     * re-sorted. The view receives the list with the position of that message.
     */
    public void focusUnread() {
        Job job = new Job() {
            @Override
            protected void run() {
                int finalLastReadSeq = 0;
                if (!historyMessageMap.containsKey(lastOldMsgID)) {

                    if (curConversation != null) {
                        LinkedList<ConversationMessage> list = ConversationMessagePool.getInstance().getMessageListAfter(curConversation.getKey(), lastOldMsgID);
                       historyMessageLock.lock();
                        try {
                            for (ConversationMessage msg : list) {
                                if (msg != null) {
                                    if (!historyMessageMap.containsKey(msg.getId())) {
                                        historyMessageMap.put(msg.getId(), msg);
                                        historyMessages.add(msg);
                                    }
                                }
                            }
                            Collections.sort(historyMessages, new Comparator<Message>() {
                                @Override
                                public int compare(Message lhs, Message rhs) {
                                    return lhs.getCreateAt() - rhs.getCreateAt();
                                }
                            });
                        } finally {
                            historyMessageLock.unlock();
                        }
                    }
                }
                // If the message is still missing after the merge, position 0 is sent.
                if (historyMessageMap.containsKey(lastOldMsgID)) {
                    finalLastReadSeq = historyMessages.indexOf(historyMessageMap.get(lastOldMsgID));
                }

                if (viewListener != null) {
                    viewListener.hideClickUnreadWaiting();
                    viewListener.updateMessageList(historyMessages, finalLastReadSeq, true);
                }
            }
        };
        UIThreadPool.submit(job);

    }

    /**
     * Pages older history. The server fetch is anchored at the oldest loaded message id, or -1
     * when nothing is loaded, and asks for PAGE_NUM records. Both callbacks then read up to
     * PAGE_NUM messages before that anchor from the local pool, so cached messages still appear
     * when the server call fails. curConversation must be set before calling.
     */
    public void fetchHistoryMessages() {
        long startMessageId = -1;
        if(CommonUtil.isValid(historyMessages)){
            startMessageId = historyMessages.getFirst().getId();
        }
        // Captured before the async call, so both callbacks read the same page even if
        // historyMessages changes meanwhile.
        final long finalStartMsgID = startMessageId;
        MessageManager.fetchHistoryMessages(OrgPool.getInstance().getCurrentOrgID(), curConversation.getKey(), startMessageId, PAGE_NUM, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                if (curConversation == null) {
                    if (viewListener != null) {
                        viewListener.hideLoadingHistoryMessage();
                    }
                    return;
                }

                LinkedList<ConversationMessage> list = ConversationMessagePool.getInstance().getMessageListBefore(curConversation.getKey(), finalStartMsgID, PAGE_NUM);
                int listSize = 0;
               historyMessageLock.lock();
                try {
                    for (ConversationMessage msg : list) {
                        if (msg != null) {
                            // Messages already loaded (same id in the map) are skipped and not
                            // counted, so listSize counts only new messages.
                            if (!historyMessageMap.containsKey(msg.getId())) {
                                historyMessageMap.put(msg.getId(), msg);
                                historyMessages.add(msg);
                                listSize++;
                            }
                        }
                    }
                    // New older messages were appended at the end, so the list is re-sorted by
                    // createAt to put them back in front.
                    if (listSize > 0) {
                        //复排
                        Collections.sort(historyMessages, new Comparator<Message>() {
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                return lhs.getCreateAt() - rhs.getCreateAt();
                            }
                        });
                    }
                } finally {
                    historyMessageLock.unlock();
                }

                // Keeps the conversation's last-updated time and last message aligned with the
                // newest loaded message after a merge.
                if (listSize > 0) {
                    if(CommonUtil.isValid(historyMessages)){
                        curConversation.setLastUpdatedAt(historyMessages.getLast().getCreateAt());
                        curConversation.setLastMessage(historyMessages.getLast());
                    }
                }

                // Fewer new messages than a page means the history start was reached. For example,
                // 7 new messages out of a 15-message page hides the unread button.
                if (listSize < PAGE_NUM) {
                    //隐藏未读按钮
                    if (viewListener != null) {
                        viewListener.hideUnreadButton();
                    }
                }

                // The position hint sent to the view is the number of new messages plus one: 15
                // new gives 16, 7 gives 8, and 0 stays 0.
                if (listSize > 0) {
                    listSize += 1;
                }
                if (viewListener != null) {
                    viewListener.hideLoadingHistoryMessage();
                    viewListener.updateMessageList(historyMessages, listSize, false);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Same merge as onSuccess but from cached data only. The unread button is hidden
                // here before the conversation's last message is updated.
                if (curConversation == null) {
                    if (viewListener != null) {
                        viewListener.hideLoadingHistoryMessage();
                    }
                    return;
                }
                LinkedList<ConversationMessage> list = ConversationMessagePool.getInstance().getMessageListBefore(curConversation.getKey(), finalStartMsgID, PAGE_NUM);
                int listSize = 0;
               historyMessageLock.lock();
                try {
                    for (ConversationMessage msg : list) {
                        if (msg != null) {
                            if (!historyMessageMap.containsKey(msg.getId())) {
                                historyMessageMap.put(msg.getId(), msg);
                                historyMessages.add(msg);
                                listSize++;
                            }
                        }
                    }
                    if (listSize > 0) {
                        //复排
                        Collections.sort(historyMessages, new Comparator<Message>() {
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                return lhs.getCreateAt() - rhs.getCreateAt();
                            }
                        });
                    }
                } finally {
                    historyMessageLock.unlock();
                }
                if (listSize < PAGE_NUM) {
                    //隐藏未读按钮
                    if (viewListener != null) {
                        viewListener.hideUnreadButton();
                    }
                }
                if (listSize > 0) {
                    if(CommonUtil.isValid(historyMessages)){
                        curConversation.setLastUpdatedAt(historyMessages.getLast().getCreateAt());
                        curConversation.setLastMessage(historyMessages.getLast());
                    }
                }

                if (listSize > 0) {
                    listSize += 1;
                }
                if (viewListener != null) {
                    viewListener.hideLoadingHistoryMessage();
                    viewListener.updateMessageList(historyMessages, listSize, false);
                }
            }
        });
    }

    /**
     * Only a conversation with a negative id is sent for inquiry. A non-empty reply other than
     * "{}" makes the pool's conversation for the same key, if found, replace curConversation. This
     * runs after each successful send.
     */
    public void updateConversation() {
        if (this.curConversation.getId() < 0) {
            ConversationManager.inquireConversation(OrgPool.getInstance().getCurrentOrgID(),
                    this.curConversation.getKey(), new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            if (CommonUtil.isValid(strJsonData)) {
                                if (!strJsonData.equalsIgnoreCase("{}")) {
                                    Conversation conversation = ConversationPool.getInstance().getConversationByKey(curConversation.getKey());
                                    if (conversation != null) {
                                        curConversation = conversation;
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The result is cast to ChatMessage, so the type code passed must be the one createMessage
     * maps to ChatMessage. The message starts in the sending state.
     */
    public void sendTextMessage(String text) {
        ChatMessage chatMessage = (ChatMessage)createMessage(2,
                text, null);//创建文本类型消息体
        chatMessage.setMessageState(ConversationMessage.ConversationMessageState.IS_SENDING.ordinal());
        sendMessage(chatMessage);
    }

    //picPath[width, height]
    public void sendImageMessage(String filePath, int[] picPath) {
        //width and height
        int rotateDegree = BitmapUtil.getPicRotate(filePath);
        int[] widthAndHeight = new int[2];
        // EXIF rotation of 90 or 270 swaps the reported size, so the stored size matches the image
        // as displayed. For example, a 3000x4000 picture rotated 90 becomes 4000x3000 and is then
        // scaled to 400x300.
        if (rotateDegree == 90 || rotateDegree == 270) {
            widthAndHeight[0] = picPath[1];
            widthAndHeight[1] = picPath[0];
        } else {
            widthAndHeight = picPath;
        }
        MediaMessage mediaImageMessage = (MediaMessage)createMessage(3, filePath,
                MediaMessage.MEDIA_TYPE.IMAGE);//创建图片类型消息体
        mediaImageMessage.setMessageState(ConversationMessage.ConversationMessageState.IS_SENDING.ordinal());
        mediaImageMessage.setPrivacyData(filePath);
        widthAndHeight = resizeWidthAndHeight(widthAndHeight);
        mediaImageMessage.setWidth(widthAndHeight[0]);
        mediaImageMessage.setHeight(widthAndHeight[1]);
        sendMessage(mediaImageMessage);
    }
    /**
     * Scales a width and height so that neither exceeds 400 while keeping the aspect ratio. A null
     * array or one whose length is not 2 gives {0, 0}.
     */
    private int[] resizeWidthAndHeight(int[] widthAndHeight) {
        int[] newWidthAndHeight = new int[2];
        if(widthAndHeight==null || widthAndHeight.length!=2){
            return newWidthAndHeight;
        }

        int width = widthAndHeight[0];
        int height = widthAndHeight[1];

        // Both sides under 400 returns the input array itself unchanged. A side exactly 400 still
        // goes through scaling with a factor of 1.
        if(width<400 && height<400){
            newWidthAndHeight = widthAndHeight;
            return newWidthAndHeight;
        }

        double sWidth = 400.0/(double)width;
        double sHeight = 400.0/(double)height;
        // The smaller factor fits the longer side. For example, 1200x800 gives factors 0.333 and
        // 0.5, so 0.333 applies and the result is 400x266 after truncation. For 300x500 the factor
        // 0.8 gives 240x400.
        double sScale = Math.min(sWidth, sHeight);

        newWidthAndHeight[0] = (int)(sScale*width);
        newWidthAndHeight[1] = (int)(sScale*height);
        return newWidthAndHeight;
    }
    public void sendAudioMessage(String filePath, String fileName, long recordTime) {
        MediaMessage mediaAudioMessage = (MediaMessage)createMessage(3,
                filePath, MediaMessage.MEDIA_TYPE.AUDIO);//创建语音类型消息体
        mediaAudioMessage.setName(fileName);
        mediaAudioMessage.setPrivacyData(filePath);
        // recordTime is in milliseconds and is rounded up to whole seconds: 1500 gives 2, 1000
        // gives 1, and 0 gives 0.
        int timeLength = (int) Math.ceil(recordTime/1000.0);
        mediaAudioMessage.setLength(timeLength);
        mediaAudioMessage.setMessageState(ConversationMessage.ConversationMessageState.IS_SENDING.ordinal());
        sendMessage(mediaAudioMessage);
    }

    public void sendFileMessage(String filePath) {
        MediaMessage fileMessage = (MediaMessage)createMessage(3,
                filePath, MediaMessage.MEDIA_TYPE.FILE);//创建文件类型消息体
        fileMessage.setPrivacyData(filePath);
        fileMessage.setMessageState(ConversationMessage.ConversationMessageState.IS_SENDING.ordinal());
        fileMessage.setName(FileUtil.getFileName(filePath));
        // The file size is narrowed to int for the message.
        fileMessage.setSize((int)FileUtil.getFileSize(filePath));
        sendMessage(fileMessage);
    }

    /**
     * Builds an unsent message addressed to the peer from the current owner. The type code selects
     * ChatMessage or MediaMessage, and any other code returns null. The message gets a negative
     * local id from a persistent counter, which later handlers replace with the new id reported in
     * the state-change event.
     */
    private ConversationMessage createMessage(int messageType, String content, MediaMessage.MEDIA_TYPE mediaType){
        ConversationMessage conversationMessage = null;
        if(messageType == Message.MESSAGE_TYPE_TEXT_CHAT_CREATED){//创建文本类型消息体
            conversationMessage = new ChatMessage(null);
        } else if(messageType == Message.MESSAGE_TYPE_MULTIMEDIA_CHAT_CREATED){//创建媒体类型消息体
            conversationMessage = new MediaMessage(null);
            ((MediaMessage)conversationMessage).setMimeType(mediaType);
        }
        if(conversationMessage==null){
            return null;
        }
        conversationMessage.setType(messageType);
        conversationMessage.setContentType(messageType);
        conversationMessage.setMessageType(messageType);
        if (peerContact != null) {
            conversationMessage.setPeerKey(peerContact.getContactKey());
        }
        conversationMessage.setDestContact(peerContact);
        conversationMessage.setScopeOrgId(OrgPool.getInstance().getCurrentOrgID());

        Member user = MemberPool.getInstance().getMemberByID(Owner.getInstance().getId());
        conversationMessage.setSrcContact(user);

        conversationMessage.setContentForConversation(content);
        conversationMessage.setPrivacyData(content);

        // createAt is stored in whole seconds, which is the unit the createAt comparators in this
        // class sort by.
        conversationMessage.setCreateAt((int)(System.currentTimeMillis()/1000));
        //创建本地虚拟消息id
        long localMsgID = PrefConfig.getLong(
                "last_message_id", Long.valueOf(1));
        // The counter read from preferences defaults to 1 and is incremented and saved before use.
        // The first message ever created therefore gets local id -2, and each later one is one
        // lower.
        localMsgID++;
        PrefConfig.setLong("last_message_id", localMsgID);
        conversationMessage.setId(-localMsgID);
        return conversationMessage;
    }

    //sendMessage
    public void sendMessage(ConversationMessage message) {
        // A null message, for example from an unknown type code, is ignored.
        if (message != null) {
            // Only text sends clear the input field.
            if (message.getType()==Message.MESSAGE_TYPE_TEXT_CHAT_CREATED && viewListener != null) {
                viewListener.setInputField("");
            }
            // The local id is captured so the success callback can find the same message after
            // other steps may have changed its id.
            final long oldMsgID = message.getId();
            ChatManager.sendMessage(curConversation.getKey(), message, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {

                   historyMessageLock.lock();

                    try {
                        // Marks the local id as finished so the push handler does not merge it
                        // again. The message stays in the map under its current id.
                        completeSendMsgID.add(oldMsgID);
                        if (historyMessageMap.containsKey(oldMsgID)) {
                            ConversationMessage cvsMessage = historyMessageMap.get(oldMsgID);
                            cvsMessage.setId(cvsMessage.getId());
                            cvsMessage.setMessageState(ConversationMessage.ConversationMessageState.NORMAL.ordinal());
                            historyMessageMap.remove(Long.valueOf(oldMsgID));
                            historyMessageMap.put(cvsMessage.getId(), cvsMessage);
                        }
                        Collections.sort(historyMessages, new Comparator<Message>() {
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                return lhs.getCreateAt() - rhs.getCreateAt();
                            }
                        });
                    } finally {
                        historyMessageLock.unlock();
                    }

                    // After sorting, the newest message becomes the conversation's last message,
                    // and the pool is updated only when its id is larger than the stored last id.
                    long newIndex = historyMessages.getLast().getId();
                    if (newIndex > curConversation.getLastOldMessageId()) {

                        curConversation.setLastOldMessageId(newIndex);
                        curConversation.setLastMessage(historyMessages.getLast());
                        ConversationPool.getInstance().addConversation(curConversation);
                    }

                    //更新会话表状态
                    updateConversation();
                }

                @Override
                public void onFailure(int errorCode) {
                    viewListener.showErrorToast(errorCode);
                }

                @Override
                public void onFinish() {
                    if (viewListener != null) {
                        // Runs after both success and failure, refreshing the view without a
                        // position hint.
                        viewListener.updateMessageList(historyMessages, -1, false);
                    }
                }
            });
            // Runs right after the send is started. A message already in the list, such as a
            // resend under the same id, is first removed from its old position so it is appended
            // once, at the end.
            historyMessageLock.lock();
            try {
                if (historyMessageMap.containsKey(message.getId())) {
                    int i = 0;
                    for (ConversationMessage msg : historyMessages) {
                        if (msg.getId() == message.getId()) {
                            break;
                        }
                        i++;
                    }
                    if (i >= 0 && i < historyMessages.size()) {
                        historyMessages.remove(i);
                    }
                    historyMessageMap.remove(Long.valueOf(message.getId()));
                }
                historyMessageMap.put(message.getId(), message);
                historyMessages.add(message);
                Logger.v(TAG, "sendMessage begin, move message to last:" + message.getId());
            } finally {
                historyMessageLock.unlock();
            }

            if (viewListener != null) {
                // The position hint is the new list size, so the view is pointed at the newly
                // added message at the bottom.
                viewListener.updateMessageList(historyMessages, historyMessages.size(), false);
            }
        }
    }


    /**
     * Merges pushed messages into the open conversation on the pool. It loads messages after the
     * newest loaded id from the local pool, falling back to lastOldMsgID when nothing is loaded,
     * then sorts. It also advances the conversation's last message and refreshes the view.
     */
    public void onEvent(final EventMessagePush event) {
        // A push arriving while a merge job is still running is dropped, not queued.
        if (isDoingMessage) return;
        Job job = new Job() {
            @Override
            protected void run() {
                isDoingMessage = true;
                // The push counts only for the current organization and when its conversation key
                // contains this conversation's key.
                if (event.orgID == OrgPool.getInstance().getCurrentOrgID()
                        && curConversation != null && event.getCvsKey().contains(curConversation.getKey())) {
                    long lastIndex = lastOldMsgID;
                    if(CommonUtil.isValid(historyMessages)){
                        lastIndex = historyMessages.getLast().getId();
                    }
                    LinkedList<ConversationMessage> messageList = ConversationMessagePool.getInstance().getMessageListAfter(curConversation.getKey(), lastIndex);
                   historyMessageLock.lock();

                    try {
                        for (ConversationMessage msg : messageList) {
                            // Only positive ids are merged, so messages carrying a negative local
                            // id are not added from the push path.
                            if (msg != null && msg.getId()>0) {
                                if (!historyMessageMap.containsKey(msg.getId()) && !completeSendMsgID.contains(msg.getId())) {
                                        historyMessageMap.put(msg.getId(), msg);
                                        historyMessages.add(msg);
                                    Logger.v(TAG, "EventMessagePush, add message to last:" + msg.getId());
                                }
                            }
                        }

                        Collections.sort(historyMessages, new Comparator<Message>() {
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                return lhs.getCreateAt() - rhs.getCreateAt();
                            }
                        });
                    } finally {
                        historyMessageLock.unlock();
                    }
                    if (CommonUtil.isValid(historyMessages)) {
                        long newIndex = historyMessages.getLast().getId();
                        // Same advance rule as after a send: the pool is updated only when the
                        // newest loaded id exceeds the stored last id.
                        if (newIndex > curConversation.getLastOldMessageId()) {
                            curConversation.setLastOldMessageId(newIndex);
                            curConversation.setLastMessage(historyMessages.getLast());
                            ConversationPool.getInstance().addConversation(curConversation);
                        }
                    }
                    Logger.v("janedoe", "EventMessagePush, message size:" + historyMessages.size());
                    // No view update happens when the pool returned no messages. When the user is
                    // reading history, -1 is sent so the view is not moved to the bottom.
                    // Otherwise the list size is sent.
                    if (viewListener != null && CommonUtil.isValid(messageList)) {
                        //判断用户是否处于查看历史消息的状态
                        if (viewListener.isReadingHistory()) {
                            viewListener.updateMessageList(historyMessages, -1, false);
                        } else {
                            viewListener.updateMessageList(historyMessages, historyMessages.size(), false);
                        }
                    }
                }
                isDoingMessage = false;
            }
        };
        UIThreadPool.submit(job);
    }


    //接收到事件-上传图片进度
    public void onEvent(EventUploadImage events) {
        // Passes upload progress straight to the view. The presenter keeps no state for it.
        long num = events.num;
        long id = events.msgID;
        boolean success = events.isEnd;

        if (viewListener != null) {
            viewListener.showImageUpProgress(num, id, success);
        }
    }

    //接收到事件-消息状态改变
    public void onEvent(EventMessageStateChange event) {
        Logger.v(TAG,"event message state change: last id:" + event.localMessageId + ", new id:" + event.newMessageId +
         ", state:" + event.messageState);
        // Moves the message from its local id to the new id in both the message object and the
        // map. The list keeps its position, and no re-sort happens here. The local id is recorded
        // as finished even when the message is not loaded.
        historyMessageLock.lock();
        try {
            completeSendMsgID.add(event.localMessageId);
            if (historyMessageMap.containsKey(event.localMessageId)) {
                ConversationMessage msg = historyMessageMap.get(event.localMessageId);
                msg.setId(event.newMessageId);
                msg.setMessageState(event.messageState);
                historyMessageMap.remove(Long.valueOf(event.localMessageId));
                historyMessageMap.put(event.newMessageId, msg);
                if (viewListener != null) {
                    viewListener.updateMessageList(historyMessages, -1, false);
                }
            }
        } finally {
            historyMessageLock.unlock();
        }
    }

    /**
     * Marks every loaded message whose id is listed in the event as revoked, then refreshes the
     * view without a position hint. Matching uses the stored conversationKey, not curConversation.
     */
    public void onEvent(EventMessageRevoke event) {
        if (event.orgID == OrgPool.getInstance().getCurrentOrgID()
                && event.getCvsKey().contains(conversationKey)) {
            for (ConversationMessage msg : historyMessages) {
                if (event.getMessageId().contains(msg.getId())) {
                    msg.setIsRevoked(true);
                }
            }
            if (viewListener != null) {
                viewListener.updateMessageList(historyMessages, -1, false);
            }
        }
    }

}
