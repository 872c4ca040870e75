/*
 * Maps User objects to the SQLite table "user" through greenDAO's AbstractDao, with the id stored
 * in the "_id" primary key column. The column order in createTable, the ordinals in Properties,
 * the cursor offsets in readEntity and the parameter indexes in bindValues must all agree. Bind
 * indexes are each ordinal plus one because SQLite statement parameters start at 1. After an
 * insert, the row id is written back into the entity's id.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "user".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "user";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position used as the cursor offset, and "_id" marks the
         * primary key column.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Phone = new Property(1, String.class, "phone", false, "PHONE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property PinYin = new Property(3, String.class, "pinYin", false, "PIN_YIN");
        public final static Property AvatarUrl = new Property(4, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property Introduction = new Property(5, String.class, "introduction", false, "INTRODUCTION");
        public final static Property Gender = new Property(6, byte.class, "gender", false, "GENDER");
        public final static Property LastLatitude = new Property(7, double.class, "lastLatitude", false, "LAST_LATITUDE");
        public final static Property LastLongitude = new Property(8, double.class, "lastLongitude", false, "LAST_LONGITUDE");
        public final static Property CreatedAt = new Property(9, int.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(10, int.class, "updatedAt", false, "UPDATED_AT");
        public final static Property IsFull = new Property(11, Boolean.class, "isFull", false, "IS_FULL");
        public final static Property Distance = new Property(12, String.class, "distance", false, "DISTANCE");
        public final static Property Online = new Property(13, Boolean.class, "online", false, "ONLINE");
        public final static Property Location = new Property(14, String.class, "location", false, "LOCATION");
        public final static Property FormattedPhone = new Property(15, String.class, "formattedPhone", false, "FORMATTED_PHONE");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Every text column is NOT NULL, which matches the User setters turning null into "".
        // IS_FULL and ONLINE are the only columns that allow NULL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'user' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'PHONE' TEXT NOT NULL ," + // 1: phone
                "'NAME' TEXT NOT NULL ," + // 2: name
                "'PIN_YIN' TEXT NOT NULL ," + // 3: pinYin
                "'AVATAR_URL' TEXT NOT NULL ," + // 4: avatarUrl
                "'INTRODUCTION' TEXT NOT NULL ," + // 5: introduction
                "'GENDER' INTEGER NOT NULL ," + // 6: gender
                "'LAST_LATITUDE' REAL NOT NULL ," + // 7: lastLatitude
                "'LAST_LONGITUDE' REAL NOT NULL ," + // 8: lastLongitude
                "'CREATED_AT' INTEGER NOT NULL ," + // 9: createdAt
                "'UPDATED_AT' INTEGER NOT NULL ," + // 10: updatedAt
                "'IS_FULL' INTEGER," + // 11: isFull
                "'DISTANCE' TEXT NOT NULL ," + // 12: distance
                "'ONLINE' INTEGER," + // 13: online
                "'LOCATION' TEXT NOT NULL ," + // 14: location
                "'FORMATTED_PHONE' TEXT NOT NULL );"); // 15: formattedPhone
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'user'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Resets every parameter to NULL first, so any index not bound below is written as NULL.
        stmt.clearBindings();
        // Each index here is the property ordinal plus one, so adding a column means shifting
        // every later index and cursor offset together.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getPhone());
        stmt.bindString(3, entity.getName());
        stmt.bindString(4, entity.getPinYin());
        stmt.bindString(5, entity.getAvatarUrl());
        stmt.bindString(6, entity.getIntroduction());
        stmt.bindLong(7, entity.getGender());
        stmt.bindDouble(8, entity.getLastLatitude());
        stmt.bindDouble(9, entity.getLastLongitude());
        stmt.bindLong(10, entity.getCreatedAt());
        stmt.bindLong(11, entity.getUpdatedAt());
 
        // getIsFull maps a null flag to false, so this always binds 0 or 1, and IS_FULL receives 0
        // even when the flag was unknown in memory.
        Boolean isFull = entity.getIsFull();
        if (isFull != null) {
            stmt.bindLong(12, isFull ? 1l: 0l);
        }
        stmt.bindString(13, entity.getDistance());
 
        // Same as IS_FULL: getOnline turns null into false, so ONLINE is bound as 0 or 1.
        Boolean online = entity.getOnline();
        if (online != null) {
            stmt.bindLong(14, online ? 1l: 0l);
        }
        stmt.bindString(15, entity.getLocation());
        stmt.bindString(16, entity.getFormattedPhone());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, starting at offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // The offset is where this entity's sixteen columns begin in the cursor. Gender is read as
        // a short and narrowed back to a byte. For the two flag columns, a NULL is kept as null
        // and any nonzero value reads as true.
        User entity = new User( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // phone
            cursor.getString(offset + 2), // name
            cursor.getString(offset + 3), // pinYin
            cursor.getString(offset + 4), // avatarUrl
            cursor.getString(offset + 5), // introduction
            (byte) cursor.getShort(offset + 6), // gender
            cursor.getDouble(offset + 7), // lastLatitude
            cursor.getDouble(offset + 8), // lastLongitude
            cursor.getInt(offset + 9), // createdAt
            cursor.getInt(offset + 10), // updatedAt
            (cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0), // isFull
            cursor.getString(offset + 12), // distance
            (cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0), // online
            cursor.getString(offset + 14), // location
            cursor.getString(offset + 15) // formattedPhone
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refreshes an existing instance in place. Because this goes through the setters, text
        // values are normalized the same way as any other update.
        entity.setId(cursor.getLong(offset + 0));
        entity.setPhone(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setPinYin(cursor.getString(offset + 3));
        entity.setAvatarUrl(cursor.getString(offset + 4));
        entity.setIntroduction(cursor.getString(offset + 5));
        entity.setGender((byte) cursor.getShort(offset + 6));
        entity.setLastLatitude(cursor.getDouble(offset + 7));
        entity.setLastLongitude(cursor.getDouble(offset + 8));
        entity.setCreatedAt(cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.getInt(offset + 10));
        entity.setIsFull(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setDistance(cursor.getString(offset + 12));
        entity.setOnline(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setLocation(cursor.getString(offset + 14));
        entity.setFormattedPhone(cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, SQLite's row id is that column's value, so the id
        // assigned on insert is copied back into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows greenDAO to update and refresh rows of this entity in place.
        return true;
    }
    
}
