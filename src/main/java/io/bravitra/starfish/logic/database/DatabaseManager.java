/*
 * Opens and caches greenDAO masters for three kinds of SQLite database and hands out fresh
 * sessions from them: one shared default database, one database per signed-in user, and one per
 * user-and-organization pair. Each session getter opens its database lazily on first use, taking
 * the user id from Owner and, by default, the organization from OrgPool. Only one user database is
 * held at a time in userMaster, and opening a different user's database closes the previous one.
 * User-org masters stay open in a map for later reuse.
 */
package io.bravitra.starfish.logic.database;

import android.database.sqlite.SQLiteDatabase;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.greendao.DaoMaster;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.HashMap;

public class DatabaseManager {
    /**
     * Created on the first getDefaultSession call through initSQLDb and reused after that.
     */
    private static DaoMaster defaultMaster;
    private static DaoMaster userMaster;
    /**
     * Keyed by user id, an underscore and org id, so user 42 in org 7 is stored under "42_7".
     */
    private static HashMap<String,DaoMaster> userOrgMasters = new HashMap<>();
    /**
     * The %d is filled with the user id, so user 42 gets the database name "starfish-user-42-db".
     */
    private static final String STARFISH_DB_USER = "starfish-user-%d-db";
    private static final String STARFISH_DB_USER_ORG = "starfish-user-%d-org-%d-db";
    private static final String STARFISH_DEFAULT = "starfish-default-db";

    /**
     * Id of the user whose database userMaster holds, or -1 before any has been opened; reset
     * leaves it unchanged.
     */
    private static long lastUid = -1;

    /**
     * A failed close is logged and the field is still cleared, so the next getUserSession reopens
     * the database for whoever Owner reports then.
     */
    public static void reset() {
        try {
            if(userMaster != null) {
                userMaster.getDatabase().close();
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }
        userMaster = null;
    }

    private static DaoMaster initSQLDb() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(StarfishSDKApplication.getContext(), STARFISH_DEFAULT, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        defaultMaster = new DaoMaster(db);
        return defaultMaster;
    }

    /**
     * Opens the user's database and makes it current; on any exception userMaster becomes null, so
     * callers get null rather than a stale master.
     */
    public static DaoMaster initSQLDbWithUserId(long userId) {
        try {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(StarfishSDKApplication.getContext(), String.format(STARFISH_DB_USER, userId), null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster old = userMaster;
            userMaster = new DaoMaster(db);
            if (old != null) {
                // The old database is closed only when the user changes; reopening for the same
                // user leaves the earlier handle open.
                if(lastUid != userId) {
                    old.getDatabase().close();
                }
            }
            lastUid = userId;
        }
        catch (Exception e) {
            Logger.logException(e);
            userMaster = null;
        }
        return userMaster;
    }

    /**
     * A failed open stores nothing in the map, so the next call for the same pair tries again.
     */
    public static DaoMaster initSQLDbWithUserIdAndOrgId(long userId, long orgId) {
        DaoMaster result = null;
        if (userOrgMasters.containsKey(userId+"_"+orgId)) {
            result = userOrgMasters.get(userId + "_" + orgId);
        }
        else {
            try {
                DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(StarfishSDKApplication.getContext(), String.format(STARFISH_DB_USER_ORG, userId, orgId), null);
                SQLiteDatabase db = helper.getWritableDatabase();
                result = new DaoMaster(db);
                userOrgMasters.put(userId+"_"+orgId,result);
            }
            catch (Exception e) {
                Logger.logException(e);
            }
        }
        return result;
    }

    public static DaoSession getDefaultSession() {
        return defaultMaster == null ? initSQLDb().newSession() : defaultMaster.newSession();
    }

    /**
     * An existing userMaster is reused without checking Owner's id, so switching owners needs
     * reset first; returns null if the id fails CommonUtil.isValid or the open fails.
     */
    public static DaoSession getUserSession() {
        DaoSession session = null;
        if (userMaster == null) {
            long uid = Owner.getInstance().getId();
            if (CommonUtil.isValid(uid)) {
                DaoMaster master = initSQLDbWithUserId(uid);
                if (master != null) {
                    session = master.newSession();
                }
            }
        }
        else {
            session = userMaster.newSession();
        }
        return session;
    }

    public static DaoSession getUserOrgSession() {
        return getUserOrgSession(OrgPool.getInstance().getCurrentOrgID());
    }

    public static DaoSession getUserOrgSession(long orgID) {
        DaoSession session = null;
        long uid = Owner.getInstance().getId();
        DaoMaster master = userOrgMasters.get(uid + "_" + orgID);
        if (master == null) {
            master = initSQLDbWithUserIdAndOrgId(uid, orgID);
            if(master != null) {
                session = master.newSession();
            }
        }
        else {
            session = master.newSession();
        }
        return session;
    }
}
