/*
 * Maps ReadFeedback read receipts to the "read_feedback" table for greenDAO's AbstractDao, keyed
 * by a text KEY rather than a row id. The table gets an extra index on MESSAGE_ID.
 * ReadFeedback.saveToDB writes through insertOrReplace into an org's database, so a second receipt
 * with the same key replaces the first.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "read_feedback".
 */
public class ReadFeedbackDao extends AbstractDao<ReadFeedback, String> {

    public static final String TABLENAME = "read_feedback";

    /**
     * Properties of entity ReadFeedback.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key is a String primary key, so the DAO's key type is String and no row id is ever
         * copied into the entity.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property MessageId = new Property(1, long.class, "messageId", false, "MESSAGE_ID");
        public final static Property MemberId = new Property(2, long.class, "memberId", false, "MEMBER_ID");
        public final static Property ReadAt = new Property(3, int.class, "readAt", false, "READ_AT");
    }


    public ReadFeedbackDao(DaoConfig config) {
        super(config);
    }
    
    public ReadFeedbackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'read_feedback' (" + //
                "'KEY' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'MESSAGE_ID' INTEGER NOT NULL ," + // 1: messageId
                "'MEMBER_ID' INTEGER NOT NULL ," + // 2: memberId
                "'READ_AT' INTEGER NOT NULL );"); // 3: readAt
        // The index speeds lookups by MESSAGE_ID. The same constraint text is reused, so with
        // ifNotExists true a rerun skips both the table and the index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_read_feedback_MESSAGE_ID ON read_feedback" +
                " (MESSAGE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'read_feedback'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ReadFeedback entity) {
        stmt.clearBindings();
        // getKey falls back to messageId + "_" + memberId while no key is set; messageId 42 and
        // memberId 7 bind "42_7".
        stmt.bindString(1, entity.getKey());
        stmt.bindLong(2, entity.getMessageId());
        stmt.bindLong(3, entity.getMemberId());
        // readAt is an int widened to long for binding and read back with getInt.
        stmt.bindLong(4, entity.getReadAt());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ReadFeedback readEntity(Cursor cursor, int offset) {
        // The constructor stores the KEY column as given, so getKey returns the stored key, not
        // one rebuilt from the ids.
        ReadFeedback entity = new ReadFeedback( //
            cursor.getString(offset + 0), // key
            cursor.getLong(offset + 1), // messageId
            cursor.getLong(offset + 2), // memberId
            cursor.getInt(offset + 3) // readAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReadFeedback entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setMessageId(cursor.getLong(offset + 1));
        entity.setMemberId(cursor.getLong(offset + 2));
        entity.setReadAt(cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(ReadFeedback entity, long rowId) {
        // A text primary key ignores rowId; the key used for the insert is returned unchanged.
        return entity.getKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ReadFeedback entity) {
        if(entity != null) {
            // A null entity yields a null key; otherwise the result is the stored or derived key.
            return entity.getKey();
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
