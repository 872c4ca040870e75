/*
 * Maps rows of table discussion_group_member to DiscussionGroupMember entities through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, and bindValues and the two readEntity
 * methods convert between entity fields and columns 0 to 3. attachEntity gives each managed entity
 * the session so it can resolve its relations. Two cached queries filter rows by group id or by
 * member id. The "deep" methods build one SELECT that joins the group and member tables, then read
 * the link row, its group and its member from each cursor row in that fixed column order. Keys are
 * strings supplied by the entity, not generated row ids.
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
 * DAO for table "discussion_group_member".
 */
public class DiscussionGroupMemberDao extends AbstractDao<DiscussionGroupMember, String> {

    public static final String TABLENAME = "discussion_group_member";

    /**
     * Properties of entity DiscussionGroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal must match the column position used in createTable, in readEntity's offsets
         * and, plus one, in bindValues; Key is the only primary-key column.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property MemberId = new Property(2, long.class, "memberId", false, "MEMBER_ID");
        public final static Property JoinedAt = new Property(3, int.class, "joinedAt", false, "JOINED_AT");
    };

    /**
     * Built on first use and then reused by every call; the lazy build is guarded by
     * synchronized(this).
     */
    private Query<DiscussionGroupMember> discussionGroup_DiscussionGroupMemberListQuery;
    private Query<DiscussionGroupMember> member_DiscussionGroupMemberListQuery;
    /**
     * Cached text of the joined SELECT, built once by getSelectDeep.
     */
    private String selectDeep;
    /**
     * Stays null when the one-argument constructor is used, yet attachEntity and every deep method
     * read it.
     */
    private DaoSession daoSession;

    public DiscussionGroupMemberDao(DaoConfig config) {
        super(config);
    }
    
    public DiscussionGroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to both the table and the index, so with ifNotExists neither
        // statement fails on an existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'discussion_group_member' (" + //
                "'KEY' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'GROUP_ID' INTEGER NOT NULL ," + // 1: groupId
                "'MEMBER_ID' INTEGER NOT NULL ," + // 2: memberId
                "'JOINED_AT' INTEGER NOT NULL );"); // 3: joinedAt
        // GROUP_ID is the leading column, so the index serves the group-id filter used by
        // _queryDiscussionGroup_DiscussionGroupMemberList.
        db.execSQL("CREATE INDEX " + constraint + "IDX_discussion_group_member_GROUP_ID_MEMBER_ID" +
                " ON discussion_group_member" +
                " (GROUP_ID,MEMBER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'discussion_group_member'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DiscussionGroupMember entity) {
        // The statement may still hold values bound for an earlier entity, so they are cleared
        // before rebinding.
        stmt.clearBindings();
 
        // SQLite bind indexes are 1-based, so the property with ordinal n binds at n+1; a null key
        // makes Android's bindString throw IllegalArgumentException.
        stmt.bindString(1, entity.getKey());
        stmt.bindLong(2, entity.getGroupId());
        stmt.bindLong(3, entity.getMemberId());
        stmt.bindLong(4, entity.getJoinedAt());
    }

    @Override
    protected void attachEntity(DiscussionGroupMember entity) {
        super.attachEntity(entity);
        // Without the session the entity cannot resolve its relations or reach its DAO.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor: 0 for plain queries, larger
        // when the row is part of a join.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DiscussionGroupMember readEntity(Cursor cursor, int offset) {
        DiscussionGroupMember entity = new DiscussionGroupMember( //
            cursor.getString(offset + 0), // key
            cursor.getLong(offset + 1), // groupId
            cursor.getLong(offset + 2), // memberId
            cursor.getInt(offset + 3) // joinedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DiscussionGroupMember entity, int offset) {
        // Refreshes an existing instance in place, using the same column offsets as the
        // constructor form above.
        entity.setKey(cursor.getString(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setMemberId(cursor.getLong(offset + 2));
        entity.setJoinedAt(cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DiscussionGroupMember entity, long rowId) {
        // The primary key is the entity's own string, so the SQLite row id is ignored.
        return entity.getKey();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DiscussionGroupMember entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao issue UPDATE statements for this table.
        return true;
    }
    
    /** Internal query to resolve the "discussionGroupMemberList" to-many relationship of DiscussionGroup. */
    public List<DiscussionGroupMember> _queryDiscussionGroup_DiscussionGroupMemberList(long groupId) {
        // The lock only covers the one-time build; forCurrentThread then hands each thread its own
        // copy, so setParameter here cannot change another thread's parameters.
        synchronized (this) {
            if (discussionGroup_DiscussionGroupMemberListQuery == null) {
                QueryBuilder<DiscussionGroupMember> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0, which setParameter fills with the real
                // id on every call.
                queryBuilder.where(Properties.GroupId.eq(null));
                discussionGroup_DiscussionGroupMemberListQuery = queryBuilder.build();
            }
        }
        Query<DiscussionGroupMember> query = discussionGroup_DiscussionGroupMemberListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Internal query to resolve the "discussionGroupMemberList" to-many relationship of Member. */
    public List<DiscussionGroupMember> _queryMember_DiscussionGroupMemberList(long memberId) {
        synchronized (this) {
            if (member_DiscussionGroupMemberListQuery == null) {
                QueryBuilder<DiscussionGroupMember> queryBuilder = queryBuilder();
                // Same pattern as the group query, keyed on MEMBER_ID instead.
                queryBuilder.where(Properties.MemberId.eq(null));
                member_DiscussionGroupMemberListQuery = queryBuilder.build();
            }
        }
        Query<DiscussionGroupMember> query = member_DiscussionGroupMemberListQuery.forCurrentThread();
        query.setParameter(0, memberId);
        return query.list();
    }

    /** Builds the SELECT that joins the discussion group and member columns. */
    protected String getSelectDeep() {
        // Not synchronized, so two first calls may both build the string; each build produces
        // identical text.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns are appended as this table's (alias T), then the group's (T0), then the
            // member's (T1); loadCurrentDeep reads them back in exactly this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getDiscussionGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getMemberDao().getAllColumns());
            builder.append(" FROM discussion_group_member T");
            // LEFT JOIN keeps a link row whose group or member row is missing; that side's columns
            // come back NULL.
            builder.append(" LEFT JOIN discussion_group T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN member T1 ON T.'MEMBER_ID'=T1.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected DiscussionGroupMember loadCurrentDeep(Cursor cursor, boolean lock) {
        DiscussionGroupMember entity = loadCurrent(cursor, 0, lock);
        // Own columns occupy the first slots, so with four columns the group's columns start at
        // offset 4.
        int offset = getAllColumns().length;

        DiscussionGroup discussionGroup = loadCurrentOther(daoSession.getDiscussionGroupDao(), cursor, offset);
         // When the join found no group row the relation is left unset instead of being cleared.
         if(discussionGroup != null) {
            entity.setDiscussionGroup(discussionGroup);
        }
        // The member's columns start after the group's, for example at 4 plus the
        // DiscussionGroupDao column count.
        offset += daoSession.getDiscussionGroupDao().getAllColumns().length;

        Member member = loadCurrentOther(daoSession.getMemberDao(), cursor, offset);
         if(member != null) {
            entity.setMember(member);
        }

        return entity;    
    }

    /**
     * A null key returns null without querying; otherwise key.toString() is bound as the only
     * argument for the primary-key equality.
     */
    public DiscussionGroupMember loadDeep(Long key) {
        // Throws unless the entity has exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because no bulk identity-scope lock is held here.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the throws above.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new DiscussionGroupMember objects. */
    public List<DiscussionGroupMember> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<DiscussionGroupMember> list = new ArrayList<DiscussionGroupMember>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and sized for count rows, so
            // each per-row load passes lock=false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Takes ownership of the cursor and closes it even if reading fails.
     */
    protected List<DiscussionGroupMember> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<DiscussionGroupMember> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the SELECT's trailing space, so it must start with a
        // clause keyword and name columns through the aliases T, T0 and T1; selectionArg fills its
        // ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

}
