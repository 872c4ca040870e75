/*
 * Caches the signed-in user's organizations in a concurrent map backed by the user session
 * database, and tracks which organization is current. The current id is stored in PrefConfig under
 * "<userID>_last_org_id", so it survives restarts and is read back lazily. getOrgList fills the
 * map from the database when the map is empty, and setOrgMap replaces it wholesale.
 * addOrganization and removeOrganization update both the map and the database. saveOrg batches
 * writes and flushes them on a timer thread one second after the first queued one, and MemberPool
 * compares ids against getCurrentOrgID to decide whether its cache applies.
 */
package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.OrganizationDao;
import io.bravitra.starfish.logic.model.greendao.Owner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 组织资源池，减少重复从数据库读取
 */
public class OrgPool {
    private static final String TAG = OrgPool.class.getSimpleName();
    private static OrgPool instance = null;
    /**
     * A concurrent map, since it is read and written here without any lock.
     */
    private ConcurrentHashMap<Long, Organization> orgMap = new ConcurrentHashMap<Long, Organization>();
    /**
     * -1 means the id is not yet known, so getCurrentOrgID falls back to the stored preference.
     */
    private long currentOrgID = -1;

    public static synchronized OrgPool getInstance() {
        if (instance == null) {
            instance = new OrgPool();
        }

        return instance;
    }

    /**
     * Clears only memory. The stored last-org preference is kept and is read back on the next
     * getCurrentOrgID.
     */
    public void reset() {
        this.orgMap.clear();
        this.currentOrgID = -1;
    }

    /**
     * When CommonUtil.isValid rejects the cached value, the id is reloaded from the preference,
     * with -1 if none was stored.
     */
    public long getCurrentOrgID() {
        if (!CommonUtil.isValid(currentOrgID)) {
            long userID = Owner.getInstance().getId();
            currentOrgID = PrefConfig.getLong(userID + "_last_org_id", (long) -1);
        }
        return currentOrgID;
    }

    /**
     * Updates memory and the preference together, so the choice persists for this user.
     */
    public void setCurrentOrgID(long orgID) {
        this.currentOrgID = orgID;
        long userID = Owner.getInstance().getId();
        PrefConfig.setLong(userID + "_last_org_id", orgID);
    }

    /**
     * A positive current id is left untouched. Otherwise the first organization of the sorted list
     * is chosen, and nothing changes if there are none.
     */
    public void resetCurrentOrgID() {
        if (getCurrentOrgID() <= 0) {
            ArrayList<Organization> orgList = getOrgList();
            if (CommonUtil.isValid(orgList) && orgList.size() > 0) {
                setCurrentOrgID(orgList.get(0).getId());
            }
        }
    }

    public boolean isHasOrg() {
        // An org just fetched counts before its batched write (saveOrg) reaches the database.
        boolean isHasOrg = orgMap.size() > 0;
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null) {
            OrganizationDao organizationDao = daoSession.getOrganizationDao();
            if (organizationDao.count() > 0) {
                isHasOrg = true;
            }
        }

        return isHasOrg;
    }

    /**
     * The map size is used whenever the map has entries. The database count is used only when the
     * map is empty, and 0 is returned when there is no session.
     */
    public long getOrgCount() {
        long count;
        if (CommonUtil.isValid(orgMap) && orgMap.size() > 0) {
            count = orgMap.size();
        } else {
            DaoSession daoSession = DatabaseManager.getUserSession();
            if (daoSession != null) {
                OrganizationDao organizationDao = daoSession.getOrganizationDao();
                count = organizationDao.count();
            } else {
                count = 0;
            }
        }
        return count;
    }

    /**
     * Every stored organization is deleted before the new ones are saved, so an organization
     * missing from newOrgMap disappears from both the database and the map.
     */
    public void setOrgMap(HashMap<Long, Organization> newOrgMap) {
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null) {
            OrganizationDao organizationDao = daoSession.getOrganizationDao();
            if (organizationDao != null) {
                organizationDao.deleteAll();
            }
        }

        orgMap.clear();
        for (Long key : newOrgMap.keySet()) {
            orgMap.put(key, newOrgMap.get(key));
            newOrgMap.get(key).saveToDB();
        }
    }

    /**
     * With a filled map, the result is its values sorted by SortUtil.OrderFieldComparator.
     * Otherwise every database row is loaded, put into the map for later calls, and sorted the
     * same way. An empty list comes back when neither source has data.
     */
    public ArrayList<Organization> getOrgList() {
        ArrayList<Organization> result = new ArrayList<Organization>();
        if (CommonUtil.isValid(orgMap) && orgMap.size() > 0) {
            result.addAll(orgMap.values());
            Collections.sort(result, new SortUtil.OrderFieldComparator());
        } else {
            DaoSession daoSession = DatabaseManager.getUserSession();
            if (daoSession != null) {
                OrganizationDao organizationDao = daoSession.getOrganizationDao();
                if (organizationDao != null) {
                    List<Organization> temp = organizationDao.loadAll();
                    for (Organization item : temp) {
                        orgMap.put(item.getId(), item);
                        result.add(item);
                    }
                }
            }
            Collections.sort(result, new SortUtil.OrderFieldComparator());
        }

        return result;
    }

    /**
     * An existing organization, from memory or loaded through getOrgById, is merged in place so
     * current holders see the changes. A new one is cached as given. Both are written with
     * saveToDB.
     */
    public void addOrganization(Organization newOrg) {
        Organization org = getOrgById(newOrg.getId());
        if (org != null) {
            org.updateFromOrg(newOrg);
            org.saveToDB();
        } else {
            orgMap.put(newOrg.getId(), newOrg);
            newOrg.saveToDB();
        }
    }

    /**
     * Returns null when the id is still absent from the map after the optional load.
     */
    public Organization getOrgById(long orgId) {
        if (!CommonUtil.isValid(orgMap) && orgMap.size() <= 0) {
            getOrgList();
        }

        return orgMap.containsKey(orgId) ? orgMap.get(orgId) : null;
    }

    /**
     * Removes the organization from both memory and the database; an unknown id leaves the map
     * unchanged.
     */
    public void removeOrganization(long orgId) {
        if (orgMap.containsKey(orgId)) {
            orgMap.remove(orgId);
        }

        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null) {
            OrganizationDao organizationDao = daoSession.getOrganizationDao();
            if (organizationDao != null) {
                organizationDao.deleteByKey(orgId);
            }
        }
    }

    /**
     * Returns null when the current id has no matching organization, including the unset value -1.
     */
    public Organization getCurrentOrganization() {
        return getOrgById(getCurrentOrgID());
    }

    private Timer saveTimer = null;
    /**
     * Guarded by saveLock and drained by the timer task.
     */
    private ArrayList<Organization> pendingSaveOrgs = new ArrayList<Organization>();
    private Lock saveLock = new ReentrantLock();

    /**
     * Only a save that arrives while no timer is scheduled starts one; others join the pending
     * list. The list is copied and cleared under the lock, then written with one
     * insertOrReplaceInTx outside it, so saves made during the write start a new batch.
     */
    public void saveOrg(Organization org) {
        if (CommonUtil.isValid(org)) {
            saveLock.lock();
            try {
                pendingSaveOrgs.add(org);
                if (saveTimer == null) {
                    saveTimer = new Timer();
                    saveTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ArrayList<Organization> orgs = new ArrayList<Organization>();
                            saveLock.lock();
                            try {
                                if (CommonUtil.isValid(pendingSaveOrgs)) {
                                    orgs.addAll(pendingSaveOrgs);
                                }
                                pendingSaveOrgs.clear();
                                saveTimer.cancel();
                                saveTimer = null;
                            } finally {
                                saveLock.unlock();
                            }

                            if (CommonUtil.isValid(orgs)) {
                                DaoSession daoSession = DatabaseManager.getUserSession();
                                if (daoSession != null) {
                                    OrganizationDao organizationDao = daoSession.getOrganizationDao();
                                    if (organizationDao != null) {
                                        organizationDao.insertOrReplaceInTx(orgs);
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
}
