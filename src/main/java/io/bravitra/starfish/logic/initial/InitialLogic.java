/*
 * Decides for each user ID whether a full global initialization can be skipped, keeping all its
 * state in PrefConfig under keys prefixed with the uid. setCurrentLoginTime and
 * setCurrentLoginDomain record the current login. hasGlobalInitial then compares those values with
 * the ones saved at the previous check and rolls the current values into the last ones.
 * setGlobalInitial marks the work done and stores schema version 1100, which hasDatabaseUpgrade
 * checks. Per-organization flags track org initialization, while the org-data refresh flag is
 * keyed by uid alone.
 */
package io.bravitra.starfish.logic.initial;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.model.pool.OrgPool;

public class InitialLogic {
    private static final String TAG = InitialLogic.class.getSimpleName();
    public static boolean hasGlobalInitial(long uid) {
        String lastLoginDomain = PrefConfig.getString(uid + "_last_login_domain", "");
        String currentLoginDomain = PrefConfig.getString(uid + "_current_login_domain", "");
        // Current values are copied into the last ones before any check runs, so each call uses up
        // the login snapshot. A second call with no new setCurrent calls sees equal values and
        // passes the time and domain checks.
        PrefConfig.setString(uid + "_last_login_domain", currentLoginDomain);
        long lastLoginTime = PrefConfig.getLong(uid + "_last_login_time", 0l);
        long currentLoginTime = PrefConfig.getLong(uid + "_current_login_time", 0l);
        PrefConfig.setLong(uid + "_last_login_time", currentLoginTime);

        // Checks run in order and the first match wins. Each match also writes false to the stored
        // flag, so later calls keep returning false until setGlobalInitial runs again.
        if (hasDatabaseUpgrade(uid)) {
            PrefConfig.setBoolean(uid + "_has_global_initial", false);
            Logger.v(TAG, "hasGlobalInitial uid:" + uid + ":false, database need upgrade");
        } else if (currentLoginTime - lastLoginTime > 3 * 24 * 60 * 60 * 1000) {
            PrefConfig.setBoolean(uid + "_has_global_initial", false);
            Logger.v(TAG, "hasGlobalInitial uid:" + uid + ":false, 3 days not login");
        } else if (!lastLoginDomain.equalsIgnoreCase(currentLoginDomain)) {
            PrefConfig.setBoolean(uid + "_has_global_initial", false);
            Logger.v(TAG, "hasGlobalInitial uid:" + uid + ":false, login domain is change");
        }  else if ((OrgPool.getInstance().getCurrentOrgID() > 0) && !hasOrgInitial(uid, OrgPool.getInstance().getCurrentOrgID())) {
            PrefConfig.setBoolean(uid + "_has_global_initial", false);
            Logger.v(TAG, "hasGlobalInitial uid:" + uid + ":false, has org initial false, orgID:" + OrgPool.getInstance().getCurrentOrgID() );
        }  else if (getOrgDataNeedRefresh(uid, OrgPool.getInstance().getCurrentOrgID())) {
            // The refresh flag is cleared as it is used, so one setOrgDataNeedRefresh call forces
            // at most one re-init.
            unSetOrgDataNeedRefresh(uid, OrgPool.getInstance().getCurrentOrgID());
            PrefConfig.setBoolean(uid + "_has_global_initial", false);
            Logger.v(TAG, "hasGlobalInitial uid:" + uid + ":false, org data need refresh");
        } else {
            Logger.v(TAG, "hasGlobalInitial uid:" + uid + ":" + PrefConfig.getBoolean(uid + "_has_global_initial", false));
            return PrefConfig.getBoolean(uid + "_has_global_initial", false);
        }
        return false;
    }
    public static void setGlobalInitial(long uid) {
        Logger.v(TAG, "setGlobalInitial uid:" + uid + ":true");
        PrefConfig.setBoolean(uid + "_has_global_initial", true);
        // Storing 1100 here makes the database-upgrade check in hasGlobalInitial pass on the next
        // call.
        PrefConfig.setInt(uid + "_dao_schema_version", 1100);
    }
    public static void unSetGlobalInitial(long uid) {
        Logger.v(TAG, "setGlobalInitial uid:" + uid + ":false");
        PrefConfig.setBoolean(uid + "_has_global_initial", false);
    }
    public static boolean hasOrgInitial(long uid, long orgID) {
        return PrefConfig.getBoolean(uid + "_has_org_initial_" + orgID, false);
    }
    public static void setOrgInitial(long uid, long orgID) {
        PrefConfig.setBoolean(uid + "_has_org_initial_" + orgID, true);
    }
    public static void unSetOrgInitial(long uid, long orgID) {
        PrefConfig.setBoolean(uid + "_has_org_initial_" + orgID, false);
    }
    public static boolean hasDatabaseUpgrade(long uid) {
        // Returns true for any stored value below 1100, including the default -1 when nothing was
        // stored yet.
        return PrefConfig.getInt(uid + "_dao_schema_version", -1) < 1100;
    }

    public static void setCurrentLoginTime(long uid) {
        PrefConfig.setLong(uid + "_current_login_time", System.currentTimeMillis());
    }

    public static void setCurrentLoginDomain(long uid, String domain) {
        PrefConfig.setString(uid + "_current_login_domain", domain);
    }

    public static void setOrgDataNeedRefresh(long uid, long orgID) {
        // The key is built from uid only, so this flag is the one getOrgDataNeedRefresh reads
        // whatever orgID is passed.
        PrefConfig.setBoolean(uid + "_" + "org_data_need_refresh", true);
    }
    public static void unSetOrgDataNeedRefresh(long uid, long orgID) {
        PrefConfig.setBoolean(uid + "_" + "org_data_need_refresh", false);
    }
    public static boolean getOrgDataNeedRefresh(long uid, long orgID) {
        return PrefConfig.getBoolean(uid + "_" + "org_data_need_refresh", false);
    }
}
