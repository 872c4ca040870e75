/*
 * Maps Conversation objects to and from rows of the SQLite table conversation through greenDAO's
 * AbstractDao, with the peer key text as the primary key. The column order is fixed by the
 * Properties indices, and createTable, bindValues and both readEntity methods follow that same
 * order: peer key first, then id, peerId, peerType, name, avatar, update time, hidden flag and the
 * two message ids. Writes bind the values returned by the entity's getters, and reads rebuild the
 * entity either through its full constructor or through its setters. The key written for an
 * entity, and returned for it, comes from getPeerKey, which Conversation derives from peerId and
 * peerType.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table conversation.
*/

public class ConversationDao extends AbstractDao<Conversation, String> {

    public static final String TABLENAME = "conversation";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are the column index, the Java type, the property name, whether the column
         * is the primary key, and the column name; only PeerKey is the primary key.
         */
        public final static Property PeerKey = new Property(0, String.class, "peerKey", true, "PEER_KEY");
        public final static Property Id = new Property(1, long.class, "id", false, "ID");
        public final static Property PeerId = new Property(2, long.class, "peerId", false, "PEER_ID");
        public final static Property PeerType = new Property(3, int.class, "peerType", false, "PEER_TYPE");
        public final static Property PeerName = new Property(4, String.class, "peerName", false, "PEER_NAME");
        public final static Property PeerAvatarUrl = new Property(5, String.class, "peerAvatarUrl", false, "PEER_AVATAR_URL");
        public final static Property LastUpdatedAt = new Property(6, int.class, "lastUpdatedAt", false, "LAST_UPDATED_AT");
        public final static Property IsHidden = new Property(7, boolean.class, "isHidden", false, "IS_HIDDEN");
        public final static Property LastOldMessageId = new Property(8, long.class, "lastOldMessageId", false, "LAST_OLD_MESSAGE_ID");
        public final static Property LastAtMessageId = new Property(9, long.class, "lastAtMessageId", false, "LAST_AT_MESSAGE_ID");
    };


    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also gives the DAO its owning session, which the single-argument constructor leaves out.
     */
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, running this again on an existing database does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column is NOT NULL and isHidden is stored as an INTEGER; because PEER_KEY is the
        // primary key, insertOrReplace overwrites the row of a conversation with the same peer.
        db.execSQL("CREATE TABLE " + constraint + "'conversation' (" + //
                "'PEER_KEY' TEXT PRIMARY KEY NOT NULL ," + // 0: peerKey
                "'ID' INTEGER NOT NULL ," + // 1: id
                "'PEER_ID' INTEGER NOT NULL ," + // 2: peerId
                "'PEER_TYPE' INTEGER NOT NULL ," + // 3: peerType
                "'PEER_NAME' TEXT NOT NULL ," + // 4: peerName
                "'PEER_AVATAR_URL' TEXT NOT NULL ," + // 5: peerAvatarUrl
                "'LAST_UPDATED_AT' INTEGER NOT NULL ," + // 6: lastUpdatedAt
                "'IS_HIDDEN' INTEGER NOT NULL ," + // 7: isHidden
                "'LAST_OLD_MESSAGE_ID' INTEGER NOT NULL ," + // 8: lastOldMessageId
                "'LAST_AT_MESSAGE_ID' INTEGER NOT NULL );"); // 9: lastAtMessageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'conversation'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // SQLiteStatement indices start at 1, so column 0 binds at index 1; bindString rejects
        // null, which is why the Conversation setters map null text to an empty string.
        stmt.clearBindings();
        stmt.bindString(1, entity.getPeerKey());
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getPeerId());
        stmt.bindLong(4, entity.getPeerType());
        stmt.bindString(5, entity.getPeerName());
        stmt.bindString(6, entity.getPeerAvatarUrl());
        stmt.bindLong(7, entity.getLastUpdatedAt());
        // Stores the boolean as 1 or 0, and readEntity turns any nonzero value back into true.
        stmt.bindLong(8, entity.getIsHidden() ? 1l: 0l);
        stmt.bindLong(9, entity.getLastOldMessageId());
        stmt.bindLong(10, entity.getLastAtMessageId());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The offset lets the columns start later within a wider cursor row, so that column 0 is
        // read at offset + 0.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Reads columns offset + 0 through offset + 9 in the same order as Properties and
        // createTable.
        Conversation entity = new Conversation( //
            cursor.getString(offset + 0), // peerKey
            cursor.getLong(offset + 1), // id
            cursor.getLong(offset + 2), // peerId
            cursor.getInt(offset + 3), // peerType
            cursor.getString(offset + 4), // peerName
            cursor.getString(offset + 5), // peerAvatarUrl
            cursor.getInt(offset + 6), // lastUpdatedAt
            cursor.getShort(offset + 7) != 0, // isHidden
            cursor.getLong(offset + 8), // lastOldMessageId
            cursor.getLong(offset + 9) // lastAtMessageId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // The entity's setters apply their own rules here: the peer key is not stored because it
        // is derived, and lastAtMessageId is only taken when it is larger than the entity's
        // current value.
        entity.setPeerKey(cursor.getString(offset + 0));
        entity.setId(cursor.getLong(offset + 1));
        entity.setPeerId(cursor.getLong(offset + 2));
        entity.setPeerType(cursor.getInt(offset + 3));
        entity.setPeerName(cursor.getString(offset + 4));
        entity.setPeerAvatarUrl(cursor.getString(offset + 5));
        entity.setLastUpdatedAt(cursor.getInt(offset + 6));
        entity.setIsHidden(cursor.getShort(offset + 7) != 0);
        entity.setLastOldMessageId(cursor.getLong(offset + 8));
        entity.setLastAtMessageId(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Conversation entity, long rowId) {
        // The primary key is text, so the SQLite row id is not used and the key stays the derived
        // peer key.
        return entity.getPeerKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Conversation entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getPeerKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO reuse and update existing entity instances, which the
        // three-argument readEntity supports.
        return true;
    }
    
}
