/*
 * Maps Member entities to and from the SQLite table "member" through greenDAO. createTable and
 * dropTable manage the schema, bindValues writes an entity's fields into an insert or update
 * statement, and the two readEntity methods build or refill an entity from a cursor row that
 * starts at a given column offset. Properties, the CREATE TABLE text, bindValues and readEntity
 * all address columns by plain position, so the order must stay the same in all four. Entities
 * attached through this DAO receive the DaoSession given to the two-argument constructor.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "member".
 */
public class MemberDao extends AbstractDao<Member, Long> {

    public static final String TABLENAME = "member";

    /**
     * Properties of entity Member.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the zero-based column ordinal, and the last is the column
         * name used in SQL; Id maps to "_id", the primary key that updateKeyAfterInsert fills.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Position = new Property(1, String.class, "position", false, "POSITION");
        public final static Property WorkMail = new Property(2, String.class, "workMail", false, "WORK_MAIL");
        public final static Property OrderField = new Property(3, int.class, "orderField", false, "ORDER_FIELD");
        public final static Property JoinedAt = new Property(4, int.class, "joinedAt", false, "JOINED_AT");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property PinYin = new Property(6, String.class, "pinYin", false, "PIN_YIN");
        /**
         * Boolean rather than boolean because this column is the only one without NOT NULL, so a
         * row can hold no value at all.
         */
        public final static Property IsDisbanded = new Property(7, Boolean.class, "isDisbanded", false, "IS_DISBANDED");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands null to
     * each entity.
     */
    private DaoSession daoSession;


    public MemberDao(DaoConfig config) {
        super(config);
    }
    
    public MemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement is harmless on a database that already has the
        // table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'member' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'POSITION' TEXT NOT NULL ," + // 1: position
                "'WORK_MAIL' TEXT NOT NULL ," + // 2: workMail
                "'ORDER_FIELD' INTEGER NOT NULL ," + // 3: orderField
                "'JOINED_AT' INTEGER NOT NULL ," + // 4: joinedAt
                "'NAME' TEXT NOT NULL ," + // 5: name
                "'PIN_YIN' TEXT NOT NULL ," + // 6: pinYin
                "'IS_DISBANDED' INTEGER);"); // 7: isDisbanded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'member'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Member entity) {
        // Statements are reused between rows, so clearing first keeps a value from the previous
        // entity from leaking into column 8 when isDisbanded is null.
        stmt.clearBindings();
        // SQLite bind indexes start at 1, so index n here is column ordinal n-1 in Properties.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getPosition());
        stmt.bindString(3, entity.getWorkMail());
        stmt.bindLong(4, entity.getOrderField());
        stmt.bindLong(5, entity.getJoinedAt());
        stmt.bindString(6, entity.getName());
        stmt.bindString(7, entity.getPinYin());
 
        // A null isDisbanded is simply not bound, so after clearBindings the column is stored as
        // SQL NULL; true and false become 1 and 0.
        Boolean isDisbanded = entity.getIsDisbanded();
        if (isDisbanded != null) {
            stmt.bindLong(8, isDisbanded ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override    
    protected void attachEntity(Member entity) {
        super.attachEntity(entity);
        // Gives the entity the session after the base class has attached it, so the entity can
        // reach other DAOs.
        entity.__setDaoSession(daoSession);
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
    public Member readEntity(Cursor cursor, int offset) {
        // Arguments follow the column ordinals from offset+0 to offset+7; the last column maps SQL
        // NULL back to null and any nonzero number to true.
        Member entity = new Member( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // position
            cursor.getString(offset + 2), // workMail
            cursor.getInt(offset + 3), // orderField
            cursor.getInt(offset + 4), // joinedAt
            cursor.getString(offset + 5), // name
            cursor.getString(offset + 6), // pinYin
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // isDisbanded
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Member entity, int offset) {
        // Refills an existing instance in place with the same column mapping as the constructing
        // readEntity.
        entity.setId(cursor.getLong(offset + 0));
        entity.setPosition(cursor.getString(offset + 1));
        entity.setWorkMail(cursor.getString(offset + 2));
        entity.setOrderField(cursor.getInt(offset + 3));
        entity.setJoinedAt(cursor.getInt(offset + 4));
        entity.setName(cursor.getString(offset + 5));
        entity.setPinYin(cursor.getString(offset + 6));
        // NULL in the column gives null, and a stored value such as 1 gives true.
        entity.setIsDisbanded(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Member entity, long rowId) {
        // Copies the SQLite row id into the entity after an insert, so the in-memory object and
        // the row share the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Member entity) {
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
