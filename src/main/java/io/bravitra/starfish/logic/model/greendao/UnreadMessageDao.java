/*
 * Maps UnreadMessage entries to the "unread_message" table for greenDAO's AbstractDao, keyed by
 * the message id in "_id". Each row pairs that id with the owner's user id kept as text. The bind
 * and read methods move the two fields in that order.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "unread_message".
 */
public class UnreadMessageDao extends AbstractDao<UnreadMessage, Long> {

    public static final String TABLENAME = "unread_message";

    /**
     * Properties of entity UnreadMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        /**
         * userID is a String property, so a numeric user id is stored as its decimal text, as the
         * UnreadMessage(long, long) constructor produces it.
         */
        public final static Property UserID = new Property(1, String.class, "userID", false, "USER_ID");
    }


    public UnreadMessageDao(DaoConfig config) {
        super(config);
    }
    
    public UnreadMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The message id is the primary key, so one row exists per message id whatever USER_ID
        // holds; with ifNotExists false, execSQL throws on an existing table.
        db.execSQL("CREATE TABLE " + constraint + "'unread_message' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'USER_ID' TEXT NOT NULL );"); // 1: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'unread_message'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UnreadMessage entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        // bindString rejects null. setUserID maps null to "", but the (long, String) constructor
        // stores its value without that check.
        stmt.bindString(2, entity.getUserID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UnreadMessage readEntity(Cursor cursor, int offset) {
        // getString returns a String, so this call resolves to the (long, String) constructor, not
        // the (long, long) one.
        UnreadMessage entity = new UnreadMessage( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1) // userID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UnreadMessage entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setUserID(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UnreadMessage entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY and so the SQLite row id; copying it keeps the entity's
        // id equal to the stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UnreadMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
