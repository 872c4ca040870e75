/*
 * Keeps an in-memory cache of the current organization's conversations, keyed by a
 * "peerId_peerType" string, and persists them through greenDAO sessions. Each organization has its
 * own database session. The cache is filled lazily from the current organization's database the
 * first time a lookup, add or count finds it empty. Other organizations bypass the cache and read
 * or write their database directly. Deletes run as jobs on DBThreadPool, and saveConversation
 * batches writes per organization that a timer flushes one second after the first pending save.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.DBThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationDao;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConversationPool
{
    private static final String TAG = ConversationPool.class.getSimpleName();
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * pool.
     */
    private static ConversationPool instance;
    
    /*
     * Data
     */
    private ConcurrentHashMap<String, Conversation> conversationMap = new ConcurrentHashMap<String, Conversation>();
    /**
     * Conversations waiting for the timed flush, grouped by organization id; a plain HashMap, so
     * it is only read or written while saveLock is held.
     */
    private HashMap<Long, ArrayList<Conversation>> pendingSaveConversations = new HashMap<Long, ArrayList<Conversation>>();
    private Lock saveLock = new ReentrantLock();
    /**
     * Non-null exactly while a flush is scheduled; the flush task resets it to null so the next
     * save starts a new batch.
     */
    private Timer saveTimer = null;
    
    public static synchronized ConversationPool getInstance()
    {
        if(instance == null)
        {
            instance = new ConversationPool();
        }
        return instance;
    }

    public void reset()
    {
        // Only the cache is dropped; pending timed saves are kept, and the next read reloads from
        // the database.
        conversationMap.clear();
    }

    public void addConversation(Conversation conversationTemp)
    {
        if (conversationTemp != null)
        {
            // This lookup also loads the cache from the database when it is empty, so a
            // conversation that is stored but not yet cached is found and merged here.
            Conversation conversation = getConversationByKey(conversationTemp.getKey());
            if (conversation != null)
            {
                // An existing cached object is updated in place, so every holder of that reference
                // sees the new values.
                conversation.updateFromConversation(conversationTemp);
                conversation.saveToDB();
            }
            else
            {
                // Load the stored conversations first if the cache is still empty
                if(!CommonUtil.isValid(conversationMap) || conversationMap.size() <= 0)
                {
                    getConversationList();
                }
                // The new conversation is cached only when the cache now holds something or an
                // owner is logged in; otherwise it is written to the database but left out of the
                // cache.
                if((CommonUtil.isValid(conversationMap) && conversationMap.size() > 0) || Owner.getInstance().getId() > 0){
                    conversationMap.put(conversationTemp.getKey(), conversationTemp);
                    Logger.v("jsmith", "add conversation, peerKey:" + conversationTemp.getKey() + ", converstaion size:" + conversationMap.size());
                }    
                // Saved whether or not it was cached, so the row exists for the next reload.
                conversationTemp.saveToDB();
            }
        }
    }
    
    public void addConversation(long orgID, Conversation conversation)
    {
        if(conversation != null)
        {
            // Conversations for the current organization go through the cache; any other
            // organization is merged against its own database row and saved with that
            // organization's id.
            if (orgID == OrgPool.getInstance().getCurrentOrgID())
            {
                addConversation(conversation);
            }
            else
            {
                Conversation conversationTemp = getConversationByKey(orgID, conversation.getKey());
                if(conversationTemp != null)
                {
                    conversationTemp.updateFromConversation(conversation);
                    conversationTemp.saveToDB(orgID);
                }
                else
                {
                    conversation.saveToDB(orgID);
                }
            }
        }
    }

    /**
     * Splits a key into peer id and peer type, e.g. "42_1" gives (42, 1); a key without exactly
     * one underscore gives null. A non-numeric part makes parseLong or parseInt throw
     * NumberFormatException, which is not caught here.
     */
    private AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String cvsKey){
        String[] result = cvsKey.split("_");
        if (CommonUtil.isValid(result) && result.length == 2)
        {
            return new AbstractMap.SimpleEntry<Long, Integer>(Long.parseLong(result[0]), Integer.parseInt(result[1]));
        }else{
            return null;
        }
    }

    /**
     * Returns null for an invalid key or a key absent from the cache after loading, and logs a
     * warning in the latter case.
     */
    public Conversation getConversationByKey(String cvsKey)
    {
        Conversation conversation = null;
        if (CommonUtil.isValid(cvsKey))
        {
            if(!CommonUtil.isValid(conversationMap) || conversationMap.size() <= 0)
            {
                getConversationList();
            }
            if(conversationMap.containsKey(cvsKey)){
                conversation = conversationMap.get(cvsKey);
            }else{
                Logger.w(TAG, "get conversation is null, conversation key:"+ cvsKey);
            }
        }
        return conversation;
    }

    public Conversation getConversationByKey(long orgID, String cvsKey)
    {
        Conversation conversation = null;
        if (CommonUtil.isValid(cvsKey) && CommonUtil.isValid(orgID))
        {
            if (orgID == OrgPool.getInstance().getCurrentOrgID())
            {
                conversation = getConversationByKey(cvsKey);
            }
            else
            {
                // Other organizations are never cached; each call queries that organization's
                // session and returns the first row whose peer id and peer type match the key.
                DaoSession session = DatabaseManager.getUserOrgSession(orgID);
                if(session != null)
                {
                    AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(cvsKey);
                    if (info != null)
                    {
                        ConversationDao dao = session.getConversationDao();
                        List<Conversation> conversations =
                                dao.queryBuilder()
                                .where(ConversationDao.Properties.PeerId.eq(info.getKey()))
                                .where(ConversationDao.Properties.PeerType.eq(info.getValue()))
                                .list();
                        if (CommonUtil.isValid(conversations))
                        {
                            conversation = conversations.get(0);
                        }
                    }
                }
            }
        }
        return conversation;
    }
    
    public long getUnReadMessageCount()
    {
        long unReadCount = 0;
        // Reading the list also loads the cache when it is empty, so the sum covers stored
        // conversations.
        ArrayList<Conversation> conversationList = getConversationList();
        if(CommonUtil.isValid(conversationList))
        {
            for (Conversation conversation : conversationList)
            {
                unReadCount += conversation.getUnreadCount();
            }
        }
        // When nothing is unread but the current organization is still flagged as having unread
        // messages, the flag is cleared and the organization is stored again through OrgPool.
        if(unReadCount == 0 && OrgPool.getInstance().getCurrentOrganization().getHasUnRead())
        {
            Organization curOrg = OrgPool.getInstance().getCurrentOrganization();
            curOrg.setHasUnRead(false);
            OrgPool.getInstance().addOrganization(curOrg);
        }
        return unReadCount;
    }

    public void deleteByCvsKey(final String cvsKey)
    {
        if(CommonUtil.isValid(cvsKey))
        {
            final AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(cvsKey);
            if(CommonUtil.isValid(info))
            {
                // The cache entry is removed at once, while the database rows are deleted later on
                // the database thread pool.
                conversationMap.remove(cvsKey);
                Job job = new Job(){
                    @Override
                    protected void run()
                    {
                        // Uses the current organization's session, as looked up when the job runs.
                        DaoSession session = DatabaseManager.getUserOrgSession();
                        if(session != null)
                        {
                            ConversationDao dao = session.getConversationDao();
                            if(dao != null)
                            {
                                List<Conversation> conversations =
                                        dao.queryBuilder()
                                        .where(ConversationDao.Properties.PeerId.eq(info.getKey()))
                                        .where(ConversationDao.Properties.PeerType.eq(info.getValue()))
                                        .list();
                                dao.deleteInTx(conversations);
                            }
                        }
                    }
                };
                DBThreadPool.submit(job);
                // The exception is thrown only to be caught at once, so Logger.logException
                // records the key together with the caller's stack trace.
                try {
                    throw new Exception("jsmith debug, cvsKey:" + cvsKey);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    public void deleteByCvsKey(final long orgID, final String cvsKey)
    {
        if(CommonUtil.isValid(cvsKey) && orgID >= 0)
        {
            // For the current organization this also runs the one-argument overload, which drops
            // the cache entry; the delete job below is scheduled for every valid key either way.
            if (orgID == OrgPool.getInstance().getCurrentOrgID())
            {
                deleteByCvsKey(cvsKey);
            }
            final AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(cvsKey);
            if(CommonUtil.isValid(info))
            {
                Job job = new Job() {
                    @Override
                    protected void run()
                    {
                        // The session is looked up by the given organization id when the job runs,
                        // not when it is submitted.
                        DaoSession session = DatabaseManager.getUserOrgSession(orgID);
                        if (session != null)
                        {
                            ConversationDao dao = session.getConversationDao();
                            if (dao != null)
                            {
                                List<Conversation> conversations =
                                        dao.queryBuilder()
                                                .where(ConversationDao.Properties.PeerId.eq(info.getKey()))
                                                .where(ConversationDao.Properties.PeerType.eq(info.getValue()))
                                                .list();
                                dao.deleteInTx(conversations);
                            }
                        }
                    }
                };
                DBThreadPool.submit(job);
                try {
                    throw new Exception("jsmith debug, orgID:" + orgID + ", cvsKey:" + cvsKey);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }
    
    public Conversation getConversationNoEmpty(long orgID, Contact contact)
    {
        // The lookup uses the current organization's cache whatever orgID is; when nothing is
        // found a base conversation is built from the contact and added under orgID.
        Conversation conversation = getConversationByKey(contact.getContactKey());
        if(conversation == null)
        {
            conversation = Conversation.createBaseConversation(contact);
            addConversation(orgID, conversation);
        }
        return conversation;
    }
    
    /**
     * Synchronized so two threads that find the cache empty do not both load it; always returns a
     * new list, so callers may sort or change it without touching the cache.
     */
    public synchronized ArrayList<Conversation> getConversationList()
    {
        ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
        if(CommonUtil.isValid(conversationMap) && conversationMap.size() > 0)
        {
            conversationList.addAll(conversationMap.values());

            Collections.sort(conversationList, new Comparator<Conversation>()
            {

                @Override
                public int compare(Conversation lhs, Conversation rhs)
                {
                    // Sorts newest first: with lhs at 100 and rhs at 200 the result is 100, which
                    // is positive, so rhs goes before lhs.
                    return rhs.getCorrectLastUpdateAt() - lhs.getCorrectLastUpdateAt();
                }

            });
        }
        else
        {
            DaoSession session = DatabaseManager.getUserOrgSession();
            // The database is read only with a session and a logged-in owner (id above zero);
            // otherwise an empty list is returned and the cache stays empty.
            if (session != null && Owner.getInstance().getId() > 0)
            {
                ConversationDao dao = session.getConversationDao();
                // The query order is not kept, because the map values are re-sorted below by
                // getCorrectLastUpdateAt.
                List<Conversation> conversations = dao.queryBuilder().orderDesc(ConversationDao.Properties.LastUpdatedAt).list();
                if (CommonUtil.isValid(conversations))
                {
                    for (Conversation item : conversations)
                    {
                        conversationMap.put(item.getKey(), item);
                        Logger.v("jsmith", "conversationMap put key:" + item.getKey());
                    }
                    Logger.v("jsmith", "conversationMap size:" + conversationMap.size());

                    conversationList.addAll(conversationMap.values());

                    Collections.sort(conversationList, new Comparator<Conversation>()
                    {

                        @Override
                        public int compare(Conversation lhs, Conversation rhs)
                        {
                            return rhs.getCorrectLastUpdateAt() - lhs.getCorrectLastUpdateAt();
                        }

                    });

                    return conversationList;
                }
            }
            // Reached when the cache was empty and nothing could be loaded; callers get an empty
            // list, never null.
            conversationList = new ArrayList<Conversation>();
        }
        return conversationList;
    }

    /**
     * Loads the cache first when it is empty, so the count includes stored conversations.
     */
    public long getConversationListNum(){
        if(!CommonUtil.isValid(conversationMap) || conversationMap.size() <= 0)
        {
            getConversationList();
        }
        return conversationMap.size();
    }
    
    public void addConversations(final long orgID, ArrayList<Conversation> conversations)
    {
        if(CommonUtil.isValid(conversations))
        {
            if (orgID == OrgPool.getInstance().getCurrentOrgID() && conversationMap != null)
            {
                // The cache for the current organization is cleared so the next read reloads it
                // from the database and picks up the rows written below.
                conversationMap.clear();
            }
            DaoSession session = DatabaseManager.getUserOrgSession(orgID);
            if (session != null)
            {
                ConversationDao dao = session.getConversationDao();
                // Writes the whole list synchronously in one transaction; rows with the same
                // primary key are replaced.
                dao.insertOrReplaceInTx(conversations);
            }
        }
    }
    
    /**
     * Batches writes: every save made before the flush fires is written by one timer task, one
     * transaction per organization. For example, saves for organizations 1, 1 and 2 within the
     * second give two rows for 1 and one for 2. A conversation saved twice appears twice in the
     * batch, and the later copy replaces the earlier row.
     */
    public void saveConversation(final long orgId, Conversation conversation){
        if(CommonUtil.isValid(conversation)){
            saveLock.lock();
            try
            {
                if (!pendingSaveConversations.containsKey(orgId))
                {
                    pendingSaveConversations.put(orgId, new ArrayList<Conversation>());
                }
                pendingSaveConversations.get(orgId).add(conversation);
                // Only the first save of a batch starts a timer; later saves just append to the
                // pending map.
                if(saveTimer == null)
                {
                    saveTimer = new Timer();
                    saveTimer.schedule(new TimerTask(){
                        @Override
                        public void run()
                        {
                            // The pending lists are moved into a local map under the lock, so the
                            // slow database writes below run without blocking new saves.
                            HashMap<Long, ArrayList<Conversation>> items = new HashMap<Long, ArrayList<Conversation>>();
                            saveLock.lock();
                            try
                            {
                                if(CommonUtil.isValid(pendingSaveConversations)){
                                    for(long orgID:pendingSaveConversations.keySet()){
                                        items.put(orgID, pendingSaveConversations.get(orgID));
                                    }
                                }
                                pendingSaveConversations.clear();
                                // Cancelling from inside its own task lets this run finish and
                                // stops the timer thread; clearing the field lets the next save
                                // schedule a fresh flush.
                                saveTimer.cancel();
                                saveTimer = null;
                            }
                            finally
                            {
                                saveLock.unlock();
                            }
                            if (CommonUtil.isValid(items))
                            {
                                for (long currentOrgID : items.keySet())
                                {
                                    // Each organization's batch is written through that
                                    // organization's session; a batch whose session is null is
                                    // dropped, because the pending map was already cleared.
                                    DaoSession session = DatabaseManager.getUserOrgSession(currentOrgID);
                                    if (session != null)
                                    {
                                        ConversationDao dao = session.getConversationDao();
                                        dao.insertOrReplaceInTx(items.get(currentOrgID));
                                    }
                                }
                            }
                        }
                    }, 1000L);
                }
            }
            finally
            {
                saveLock.unlock();
            }
        }
    }
}
