/*
 * Maps ExternalContact objects to rows of the "external_contact" table for greenDAO's AbstractDao,
 * keyed by a long in "_id". createTable and dropTable run raw SQL on a database handed in. The
 * overridden hooks move the four fields between entity and statement or cursor in one fixed order:
 * id, name, avatar, pinYin.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "external_contact".
 */
public class ExternalContactDao extends AbstractDao<ExternalContact, Long> {

    public static final String TABLENAME = "external_contact";

    /**
     * Properties of entity ExternalContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position. The bind index is that number plus one, and
         * the cursor column is offset plus that number, so these properties, the CREATE statement
         * and the bind and read methods must change together.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property PinYin = new Property(3, String.class, "pinYin", false, "PIN_YIN");
    }


    public ExternalContactDao(DaoConfig config) {
        super(config);
    }
    
    public ExternalContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, execSQL throws when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite treats an INTEGER PRIMARY KEY as the row id, which is what lets
        // updateKeyAfterInsert copy the insert's row id into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'external_contact' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'AVATAR' TEXT NOT NULL ," + // 2: avatar
                "'PIN_YIN' TEXT NOT NULL );"); // 3: pinYin
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'external_contact'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ExternalContact entity) {
        // Clearing first keeps no value from an earlier entity on the statement.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        // SQLiteStatement.bindString rejects null, so name, avatar and pinYin must be non-null, as
        // the NOT NULL columns also demand.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getAvatar());
        stmt.bindString(4, entity.getPinYin());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ExternalContact readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; with offset 0, name is
        // column 1 and pinYin is column 3.
        ExternalContact entity = new ExternalContact( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // avatar
            cursor.getString(offset + 3) // pinYin
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ExternalContact entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setAvatar(cursor.getString(offset + 2));
        entity.setPinYin(cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ExternalContact entity, long rowId) {
        // The row id is the "_id" value, so the entity and the returned key match the stored row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ExternalContact entity) {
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
