/*
 * AdminDao is the greenDAO mapping between Admin and the "admin" SQLite table, with three columns:
 * _id as primary key, ROLE and EXPIRED_AT. Property ordinals, the column order in createTable, the
 * statement bind positions and the cursor offsets all follow the same order of id, role,
 * expiredAt. Changing a column means updating all four places together.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "admin".
 */
public class AdminDao extends AbstractDao<Admin, Long> {

    public static final String TABLENAME = "admin";

    /**
     * Properties of entity Admin.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal 0 to 2 of each Property must match the column order and the cursor offsets
         * read below; Id is flagged as the primary key and maps to "_id".
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Role = new Property(1, String.class, "role", false, "ROLE");
        public final static Property ExpiredAt = new Property(2, int.class, "expiredAt", false, "EXPIRED_AT");
    }


    public AdminDao(DaoConfig config) {
        super(config);
    }

    public AdminDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, running this against an existing table is a no-op instead of an SQL
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Both ROLE and EXPIRED_AT are NOT NULL, so every Admin stored here must have a role; the
        // default "" satisfies that.
        db.execSQL("CREATE TABLE " + constraint + "'admin' (" +
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'ROLE' TEXT NOT NULL ," + // 1: role
                "'EXPIRED_AT' INTEGER NOT NULL );"); // 2: expiredAt
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'admin'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Admin entity) {
        // Clears values left over from an earlier use of the reused statement. Bind positions are
        // 1-based, so ordinal 0 binds at 1; Android's bindString rejects a null role.
        stmt.clearBindings();

        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getRole());
        stmt.bindLong(3, entity.getExpiredAt());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity start partway into a wider row, such as a joined query, with
        // the key in its first column.
        return cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Admin readEntity(Cursor cursor, int offset) {
        Admin entity = new Admin( //
                cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // role
                cursor.getInt(offset + 2) // expiredAt
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Admin entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setRole(cursor.getString(offset + 1));
        entity.setExpiredAt(cursor.getInt(offset + 2));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Admin entity, long rowId) {
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so the new rowId is the admin's id
        // and is written back.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Admin entity) {
        // A null entity gives a null key; an Admin that was never given an id reports its default
        // of -1.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base DAO that entities of this type may be updated in place.
        return true;
    }
}
