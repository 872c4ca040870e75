/*
 * Maps TimeStamp entries to the "time_stamp" table for greenDAO's AbstractDao, keyed by the text
 * ITEM_NAME, so each item name holds one stored value. TimeStampHelper reads entries through load
 * with the item name. The bind and read methods here move the two fields in the order itemName,
 * timeStamp.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "time_stamp".
 */
public class TimeStampDao extends AbstractDao<TimeStamp, String> {

    public static final String TABLENAME = "time_stamp";

    /**
     * Properties of entity TimeStamp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * ITEM_NAME is the primary key, marked by the fourth argument true; TIME_STAMP at ordinal
         * 1 is bound at index 2 and read from offset + 1.
         */
        public final static Property ItemName = new Property(0, String.class, "itemName", true, "ITEM_NAME");
        public final static Property TimeStamp = new Property(1, String.class, "timeStamp", false, "TIME_STAMP");
    }


    public TimeStampDao(DaoConfig config) {
        super(config);
    }
    
    public TimeStampDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ITEM_NAME is a text primary key, so an INSERT OR REPLACE with the same item name
        // overwrites the earlier row.
        db.execSQL("CREATE TABLE " + constraint + "'time_stamp' (" + //
                "'ITEM_NAME' TEXT PRIMARY KEY NOT NULL ," + // 0: itemName
                "'TIME_STAMP' TEXT NOT NULL );"); // 1: timeStamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'time_stamp'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TimeStamp entity) {
        stmt.clearBindings();
        // The no-argument constructor leaves itemName null, and bindString rejects null, so the
        // item name must be set before any insert.
        stmt.bindString(1, entity.getItemName());
        stmt.bindString(2, entity.getTimeStamp());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeStamp readEntity(Cursor cursor, int offset) {
        // This constructor stores the TIME_STAMP value unchanged, while the readEntity below
        // passes it through setTimeStamp, which maps null to "".
        TimeStamp entity = new TimeStamp( //
            cursor.getString(offset + 0), // itemName
            cursor.getString(offset + 1) // timeStamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeStamp entity, int offset) {
        entity.setItemName(cursor.getString(offset + 0));
        entity.setTimeStamp(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(TimeStamp entity, long rowId) {
        // The key is the item name itself; the insert's row id plays no part.
        return entity.getItemName();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(TimeStamp entity) {
        if(entity != null) {
            return entity.getItemName();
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
