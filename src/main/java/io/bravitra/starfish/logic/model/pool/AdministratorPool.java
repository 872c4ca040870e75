/*
 * Keeps a singleton view of org administrators backed by per-org Admin tables, with a
 * soft-reference cache for the current org. Current-org calls go through adminMap, filled lazily
 * by getAdminById and add, whose entries are dropped by cleanCache after the garbage collector
 * clears their Admin; calls naming another org go straight to that org's session without caching.
 * The orgId overloads delegate to the current-org versions when the id matches OrgPool's current
 * org. setAdminList, both getAdministratorSet methods and the current-org paths hold lock, while
 * the other-org paths of remove, getAdminById and add do not. saveAdmin queues Admins per org and
 * flushes each org's batch in one transaction about a second after the first queued item.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.Admin;
import io.bravitra.starfish.logic.model.greendao.AdminDao;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.json.AdministratorInfo;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdministratorPool {

    private static AdministratorPool instance = null;
    private static final String TAG = AdministratorPool.class.getSimpleName();

    /**
     * Holds only current-org admins, keyed by user ID, as soft references that memory pressure can
     * clear.
     */
    private ConcurrentHashMap<Long, AdminRef> adminMap = new ConcurrentHashMap<>();
    /**
     * The garbage collector enqueues an AdminRef here once its Admin is cleared; cleanCache drains
     * it.
     */
    private ReferenceQueue<Admin> releaseQueue = new ReferenceQueue<>();
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Admins waiting for the timed flush, grouped by org ID and guarded by saveLock; saveTimer is
     * non-null only while a flush is scheduled.
     */
    private HashMap<Long, ArrayList<Admin>> pendingSaveAdmins = new HashMap<>();
    private Lock saveLock = new ReentrantLock();
    private Timer saveTimer;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized AdministratorPool getInstance() {
        if (instance == null) {
            instance = new AdministratorPool();
        }
        return instance;
    }

    public void reset() {
        adminMap.clear();
        releaseQueue = new ReferenceQueue<>();
    }

    // 清除垃圾对象占用的Java Heap
    private synchronized void cleanCache() {
        AdminRef ref;
        while ((ref = (AdminRef) releaseQueue.poll()) != null) {
            adminMap.remove(ref.key);
        }
    }

    /**
     * Replaces the org's whole admin table: every row is deleted, then the list is inserted. An
     * empty list leaves no admins. adminMap is cleared for the current org, and administratorList must be
     * non-null.
     */
    public void setAdminList(long orgID, List<AdministratorInfo> administratorList) {
        Logger.v(TAG, "setAdminList, orgID:" + orgID + ", set:"  +administratorList.size());
        AdminDao dao;
        DaoSession session;
        lock.lock();
        try {
            session = DatabaseManager.getUserOrgSession(orgID);
            if (session != null) {
                dao = session.getAdminDao();
                dao.deleteAll();
                ArrayList<Admin> admins = new ArrayList<>();
                for (AdministratorInfo info : administratorList) {

                    Admin value = new Admin(info.userID,info.role, (int) info.expiresAt);

                    admins.add(value);
                }
                dao.insertOrReplaceInTx(admins);
            }
            if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
                adminMap.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the current org's table on every call and never consults adminMap; returns an empty
     * set, not null, when there is no session or DAO.
     */
    public HashSet<Long> getAdministratorSet() {
        HashSet<Long> result = new HashSet<>();
        List<Admin> temp;
        DaoSession session;

        lock.lock();
        try {
            session = DatabaseManager.getUserOrgSession();
            if (session != null) {
                AdminDao dao = session.getAdminDao();
                if (dao != null) {
                    temp = dao.loadAll();
                    for (Admin item : temp) {
                        result.add(item.getId());
                    }
                    Logger.v(TAG, "getAdminList, orgID:" + OrgPool.getInstance().getCurrentOrgID() + ", set:"  +result);
                }
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    public HashSet<Long> getAdministratorSet(long orgId) {
        HashSet<Long> result = new HashSet<>();
        List<Admin> temp;
        DaoSession session;

        lock.lock();
        try {
            session = DatabaseManager.getUserOrgSession(orgId);
            if (session != null) {
                AdminDao dao = session.getAdminDao();
                if (dao != null) {
                    temp = dao.loadAll();
                    for (Admin item : temp) {
                        result.add(item.getId());
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    public boolean isAdministrator(long uid) {
        // A cache hit answers true without the database; on a miss the whole admin table is loaded
        // just to test one ID. Example: uid 7 not cached but stored gives true, an unknown uid
        // gives false, and the cache is left unchanged either way.
        return adminMap.containsKey(uid) ? true : getAdministratorSet().contains(uid);
    }

    public boolean isAdministrator(long orgId, long uid) {
        if(orgId == OrgPool.getInstance().getCurrentOrgID()){
            return isAdministrator(uid);
        }else{
            return getAdministratorSet(orgId).contains(uid);
        }
    }

    /**
     * Removes the ID from both the cache and the current org's table under the same lock, so
     * readers never see one without the other.
     */
    public void remove(long adminUid) {
        lock.lock();
        try {
            adminMap.remove(adminUid);
            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession != null) {
                AdminDao dao = daoSession.getAdminDao();
                if (dao != null) {
                    dao.deleteByKey(adminUid);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void remove(long orgId, long adminUid) {
        if(orgId == OrgPool.getInstance().getCurrentOrgID()) {
            remove(adminUid);
        }else {
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);
            if (daoSession != null) {
                AdminDao dao = daoSession.getAdminDao();
                if (dao != null) {
                    dao.deleteByKey(adminUid);
                }
            }
        }
    }

    // 根据ID获得Admin，若内存当中存在则从内存当中取出，否则到数据库当中取
    public Admin getAdminById(long adminUid) {
        // cleanCache runs before lock is taken and synchronizes on the pool instance instead.
        cleanCache();

        Admin admin;
        lock.lock();
        try {
            AdminRef ref;
            if (adminMap.containsKey(adminUid)) {
                ref = adminMap.get(adminUid);
                // A ref whose Admin has been collected falls through to a database load, whose
                // result then replaces that map entry.
                if (ref.get() != null) {
                    admin = ref.get();
                    return admin;
                }
            }

            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession == null) {
                return null;
            }
            AdminDao dao = daoSession.getAdminDao();
            if (dao == null) {
                return null;
            }
            admin = dao.load(adminUid);
            if (admin == null) {
                return null;
            }
            // Registering on releaseQueue lets a later collection of this Admin remove its map
            // entry through cleanCache.
            ref = new AdminRef(admin, releaseQueue);
            adminMap.put(admin.getId(), ref);
        } finally {
            lock.unlock();
        }
        return admin;
    }

    // 根据组织ID与用户ID从该组织的数据库当中获取Admin
    public Admin getAdminById(long orgId, long adminUid) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);
        if (daoSession != null) {
            AdminDao dao = daoSession.getAdminDao();
            if (dao != null) {
                Admin admin = dao.load(adminUid);
                if (admin != null) {
                    return admin;
                }
            }
        }
        return null;
    }

    // 添加Admin，需要首先在缓存当中查找
    public void add(Admin newAdmin) {
        // lock is reentrant, so getAdminById taking it again on the same thread does not block.
        lock.lock();
        try {
            Admin admin = getAdminById(newAdmin.getId());
            if (admin != null) {
                // An admin found in cache or database takes the new values and is saved; only when
                // none exists is newAdmin itself cached and saved.
                admin.updateFromAdmin(newAdmin);
                admin.saveToDB();
                return;
            }

            AdminRef ref = new AdminRef(newAdmin, releaseQueue);
            adminMap.put(newAdmin.getId(), ref);
            newAdmin.saveToDB();
        } finally {
            lock.unlock();
        }
    }

    // 添加Admin，已存在则更新
    public void add(long orgId, Admin newAdmin) {
        if(orgId == OrgPool.getInstance().getCurrentOrgID()) {
            add(newAdmin);
        }else {
            // Other orgs are looked up in their own database without touching adminMap.
            Admin admin = getAdminById(orgId, newAdmin.getId());
            if (admin != null) {
                admin.updateFromAdmin(newAdmin);
                admin.saveToDB();
                return;
            }
            newAdmin.saveToDB();
        }
    }

    /** 缓存一段时间的Admin，然后批量保存 */
    public void saveAdmin(long orgId, final Admin admin) {
        // Admins that fail CommonUtil.isValid are dropped before queueing.
        if (!CommonUtil.isValid(admin)) {
            return;
        }

        saveLock.lock();
        try {
            if (!pendingSaveAdmins.containsKey(orgId)) {
                pendingSaveAdmins.put(orgId, new ArrayList<Admin>());
            }
            pendingSaveAdmins.get(orgId).add(admin);

            // Only the first call in a window creates a timer; later calls append to the same
            // batch. Example: saves at 0 ms and 500 ms for org 3 both go out near 1000 ms in a
            // single insertOrReplaceInTx.
            if (saveTimer == null) {
                saveTimer = new Timer();
                saveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The batch is copied and the queue and timer reset under saveLock, and
                        // the database writes run after unlocking, so new saveAdmin calls can
                        // start a fresh timer while this one writes.
                        HashMap<Long, ArrayList<Admin>> items = new HashMap<>();
                        saveLock.lock();
                        try {
                            if (CommonUtil.isValid(pendingSaveAdmins)) {
                                for (long orgID : pendingSaveAdmins.keySet()) {
                                    items.put(orgID, pendingSaveAdmins.get(orgID));
                                }
                            }

                            pendingSaveAdmins.clear();
                            // Cancelling from inside its own task ends this Timer after the
                            // current run, so every window gets a new Timer.
                            saveTimer.cancel();
                            saveTimer = null;

                        } finally {
                            saveLock.unlock();
                        }

                        // 保存到数据库当中
                        if (CommonUtil.isValid(items)) {
                            for(long orgID : items.keySet()){
                                // Queued admins for an org with no session are discarded.
                                DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                                if(daoSession != null){
                                    AdminDao dao = daoSession.getAdminDao();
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

    // 作为SoftReference达到Lazy Loading的目的,只有在内存不够时收集
    private class AdminRef extends SoftReference<Admin> {
        /**
         * The ID is copied when the ref is made because the Admin may already be cleared when
         * cleanCache polls the ref.
         */
        private long key = -1;

        public AdminRef(Admin admin, ReferenceQueue<Admin> q) {
            super(admin, q);
            key = admin.getId();
        }
    }
}
