/*
 * Keeps one in-memory Member object per member id for the current organization, holding each
 * through a soft reference so the garbage collector can drop it, and loads from the current org's
 * MemberDao on a miss. Lookups and writes that name another organization skip the cache and go
 * straight to that organization's database session. One reentrant lock guards the map and
 * reference queue, and lookups first drain the queue so entries whose Member was collected are
 * removed. The list methods hand back cached instances where they exist. saveMember queues writes
 * per organization and flushes them together on a timer thread one second after the first queued
 * save.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.MemberDao;
import io.bravitra.starfish.logic.model.item.Contact;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 成员资源池，减少重复从数据库读取
 */
public class MemberPool {
    private static final String TAG = MemberPool.class.getSimpleName();
    private static MemberPool instance = null;
    /**
     * Maps member id to its soft reference. An entry can outlive its Member until cleanCache sees
     * the reference on releaseQueue.
     */
    private HashMap<Long, MemberRef> memberMap = new HashMap<Long, MemberRef>();
    /**
     * Receives each MemberRef after the collector clears it, which is how cleanCache learns which
     * ids to drop.
     */
    private ReferenceQueue<Member> releaseQueue = new ReferenceQueue<Member>();
    /**
     * The lock is reentrant, so addMember and updateMember can hold it while calling
     * getMemberByID, which takes it again.
     */
    private ReentrantLock lock = new ReentrantLock();

    public static synchronized MemberPool getInstance() {
        if (instance == null) {
            instance = new MemberPool();
        }

        return instance;
    }

    private MemberPool() {
    }

    /**
     * References still registered with the old queue are never polled after it is replaced. That
     * does no harm because the map that held them has just been emptied.
     */
    public void reset() {
        lock.lock();
        try {
            memberMap.clear();
            releaseQueue = new ReferenceQueue<Member>();
        } finally {
            lock.unlock();
        }
    }

    /**
     * When a cached instance exists, the new data is merged into it so every holder of that object
     * sees the new fields; otherwise the incoming object itself becomes the cached instance.
     * getMemberByID also falls back to the database, so a member that is stored but not cached is
     * merged rather than replaced. Either way the result is written through saveToDB.
     */
    public void addMember(Member newMember) {
        lock.lock();
        try {
            Member member = getMemberByID(newMember.getId());
            if (member != null) {
                member.addFromMember(newMember);
                member.saveToDB();
            } else {
                MemberRef memberRef = new MemberRef(newMember, releaseQueue);
                memberMap.put(newMember.getId(), memberRef);
                newMember.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same flow as addMember, but the merge uses updateFromMember.
     */
    public void updateMember(Member newMember) {
        lock.lock();
        try {
            Member member = getMemberByID(newMember.getId());
            if (member != null) {
                member.updateFromMember(newMember);
                member.saveToDB();
            } else {
                MemberRef memberRef = new MemberRef(newMember, releaseQueue);
                memberMap.put(newMember.getId(), memberRef);
                newMember.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the current organization has a cache. For any other orgID the member is looked up in
     * that org's database, merged if found, and saved with the orgID so it lands in that database.
     */
    public void addMember(long orgID, Member newMember) {
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            addMember(newMember);
        } else {
            Member member = getMemberByID(orgID, newMember.getId());
            if (member != null) {
                member.addFromMember(newMember);
                member.saveToDB(orgID);
            } else {
                newMember.saveToDB(orgID);
            }
        }
    }

    public void updateMember(long orgID, Member newMember) {
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            updateMember(newMember);
        } else {
            Member member = getMemberByID(orgID, newMember.getId());
            if (member != null) {
                member.updateFromMember(newMember);
                member.saveToDB(orgID);
            } else {
                newMember.saveToDB(orgID);
            }
        }
    }

    /**
     * Keys have the form "<entityID>_<contactType>": "42_3" gives the entry (42, 3), while "42" or
     * "1_2_3" split into the wrong number of parts and give null. Non-numeric parts make parseInt
     * or parseLong throw NumberFormatException, which is not caught here.
     */
    private Map.Entry<Long, Integer> getInfoFromKey(String key) {
        Map.Entry<Long, Integer> result = null;

        // 解析key
        String[] strings = key.split("_");
        if (CommonUtil.isValid(strings) && strings.length == 2) {
            int contactType = Integer.parseInt(strings[1]);
            long entityID = Long.parseLong(strings[0]);

            result = new AbstractMap.SimpleEntry<Long, Integer>(entityID, contactType);
        }

        return result;
    }

    /**
     * True when the key names the member contact type and the id is either cached or loadable from
     * the current org database. A cached key counts even if its Member has been collected but not
     * yet cleaned out.
     */
    public boolean isExist(String key) {
        boolean isExist = false;
        if (CommonUtil.isValid(key)) {
            Map.Entry<Long, Integer> info = getInfoFromKey(key);
            if (info != null && info.getValue() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()) {
                lock.lock();
                try {
                    isExist = memberMap.containsKey(info.getKey());
                    if (!isExist) {
                        DaoSession daoSession = DatabaseManager.getUserOrgSession();
                        if (null == daoSession) {
                            // Returning inside try still releases the lock through finally.
                            return isExist;
                        }
                        MemberDao memberDao = daoSession.getMemberDao();
                        if (null == memberDao) {
                            return isExist;
                        }
                        Member member = memberDao.load(info.getKey());
                        isExist = member != null;
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        return isExist;
    }

    /**
     * Other organizations are checked against their own database only, since the cache holds the
     * current organization alone.
     */
    public boolean isExist(long orgID, String key) {
        boolean isExist = false;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            isExist = isExist(key);
        } else {
            if (CommonUtil.isValid(key)) {
                Map.Entry<Long, Integer> info = getInfoFromKey(key);
                if (info != null && info.getValue() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()) {
                    DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                    if (daoSession != null) {
                        MemberDao memberDao = daoSession.getMemberDao();
                        if (memberDao != null) {
                            Member member = memberDao.load(info.getKey());
                            isExist = member != null;
                        }
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * 清除已经被GC掉的Ref
     */
    private void cleanCache() {
        MemberRef ref = null;
        lock.lock();
        try {
            while ((ref = (MemberRef) releaseQueue.poll()) != null) {
                // The identity check matters when a newer reference has replaced this one under
                // the same id; without it, polling the old reference would remove the newer entry.
                if (memberMap.get(ref.key) == ref) {
                    memberMap.remove(ref.key);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null for an invalid or unparsable key, or when the key's type is not the member
     * contact type.
     */
    public Member getMemberByKey(String key) {
        Member member = null;

        if (!CommonUtil.isValid(key)) {
            return member;
        }

        Map.Entry<Long, Integer> info = getInfoFromKey(key);
        if (info != null) {
            if (info.getValue() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()) {
                member = getMemberByID(info.getKey());
            }
        }

        return member;
    }

    /**
     * cleanCache runs before the lock is taken here; it takes the lock itself. A hit needs both a
     * map entry and a live referent. On a miss, or when the referent was cleared, the member is
     * loaded and a fresh MemberRef replaces the stale entry, so later callers share that object.
     * Null is returned, with a warning, when the session, DAO or row is missing.
     */
    public Member getMemberByID(long memberID) {
        Member member;
        cleanCache();
        lock.lock();
        try {
            if (memberMap.containsKey(memberID)) {
                MemberRef memberRef = memberMap.get(memberID);
                if (memberRef.get() != null) {
                    member = memberRef.get();
                    return member;
                }
            }

            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (null == daoSession) {
                Logger.w(TAG, "get member is null, member id:" + memberID);
                return null;
            }

            MemberDao memberDao = daoSession.getMemberDao();
            if (null == memberDao) {
                Logger.w(TAG, "get member is null, member id:" + memberID);
                return null;
            }

            member = memberDao.load(memberID);
            if (member == null) {
                Logger.w(TAG, "get member is null, member id:" + memberID);
                return null;
            }

            MemberRef memberRef = new MemberRef(member, releaseQueue);
            memberMap.put(member.getId(), memberRef);
        } finally {
            lock.unlock();
        }
        return member;
    }

    /**
     * Members of other organizations are loaded from their own database on each call and are not
     * put in the cache.
     */
    public Member getMemberByID(long orgID, long memberID) {
        Member member = null;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            member = getMemberByID(memberID);
        } else {
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                MemberDao memberDao = daoSession.getMemberDao();
                if (memberDao != null) {
                    member = memberDao.load(memberID);
                    if (member == null) {
                        Logger.w(TAG, "get member is null, member id:" + memberID + ", orgID:" + orgID);
                    }
                } else {
                    Logger.w(TAG, "get member is null, member id:" + memberID + ", orgID:" + orgID);
                }
            } else {
                Logger.w(TAG, "get member is null, member id:" + memberID + ", orgID:" + orgID);
            }
        }
        return member;
    }

    /**
     * Loads every row of the current organization and skips disbanded members and repeated ids.
     * For any id whose Member is still alive in the cache, the cached instance is used instead of
     * the row. Sorting with SortUtil.OrderFieldComparator happens after the lock is released.
     */
    public ArrayList<Member> getMemberList(boolean isSort) {
        ArrayList<Member> memberList = new ArrayList<Member>();
        // Tracks ids already added, so a second row with the same id is skipped.
        HashSet<Long> memberIDs = new HashSet<Long>();
        lock.lock();
        try {
            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession != null) {
                MemberDao memberDao = daoSession.getMemberDao();
                if (memberDao != null) {
                    List<Member> temp = memberDao.loadAll();
                    if (CommonUtil.isValid(temp)) {
                        for (Member item : temp) {
                            if (!item.getIsDisbanded() && !memberIDs.contains(item.getId())) {
                                memberIDs.add(item.getId());
                                if (memberMap.containsKey(item.getId()) && memberMap.get(item.getId()).get() != null) {
                                    // 保证全局只有一个对象在内存中
                                    memberList.add(memberMap.get(item.getId()).get());
                                } else {
                                    // 缓存中没有时使用数据库中的对象
                                    memberList.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        // 根据需要决定是否排序
        if (isSort) {
            sortArrayList(memberList);
        }
        return memberList;
    }

    /**
     * Applies the reverse filter of getMemberList: only disbanded members are returned, with the
     * same preference for cached instances. Ids are not deduplicated here.
     */
    public ArrayList<Member> getDeletedMemberList(boolean isSort) {
        ArrayList<Member> memberList = new ArrayList<Member>();
        lock.lock();
        try {
            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession != null) {
                MemberDao memberDao = daoSession.getMemberDao();
                if (memberDao != null) {
                    List<Member> temp = memberDao.loadAll();
                    for (Member item : temp) {
                        if (item.getIsDisbanded()) {
                            if (memberMap.containsKey(item.getId()) && memberMap.get(item.getId()).get() != null) {
                                // 保证全局只有一个对象在内存中
                                memberList.add(memberMap.get(item.getId()).get());
                            } else {
                                // 缓存中没有时使用数据库中的对象
                                memberList.add(item);
                            }
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        // 根据需要决定是否排序
        if (isSort) {
            sortArrayList(memberList);
        }
        return memberList;
    }

    private void sortArrayList(ArrayList<Member> members) {
        Collections.sort(members, new SortUtil.OrderFieldComparator());
    }

    private Timer saveTimer = null;
    /**
     * Members waiting to be written, grouped by organization id; guarded by saveLock, not by lock.
     */
    private HashMap<Long, ArrayList<Member>> pendingSaveMembers = new HashMap<Long, ArrayList<Member>>();
    /**
     * Separate from lock, so queuing a save does not contend with cache lookups.
     */
    private Lock saveLock = new ReentrantLock();

    /**
     * Only the first save made while no timer exists schedules a flush; later saves just join the
     * queue. Example: saves at 0 ms and 600 ms are written together at about 1000 ms, and a save
     * at 1200 ms starts a new timer that fires near 2200 ms. Invalid members are ignored.
     */
    public void saveMember(long orgId, Member member) {
        if (CommonUtil.isValid(member)) {
            saveLock.lock();
            try {
                if (!pendingSaveMembers.containsKey(orgId)) {
                    pendingSaveMembers.put(orgId, new ArrayList<Member>());
                }

                pendingSaveMembers.get(orgId).add(member);

                if (saveTimer == null) {
                    saveTimer = new Timer();
                    saveTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            HashMap<Long, ArrayList<Member>> items = new HashMap<Long, ArrayList<Member>>();
                            saveLock.lock();
                            try {
                                if (CommonUtil.isValid(pendingSaveMembers)) {
                                    for (long orgID : pendingSaveMembers.keySet()) {
                                        items.put(orgID, pendingSaveMembers.get(orgID));
                                    }
                                }
                                // The pending map and timer are reset under saveLock, so a save
                                // that arrives during the database write below starts its own
                                // batch.
                                pendingSaveMembers.clear();
                                saveTimer.cancel();
                                saveTimer = null;
                            } finally {
                                saveLock.unlock();
                            }

                            if (CommonUtil.isValid(items)) {
                                for (long orgID : items.keySet()) {
                                    // Each organization's batch is written in one transaction on
                                    // the timer thread. Organizations without a session are
                                    // skipped, and their queued members are not written.
                                    DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                                    if (daoSession != null) {
                                        MemberDao memberDao = daoSession.getMemberDao();
                                        memberDao.insertOrReplaceInTx(items.get(orgID));
                                    }
                                }
                            }
                            items.clear();
                        }
                    }, 1000);
                }
            } finally {
                saveLock.unlock();
            }
        }
    }

    /**
     * The id is copied at construction because get returns null once the Member is collected, and
     * cleanCache still needs the id to find the map entry.
     */
    private class MemberRef extends SoftReference<Member> {
        private Long key = (long) -1;

        public MemberRef(Member member, ReferenceQueue<Member> q) {
            super(member, q);
            key = member.getId();
        }
    }
}
