/*
 * Maps Owner, the signed-in user, to the "owner" table for greenDAO's AbstractDao, keyed by the
 * long id in "_id". Owner.saveToDB calls insertOrReplace and Owner.initialFromDB calls load, and
 * both rely on the bind and read methods here. These move six fields in one fixed order: id, name,
 * phone, avatarUrl, token, sessionKey.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "owner".
 */
public class OwnerDao extends AbstractDao<Owner, Long> {

    public static final String TABLENAME = "owner";

    /**
     * Properties of entity Owner.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Phone = new Property(2, String.class, "phone", false, "PHONE");
        public final static Property AvatarUrl = new Property(3, String.class, "avatarUrl", false, "AVATAR_URL");
        /**
         * Ordinal 4 ties token to bind index 5 and cursor column offset + 4. Each Property, the
         * CREATE statement and the bind and read methods must keep the same order.
         */
        public final static Property Token = new Property(4, String.class, "token", false, "TOKEN");
        public final static Property SessionKey = new Property(5, String.class, "sessionKey", false, "SESSION_KEY");
    }


    public OwnerDao(DaoConfig config) {
        super(config);
    }
    
    public OwnerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column is NOT NULL; with ifNotExists false, execSQL throws when the table already
        // exists.
        db.execSQL("CREATE TABLE " + constraint + "'owner' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'PHONE' TEXT NOT NULL ," + // 2: phone
                "'AVATAR_URL' TEXT NOT NULL ," + // 3: avatarUrl
                "'TOKEN' TEXT NOT NULL ," + // 4: token
                "'SESSION_KEY' TEXT NOT NULL );"); // 5: sessionKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'owner'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Owner entity) {
        stmt.clearBindings();
        // The id is bound rather than left to SQLite, so insertOrReplace from Owner.saveToDB
        // replaces the row with that id instead of adding one.
        stmt.bindLong(1, entity.getId());
        // The setters turn null into "", so every string binds as text.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getPhone());
        stmt.bindString(4, entity.getAvatarUrl());
        stmt.bindString(5, entity.getToken());
        stmt.bindString(6, entity.getSessionKey());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Owner readEntity(Cursor cursor, int offset) {
        // The six-argument constructor stores each value through the setters; setToken and
        // setSessionKey turn a null column value into "".
        Owner entity = new Owner( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // phone
            cursor.getString(offset + 3), // avatarUrl
            cursor.getString(offset + 4), // token
            cursor.getString(offset + 5) // sessionKey
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Owner entity, int offset) {
        // Reloads an Owner in place from the same column layout; offset is where its columns begin
        // in the cursor row.
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setPhone(cursor.getString(offset + 2));
        entity.setAvatarUrl(cursor.getString(offset + 3));
        entity.setToken(cursor.getString(offset + 4));
        entity.setSessionKey(cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Owner entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY and so the SQLite row id, which is why the row id can
        // become the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Owner entity) {
        // A null owner yields a null key; otherwise the long id is boxed for AbstractDao's Long
        // key type.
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
