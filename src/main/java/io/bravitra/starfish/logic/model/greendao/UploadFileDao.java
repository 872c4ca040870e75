/*
 * Maps UploadFile objects to rows of the SQLite table upload_file for greenDAO's AbstractDao,
 * which calls bindValues to write a row and readKey or readEntity to read one back. Four places
 * share one column order: the Properties ordinals 0 to 11, the column order in createTable, the
 * bind indexes 1 to 12 in bindValues and the cursor offsets offset+0 to offset+11 in both
 * readEntity methods. Adding, removing or moving a column means changing all four together. The
 * key is the uuid held in column _id, and Boolean values are stored as the integers 0 and 1.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "upload_file".
 */
public class UploadFileDao extends AbstractDao<UploadFile, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable, which repeat it as a literal
     * instead of using this constant.
     */
    public static final String TABLENAME = "upload_file";

    /**
     * Properties of entity UploadFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name; the
         * ordinal is the column's position in a full row, so it must follow the createTable order.
         */
        public final static Property Uuid = new Property(0, Long.class, "uuid", true, "_id");
        public final static Property FilePath = new Property(1, String.class, "filePath", false, "FILE_PATH");
        public final static Property JsJson = new Property(2, String.class, "jsJson", false, "JS_JSON");
        public final static Property HttpJson = new Property(3, String.class, "httpJson", false, "HTTP_JSON");
        public final static Property UserID = new Property(4, Long.class, "userID", false, "USER_ID");
        public final static Property OrgID = new Property(5, Long.class, "orgID", false, "ORG_ID");
        public final static Property FileSize = new Property(6, Long.class, "fileSize", false, "FILE_SIZE");
        public final static Property Progress = new Property(7, Double.class, "progress", false, "PROGRESS");
        /**
         * Declared as Boolean although the column is INTEGER; bindValues and readEntity convert
         * between the two.
         */
        public final static Property IsDirectory = new Property(8, Boolean.class, "isDirectory", false, "IS_DIRECTORY");
        public final static Property FileID = new Property(9, Long.class, "fileID", false, "FILE_ID");
        public final static Property State = new Property(10, Integer.class, "state", false, "STATE");
        public final static Property CompleteTime = new Property(11, Long.class, "completeTime", false, "COMPLETE_TIME");
    }


    public UploadFileDao(DaoConfig config) {
        super(config);
    }
    
    public UploadFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table does nothing instead of failing with
        // an SQLite error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT hands out a fresh uuid for a null key, never one of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "'upload_file' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uuid
                "'FILE_PATH' TEXT," + // 1: filePath
                "'JS_JSON' TEXT," + // 2: jsJson
                "'HTTP_JSON' TEXT," + // 3: httpJson
                "'USER_ID' INTEGER," + // 4: userID
                "'ORG_ID' INTEGER," + // 5: orgID
                "'FILE_SIZE' INTEGER," + // 6: fileSize
                "'PROGRESS' REAL," + // 7: progress
                "'IS_DIRECTORY' INTEGER," + // 8: isDirectory
                "'FILE_ID' INTEGER," + // 9: fileID
                "'STATE' INTEGER," + // 10: state
                "'COMPLETE_TIME' INTEGER);"); // 11: completeTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a missing table does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'upload_file'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UploadFile entity) {
        // Every column is nullable; a null value is left unbound and stored as NULL.
        stmt.clearBindings();
 
        // SQLite parameters count from 1, so each bind index is the property ordinal plus one:
        // uuid with ordinal 0 binds at 1, and completeTime with ordinal 11 binds at 12.
        Long uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindLong(1, uuid);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
 
        String jsJson = entity.getJsJson();
        if (jsJson != null) {
            stmt.bindString(3, jsJson);
        }
 
        String httpJson = entity.getHttpJson();
        if (httpJson != null) {
            stmt.bindString(4, httpJson);
        }
 
        Long userID = entity.getUserID();
        if (userID != null) {
            stmt.bindLong(5, userID);
        }
 
        Long orgID = entity.getOrgID();
        if (orgID != null) {
            stmt.bindLong(6, orgID);
        }
 
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(7, fileSize);
        }
 
        Double progress = entity.getProgress();
        if (progress != null) {
            // Progress goes into the REAL column as a double, so fractional values are kept.
            stmt.bindDouble(8, progress);
        }
 
        Boolean isDirectory = entity.getIsDirectory();
        if (isDirectory != null) {
            // true is stored as 1 and false as 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(9, isDirectory ? 1l: 0l);
        }
 
        Long fileID = entity.getFileID();
        if (fileID != null) {
            stmt.bindLong(10, fileID);
        }
 
        Integer state = entity.getState();
        if (state != null) {
            // The Integer state is widened to long because SQLiteStatement binds integers only as
            // long.
            stmt.bindLong(11, state);
        }
 
        Long completeTime = entity.getCompleteTime();
        if (completeTime != null) {
            stmt.bindLong(12, completeTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so a query that puts
        // other columns first can still be read; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UploadFile readEntity(Cursor cursor, int offset) {
        // Builds a new entity with the twelve columns passed in constructor order; with offset 0
        // it reads cursor columns 0 to 11.
        UploadFile entity = new UploadFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // uuid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filePath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jsJson
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // httpJson
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // userID
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // orgID
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // fileSize
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // progress
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isDirectory
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // fileID
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // state
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // completeTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UploadFile entity, int offset) {
        // Overwrites every field of an existing instance, including with null, so no value from an
        // earlier load survives the refresh.
        entity.setUuid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilePath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJsJson(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHttpJson(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserID(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setOrgID(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setFileSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setProgress(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        // Reads the 0 or 1 written by bindValues; a stored 0 gives false and any other number
        // gives true.
        entity.setIsDirectory(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setFileID(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setState(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setCompleteTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UploadFile entity, long rowId) {
        // A null uuid was bound as NULL, so SQLite picked the row id; it becomes the uuid.
        entity.setUuid(rowId);
        // The same row id is returned as the entity's key, so the key greenDAO keeps matches the
        // uuid now set on the entity.
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UploadFile entity) {
        // A null entity gives a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getUuid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true because every UploadFile field has a setter, so existing instances can be updated
        // and refilled through the three-argument readEntity.
        return true;
    }
    
}
