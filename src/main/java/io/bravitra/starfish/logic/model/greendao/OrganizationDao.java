/*
 * Maps Organization entities to and from the SQLite table "organization" through greenDAO.
 * createTable and dropTable manage the schema, bindValues writes an entity's 14 fields into an
 * insert or update statement, and the two readEntity methods build or refill an entity from a
 * cursor row that starts at a given column offset. Properties, the CREATE TABLE text, bindValues
 * and both readEntity methods address columns by position, so the column order has to match in all
 * of them. Unlike MemberDao, this DAO keeps no DaoSession of its own and does not override
 * attachEntity.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "organization".
 */
public class OrganizationDao extends AbstractDao<Organization, Long> {

    public static final String TABLENAME = "organization";

    /**
     * Properties of entity Organization.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the zero-based column ordinal, and the last is the SQL
         * column name; Id maps to the "_id" primary key.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Domain = new Property(2, String.class, "domain", false, "DOMAIN");
        public final static Property Introduction = new Property(3, String.class, "introduction", false, "INTRODUCTION");
        public final static Property AvatarUrl = new Property(4, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property ApiUrl = new Property(5, String.class, "apiUrl", false, "API_URL");
        public final static Property BfsUrl = new Property(6, String.class, "bfsUrl", false, "BFS_URL");
        public final static Property WorkMail = new Property(7, String.class, "workMail", false, "WORK_MAIL");
        public final static Property CreatorId = new Property(8, long.class, "creatorId", false, "CREATOR_ID");
        public final static Property CreatedAt = new Property(9, int.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(10, int.class, "updatedAt", false, "UPDATED_AT");
        public final static Property OrderField = new Property(11, int.class, "orderField", false, "ORDER_FIELD");
        /**
         * The field name keeps its capitals, and its column is WXINVITATION_URL.
         */
        public final static Property WXInvitationUrl = new Property(12, String.class, "WXInvitationUrl", false, "WXINVITATION_URL");
        /**
         * The only Boolean property, matching the only column created without NOT NULL.
         */
        public final static Property HasUnRead = new Property(13, Boolean.class, "hasUnRead", false, "HAS_UN_READ");
    }


    public OrganizationDao(DaoConfig config) {
        super(config);
    }
    
    public OrganizationDao(DaoConfig config, DaoSession daoSession) {
        // Unlike MemberDao, the session goes only to the base class and is not stored here.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, calling this on a database that already has the table does not
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'organization' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'DOMAIN' TEXT NOT NULL ," + // 2: domain
                "'INTRODUCTION' TEXT NOT NULL ," + // 3: introduction
                "'AVATAR_URL' TEXT NOT NULL ," + // 4: avatarUrl
                "'API_URL' TEXT NOT NULL ," + // 5: apiUrl
                "'BFS_URL' TEXT NOT NULL ," + // 6: bfsUrl
                "'WORK_MAIL' TEXT NOT NULL ," + // 7: workMail
                "'CREATOR_ID' INTEGER NOT NULL ," + // 8: creatorId
                "'CREATED_AT' INTEGER NOT NULL ," + // 9: createdAt
                "'UPDATED_AT' INTEGER NOT NULL ," + // 10: updatedAt
                "'ORDER_FIELD' INTEGER NOT NULL ," + // 11: orderField
                "'WXINVITATION_URL' TEXT NOT NULL ," + // 12: WXInvitationUrl
                "'HAS_UN_READ' INTEGER);"); // 13: hasUnRead
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'organization'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Organization entity) {
        // Clears values left from the previous use of the reused statement before binding this
        // entity's fields.
        stmt.clearBindings();
        // Bind indexes start at 1, so index n binds the column with Properties ordinal n-1.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getDomain());
        stmt.bindString(4, entity.getIntroduction());
        stmt.bindString(5, entity.getAvatarUrl());
        stmt.bindString(6, entity.getApiUrl());
        stmt.bindString(7, entity.getBfsUrl());
        stmt.bindString(8, entity.getWorkMail());
        stmt.bindLong(9, entity.getCreatorId());
        stmt.bindLong(10, entity.getCreatedAt());
        stmt.bindLong(11, entity.getUpdatedAt());
        stmt.bindLong(12, entity.getOrderField());
        stmt.bindString(13, entity.getWXInvitationUrl());
 
        // getHasUnRead returns a boolean that is boxed here, so the value bound is 1 for true and
        // 0 otherwise.
        Boolean hasUnRead = entity.getHasUnRead();
        if (hasUnRead != null) {
            stmt.bindLong(14, hasUnRead ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the key is the first of
        // them.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Organization readEntity(Cursor cursor, int offset) {
        // Builds the entity through the full constructor, which assigns cursor values directly
        // without the setters' null-to-"" conversion. The last argument maps SQL NULL to null and
        // any nonzero number to true.
        Organization entity = new Organization( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // domain
            cursor.getString(offset + 3), // introduction
            cursor.getString(offset + 4), // avatarUrl
            cursor.getString(offset + 5), // apiUrl
            cursor.getString(offset + 6), // bfsUrl
            cursor.getString(offset + 7), // workMail
            cursor.getLong(offset + 8), // creatorId
            cursor.getInt(offset + 9), // createdAt
            cursor.getInt(offset + 10), // updatedAt
            cursor.getInt(offset + 11), // orderField
            cursor.getString(offset + 12), // WXInvitationUrl
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0 // hasUnRead
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Organization entity, int offset) {
        // Refills an existing instance through its setters, with the same column mapping as the
        // constructing readEntity.
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setDomain(cursor.getString(offset + 2));
        entity.setIntroduction(cursor.getString(offset + 3));
        entity.setAvatarUrl(cursor.getString(offset + 4));
        entity.setApiUrl(cursor.getString(offset + 5));
        entity.setBfsUrl(cursor.getString(offset + 6));
        entity.setWorkMail(cursor.getString(offset + 7));
        entity.setCreatorId(cursor.getLong(offset + 8));
        entity.setCreatedAt(cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.getInt(offset + 10));
        // orderField is read and written as an int column and boxed only by
        // Organization.getOrderField.
        entity.setOrderField(cursor.getInt(offset + 11));
        entity.setWXInvitationUrl(cursor.getString(offset + 12));
        entity.setHasUnRead(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Organization entity, long rowId) {
        // Writes the SQLite row id back into the entity after an insert, so the object and the row
        // share the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Organization entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO that loaded entities can be changed and saved back.
        return true;
    }
    
}
