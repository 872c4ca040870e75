/*
 * Sets up the app's database schema. Two static methods create or drop all eighteen tables by
 * calling each DAO's static createTable or dropTable. OpenHelper hooks table creation into
 * Android's SQLiteOpenHelper at SCHEMA_VERSION. A DaoMaster instance wraps an open database,
 * registers every DAO class, and builds DaoSession objects from the resulting config map, so
 * sessions must be obtained through a master.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base DaoMaster; raising it makes Android call
     * onUpgrade on the next open, which with DevOpenHelper wipes all stored data.
     */
    public static final int SCHEMA_VERSION = 1100;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, each call throws if its table already exists, and the exception
        // stops the remaining creations.
        OrganizationDao.createTable(db, ifNotExists);
        DepartmentDao.createTable(db, ifNotExists);
        MemberDao.createTable(db, ifNotExists);
        DepartmentMemberDao.createTable(db, ifNotExists);
        DiscussionGroupDao.createTable(db, ifNotExists);
        DiscussionGroupMemberDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        AdminDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        ConversationMessageDao.createTable(db, ifNotExists);
        ReadFeedbackDao.createTable(db, ifNotExists);
        SystemMessageDao.createTable(db, ifNotExists);
        AppAccountDao.createTable(db, ifNotExists);
        TimeStampDao.createTable(db, ifNotExists);
        ExternalContactDao.createTable(db, ifNotExists);
        OwnerDao.createTable(db, ifNotExists);
        UnreadMessageDao.createTable(db, ifNotExists);
        UploadFileDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Drops follow the creation order, and each table's indexes go with it.
        OrganizationDao.dropTable(db, ifExists);
        DepartmentDao.dropTable(db, ifExists);
        MemberDao.dropTable(db, ifExists);
        DepartmentMemberDao.dropTable(db, ifExists);
        DiscussionGroupDao.dropTable(db, ifExists);
        DiscussionGroupMemberDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        AdminDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        ConversationMessageDao.dropTable(db, ifExists);
        ReadFeedbackDao.dropTable(db, ifExists);
        SystemMessageDao.dropTable(db, ifExists);
        AppAccountDao.dropTable(db, ifExists);
        TimeStampDao.dropTable(db, ifExists);
        ExternalContactDao.dropTable(db, ifExists);
        OwnerDao.dropTable(db, ifExists);
        UnreadMessageDao.dropTable(db, ifExists);
        UploadFileDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because onUpgrade is left to subclasses; only first-time creation is handled here.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because SQLiteOpenHelper calls onCreate only for a database
            // that has no version recorded yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table and row is discarded on any upgrade, then onCreate rebuilds an empty
            // schema; IF EXISTS stops a table absent from the old schema from aborting the drop.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig for the class to daoConfigMap; DaoSession looks up
        // all eighteen classes there, so a DAO left out here would make session creation fail.
        registerDaoClass(OrganizationDao.class);
        registerDaoClass(DepartmentDao.class);
        registerDaoClass(MemberDao.class);
        registerDaoClass(DepartmentMemberDao.class);
        registerDaoClass(DiscussionGroupDao.class);
        registerDaoClass(DiscussionGroupMemberDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(AdminDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(ConversationMessageDao.class);
        registerDaoClass(ReadFeedbackDao.class);
        registerDaoClass(SystemMessageDao.class);
        registerDaoClass(AppAccountDao.class);
        registerDaoClass(TimeStampDao.class);
        registerDaoClass(ExternalContactDao.class);
        registerDaoClass(OwnerDao.class);
        registerDaoClass(UnreadMessageDao.class);
        registerDaoClass(UploadFileDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The default session caches loaded entities by key (scope type Session); the overload
        // below lets the caller choose another scope type.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
