/*
 * Stores conversation messages in per-organization greenDAO databases and reads them back as typed
 * messages. addConversationMessage routes an incoming message: if its id is already stored it
 * merges and saves it; if not, it updates the conversation, notifies the listener and posts an
 * event for the current organization, or flags another organization as unread. Paging and lookup
 * queries rebuild each row into a typed message from its JSON content through
 * parseConversationMessageFromDB. saveMessages buffers writes per organization and flushes them
 * one second later on a timer thread. The buffer and the timer are shared state guarded by
 * saveLock.
 */
package io.bravitra.starfish.logic.model.pool;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.DBThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventMessagePush;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.ConversationMessageDao;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ConversationMessagePool {
    private static final String TAG = ConversationMessagePool.class.getSimpleName();
    private static ConversationMessagePool instance = null;
    /**
     * Messages waiting to be written, keyed by organization id; read and changed only while
     * holding saveLock.
     */
    private HashMap<Long, ArrayList<ConversationMessage>> pendingSaveMessages = new HashMap<>();
    /**
     * Non-null while a flush is scheduled; the flush task sets it back to null so the next
     * saveMessages call schedules a new one.
     */
    private Timer saveTimer;
    private Lock saveLock = new ReentrantLock();
    /**
     * Creates the single instance lazily on first call; synchronized so concurrent first calls
     * share one instance.
     */
    public static synchronized ConversationMessagePool getInstance() {
        if (instance == null) {
            instance = new ConversationMessagePool();
        }
        return instance;
    }
    private IMessageListener messageListener;
    private ConversationMessagePool() {

    }
    /**
     * Holds one listener only; a later registration replaces the earlier one.
     */
    public void registerMessageListener(IMessageListener listener) {
        messageListener = listener;
    }
    public void reset() {

    }

    /**
     * A null message is ignored; otherwise the message is saved in either branch, with isSaveNow
     * choosing saveToDBNow over saveToDB.
     */
    public void addConversationMessage(String cvsKey, ConversationMessage conversationMessage, boolean isSaveNow) {
        if (conversationMessage != null) {
            // The lookup uses the current organization's session whatever the message's scope org
            // id is.
            ConversationMessage oldConversationMsg = getConversationMessageById(conversationMessage.getId());
            if (oldConversationMsg != null) {
                oldConversationMsg.updateFromConversationMessage(conversationMessage);
                if (isSaveNow) {
                    oldConversationMsg.saveToDBNow(conversationMessage.getScopeOrgId());
                } else {
                    oldConversationMsg.saveToDB(conversationMessage.getScopeOrgId());
                }
            } else {
                // 来消息了，排除不是当前，orgid的消息，不在当前组织，
                boolean isCurrentOrg = conversationMessage.getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID();
                if (isCurrentOrg) {
                    Conversation conversation = ConversationPool.getInstance().getConversationByKey(cvsKey);
                    if (conversation != null) {
                        conversation.setLastMessage(conversationMessage);
                        // Messages sent by the owner do not raise the conversation's unread count.
                        if (conversationMessage.getSrcId() != Owner.getInstance().getId()) {
                            conversation.addUnreadCount();
                        }
                        // The last-updated time only moves forward: a message with createAt 100
                        // arriving when lastUpdatedAt is 150 leaves it at 150.
                        if (conversationMessage.getCreateAt() > conversation.getLastUpdatedAt()) {
                            conversation.setLastUpdatedAt(conversationMessage.getCreateAt());
                        }

                        // The peer key is set before addConversation and before the save below, so
                        // the stored row can be found by the per-conversation queries.
                        conversationMessage.setPeerKey(cvsKey);
                        ConversationPool.getInstance().addConversation(conversation);
                    }
                    if (conversationMessage != null && messageListener != null) {
                        this.messageListener.onReceiverMessage(conversationMessage);
                    }
                    // Posted for every new current-org message, even when no conversation exists
                    // for cvsKey.
                    EventDelegate.sendEventMsg(new EventMessagePush(conversationMessage.getScopeOrgId(), cvsKey, conversationMessage.getId(), 0));
                } else {
                    // 非当前组织的消息来了，尝试记录是否有未读
                    Organization org = OrgPool.getInstance().getOrgById(conversationMessage.getScopeOrgId());
                    // Once the flag is set, later messages for that organization skip this write.
                    if (org != null && !org.getHasUnRead()) {
                        org.setHasUnRead(true);

                        org.saveToDB();
                    }
                }
                if (isSaveNow) {
                    conversationMessage.saveToDBNow(conversationMessage.getScopeOrgId());
                } else {
                    conversationMessage.saveToDB(conversationMessage.getScopeOrgId());
                }
            }
        }
    }

    /**
     * Runs later on DBThreadPool, so the current organization is resolved when the job runs, not
     * when it is submitted; the caller gets no result or completion signal.
     */
    public void updateConversationMessageById(final long id, final ConversationMessage newConversationMessage) {
        Job job = new Job() {
            @Override
            protected void run() {
                DaoSession daoSession = DatabaseManager.getUserOrgSession();
                if (daoSession != null) {
                    ConversationMessageDao dao = daoSession.getConversationMessageDao();
                    List<ConversationMessage> found = dao.
                            queryBuilder().
                            where(ConversationMessageDao.Properties.Id.eq(id)).
                            limit(1).
                            list();
                    // The query is limited to one row, so this yields the stored row or null.
                    ConversationMessage conversationMessage = found.isEmpty() ? null : found.get(0);

                    // The row is deleted before the merged copy is reinserted; when no row
                    // existed, nothing is inserted.
                    dao.deleteByKey(id);

                    if (conversationMessage != null) {
                        conversationMessage.updateFromConversationMessage(newConversationMessage);
                        dao.insertOrReplace(conversationMessage);
                    }
                }
            }
        };
        DBThreadPool.submit(job);
    }

    /**
     * Stamps every message with cvsKey and writes the whole list in one transaction to the given
     * organization's database; an empty list does nothing.
     */
    public void addConversationMessages(long orgID, String cvsKey, LinkedList<ConversationMessage> conversationMessages) {
        if (CommonUtil.isValid(conversationMessages)) {
            for (ConversationMessage conversationMessage : conversationMessages) {
                conversationMessage.setPeerKey(cvsKey);
            }
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                ConversationMessageDao dao = daoSession.getConversationMessageDao();
                dao.insertOrReplaceInTx(conversationMessages);
            }
        }
    }

    /**
     * Returns the typed message rebuilt from the stored JSON, or null when there is no session, no
     * row with that id, or the content cannot be parsed.
     */
    public ConversationMessage getConversationMessageById(long conversationMessageId)
    {
        ConversationMessage message = null;
        DaoSession daoSession = DatabaseManager.getUserOrgSession();
        if (daoSession != null) {
            ConversationMessageDao dao = daoSession.getConversationMessageDao();
            if (dao != null) {
                ConversationMessage conversationMessage = dao.load(conversationMessageId);
                if (conversationMessage != null) {
                    message = parseConversationMessageFromDB(conversationMessage);
                }
            }
        }
        return message;
    }

    // 获取指定公司某个Conversation中最后一个消息
    public ConversationMessage getLastMessage(long orgId, String cvsKey) {
        // Looks up the given organization's database, not the current one.
        DaoSession session = DatabaseManager.getUserOrgSession(orgId);
        if (session != null) {
            ConversationMessageDao dao = session.getConversationMessageDao();
            if (dao != null) {
                // Ordering by CreateAt and then Id breaks ties, so among messages with the same
                // timestamp the one with the larger id is returned.
                List<ConversationMessage> conversationMessages = dao.queryBuilder().
                        where(ConversationMessageDao.Properties.PeerKey.eq(cvsKey)).
                      orderDesc(ConversationMessageDao.Properties.CreateAt, ConversationMessageDao.Properties.Id).
                      limit(1).
                      list();
                if (CommonUtil.isValid(conversationMessages)) {
                    return parseConversationMessageFromDB(conversationMessages.get(0));
                }
            }
        }
        return null;
    }
    /**
     * For the current organization this defers to the single-argument lookup; any other
     * organization's database is opened by its id with the same load-and-parse steps.
     */
    public ConversationMessage getConversationMessageById(long orgID, long conversationMessageId)
    {
        // 如果为当前组织，就用封装的函数
        ConversationMessage message = null;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            message = getConversationMessageById(conversationMessageId);
        } else {
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                ConversationMessageDao dao = daoSession.getConversationMessageDao();
                if (dao != null) {
                    ConversationMessage conversationMessage = dao.load(conversationMessageId);
                    if (conversationMessage != null) {
                        message = parseConversationMessageFromDB(conversationMessage);
                    }
                }
            }
        }
        return message;
    }

    /**
     * Returns 0 when there is no session; the strict greater-than excludes lastOldMessageId itself
     * from the count.
     */
    public int getMessageNumberSinceLastOldMessageId(String cvsKey, long lastOldMessageId) {
        int result = 0;
        DaoSession session = DatabaseManager.getUserOrgSession();
        if (session != null) {
            ConversationMessageDao dao = session.getConversationMessageDao();
            if (dao != null) {
                QueryBuilder<ConversationMessage> builder = dao.queryBuilder();
                // 统计他人发来的、id 大于 lastOldMessageId 的消息数目
                result = (int)builder
                        .where(ConversationMessageDao.Properties.PeerKey.eq(cvsKey),
                                 ConversationMessageDao.Properties.SrcId.notEq(Owner.getInstance().getId()),
                                 ConversationMessageDao.Properties.Id.gt(lastOldMessageId)
                        )
                        .count();
            }
        }
        return result;
    }

    // 根据会话key,以及起始id, 获取消息时线性的
    public LinkedList<ConversationMessage> getMessageListBefore(String cvsKey, long startMessageId, int pageNum)
    {
        // Stays at Integer.MAX_VALUE when startMessageId is -1 or not found, which yields the
        // newest page of the conversation.
        int maxCreateAt = Integer.MAX_VALUE;
        if (startMessageId != -1)
        {
            // The anchor is looked up in the current organization's database; only its createAt is
            // used.
            ConversationMessage conversationMessage = getConversationMessageById(startMessageId);
            if (conversationMessage != null) {
                maxCreateAt = conversationMessage.getCreateAt();
            }
        }

        DaoSession mDaoSession = DatabaseManager.getUserOrgSession();
        if (mDaoSession != null)
        {
            ConversationMessageDao dao = mDaoSession.getConversationMessageDao();
            if (dao != null)
            {
                LinkedList list = new LinkedList();
                // With pageNum 20 and an anchor created at 500, this takes the 20 newest rows with
                // createAt at most 500, the anchor and any others sharing timestamp 500 included.
                List<ConversationMessage> conversationMessages = dao.queryBuilder()
                        .where(ConversationMessageDao.Properties.PeerKey.eq(cvsKey),
                                ConversationMessageDao.Properties.CreateAt.le(maxCreateAt)
                        )
                        .orderDesc(ConversationMessageDao.Properties.CreateAt, ConversationMessageDao.Properties.Id)
                        .limit(pageNum)
                        .list();

                // Rows whose content fails to parse are dropped, so a page can hold fewer than
                // pageNum messages.
                for (ConversationMessage message : conversationMessages) {
                    ConversationMessage temp = parseConversationMessageFromDB(message);
                    if (CommonUtil.isValid(temp)) {
                        list.add(temp);
                    }
                }
                // 逆序
                Collections.reverse(list);
                // After reversal the list runs oldest first, in the same direction as
                // getMessageListAfter.
                return list;
            }
        }
        return new LinkedList<ConversationMessage>();
    }

    public LinkedList<ConversationMessage> getMessageListAfter(String cvsKey, long startMessageId)
    {
        // Stays at Integer.MIN_VALUE when the start message is not found, which returns the whole
        // conversation.
        int minCreateAt = Integer.MIN_VALUE;
        ConversationMessage conversationMessage = getConversationMessageById(startMessageId);
        if (conversationMessage != null) {
            minCreateAt = conversationMessage.getCreateAt();
        }

        DaoSession mDaoSession = DatabaseManager.getUserOrgSession();
        if (mDaoSession != null)
        {
            ConversationMessageDao dao = mDaoSession.getConversationMessageDao();
            if (dao != null)
            {
                LinkedList<ConversationMessage> list = new LinkedList();
                Logger.v("jdoe", "getMessageListAfter 1, peerKey:" + cvsKey + ", createAt:" + minCreateAt);
                // There is no limit, and the greater-or-equal bound includes the start message and
                // others with its timestamp, oldest first.
                List<ConversationMessage> conversationMessages = dao.queryBuilder()
                        .where(ConversationMessageDao.Properties.PeerKey.eq(cvsKey),
                                ConversationMessageDao.Properties.CreateAt.ge(minCreateAt)
                        )
                        .orderAsc(ConversationMessageDao.Properties.CreateAt, ConversationMessageDao.Properties.Id)
                        .list();
                Logger.v("jdoe", "getMessageListAfter 2");

                for (ConversationMessage message : conversationMessages) {
                    ConversationMessage temp = parseConversationMessageFromDB(message);
                    if (CommonUtil.isValid(temp)) {
                        list.add(temp);
                    }
                }
                return list;
            }
        }
        return new LinkedList<>();
    }

    // 删除会话中所有消息
    public void removeMessage(long orgId, String key) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);
        if (daoSession != null) {
            ConversationMessageDao dao = daoSession.getConversationMessageDao();
            if (dao != null) {
                // Removes every row of the conversation in one statement; entities already loaded
                // in the session's identity scope stay cached.
                DeleteQuery<ConversationMessage> cm = dao.queryBuilder().where(ConversationMessageDao.Properties.PeerKey.eq(key)).buildDelete();
                cm.executeDeleteWithoutDetachingEntities();
            }
        }
    }

    /**
     * Builds the concrete message type through MessageFactory from the type and JSON content, then
     * copies the stored fields and id onto it. Empty content gives null, and any exception, a
     * failed cast included, is logged and also gives null.
     */
    private ConversationMessage parseConversationMessageFromDB(ConversationMessage conversationMessage)
    {
        ConversationMessage message = null;
        try{
            String messageJson = conversationMessage.getContent();
            if (CommonUtil.isValid(messageJson)) {
                JSONObject bodyJsonObject = new JSONObject(messageJson);
                message = (ConversationMessage) MessageFactory.produceMessage(conversationMessage.getMessageType(), bodyJsonObject);
                message.updateFromConversationMessage(conversationMessage);
                // Setting the id after the merge keeps the returned message tied to the row it
                // came from.
                message.setId(conversationMessage.getId());
            }
        }catch (Exception e) {
            Logger.e(TAG, "json 解析出错");
            Logger.logException(e);
            message = null;
        }

        return message;
    }

    public void fetchMessageStatus(final long msgID, final long status, final long start, final long pageNum, final ConversationMessage.MessageReportInterface callback) {
        Job job = new Job() {
            @Override
            protected void run() {
                DatabaseManager.getUserOrgSession();
            }

            @Override
            protected void onPostRun() {
                if (callback != null) {
                }
            }
        };
        DBThreadPool.submit(job);
    }

    /**
     * The first call starts a one-second window and later calls join it. For example, saves for
     * orgs 1, 1 and 2 inside that second end in one transaction of two messages for org 1 and one
     * for org 2. A message that fails CommonUtil.isValid is not buffered.
     */
    public void saveMessages(long orgId, ConversationMessage messages) {
        if (CommonUtil.isValid(messages)) {
            saveLock.lock();

            try {
                // One list per organization, created on first use.
                if (!pendingSaveMessages.containsKey(orgId)) {
                    pendingSaveMessages.put(orgId, new ArrayList<ConversationMessage>());
                }

                pendingSaveMessages.get(orgId).add(messages);

                if (saveTimer == null) {
                    saveTimer = new Timer();
                    saveTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The batch is moved out under the lock, and the lock is released
                            // before the database writes, so callers of saveMessages are not held
                            // up by them.
                            final HashMap<Long, ArrayList<ConversationMessage>> items = new HashMap<>();
                            saveLock.lock();
                            try {
                                if (CommonUtil.isValid(pendingSaveMessages)) {
                                    for (long orgID : pendingSaveMessages.keySet()) {
                                        ArrayList<ConversationMessage> messages = pendingSaveMessages.get(orgID);
                                        // Only list references move here; after the clear below,
                                        // each list is reachable only through items.
                                        items.put(orgID, messages);
                                    }
                                }

                                // A save arriving after this point lands in a fresh batch and,
                                // since saveTimer is then null, schedules its own flush.
                                pendingSaveMessages.clear();
                                // Cancelling from inside the task ends this timer's thread once
                                // the task returns.
                                saveTimer.cancel();
                                saveTimer = null;

                            } finally {
                                saveLock.unlock();
                            }

                            if (CommonUtil.isValid(items)) {
                                for (long orgID : items.keySet()) {
                                    // A batch whose organization has no session is not written.
                                    DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                                    if (daoSession != null) {
                                        ConversationMessageDao dao = daoSession.getConversationMessageDao();
                                        dao.insertOrReplaceInTx(items.get(orgID));
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            } finally {
                saveLock.unlock();
            }
        }
    }
    /**
     * Called by addConversationMessage for each new current-organization message, on the caller's
     * thread.
     */
    public interface IMessageListener {
        public void onReceiverMessage(ConversationMessage conversationMessage);
    }

}
