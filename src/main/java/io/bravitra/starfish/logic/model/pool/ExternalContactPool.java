/*
 * Caches the current org's external contacts in a map of soft references keyed by contact id, and
 * reads other orgs' contacts straight from their own databases without caching them. Lookups first
 * purge entries whose contacts the collector has cleared, then use the cache or load and cache the
 * row. Adds merge into the known contact or make the new one known, and save it either way.
 * Separately, saveExternalContact queues contacts per org and writes each org's batch in one
 * transaction about a second after the first queued save. The cache state is guarded by lock, and
 * the pending batches and timer by saveLock.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.ExternalContact;
import io.bravitra.starfish.logic.model.greendao.ExternalContactDao;
import io.bravitra.starfish.logic.model.item.Contact;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * External contacts per org database. Those of the current org are cached through soft
 * references; other orgs are read straight from their databases.
 */
public class ExternalContactPool {
    private static final String TAG = ExternalContactPool.class.getSimpleName();

    private static ExternalContactPool instance = null;

    /**
     * Entries whose contact has been collected stay here until cleanCache polls their reference
     * from releaseQueue.
     */
    private HashMap<Long, ExternalContactRef> contactMap = new HashMap<>();
    private ReferenceQueue<ExternalContact> releaseQueue = new ReferenceQueue<>();
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Maps an org id to the contacts waiting for the batched write; guarded by saveLock, not lock.
     */
    private HashMap<Long, ArrayList<ExternalContact>> pendingSaveContacts = new HashMap<>();
    private Lock saveLock = new ReentrantLock();
    /**
     * Non-null only while a batch is scheduled; the first save after a flush creates it.
     */
    private Timer saveTimer;

    public static synchronized ExternalContactPool getInstance() {
        if (instance == null) {
            instance = new ExternalContactPool();
        }
        return instance;
    }

    public void reset() {
        lock.lock();
        try {
            contactMap.clear();
            // A fresh queue means references from the cleared entries land in a queue nobody
            // polls, so they cannot remove entries loaded after the reset.
            releaseQueue = new ReferenceQueue<>();
        } finally {
            lock.unlock();
        }
    }

    private void cleanCache() {
        ExternalContactRef ref;
        lock.lock();
        try {
            // Each cleared reference carries its contact id in key, which is what lets its map
            // entry be found and removed.
            while ((ref = (ExternalContactRef) releaseQueue.poll()) != null) {
                contactMap.remove(ref.key);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Splits "<id>_<type>", so "1001_2" gives (1001, 2); any other shape gives null.
     */
    private AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String key) {
        // "1001_2_3" splits into three parts and gives null; a part that is not a number makes
        // parseLong or parseInt throw NumberFormatException to the caller.
        String[] strings = key.split("_");
        if (CommonUtil.isValid(strings) && strings.length == 2) {
            return new AbstractMap.SimpleEntry<>(Long.parseLong(strings[0]), Integer.parseInt(strings[1]));
        }
        return null;
    }

    /** Only keys of the external contact type resolve; others give null. */
    public ExternalContact getExternalContactByKey(String key) {
        if (!CommonUtil.isValid(key)) {
            return null;
        }
        AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(key);
        // The boxed Integer is unboxed for this comparison, so it is numeric; a key like "1001_0"
        // resolves only if the external type's ordinal is 0.
        if (info != null && info.getValue() == Contact.CONTACT_TYPE.CONTACT_EXTERNAL.ordinal()) {
            return getExternalContactById(info.getKey());
        }
        return null;
    }

    /** The cached contact of the current org, else its row, which is then cached. */
    public ExternalContact getExternalContactById(long id) {
        cleanCache();
        ExternalContact contact;
        lock.lock();
        try {
            ExternalContactRef ref = contactMap.get(id);
            // An entry whose contact was collected falls through to the database load, and the put
            // below replaces it.
            if (ref != null && ref.get() != null) {
                return ref.get();
            }
            // Returns null without caching anything when no current-org database is open.
            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession == null) {
                return null;
            }
            ExternalContactDao dao = daoSession.getExternalContactDao();
            contact = dao.load(id);
            if (contact == null) {
                return null;
            }
            // The loaded contact is stamped with the current org id before it is cached.
            contact.setOrgId(OrgPool.getInstance().getCurrentOrgID());
            contactMap.put(contact.getId(), new ExternalContactRef(contact, releaseQueue));
        } finally {
            lock.unlock();
        }
        return contact;
    }

    /** Contacts of other orgs are loaded fresh each call and never cached. */
    public ExternalContact getExternalContactById(long orgId, long id) {
        if (orgId == OrgPool.getInstance().getCurrentOrgID()) {
            return getExternalContactById(id);
        }
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);
        if (daoSession != null) {
            ExternalContact contact = daoSession.getExternalContactDao().load(id);
            if (contact != null) {
                contact.setOrgId(orgId);
                return contact;
            }
        }
        // Logged both when the org database is not open and when the row is missing.
        Logger.w(TAG, "get external contact is null, id:" + id + ", orgID:" + orgId);
        return null;
    }

    /**
     * Fills the known contact of the current org from newContact, else newContact becomes the known
     * one. Both paths save.
     */
    public void addExternalContact(ExternalContact newContact) {
        if (newContact == null || !CommonUtil.isValid(newContact.getId())) {
            return;
        }
        // The lock is reentrant, so the lookup below can take it again; holding it across lookup
        // and put stops another add for the same id from slipping in between.
        lock.lock();
        try {
            // This lookup falls back to the database, so an existing row is merged into rather
            // than overwritten.
            ExternalContact contact = getExternalContactById(newContact.getId());
            if (contact != null) {
                contact.addFromExternalContact(newContact);
                contact.saveToDB();
            } else {
                newContact.setOrgId(OrgPool.getInstance().getCurrentOrgID());
                contactMap.put(newContact.getId(), new ExternalContactRef(newContact, releaseQueue));
                newContact.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    public void addExternalContact(long orgId, ExternalContact newContact) {
        if (orgId == OrgPool.getInstance().getCurrentOrgID()) {
            addExternalContact(newContact);
        } else {
            // The other-org path takes no lock and caches nothing; the merge works on a freshly
            // loaded copy.
            if (newContact == null || !CommonUtil.isValid(newContact.getId())) {
                return;
            }
            ExternalContact contact = getExternalContactById(orgId, newContact.getId());
            if (contact != null) {
                contact.addFromExternalContact(newContact);
                contact.saveToDB(orgId);
            } else {
                newContact.setOrgId(orgId);
                newContact.saveToDB(orgId);
            }
        }
    }

    /** 缓存一段时间的外部联系人，然后按组织批量保存 */
    public void saveExternalContact(long orgId, ExternalContact contact) {
        if (!CommonUtil.isValid(contact)) {
            return;
        }

        saveLock.lock();
        try {
            if (!pendingSaveContacts.containsKey(orgId)) {
                pendingSaveContacts.put(orgId, new ArrayList<ExternalContact>());
            }
            pendingSaveContacts.get(orgId).add(contact);

            // Only the first save after a flush schedules the task, and later saves join that
            // batch: saves at 0 ms and 600 ms are both written at about 1000 ms.
            if (saveTimer == null) {
                saveTimer = new Timer();
                saveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        HashMap<Long, ArrayList<ExternalContact>> items = new HashMap<>();
                        saveLock.lock();
                        try {
                            // The batch is copied and cleared under saveLock, then written outside
                            // it, so saves are not blocked during the database write and a save
                            // arriving meanwhile starts the next batch.
                            items.putAll(pendingSaveContacts);
                            pendingSaveContacts.clear();
                            // The task runs once, so cancelling ends this Timer's thread; clearing
                            // the field lets the next save create a new Timer.
                            saveTimer.cancel();
                            saveTimer = null;
                        } finally {
                            saveLock.unlock();
                        }

                        for (long orgID : items.keySet()) {
                            // A batch for an org whose database is not open is dropped.
                            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                            if (daoSession != null) {
                                daoSession.getExternalContactDao().insertOrReplaceInTx(items.get(orgID));
                            }
                        }
                    }
                }, 1000);
            }
        } finally {
            saveLock.unlock();
        }
    }

    private class ExternalContactRef extends SoftReference<ExternalContact> {
        /**
         * The id is kept on the reference itself because the contact is already gone when the
         * reference is polled from the queue.
         */
        private long key = -1;

        public ExternalContactRef(ExternalContact contact, ReferenceQueue<ExternalContact> q) {
            super(contact, q);
            key = contact.getId();
        }
    }
}
