/*
 * Keeps the current org's discussion groups in memory through soft references keyed by group ID,
 * and loads a group from the current org's greenDAO session when it is not cached. Methods that
 * take an org ID compare it with OrgPool's current org: on a match they delegate to the cached
 * variants, and otherwise they read and write that org's session directly. Each cache entry is
 * registered with a reference queue, and cleanCache drains it so that entries whose groups were
 * reclaimed leave the map; lock guards the map and the queue. Membership rows use keys built as
 * groupID_memberID. saveGroup collects groups per org, and a one-second Timer writes each batch
 * under the separate saveLock.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroupDao;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroupMember;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroupMemberDao;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupPool {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static GroupPool instance;

    /**
     * Maps a group ID to a soft reference. The referent may be cleared by the garbage collector
     * while the entry is still in the map, so every read checks get() for null.
     */
    private HashMap<Long, GroupRef>        groupMap                  = new HashMap<Long, GroupRef>();
    /**
     * The collector enqueues each GroupRef here after clearing it, and cleanCache polls the queue
     * to find stale map keys.
     */
    private ReferenceQueue<DiscussionGroup> releaseQueue  = new ReferenceQueue<DiscussionGroup>();
    private ReentrantLock                  lock                      = new ReentrantLock();

    private Timer                          saveTimer;
    /**
     * Groups waiting for the batched write, grouped by org ID. It is read and changed only while
     * saveLock is held.
     */
    private HashMap<Long, ArrayList<DiscussionGroup>> pendingSaveGroups  = new HashMap<Long, ArrayList<DiscussionGroup>>();
    private Lock                           saveLock                  = new ReentrantLock();

    /**
     * Synchronized so that two threads calling at once cannot each build their own pool.
     */
    public static synchronized GroupPool getInstance() {
        if (instance == null) {
            instance = new GroupPool();
        }

        return instance;
    }

    /**
     * Replacing the queue means references created before the reset stay registered with the old
     * queue. When they are cleared later, cleanCache never sees them, so they cannot remove
     * entries added after the reset.
     */
    public void reset() {
        lock.lock();
        try {
            groupMap.clear();
            releaseQueue = new ReferenceQueue<DiscussionGroup>();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Splits a key of the form groupId_type, for example "42_3" becomes (42, 3). It returns null
     * unless the split gives exactly two pieces. Pieces that are not numbers make the parse calls
     * throw NumberFormatException.
     */
    private AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String key) {
        AbstractMap.SimpleEntry<Long, Integer> result = null;
        String[] strings = key.split("_");
        if (CommonUtil.isValid(strings) && strings.length == 2) {
            result = new AbstractMap.SimpleEntry<Long, Integer>(Long.parseLong(strings[0]), Integer.parseInt(strings[1]));
        }

        return result;
    }

    /**
     * Polls until the queue is empty and removes the map key stored in each reclaimed reference.
     */
    private void cleanCache() {
        GroupRef ref;
        lock.lock();
        try {
            while (true) {
                ref = (GroupRef) releaseQueue.poll();
                if (ref == null) {
                    break;
                }
                groupMap.remove(ref.key);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resolves a contact key to a group only when its type part equals the ordinal of
     * CONTACT_GROUP. Empty keys, malformed keys and other contact types all give null.
     */
    public DiscussionGroup getGroupByKey(String key) {
        DiscussionGroup result = null;
        if (CommonUtil.isValid(key)) {
            AbstractMap.SimpleEntry<Long, Integer> IDitem = getInfoFromKey(key);

            if (null != IDitem && IDitem.getValue() == Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal()) {
                result = getGroupById(IDitem.getKey());
            }
        }

        return result;
    }


    /**
     * Drops reclaimed entries first, then returns the live cached instance if there is one.
     * Otherwise it loads the row from the current org's session and caches it. No entry is added
     * when the session, the DAO or the row is missing. The early returns inside try still release
     * the lock through finally.
     */
    public DiscussionGroup getGroupById(long groupID) {
        cleanCache();
        DiscussionGroup group = null;
        lock.lock();
        try {
            if (groupMap.containsKey(groupID)) {
                GroupRef ref = groupMap.get(groupID);
                // A reference that was cleared falls through to a database load, and the new
                // reference then overwrites the stale map entry.
                if (ref.get() != null) {
                    group = ref.get();
                    return group;
                }
            }

            DaoSession daoSession = DatabaseManager.getUserOrgSession();
            if (daoSession == null) {
                return null;
            }

            DiscussionGroupDao groupDao = daoSession.getDiscussionGroupDao();

            if (groupDao == null) {
                return null;
            }

            group = groupDao.load(groupID);
            if (group == null) {
                return null;
            }
            // The map key comes from the loaded group's own ID, so it matches what cleanCache
            // later removes.
            GroupRef ref = new GroupRef(group, releaseQueue);
            groupMap.put(group.getId(), ref);

        } finally {
            lock.unlock();
        }
        return group;
    }

    /**
     * Groups of other orgs bypass the cache, so each call returns a newly loaded object.
     */
    public DiscussionGroup getGroupById(long orgID, long groupID) {
        DiscussionGroup result = null;

        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            result = getGroupById(groupID);
        } else {
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);

            if (daoSession != null) {
                DiscussionGroupDao groupDao = daoSession.getDiscussionGroupDao();

                if (groupDao != null) {
                    result = groupDao.load(groupID);
                }
            }
        }

        return result;
    }

    /**
     * Reads every row of the current org, skips disbanded and left groups, and swaps in the cached
     * instance when one is live. This way, in-memory changes to a cached group show up in the list
     * even before they are saved.
     */
    public ArrayList<DiscussionGroup> getGroupList() {
        ArrayList<DiscussionGroup> groupList = new ArrayList<DiscussionGroup>();
        lock.lock();

        try {
            DaoSession daoSession = DatabaseManager.getUserOrgSession();

            if (daoSession == null) {
                return groupList;
            }

            DiscussionGroupDao groupDao = daoSession.getDiscussionGroupDao();
            if (groupDao == null) {
                return groupList;
            }
            List<DiscussionGroup> groupSet = groupDao.loadAll();
            if (CommonUtil.isValid(groupSet)) {
                for (DiscussionGroup item : groupSet) {
                    if (item.getIsDisbanded() || item.getIsLeft())
                        continue;

                    if (groupMap.containsKey(item.getId()) && groupMap.get(item.getId()).get() != null) {
                        groupList.add(groupMap.get(item.getId()).get());
                    } else {
                        groupList.add(item);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        
        // Sorting happens after the lock is released, because it touches only the local list.
        Collections.sort(groupList, new SortUtil.OrderFieldComparator());

        return groupList;
    }

    /**
     * For another org this applies the same disbanded and left filter and the same sort, but uses
     * the loaded rows directly with no cache.
     */
    public ArrayList<DiscussionGroup> getGroupList(long orgID) {
        ArrayList<DiscussionGroup> groupList = null;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            groupList = getGroupList();
        } else {
            groupList = new ArrayList<DiscussionGroup>();
            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
            if (daoSession != null) {
                DiscussionGroupDao groupDao = daoSession.getDiscussionGroupDao();
                if (groupDao != null) {
                    List<DiscussionGroup> groupSet = groupDao.loadAll();
                    if (CommonUtil.isValid(groupSet)) {
                        for (DiscussionGroup item : groupSet) {
                            if (item.getIsDisbanded() || item.getIsLeft())
                                continue;

                            groupList.add(item);
                        }
                    }
                }
            }
            
            Collections.sort(groupList, new SortUtil.OrderFieldComparator());
        }

        return groupList;
    }

    /**
     * Resetting the group's member list makes the next getDiscussionGroupMemberList call query the
     * rows again instead of reusing a list fetched earlier. The member IDs go into a set, so
     * duplicate rows count once. Members are then fetched from the org's member table, disbanded
     * members are dropped, and the rest are sorted by order field.
     */
    public ArrayList<Member> getGroupMember(long orgID, long groupID) {
        ArrayList<Member> result = new ArrayList<Member>();
        DiscussionGroup group = getGroupById(orgID, groupID);
        if (group != null) {
            group.resetDiscussionGroupMemberList();
            group.checkDaoSession();
            List<DiscussionGroupMember> groupMembers = group.getDiscussionGroupMemberList();

            HashSet<Long> memberIDs = new HashSet<Long>();
            for (DiscussionGroupMember groupMember : groupMembers) {
                memberIDs.add(groupMember.getMemberId());
            }

            DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);

            // With no session the result is empty, even though the group itself was found.
            if (daoSession == null) {
                return result;
            }

            MemberDao memberDao = daoSession.getMemberDao();
            ArrayList<Member> memberList = new ArrayList<Member>();
            // query members in batches to stay below the SQL parameter limit
            while (memberIDs.size() > 0) {
                HashSet<Long> tempIDs = new HashSet<Long>();
                // The check runs after each add, so a batch stops at 901 IDs. For example, 2000
                // IDs are queried as 901, 901 and 198. The taken IDs are removed only after the
                // loop, because removing them while iterating the set would break the iteration.
                int count = 0;
                for (long memberID : memberIDs) {
                    count++;
                    tempIDs.add(memberID);
                    if (count > 900) {
                        break;
                    }
                }
                memberIDs.removeAll(tempIDs);

                memberList.addAll(memberDao.queryBuilder().where(MemberDao.Properties.Id.in(tempIDs)).list());
            }

            for (Member member : memberList) {
                if (member.getIsDisbanded()) {
                    continue;
                }
                result.add(member);
            }
            
            Collections.sort(result, new SortUtil.OrderFieldComparator());
        }

        return result;
    }

    /**
     * Builds one JSON object per group from the filtered, sorted current-org list.
     */
    public JSONArray getGroupListJSONArray() {
        ArrayList<DiscussionGroup> groupList = getGroupList();

        JSONArray jsonArray = new JSONArray();
        for (DiscussionGroup group : groupList) {
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("creator", group.getCreatorId());
                jsObj.put("id", group.getId());
                jsObj.put("name", group.getName());
                jsObj.put("is_disbanded", group.getIsDisbanded());
                jsObj.put("avatar", group.getAvatarPath());
                jsObj.put("members", group.getMemberListIdsString());
                jsObj.put("order_field", group.getOrderField());
            } catch (JSONException e) {
                // When a put fails the error is logged, and the partly filled object is still
                // added to the array.
                Logger.logException(e);
            }

            jsonArray.put(jsObj);
        }

        return jsonArray;
    }

    /**
     * Groups that fail CommonUtil.isValid are ignored. A cached or stored group takes the new data
     * through addFromGroup and is saved. Otherwise newGroup itself is cached and saved. Because
     * the lock is reentrant, the nested lookup can take it again, and holding it across the
     * lookup, merge and save keeps other callers of this lock from interleaving.
     */
    public void addGroup(DiscussionGroup newGroup) {
        if (!CommonUtil.isValid(newGroup)) {
            return;
        }

        // The lookup takes the same lock itself, and it may load and cache the group.
        lock.lock();
        try {
            DiscussionGroup group = getGroupById(newGroup.getId());
            if (group != null) {
                group.addFromGroup(newGroup);
                group.saveToDB();
            } else {
                GroupRef ref = new GroupRef(newGroup, releaseQueue);

                groupMap.put(newGroup.getId(), ref);
                newGroup.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Has the same shape as addGroup, but merges with updateFromGroup, so the two differ only in
     * how fields are combined.
     */
    public void updateGroup(DiscussionGroup newGroup) {
        if (!CommonUtil.isValid(newGroup)) {
            return;
        }

        lock.lock();
        try {
            DiscussionGroup group = getGroupById(newGroup.getId());
            if (group != null) {
                group.updateFromGroup(newGroup);
                group.saveToDB();
            } else {
                GroupRef ref = new GroupRef(newGroup, releaseQueue);

                groupMap.put(newGroup.getId(), ref);
                newGroup.saveToDB();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * For another org the merge is done on a freshly loaded object and written with
     * saveToDB(orgID). Nothing is cached.
     */
    public void addGroup(long orgID, DiscussionGroup newGroup) {
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            addGroup(newGroup);
        } else {
            if (!CommonUtil.isValid(newGroup)) {
                return;
            }

            DiscussionGroup group = getGroupById(orgID, newGroup.getId());

            if (group != null) {
                group.addFromGroup(newGroup);
                group.saveToDB(orgID);
            } else {
                newGroup.saveToDB(orgID);
            }
        }
    }

    /**
     * Mirrors addGroup(long, DiscussionGroup), but merges with updateFromGroup.
     */
    public void updateGroup(long orgID, DiscussionGroup newGroup) {
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            updateGroup(newGroup);
        } else {
            if (!CommonUtil.isValid(newGroup)) {
                return;
            }

            DiscussionGroup group = getGroupById(orgID, newGroup.getId());

            if (group != null) {
                group.updateFromGroup(newGroup);
                group.saveToDB(orgID);
            } else {
                newGroup.saveToDB(orgID);
            }
        }

    }

    /**
     * Only the current org has cache entries, so the map is touched only for it. The group row and
     * then its membership rows are deleted.
     */
    public void deleteGroup(long orgId, long groupId) {
        if (orgId == OrgPool.getInstance().getCurrentOrgID()) {
            groupMap.remove(groupId);
        }

        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);

        if (daoSession != null) {
            DiscussionGroupDao discussionGroupDao = daoSession.getDiscussionGroupDao();

            discussionGroupDao.deleteByKey(groupId);
        }

        // This call runs even when the session above was null. deleteGroupAllMembers fetches the
        // session again and checks it itself.
        deleteGroupAllMembers(orgId, groupId);
    }

    /**
     * Queries every membership row with this group ID and deletes them all in one transaction. An
     * empty result deletes nothing.
     */
    public void deleteGroupAllMembers(long orgId, long groupId) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);

        if (daoSession != null) {
            DiscussionGroupMemberDao discussionGroupMemberDao = daoSession.getDiscussionGroupMemberDao();

            List<DiscussionGroupMember> existItems = discussionGroupMemberDao.queryBuilder()
                    .where(DiscussionGroupMemberDao.Properties.GroupId.eq(groupId)).list();

            discussionGroupMemberDao.deleteInTx(existItems);
        }
    }

    /**
     * Deletes every group membership row of the member in the given org.
     */
    public void deleteMember(long orgID, long memberID) {
        // Finds the member's rows across all groups and deletes each one through the
        // three-argument overload. That overload rebuilds the row key and fetches the session
        // again for each row.
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
        if (daoSession != null) {
            DiscussionGroupMemberDao dao = daoSession.getDiscussionGroupMemberDao();
            List<DiscussionGroupMember> groupMembers = dao.queryBuilder()
                    .where(DiscussionGroupMemberDao.Properties.MemberId.eq(memberID)).list();
            for (DiscussionGroupMember groupMember : groupMembers) {
                deleteMember(orgID, groupMember.getGroupId(), memberID);
            }
        }
    }

    /**
     * The key has the same format that addMembers writes, for example group 7 and member 12 give
     * "7_12".
     */
    public void deleteMember(long orgID, long groupID, long memberID) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);

        if (daoSession != null) {
            DiscussionGroupMemberDao discussionGroupMemberDao = daoSession.getDiscussionGroupMemberDao();

            discussionGroupMemberDao.deleteByKey(groupID + "_" + memberID);
        }
    }

    /**
     * Builds one membership row per ID and writes them all in one transaction. Because the write
     * is insertOrReplace, adding a member who is already present overwrites the row instead of
     * failing. When there is no session, the rows are built and then dropped.
     */
    public void addMembers(long orgID, long groupID, ArrayList<Long> memberIDs) {
        if (!CommonUtil.isValid(memberIDs)) {
            return;
        }

        ArrayList<DiscussionGroupMember> discussionGroupMembers = new ArrayList<DiscussionGroupMember>();
        for (long id : memberIDs) {
            DiscussionGroupMember discussionGroupMember = new DiscussionGroupMember(groupID + "_" + id);

            discussionGroupMember.setGroupId(groupID);
            discussionGroupMember.setMemberId(id);
            discussionGroupMembers.add(discussionGroupMember);
        }

        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);

        if (daoSession != null) {
            DiscussionGroupMemberDao discussionGroupMemberDao = daoSession.getDiscussionGroupMemberDao();

            discussionGroupMemberDao.insertOrReplaceInTx(discussionGroupMembers);
        }
    }
    
    /**
     * Appends the group to its org's pending list. Only the call that finds no timer schedules a
     * new one, so every save made within that second joins the same batch. A group queued twice is
     * written twice, and with insertOrReplace the later copy wins.
     */
    public void saveGroup(long orgId, DiscussionGroup group) {
        if (!CommonUtil.isValid(group)) {
            return;
        }

        saveLock.lock();
        try {
            if (!pendingSaveGroups.containsKey(orgId)) {
                pendingSaveGroups.put(orgId, new ArrayList<DiscussionGroup>());
            }
            pendingSaveGroups.get(orgId).add(group);
            
            // batch pending saves and write them after a short delay
            if (saveTimer == null) {
                saveTimer = new Timer();
                saveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() 
                    { 
                        // The pending lists are moved out under the lock, the map is cleared and
                        // the timer is cancelled and set to null, so the next saveGroup starts a
                        // fresh batch. Calling cancel from inside its own task lets this run
                        // finish. The database writes happen after unlocking, so callers of
                        // saveGroup do not wait on them.
                        HashMap<Long, ArrayList<DiscussionGroup>> items = new HashMap<Long, ArrayList<DiscussionGroup>>();
                        saveLock.lock();
                        try {
                            if (CommonUtil.isValid(pendingSaveGroups)) {
                                for (long orgID : pendingSaveGroups.keySet()) {
                                    // The lists are moved, not copied. After clear(), later saves
                                    // create new lists, so these lists are no longer changed while
                                    // they are written.
                                    items.put(orgID, pendingSaveGroups.get(orgID));
                                }
                            }
                            pendingSaveGroups.clear();
                            saveTimer.cancel();
                            saveTimer= null;
                        } finally {
                            saveLock.unlock();
                        }
                        
                        if (CommonUtil.isValid(items)) {
                            for (long orgID : items.keySet()) {
                                DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                                if (daoSession != null) {
                                    DiscussionGroupDao daoSessionDao = daoSession.getDiscussionGroupDao();
                                    daoSessionDao.insertOrReplaceInTx(items.get(orgID));
                                }
                            }
                        }
                    } 
                }, 1000L); 
            }
        } finally {
            saveLock.unlock();
        }
    }

    /**
     * Stores the group ID next to the soft reference, because get() returns null once the group is
     * reclaimed. cleanCache still needs the ID to find the map entry.
     */
    private class GroupRef extends SoftReference<DiscussionGroup> {
        private Long key = -1L;

        public GroupRef(DiscussionGroup group, ReferenceQueue<DiscussionGroup> q) {
            super(group, q);
            this.key = group.getId();
        }
    }
}
