/*
 * Maps DepartmentMember objects to rows of the department_member table, keyed by a text KEY column
 * rather than a SQLite row id. bindValues writes the five fields for inserts and updates, and both
 * readEntity forms read them back from the same positions, so the Properties ordinals, the CREATE
 * TABLE column order, the bind indexes (ordinal plus one) and the cursor offsets must stay in
 * step. Two lazily built queries list the link rows for one department id or one member id. The
 * deep-load methods fetch each row together with its department and member through one joined
 * SELECT and set both relations on the entity, reaching the other DAOs through the DaoSession.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "department_member".
 */
public class DepartmentMemberDao extends AbstractDao<DepartmentMember, String> {

    public static final String TABLENAME = "department_member";

    /**
     * Properties of entity DepartmentMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Flagged as primary key and stored as TEXT; ordinal 0 is cursor offset 0 and bind index
         * 1.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property DepartmentId = new Property(1, long.class, "departmentId", false, "DEPARTMENT_ID");
        public final static Property MemberId = new Property(2, long.class, "memberId", false, "MEMBER_ID");
        public final static Property IsDirect = new Property(3, boolean.class, "isDirect", false, "IS_DIRECT");
        public final static Property JoinedAt = new Property(4, int.class, "joinedAt", false, "JOINED_AT");
    }

    /**
     * Stays null under the one-argument constructor, yet getSelectDeep and loadCurrentDeep
     * dereference it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and then reused; only its single parameter changes between calls.
     */
    private Query<DepartmentMember> department_DepartmentMemberListQuery;
    private Query<DepartmentMember> member_DepartmentMemberListQuery;
    /**
     * Cached SQL prefix of the joined select, built once by getSelectDeep.
     */
    private String selectDeep;

    public DepartmentMemberDao(DaoConfig config) {
        super(config);
    }
    
    public DepartmentMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is spliced into both statements, so the index creation also tolerates an
        // existing index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'department_member' (" + //
                "'KEY' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'DEPARTMENT_ID' INTEGER NOT NULL ," + // 1: departmentId
                "'MEMBER_ID' INTEGER NOT NULL ," + // 2: memberId
                "'IS_DIRECT' INTEGER NOT NULL ," + // 3: isDirect
                "'JOINED_AT' INTEGER NOT NULL );"); // 4: joinedAt
        // With DEPARTMENT_ID as the leading column, this index can also serve lookups by
        // department id alone.
        db.execSQL("CREATE INDEX " + constraint + "IDX_department_member_DEPARTMENT_ID_MEMBER_ID ON department_member" +
                " (DEPARTMENT_ID,MEMBER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'department_member'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DepartmentMember entity) {
        // A reused statement keeps earlier bindings, so they are cleared before binding this
        // entity.
        stmt.clearBindings();
 
        // The key is bound without a null check, and Android's bindString rejects null, so every
        // entity needs a key before it is written.
        stmt.bindString(1, entity.getKey());
        stmt.bindLong(2, entity.getDepartmentId());
        stmt.bindLong(3, entity.getMemberId());
        // The boolean is stored as 1 or 0.
        stmt.bindLong(4, entity.getIsDirect() ? 1L: 0L);
        stmt.bindLong(5, entity.getJoinedAt());
    }

    @Override
    protected void attachEntity(DepartmentMember entity) {
        super.attachEntity(entity);
        // Hands the session to the entity after the base class has attached it.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    @Override
    public DepartmentMember readEntity(Cursor cursor, int offset) {
        // Arguments follow column order; isDirect is true for any nonzero stored value.
        DepartmentMember entity = new DepartmentMember( //
            cursor.getString(offset + 0), // key
            cursor.getLong(offset + 1), // departmentId
            cursor.getLong(offset + 2), // memberId
            cursor.getShort(offset + 3) != 0, // isDirect
            cursor.getInt(offset + 4) // joinedAt
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DepartmentMember entity, int offset) {
        // Refills an existing instance using the same offsets as the constructor form.
        entity.setKey(cursor.getString(offset + 0));
        entity.setDepartmentId(cursor.getLong(offset + 1));
        entity.setMemberId(cursor.getLong(offset + 2));
        entity.setIsDirect(cursor.getShort(offset + 3) != 0);
        entity.setJoinedAt(cursor.getInt(offset + 4));
     }
    
    @Override
    protected String updateKeyAfterInsert(DepartmentMember entity, long rowId) {
        // The key comes from the entity itself, so the row id SQLite returns is ignored: a key
        // "a1" stays "a1" whatever the row id is.
        return entity.getKey();
    }
    
    @Override
    public String getKey(DepartmentMember entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "departmentMemberList" to-many relationship of Department. */
    public List<DepartmentMember> _queryDepartment_DepartmentMemberList(long departmentId) {
        // The lock only guards the lazy build so concurrent first calls create one query;
        // forCurrentThread then gives each thread its own copy, so setting the parameter needs no
        // lock.
        synchronized (this) {
            if (department_DepartmentMemberListQuery == null) {
                QueryBuilder<DepartmentMember> queryBuilder = queryBuilder();
                // eq(null) creates a placeholder that setParameter fills at index 0.
                queryBuilder.where(Properties.DepartmentId.eq(null));
                department_DepartmentMemberListQuery = queryBuilder.build();
            }
        }
        Query<DepartmentMember> query = department_DepartmentMemberListQuery.forCurrentThread();
        // For example departmentId 7 lists every link row whose DEPARTMENT_ID is 7.
        query.setParameter(0, departmentId);
        return query.list();
    }

    /** Internal query to resolve the "departmentMemberList" to-many relationship of Member. */
    public List<DepartmentMember> _queryMember_DepartmentMemberList(long memberId) {
        synchronized (this) {
            if (member_DepartmentMemberListQuery == null) {
                QueryBuilder<DepartmentMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MemberId.eq(null));
                member_DepartmentMemberListQuery = queryBuilder.build();
            }
        }
        Query<DepartmentMember> query = member_DepartmentMemberListQuery.forCurrentThread();
        query.setParameter(0, memberId);
        return query.list();
    }

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns come in the order T, T0, T1; loadCurrentDeep computes its offsets from this
            // order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getDepartmentDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getMemberDao().getAllColumns());
            builder.append(" FROM department_member T");
            // LEFT JOIN keeps the link row even when no department has that id; the department
            // columns are then null.
            builder.append(" LEFT JOIN department T0 ON T.'DEPARTMENT_ID'=T0.'_id'");
            builder.append(" LEFT JOIN member T1 ON T.'MEMBER_ID'=T1.'_id'");
            // The trailing space lets callers append WHERE or other clauses directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected DepartmentMember loadCurrentDeep(Cursor cursor, boolean lock) {
        DepartmentMember entity = loadCurrent(cursor, 0, lock);
        // Department columns start right after this DAO's five columns, at offset 5; member
        // columns start at 5 plus the department column count.
        int offset = getAllColumns().length;

        Department department = loadCurrentOther(daoSession.getDepartmentDao(), cursor, offset);
        // When no department is loaded, the relation is left as it was.
        if (department != null) {
            entity.setDepartment(department);
        }
        offset += daoSession.getDepartmentDao().getAllColumns().length;

        Member member = loadCurrentOther(daoSession.getMemberDao(), cursor, offset);
        if (member != null) {
            entity.setMember(member);
        }

        return entity;    
    }

    public DepartmentMember loadDeep(Long key) {
        // Fails unless the table has exactly one primary key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test against a placeholder for each primary key column of alias T.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is turned into text and bound as the single argument.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not inside a batch lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new DepartmentMember objects. */
    public List<DepartmentMember> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<DepartmentMember> list = new ArrayList<DepartmentMember>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and room is reserved for count
            // entries, which is why each row is loaded with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally keeps an exception from leaving the scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<DepartmentMember> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed even when reading fails.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<DepartmentMember> queryDeep(String where, String... selectionArg) {
        // The clause follows the prefix's trailing space, so it must start with a keyword such as
        // WHERE and use the aliases T, T0 and T1, e.g. "WHERE T.DEPARTMENT_ID=?" with {"7"}.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 

}
