/*
 * Maps SystemMessage entries to the "system_message" table for greenDAO's AbstractDao, keyed by
 * the long id in "_id". The bind and read methods move three fields in one fixed order: id,
 * content and messageType.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "system_message".
 */
public class SystemMessageDao extends AbstractDao<SystemMessage, Long> {

    public static final String TABLENAME = "system_message";

    /**
     * Properties of entity SystemMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        /**
         * Ordinal 1 ties content to bind index 2 and cursor column offset + 1. The Property list,
         * the CREATE statement and the bind and read methods must keep one order.
         */
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property MessageType = new Property(2, int.class, "messageType", false, "MESSAGE_TYPE");
    }


    public SystemMessageDao(DaoConfig config) {
        super(config);
    }
    
    public SystemMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false, execSQL throws when the table already exists; "_id" as INTEGER
        // PRIMARY KEY is the SQLite row id.
        db.execSQL("CREATE TABLE " + constraint + "'system_message' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CONTENT' TEXT NOT NULL ," + // 1: content
                "'MESSAGE_TYPE' INTEGER NOT NULL );"); // 2: messageType
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'system_message'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SystemMessage entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        // bindString rejects null. setContent maps null to "", but the three-argument constructor
        // stores content unchanged, so an entity built that way needs a non-null value.
        stmt.bindString(2, entity.getContent());
        // The int messageType is widened to long; an entity that never set it stores its default
        // -1.
        stmt.bindLong(3, entity.getMessageType());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SystemMessage readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; content comes from offset
        // + 1 and messageType from offset + 2.
        SystemMessage entity = new SystemMessage( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // content
            cursor.getInt(offset + 2) // messageType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SystemMessage entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setContent(cursor.getString(offset + 1));
        entity.setMessageType(cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SystemMessage entity, long rowId) {
        // The row id equals "_id", so copying it keeps the entity's id in step with the stored
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SystemMessage entity) {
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
