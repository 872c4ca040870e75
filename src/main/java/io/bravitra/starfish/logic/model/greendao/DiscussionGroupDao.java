/*
 * Maps DiscussionGroup objects to rows of the discussion_group table, keyed by a numeric _id.
 * bindValues and both readEntity forms use the same column positions as Properties and CREATE
 * TABLE, so bind index is ordinal plus one and cursor offset equals ordinal. Three Boolean flags
 * are nullable: a null flag is left unbound on write, so the column gets NULL, and a NULL column
 * reads back as null rather than false. After an insert the row id SQLite returns is written into
 * the entity's id, and every attached entity receives the DAO's session.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "discussion_group".
 */
public class DiscussionGroupDao extends AbstractDao<DiscussionGroup, Long> {

    public static final String TABLENAME = "discussion_group";

    /**
     * Properties of entity DiscussionGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * As INTEGER PRIMARY KEY, _id is SQLite's row id alias, which is what updateKeyAfterInsert
         * depends on.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property CreatorId = new Property(1, long.class, "creatorId", false, "CREATOR_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Introduction = new Property(3, String.class, "introduction", false, "INTRODUCTION");
        public final static Property AvatarUrl = new Property(4, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property CreatedAt = new Property(5, int.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(6, int.class, "updatedAt", false, "UPDATED_AT");
        public final static Property OrderField = new Property(7, int.class, "orderField", false, "ORDER_FIELD");
        public final static Property PinYin = new Property(8, String.class, "pinYin", false, "PIN_YIN");
        /**
         * The Boolean wrapper allows null, matching the nullable IS_FULL column; IS_LEFT and
         * IS_DISBANDED follow the same pattern.
         */
        public final static Property IsFull = new Property(9, Boolean.class, "isFull", false, "IS_FULL");
        public final static Property RelatedProjectId = new Property(10, long.class, "relatedProjectId", false, "RELATED_PROJECT_ID");
        public final static Property IsLeft = new Property(11, Boolean.class, "isLeft", false, "IS_LEFT");
        public final static Property IsDisbanded = new Property(12, Boolean.class, "isDisbanded", false, "IS_DISBANDED");
    }

    /**
     * Null under the one-argument constructor; attachEntity passes on whatever is stored here.
     */
    private DaoSession daoSession;


    public DiscussionGroupDao(DaoConfig config) {
        super(config);
    }
    
    public DiscussionGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only IS_FULL, IS_LEFT and IS_DISBANDED lack NOT NULL; every other column must have a
        // value.
        db.execSQL("CREATE TABLE " + constraint + "'discussion_group' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CREATOR_ID' INTEGER NOT NULL ," + // 1: creatorId
                "'NAME' TEXT NOT NULL ," + // 2: name
                "'INTRODUCTION' TEXT NOT NULL ," + // 3: introduction
                "'AVATAR_URL' TEXT NOT NULL ," + // 4: avatarUrl
                "'CREATED_AT' INTEGER NOT NULL ," + // 5: createdAt
                "'UPDATED_AT' INTEGER NOT NULL ," + // 6: updatedAt
                "'ORDER_FIELD' INTEGER NOT NULL ," + // 7: orderField
                "'PIN_YIN' TEXT NOT NULL ," + // 8: pinYin
                "'IS_FULL' INTEGER," + // 9: isFull
                "'RELATED_PROJECT_ID' INTEGER NOT NULL ," + // 10: relatedProjectId
                "'IS_LEFT' INTEGER," + // 11: isLeft
                "'IS_DISBANDED' INTEGER);"); // 12: isDisbanded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'discussion_group'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DiscussionGroup entity) {
        // Clearing matters here because null flags are skipped: an unbound parameter is NULL, but
        // without clearing it would keep the previous entity's value.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getCreatorId());
        // Name, introduction, avatar URL and pin yin are bound without null checks, matching their
        // NOT NULL columns; Android's bindString rejects null.
        stmt.bindString(3, entity.getName());
        stmt.bindString(4, entity.getIntroduction());
        stmt.bindString(5, entity.getAvatarUrl());
        stmt.bindLong(6, entity.getCreatedAt());
        stmt.bindLong(7, entity.getUpdatedAt());
        stmt.bindLong(8, entity.getOrderField());
        stmt.bindString(9, entity.getPinYin());
 
        // For example a null isFull leaves parameter 10 unbound and stores NULL, while true stores
        // 1.
        Boolean isFull = entity.getIsFull();
        if (isFull != null) {
            stmt.bindLong(10, isFull ? 1L: 0L);
        }
        // Indexes stay fixed at ordinal plus one even when the flag before was skipped.
        stmt.bindLong(11, entity.getRelatedProjectId());
 
        Boolean isLeft = entity.getIsLeft();
        if (isLeft != null) {
            stmt.bindLong(12, isLeft ? 1L: 0L);
        }
 
        Boolean isDisbanded = entity.getIsDisbanded();
        if (isDisbanded != null) {
            stmt.bindLong(13, isDisbanded ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(DiscussionGroup entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    @Override
    public DiscussionGroup readEntity(Cursor cursor, int offset) {
        // Checking isNull before getShort keeps NULL distinct from false; any nonzero value reads
        // as true.
        DiscussionGroup entity = new DiscussionGroup( //
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // creatorId
            cursor.getString(offset + 2), // name
            cursor.getString(offset + 3), // introduction
            cursor.getString(offset + 4), // avatarUrl
            cursor.getInt(offset + 5), // createdAt
            cursor.getInt(offset + 6), // updatedAt
            cursor.getInt(offset + 7), // orderField
            cursor.getString(offset + 8), // pinYin
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isFull
            cursor.getLong(offset + 10), // relatedProjectId
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isLeft
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // isDisbanded
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DiscussionGroup entity, int offset) {
        // Same offsets as the constructor form, refilling an existing instance.
        entity.setId(cursor.getLong(offset + 0));
        entity.setCreatorId(cursor.getLong(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setIntroduction(cursor.getString(offset + 3));
        entity.setAvatarUrl(cursor.getString(offset + 4));
        entity.setCreatedAt(cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.getInt(offset + 6));
        entity.setOrderField(cursor.getInt(offset + 7));
        entity.setPinYin(cursor.getString(offset + 8));
        entity.setIsFull(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setRelatedProjectId(cursor.getLong(offset + 10));
        entity.setIsLeft(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsDisbanded(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    @Override
    protected Long updateKeyAfterInsert(DiscussionGroup entity, long rowId) {
        // Since _id aliases the row id, the returned row id is the key: an insert returning 42
        // sets the entity's id to 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DiscussionGroup entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    

}
