/*
 * Keeps a process-wide cache of departments for the current organisation and answers hierarchy
 * queries (children, members, ancestors, root) from it and from the per-organisation greenDAO
 * sessions. Current-organisation lookups go through a map of soft references that is guarded by a
 * reentrant lock and purged through a reference queue, so entries can be reclaimed under memory
 * pressure. Calls for any other organisation skip the cache and read or write that organisation's
 * session directly. Writes either go straight to the database, or are queued per organisation by
 * saveDepartment and flushed together by a one-shot timer. Department–member links are stored as
 * rows keyed by "departmentId_memberId".
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DepartmentDao;
import io.bravitra.starfish.logic.model.greendao.DepartmentMember;
import io.bravitra.starfish.logic.model.greendao.DepartmentMemberDao;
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
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentPool {
    private static final String TAG = DepartmentPool.class.getSimpleName();
    private static DepartmentPool instance;
    /**
     * Non-null only while a flush is scheduled; it is guarded by saveLock and set back to null by
     * the timer task itself.
     */
    private Timer saveTimer;

    /**
     * Maps a department id to contact keys of the form "id_typeOrdinal". A null value marks the
     * entry as invalidated.
     */
    private HashMap<Long, ArrayList<String>> subItemCacheMap = new HashMap<>();
    /**
     * Soft-reference cache of current-organisation departments, keyed by id and guarded by lock.
     * Entries whose referent was collected are removed by cleanCache.
     */
    private HashMap<Long, DepRef> departmentMap = new HashMap<>();
    /**
     * Collected DepRefs are enqueued here, so cleanCache can find which map keys to drop.
     */
    private ReferenceQueue<Department> releaseQueue = new ReferenceQueue<>();
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Zero means not resolved yet. getRootDepartmentID fills it lazily and reset clears it.
     */
    private long rootDepartmentID = 0;
    /**
     * Departments waiting for the timed batch write, grouped by organisation id and guarded by
     * saveLock.
     */
    private HashMap<Long, ArrayList<Department>> pendingSaveDepartments = new HashMap<>();
    private Lock saveLock = new ReentrantLock();

    /**
     * Remembers the department id separately because the referent is already gone when the
     * reference is polled from the queue.
     */
    private class DepRef extends SoftReference<Department> {
        private Long key = -1L;

        public DepRef(Department department, ReferenceQueue<Department> q) {
            super(department, q);
            this.key = department.getId();
        }
    }

    public static synchronized DepartmentPool getInstance() {
        if (instance == null) {
            instance = new DepartmentPool();
        }
        return instance;
    }

    /**
     * Clears the cache for a fresh session. The queue is replaced, so references still pending on
     * the old queue are simply dropped together with the map entries.
     */
    public void reset() {
        lock.lock();
        try {
            subItemCacheMap.clear();
            departmentMap.clear();
            releaseQueue = new ReferenceQueue<>();
            rootDepartmentID = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Splits a contact key into (id, type ordinal). For example "42_1" gives (42, 1), while "42"
     * or "a_b_c" gives null. Non-numeric parts make the parse calls throw NumberFormatException.
     */
    private AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String key) {
        String[] strings = key.split("_");
        AbstractMap.SimpleEntry<Long, Integer> info = null;
        if (CommonUtil.isValid(strings) && strings.length == 2) {
            info = new AbstractMap.SimpleEntry<>(Long.parseLong(strings[0]), Integer.parseInt(strings[1]));
        }
        return info;
    }

    /**
     * Appends to any list already stored for the department instead of replacing it. A list
     * previously invalidated to null is started afresh.
     */
    public void putSubItemCache(long depID, ArrayList<String> values) {
        ArrayList<String> subItemKeys = subItemCacheMap.get(depID);
        if (subItemKeys == null) {
            subItemKeys = new ArrayList<>();
        }
        subItemKeys.addAll(values);
        subItemCacheMap.put(depID, subItemKeys);
    }

    public ArrayList<String> getSubItemCache(long depID) {
        ArrayList<String> newSubItemKeys = new ArrayList<>();
        return newSubItemKeys;
    }

    public void invalidSubItemCache(long depID) {
        subItemCacheMap.put(depID, null);
    }

    /**
     * Resolves a contact key to a department only when the type part equals the department contact
     * ordinal. Keys of any other type, invalid keys and malformed keys all yield null.
     */
    public Department getDepartmentByKey(String key) {
        Department department = null;
        if (!CommonUtil.isValid(key)) {
            return department;
        }

        AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(key);
        if (info != null && info.getValue() == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal()) {
            department = getDepartmentById(info.getKey());
        }
        return department;
    }

    /**
     * Drains every reference the collector has enqueued so far and removes its key. It is called
     * before each cached lookup so that stale entries do not linger in the map.
     */
    private void cleanCache() {
        lock.lock();
        try {
            for (; ; ) {
                DepRef ref = (DepRef) releaseQueue.poll();
                if (ref == null) break;
                departmentMap.remove(ref.key);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Read-through cache: a live soft reference is returned directly, otherwise the department is
     * loaded from the current organisation's session and cached. The early return inside try still
     * releases the lock through finally. Because the lock is reentrant, callers that already hold
     * it, such as addDepartment, can call this safely.
     */
    public Department getDepartmentById(long departmentID) {
        cleanCache();
        lock.lock();
        Department department = null;
        try {
            // A key can be present while its referent has already been collected but not yet
            // enqueued, so get() is checked before the entry is trusted.
            if (departmentMap.containsKey(departmentID)) {
                DepRef ref = departmentMap.get(departmentID);
                if (ref.get() != null) {
                    department = ref.get();
                    return department;
                }
            }
            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession != null) {
                DepartmentDao dao = daoSession.getDepartmentDao();
                if (dao != null) {
                    department = dao.load(departmentID);
                    if (department != null) {
                        DepRef ref = new DepRef(department, releaseQueue);
                        departmentMap.put(department.getId(), ref);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        if (department == null) {
            Logger.w(TAG, "get department is null, department id:" + departmentID);
        }
        return department;
    }

    /**
     * Delegates to the cached lookup for the current organisation. Other organisations are loaded
     * straight from their own session on every call and never cached here.
     */
    public Department getDepartmentById(long orgID, long departmentID) {
        Department department;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            department = getDepartmentById(departmentID);
        } else {
            department = null;
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                DepartmentDao dao = daoSession.getDepartmentDao();
                if (dao != null) {
                    department = dao.load(departmentID);
                    if (department != null) {
                        return department;
                    }
                }
            }
            Logger.w(TAG, "get department is null, department id:" + departmentID);
        }
        return department;
    }

    /**
     * Returns the memoised root when positive. Otherwise it first scans cached departments for one
     * with parent id 0, then falls back to loading every department. A root is only remembered
     * once found, so a database with no root returns 0 and is rescanned on each call.
     */
    public long getRootDepartmentID() {
        long rootDepartment;
        if (rootDepartmentID > 0) {
            rootDepartment = rootDepartmentID;
        } else {
            rootDepartment = 0;
            // The lock protects iteration over departmentMap. The return inside the loop still
            // unlocks through finally.
            lock.lock();
            try {
                DaoSession session = DatabaseManager.getUserOrgSession();
                if (session != null) {
                    DepartmentDao dao = session.getDepartmentDao();
                    if (dao != null) {
                        for (long valueID : departmentMap.keySet()) {
                            // Ids of zero or less are never taken as the root, even when their
                            // parent id is 0.
                            if (valueID > 0) {
                                if (departmentMap.get(valueID) != null && departmentMap.get(valueID).get() != null) {
                                    Department temp = departmentMap.get(valueID).get();
                                    if (temp.getParentId() == 0) {
                                        rootDepartmentID = valueID;
                                        return valueID;
                                    }
                                }
                            }
                        }
                        List<Department> temp = dao.loadAll();
                        if (CommonUtil.isValid(temp)) {
                            for (Department item : temp) {
                                if (item.getId() > 0) {
                                    if (item.getParentId() == 0) {
                                        rootDepartmentID = item.getId();
                                        rootDepartment = item.getId();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return rootDepartment;
    }

    /**
     * Same root search for another organisation, without the cache or memoisation: every call
     * loads all of that organisation's departments.
     */
    public long getRootDepartmentID(long orgId) {
        long rootDepartment = 0;
        if (orgId == OrgPool.getInstance().getCurrentOrgID()) {
            rootDepartment = getRootDepartmentID();
        } else {
            DaoSession session = DatabaseManager.getUserOrgSession(orgId);
            if (session != null) {
                DepartmentDao dao = session.getDepartmentDao();
                if (dao != null) {
                    List<Department> temp = dao.loadAll();
                    if (CommonUtil.isValid(temp)) {
                        for (Department item : temp) {
                            if (item.getId() > 0) {
                                if (item.getParentId() == 0) {
                                    rootDepartment = item.getId();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return rootDepartment;
    }

    /**
     * Builds a mixed child list of direct sub-departments and direct members (direct flag 1). Each
     * group is sorted on its own, and the flag only chooses which group comes first.
     */
    public ArrayList<Contact> getSubItem(long orgID, long parentID, boolean isDepartmentFirst) {
        ArrayList<Contact> result = new ArrayList<>();
        if (isDepartmentFirst) {
            ArrayList<Department> subDepartments = getSubDepartment(orgID, parentID);
            for (Department department : subDepartments) {
                result.add(department);
            }
            ArrayList<Member> subMembers = getSubMembers(orgID, parentID, 1);
            for (Member member : subMembers) {
                result.add(member);
            }
        } else {
            ArrayList<Member> subMembers = getSubMembers(orgID, parentID, 1);
            for (Member member : subMembers) {
                result.add(member);
            }
            ArrayList<Department> subDepartments = getSubDepartment(orgID, parentID);
            for (Department department : subDepartments) {
                result.add(department);
            }
        }
        return result;
    }

    /**
     * Queries children by parent id and drops disbanded ones. For the current organisation, a
     * cached instance is returned in place of the freshly loaded row when one is still alive, so
     * callers share the object the pool updates. A null session yields an empty list.
     */
    public ArrayList<Department> getSubDepartment(long orgID, long parentID) {
        ArrayList<Department> result = new ArrayList<>();
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
        if (daoSession != null) {
            DepartmentDao departmentDao = daoSession.getDepartmentDao();
            List<Department> temp = departmentDao.queryBuilder().where(DepartmentDao.Properties.ParentId.eq(parentID))
                    .list();
            if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
                for (Department item : temp) {
                    if (!item.getIsDisbanded()) {
                        if (departmentMap.containsKey(item.getId()) && departmentMap.get(item.getId()).get() != null) {
                            result.add(departmentMap.get(item.getId()).get());
                        } else {
                            result.add(item);
                        }
                    }
                }
            } else {
                for (Department item : temp) {
                    if (!item.getIsDisbanded()) {
                        result.add(item);
                    }
                }
            }
        }
        // Sorting happens after filtering, by the order-field comparator, for both branches.
        Collections.sort(result, new SortUtil.OrderFieldComparator());
        return result;
    }

    /**
     * With direct equal to 1, only the parent's own member links are used. Any other value
     * collects members of the parent and of all its descendant departments. Member ids go into a
     * set, so a member in several departments is loaded once. Disbanded members are dropped and
     * the result is sorted by order field.
     */
    public ArrayList<Member> getSubMembers(long orgID, long parentID, int direct) {
        ArrayList<Member> result = new ArrayList<>();
        HashSet<Long> memberIDs = new HashSet<>();
        if (direct == 1) {
            Department department = getDepartmentById(orgID, parentID);
            if (department != null) {
                // Resetting the cached relation list before reading forces fresh link rows to be
                // fetched, since the department object may come from the cache.
                department.resetDepartmentMemberList();
                department.checkDaoSession();
                List<DepartmentMember> departmentMembers = department.getDepartmentMemberList();
                for (DepartmentMember departmentMember : departmentMembers) {
                    memberIDs.add(departmentMember.getMemberId());
                }
            }
        } else {
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                HashSet<Long> allDepIDs = new HashSet<>();
                HashSet<Long> pendingDepIDs = new HashSet<>();
                pendingDepIDs.add(parentID);
                // Collect the parent department and all of its descendants
                while (pendingDepIDs.size() > 0) {
                    // Breadth-first walk over an arbitrary pending element. Skipping ids already
                    // in allDepIDs ends the loop even if parent links form a cycle.
                    long depID = pendingDepIDs.iterator().next();
                    pendingDepIDs.remove(depID);
                    if (allDepIDs.contains(depID)) {
                        continue;
                    }
                    allDepIDs.add(depID);
                    DepartmentDao departmentDao = daoSession.getDepartmentDao();
                    List<Department> subDepList = departmentDao.queryBuilder().where(DepartmentDao.Properties.ParentId.eq(depID)).list();
                    for (Department subDep : subDepList) {
                        pendingDepIDs.add(subDep.getId());
                    }
                }
                // Departments that cannot be loaded are skipped, so their member links are not
                // collected.
                for (long depID : allDepIDs) {
                    Department department = getDepartmentById(orgID, depID);
                    if (department == null) {
                        continue;
                    }
                    department.resetDepartmentMemberList();
                    department.checkDaoSession();
                    List<DepartmentMember> departmentMembers = department.getDepartmentMemberList();
                    for (DepartmentMember departmentMember : departmentMembers) {
                        memberIDs.add(departmentMember.getMemberId());
                    }
                }
            }
        }

        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
        if (daoSession != null) {
            MemberDao memberDao = daoSession.getMemberDao();
            HashMap<Long, Member> memberMap = new HashMap<>();
            // Load members in batches of at most 901 ids
            while (memberIDs.size() > 0) {
                HashSet<Long> tempIDs = new HashSet<>();
                int count = 0;
                for (long memberID : memberIDs) {
                    count++;
                    tempIDs.add(memberID);
                    // The 901st id is added before the break, so each query holds at most 901 ids.
                    // For example, 2000 ids run as queries of 901, 901 and 198.
                    if (count > 900) {
                        break;
                    }
                }
                // Removing the batch shrinks the set, and that is what ends the outer loop.
                memberIDs.removeAll(tempIDs);
                List<Member> tempMembers = memberDao.queryBuilder().where(MemberDao.Properties.Id.in(tempIDs)).list();
                for (Member member : tempMembers) {
                    if (!member.getIsDisbanded()) {
                        memberMap.put(member.getId(), member);
                    }
                }
            }
            result.addAll(memberMap.values());
            Collections.sort(result, new SortUtil.OrderFieldComparator());
            memberMap.clear();
        }
        return result;
    }

    /**
     * Lists all non-disbanded departments of the current organisation, preferring cached instances
     * over freshly loaded ones. The database read runs under the lock, and the result is sorted
     * afterwards outside it.
     */
    public ArrayList<Department> getDepartmentList() {
        ArrayList<Department> result = new ArrayList<>();
        lock.lock();
        try {
            DaoSession session = DatabaseManager.getUserOrgSession();
            if (session != null) {
                DepartmentDao dao = session.getDepartmentDao();
                if (dao != null) {
                    List<Department> temp = dao.loadAll();
                    if (CommonUtil.isValid(temp)) {
                        for (Department item : temp) {
                            if (!item.getIsDisbanded()) {
                                if (departmentMap.containsKey(item.getId())
                                        && departmentMap.get(item.getId()).get() != null) {
                                    result.add(departmentMap.get(item.getId()).get());
                                } else {
                                    result.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        Collections.sort(result, new SortUtil.OrderFieldComparator());
        return result;
    }

    /**
     * Finds the departments a member belongs to through the member's link rows. Departments that
     * are disbanded or flagged as left are excluded. When isDirect is false, every ancestor that
     * passes the same filter is added as well. An unknown member yields an empty list.
     */
    public ArrayList<Department> getUserDepartments(long orgID, long memberID, boolean isDirect) {
        ArrayList<Department> result = new ArrayList<>();
        Member member = MemberPool.getInstance().getMemberByID(orgID, memberID);
        if (member != null) {
            HashSet<Long> depIDs = new HashSet<>();
            member.resetDepartmentMemberList();
            member.checkDaoSession();
            List<DepartmentMember> departmentMembers = member.getDepartmentMemberList();
            if (CommonUtil.isValid(departmentMembers)) {
                for (DepartmentMember departmentMember : departmentMembers) {
                    depIDs.add(departmentMember.getDepartmentId());
                }
            }
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                DepartmentDao departmentDao = daoSession.getDepartmentDao();
                List<Department> temp = new ArrayList<Department>();
                // Loads the linked departments in the same batches of up to 901 ids used for
                // members.
                while (depIDs.size() > 0) {
                    HashSet<Long> tempIDs = new HashSet<>();
                    int count = 0;
                    for (long depID : depIDs) {
                        count++;
                        tempIDs.add(depID);
                        if (count > 900) {
                            break;
                        }
                    }
                    depIDs.removeAll(tempIDs);
                    temp.addAll(departmentDao.queryBuilder().where(DepartmentDao.Properties.Id.in(tempIDs)).list());
                }
                // Tracks ids already in the result or already visited while walking up, so no
                // department is added twice.
                HashSet<Long> hasProcess = new HashSet<>();
                for (Department item : temp) {
                    if (!item.getIsDisbanded() && !item.getIsLeft()) {
                        result.add(item);
                        hasProcess.add(item.getId());
                    }
                }
                if (!isDirect) {
                    // Walk up the hierarchy adding every ancestor department
                    while (temp.size() > 0) {
                        Department department = temp.get(0);
                        temp.remove(0);
                        long parentID = department.getParentId();
                        if (parentID > 0 && !hasProcess.contains(parentID)) {
                            hasProcess.add(parentID);
                            Department parentDepartment = getDepartmentById(orgID, parentID);
                            if (parentDepartment != null && !parentDepartment.getIsDisbanded()
                                    && !parentDepartment.getIsLeft()) {
                                temp.add(parentDepartment);
                                result.add(parentDepartment);
                            }
                        }
                    }
                }
                Collections.sort(result, new SortUtil.OrderFieldComparator());
            }
        }
        return result;
    }

    /**
     * Serialises the current organisation's department list. If one put fails, the exception is
     * logged and the partly filled object is still appended, so the array keeps one entry per
     * department.
     */
    public JSONArray getDepartmentListJSONArray() {
        ArrayList<Department> departmentList = getDepartmentList();
        JSONArray jsonArray = new JSONArray();
        for (Department department : departmentList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("work_mail", department.getWorkMail());
                jsonObject.put("creator", department.getCreatorId());
                jsonObject.put("id", department.getId());
                jsonObject.put("name", department.getName());
                jsonObject.put("is_disbanded", department.getIsDisbanded());
                jsonObject.put("avatar", department.getAvatarPath());
                jsonObject.put("members", department.getMemberListIdsString());
                jsonObject.put("order_field", department.getOrderField());
            } catch (JSONException e) {
                Logger.logException(e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Merges into the existing cached or loaded department and saves it. When there is none, the
     * new object itself is cached and saved. Holding the lock across lookup and insert keeps
     * another thread from caching a second instance for the same id in between.
     */
    public void addDepartment(Department newDep) {
        if (!CommonUtil.isValid(newDep)) {
            return;
        }
        lock.lock();
        try {
            Department department = getDepartmentById(newDep.getId());
            if (department != null) {
                department.addFromDepartment(newDep);
                department.saveToDB();
            } else {
                DepRef ref = new DepRef(newDep, releaseQueue);
                departmentMap.put(newDep.getId(), ref);
                newDep.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same flow as addDepartment, but the merge uses updateFromDepartment instead of
     * addFromDepartment.
     */
    public void updateDepartment(Department newDep) {
        if (!CommonUtil.isValid(newDep)) {
            return;
        }
        lock.lock();
        try {
            Department department = getDepartmentById(newDep.getId());
            if (department != null) {
                department.updateFromDepartment(newDep);
                department.saveToDB();
            } else {
                DepRef ref = new DepRef(newDep, releaseQueue);
                departmentMap.put(newDep.getId(), ref);
                newDep.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Routes current-organisation additions through the cached path. For other organisations it
     * merges with the stored row, or saves the new object into that organisation's database, and
     * the cache is never touched.
     */
    public void addDepartment(long orgId, Department newDep) {
        if (!CommonUtil.isValid(newDep)) {
            return;
        }
        if (orgId == OrgPool.getInstance().getCurrentOrgID()) {
            addDepartment(newDep);
        } else {
            Department department = getDepartmentById(orgId, newDep.getId());
            if (department != null) {
                department.addFromDepartment(newDep);
                department.saveToDB(orgId);
            } else {
                newDep.saveToDB(orgId);
            }
        }
    }

    /**
     * Organisation-aware counterpart of updateDepartment, with the same routing as the add
     * variant.
     */
    public void updateDepartment(long orgId, Department newDep) {
        if (!CommonUtil.isValid(newDep)) {
            return;
        }
        if (orgId == OrgPool.getInstance().getCurrentOrgID()) {
            updateDepartment(newDep);
        } else {
            Department department = getDepartmentById(orgId, newDep.getId());
            if (department != null) {
                department.updateFromDepartment(newDep);
                department.saveToDB(orgId);
            } else {
                newDep.saveToDB(orgId);
            }
        }
    }

    /**
     * First invalidates every sub-item cache list that contains the member's contact key. Then it
     * deletes each link row between the member and its departments through the single-link
     * overload.
     */
    public void deleteMember(long orgID, long memID) {
        for (Iterator iterator = subItemCacheMap.keySet().iterator(); iterator.hasNext(); ) {
            long depID = ((Long) iterator.next()).longValue();
            ArrayList<String> subKeys = subItemCacheMap.get(depID);
            // The key has the form "memberId_memberOrdinal", matching the format getInfoFromKey
            // parses.
            if (CommonUtil.isValid(subKeys) && subKeys.contains(memID + "_" + Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())) {
                subItemCacheMap.put(depID, null);
            }
        }
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
        if (daoSession != null) {
            DepartmentMemberDao dao = daoSession.getDepartmentMemberDao();
            List<DepartmentMember> departmentMembers = dao.queryBuilder()
                    .where(DepartmentMemberDao.Properties.MemberId.eq(memID)).list();
            for (DepartmentMember departmentMember : departmentMembers) {
                deleteMember(orgID, departmentMember.getDepartmentId(), memID);
            }
        }
    }

    /**
     * Link rows are keyed by "departmentId_memberId", so department 7 and member 42 delete key
     * "7_42". Deleting a key with no row is left to the DAO.
     */
    public void deleteMember(long orgID, long departmentID, long memberId) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
        if (daoSession != null) {
            DepartmentMemberDao dao = daoSession.getDepartmentMemberDao();
            dao.deleteByKey(departmentID + "_" + memberId);
        }
    }

    /**
     * Builds one link row per id using the composite key. insertOrReplace means re-adding an
     * existing link overwrites it instead of duplicating it. A null or empty list writes nothing.
     */
    public void addMembers(long orgID, long departmentID, ArrayList<Long> memberIDs) {
        if (CommonUtil.isValid(memberIDs)) {
            ArrayList<DepartmentMember> departmentMembers = new ArrayList<>();
            for (long id : memberIDs) {
                DepartmentMember departmentMember = new DepartmentMember(departmentID + "_" + id);
                departmentMember.setDepartmentId(departmentID);
                departmentMember.setMemberId(id);
                departmentMembers.add(departmentMember);
            }
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                DepartmentMemberDao departmentMemberDao = daoSession.getDepartmentMemberDao();
                departmentMemberDao.insertOrReplaceInTx(departmentMembers);
            }
        }
    }

    /**
     * Replaces all of a member's department links: the old rows are deleted first, then the new
     * set is inserted. An empty list therefore leaves the member with no departments, and ids
     * repeated in the list collapse to one row through insertOrReplace.
     */
    public void resetMemberDepartments(long orgID, long memberID, List<Long> departmentIDs) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
        if (daoSession != null) {
            DepartmentMemberDao dao = daoSession.getDepartmentMemberDao();
            List<DepartmentMember> oldDepartmentMembers = dao.queryBuilder().where(DepartmentMemberDao.Properties.MemberId.eq(memberID)).list();
            dao.deleteInTx(oldDepartmentMembers);
            ArrayList<DepartmentMember> departmentMembers = new ArrayList<>();
            for (long departmentID : departmentIDs) {
                DepartmentMember departmentMember = new DepartmentMember(departmentID + "_" + memberID);
                departmentMember.setDepartmentId(departmentID);
                departmentMember.setMemberId(memberID);
                departmentMembers.add(departmentMember);
            }
            if (CommonUtil.isValid(departmentMembers)) {
                dao.insertOrReplaceInTx(departmentMembers);
            }
        }
    }

    /**
     * Queues a department for a batched write in its organisation. Only the call that finds no
     * timer schedules the flush. Later calls within that second just append, so for example three
     * saves at 0 ms, 300 ms and 800 ms are all written by the single run at 1000 ms.
     */
    public void saveDepartment(long orgId, Department department) {
        if (!CommonUtil.isValid(department)) {
            return;
        }
        saveLock.lock();
        try {
            if (!pendingSaveDepartments.containsKey(orgId)) {
                pendingSaveDepartments.put(orgId, new ArrayList<Department>());
            }
            pendingSaveDepartments.get(orgId).add(department);

            // Pending departments are written together one second after the first request
            if (saveTimer == null) {
                saveTimer = new Timer();
                saveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The run copies and clears the queue and drops the timer while holding
                        // saveLock. The database writes then happen outside the lock, so new saves
                        // are not blocked by them. A save arriving after the clear starts a new
                        // timer.
                        HashMap<Long, ArrayList<Department>> items = new HashMap<Long, ArrayList<Department>>();
                        saveLock.lock();
                        try {
                            if (CommonUtil.isValid(pendingSaveDepartments)) {
                                for (Iterator iterator = pendingSaveDepartments.keySet().iterator(); iterator
                                        .hasNext(); ) {
                                    long orgID = ((Long) iterator.next()).longValue();
                                    items.put(orgID, pendingSaveDepartments.get(orgID));
                                }
                            }
                            pendingSaveDepartments.clear();
                            // Cancelling from inside its own task lets this run finish and then
                            // ends the timer thread. Clearing the field lets the next save create
                            // a new Timer.
                            saveTimer.cancel();
                            saveTimer = null;
                        } finally {
                            saveLock.unlock();
                        }
                        if (CommonUtil.isValid(items)) {
                            for (long orgID : items.keySet()) {
                                DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                                if (daoSession != null) {
                                    DepartmentDao dao = daoSession.getDepartmentDao();
                                    // One transaction per organisation. The same department queued
                                    // twice is written twice within it, and the later entry wins.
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
