/*
 * Maps ConversationMessage objects to rows of the SQLite table conversation_message through
 * greenDAO's AbstractDao, keyed by a long row id. The ordinals in the nested Properties constants
 * tie the methods together. Column N is bound at statement index N+1 by bindValues and read from
 * cursor position offset+N by readKey and both readEntity methods. DaoMaster calls createTable and
 * dropTable statically, while the instance methods serve the inherited insert, load, update and
 * refresh operations.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "conversation_message".
*/
public class ConversationMessageDao extends AbstractDao<ConversationMessage, Long> {

    public static final String TABLENAME = "conversation_message";

    /**
     * Properties of entity ConversationMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which must match the column's position in createTable
         * and the offsets read in readEntity; only this property is the primary key, mapped to the
         * _id column.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property PeerKey = new Property(1, String.class, "peerKey", false, "PEER_KEY");
        public final static Property MessageType = new Property(2, int.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property DestId = new Property(3, long.class, "destId", false, "DEST_ID");
        public final static Property DestName = new Property(4, String.class, "destName", false, "DEST_NAME");
        public final static Property DestAvatarUrl = new Property(5, String.class, "destAvatarUrl", false, "DEST_AVATAR_URL");
        public final static Property DestType = new Property(6, int.class, "destType", false, "DEST_TYPE");
        public final static Property SrcId = new Property(7, long.class, "srcId", false, "SRC_ID");
        public final static Property SrcName = new Property(8, String.class, "srcName", false, "SRC_NAME");
        public final static Property SrcAvatarUrl = new Property(9, String.class, "srcAvatarUrl", false, "SRC_AVATAR_URL");
        public final static Property SrcType = new Property(10, int.class, "srcType", false, "SRC_TYPE");
        public final static Property ContentType = new Property(11, int.class, "contentType", false, "CONTENT_TYPE");
        public final static Property Content = new Property(12, String.class, "content", false, "CONTENT");
        /**
         * These three flags are the only boxed Boolean properties, so each may be null; they map
         * to the columns without NOT NULL and are stored as 1 or 0.
         */
        public final static Property IsRead = new Property(13, Boolean.class, "isRead", false, "IS_READ");
        public final static Property IsIgnored = new Property(14, Boolean.class, "isIgnored", false, "IS_IGNORED");
        public final static Property IsRevoked = new Property(15, Boolean.class, "isRevoked", false, "IS_REVOKED");
        public final static Property MessageState = new Property(16, int.class, "messageState", false, "MESSAGE_STATE");
        public final static Property CreateAt = new Property(17, int.class, "createAt", false, "CREATE_AT");
        public final static Property PrivacyData = new Property(18, String.class, "privacyData", false, "PRIVACY_DATA");
    };


    public ConversationMessageDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on both the table and the index, so calling with ifNotExists true
        // on an existing database skips both instead of failing on the index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except IS_READ, IS_IGNORED, IS_REVOKED and PRIVACY_DATA is NOT NULL, so
        // bindValues must bind all of them; _id declared as INTEGER PRIMARY KEY becomes SQLite's
        // row id.
        db.execSQL("CREATE TABLE " + constraint + "'conversation_message' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'PEER_KEY' TEXT NOT NULL ," + // 1: peerKey
                "'MESSAGE_TYPE' INTEGER NOT NULL ," + // 2: messageType
                "'DEST_ID' INTEGER NOT NULL ," + // 3: destId
                "'DEST_NAME' TEXT NOT NULL ," + // 4: destName
                "'DEST_AVATAR_URL' TEXT NOT NULL ," + // 5: destAvatarUrl
                "'DEST_TYPE' INTEGER NOT NULL ," + // 6: destType
                "'SRC_ID' INTEGER NOT NULL ," + // 7: srcId
                "'SRC_NAME' TEXT NOT NULL ," + // 8: srcName
                "'SRC_AVATAR_URL' TEXT NOT NULL ," + // 9: srcAvatarUrl
                "'SRC_TYPE' INTEGER NOT NULL ," + // 10: srcType
                "'CONTENT_TYPE' INTEGER NOT NULL ," + // 11: contentType
                "'CONTENT' TEXT NOT NULL ," + // 12: content
                "'IS_READ' INTEGER," + // 13: isRead
                "'IS_IGNORED' INTEGER," + // 14: isIgnored
                "'IS_REVOKED' INTEGER," + // 15: isRevoked
                "'MESSAGE_STATE' INTEGER NOT NULL ," + // 16: messageState
                "'CREATE_AT' INTEGER NOT NULL ," + // 17: createAt
                "'PRIVACY_DATA' TEXT);"); // 18: privacyData
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_conversation_message_PEER_KEY ON conversation_message"
                + " (PEER_KEY);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws if the table is absent; dropping the table also
        // removes its PEER_KEY index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'conversation_message'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ConversationMessage entity) {
        // The statement is reused across entities, so bindings are cleared first; otherwise an
        // optional field that is null, and so left unbound below, would keep the previous entity's
        // value instead of becoming NULL.
        stmt.clearBindings();
        // Bind indexes are 1-based, one past the property ordinal. The id is a primitive and is
        // always bound, so an insert stores the entity's current id as the row id rather than
        // letting SQLite choose one.
        stmt.bindLong(1, entity.getId());
        // On Android, bindString throws IllegalArgumentException for a null value, so peerKey,
        // both names, both avatar URLs and content must be set before saving.
        stmt.bindString(2, entity.getPeerKey());
        stmt.bindLong(3, entity.getMessageType());
        stmt.bindLong(4, entity.getDestId());
        stmt.bindString(5, entity.getDestName());
        stmt.bindString(6, entity.getDestAvatarUrl());
        stmt.bindLong(7, entity.getDestType());
        stmt.bindLong(8, entity.getSrcId());
        stmt.bindString(9, entity.getSrcName());
        stmt.bindString(10, entity.getSrcAvatarUrl());
        stmt.bindLong(11, entity.getSrcType());
        stmt.bindLong(12, entity.getContentType());
        stmt.bindString(13, entity.getContent());
 
        // A null flag leaves its parameter unbound, which writes NULL after clearBindings;
        // otherwise true is stored as 1 and false as 0. For example, isRead = false binds 0 at
        // index 14.
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            stmt.bindLong(14, isRead ? 1L: 0L);
        }
 
        Boolean isIgnored = entity.getIsIgnored();
        if (isIgnored != null) {
            stmt.bindLong(15, isIgnored ? 1L: 0L);
        }
 
        Boolean isRevoked = entity.getIsRevoked();
        if (isRevoked != null) {
            stmt.bindLong(16, isRevoked ? 1L: 0L);
        }
        // Indexes stay one past the ordinals: messageState (ordinal 16) is bound at 17 and
        // createAt (17) at 18.
        stmt.bindLong(17, entity.getMessageState());
        stmt.bindLong(18, entity.getCreateAt());
 
        String privacyData = entity.getPrivacyData();
        if (privacyData != null) {
            stmt.bindString(19, privacyData);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is the first column, so it is read at offset + 0; the offset lets the
        // same code work when this entity's columns start later in a wider cursor.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ConversationMessage readEntity(Cursor cursor, int offset) {
        // Columns declared NOT NULL are read directly, while nullable ones are checked with isNull
        // first so that NULL becomes a null field. A flag is true for any nonzero value, so a
        // stored 1 or 2 gives true and 0 gives false.
        ConversationMessage entity = new ConversationMessage( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // peerKey
            cursor.getInt(offset + 2), // messageType
            cursor.getLong(offset + 3), // destId
            cursor.getString(offset + 4), // destName
            cursor.getString(offset + 5), // destAvatarUrl
            cursor.getInt(offset + 6), // destType
            cursor.getLong(offset + 7), // srcId
            cursor.getString(offset + 8), // srcName
            cursor.getString(offset + 9), // srcAvatarUrl
            cursor.getInt(offset + 10), // srcType
            cursor.getInt(offset + 11), // contentType
            cursor.getString(offset + 12), // content
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isRead
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // isIgnored
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isRevoked
            cursor.getInt(offset + 16), // messageState
            cursor.getInt(offset + 17), // createAt
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // privacyData
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ConversationMessage entity, int offset) {
        // Overwrites every field of an existing instance using the same offsets and null handling
        // as the method above, so the two readEntity methods must change together.
        entity.setId(cursor.getLong(offset + 0));
        entity.setPeerKey(cursor.getString(offset + 1));
        entity.setMessageType(cursor.getInt(offset + 2));
        entity.setDestId(cursor.getLong(offset + 3));
        entity.setDestName(cursor.getString(offset + 4));
        entity.setDestAvatarUrl(cursor.getString(offset + 5));
        entity.setDestType(cursor.getInt(offset + 6));
        entity.setSrcId(cursor.getLong(offset + 7));
        entity.setSrcName(cursor.getString(offset + 8));
        entity.setSrcAvatarUrl(cursor.getString(offset + 9));
        entity.setSrcType(cursor.getInt(offset + 10));
        entity.setContentType(cursor.getInt(offset + 11));
        entity.setContent(cursor.getString(offset + 12));
        entity.setIsRead(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setIsIgnored(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setIsRevoked(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setMessageState(cursor.getInt(offset + 16));
        entity.setCreateAt(cursor.getInt(offset + 17));
        entity.setPrivacyData(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ConversationMessage entity, long rowId) {
        // The row id that SQLite assigned is copied into the entity so the object and the DAO's
        // key agree, and the same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ConversationMessage entity) {
        // A null entity yields a null key; for any other entity the primitive id is boxed, so the
        // returned key is never null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the inherited update and refresh operations run for this entity
        // type.
        return true;
    }
    
}
