/*
 * Keeps download records in one SQLite table, downloadItem, where rows are found, updated and
 * deleted by download URL, behind one lazily built instance per process. The constructor and
 * reCreateDB create the database folders before opening the helper's writable database. Every
 * public query and write then goes through the shared mDatabase field. Public instance methods are
 * synchronized, so reads, inserts, updates, deletes, closing and reopening never run at the same
 * time on that connection. Rows become DownloadItem objects through one cursor mapper and go back
 * through one ContentValues builder, so both must keep the same column names as the table.
 */
package com.galleren.myvideo.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * @ClassName: DownloadDbManager
 * @Description: 下载单项总管理，主要是对DB进行各类操作
 */
public class DownloadDbManager {

    public final static String TAG = DownloadDbManager.class.getSimpleName();

    /**
     * Shared connection for every query; reCreateDB replaces it, and after closeDB it stays closed
     * until reCreateDB opens a new one.
     */
    private SQLiteDatabase mDatabase;

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DownloadDbManager sInstance = null;

    private Context mContext = null;
    private DownloadDbHelper mDownloadDbHelper = null;

    private DownloadDbManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is Null!");
        }

        // Only the application context is kept, since the instance lives as long as the process.
        mContext = context.getApplicationContext();
        // Any failure while preparing folders or opening the database is printed and swallowed, so
        // the instance is still created but mDatabase can stay null.
        try {
            // Folders are created before the helper is built and opened, the same order reCreateDB
            // keeps.
            DownloadDbConstant.createDownloadDatabaseFolders();
            Log.e("TAG", "--111-DownloadDbManager---getDownloadDbName()-: " + DownloadDbConstant.getDownloadDbName());
            mDownloadDbHelper = new DownloadDbHelper(mContext);
            Log.e("TAG", "--222-DownloadDbManager---createDownloadDatabaseFoldersI()-: ");
            mDatabase = mDownloadDbHelper.getWritableDatabase();
            String sdPath = SDCardUtil.getSDPath(mContext);
            StringBuffer dPath = new StringBuffer();
            dPath.append(sdPath).append(File.separator)
                    .append("downloadModule").append(File.separator)
                    .append("video").append(File.separator);
            File dbF = new File(dPath.toString());

            if (dbF.exists()) {
                File[] listFiles = dbF.listFiles();
                int length = listFiles.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building one. The context passed on later calls is ignored.
     */
    public static DownloadDbManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadDbManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadDbManager(context);
                }
            }
        }

        return sInstance;
    }

    // 关闭并重新创建数据库
    public synchronized void reCreateDB() {
        // The old connection is closed before a new helper and connection replace it, all under
        // the instance lock so no query runs in between.
        closeDB(mDatabase);

        DownloadDbConstant.createDownloadDatabaseFolders(); // 先创建下文件夹
        mDownloadDbHelper = new DownloadDbHelper(mContext);
        mDatabase = mDownloadDbHelper.getWritableDatabase();
    }

    /**
     * Methods that use mDatabase afterwards work on a closed connection until reCreateDB opens a
     * new one.
     */
    public synchronized void closeDB() {
        closeDB(mDatabase);
    }

    /**
     * Close errors are printed and dropped, so callers never see them.
     */
    private void closeDB(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isCursorEmpty(Cursor cursor) {
        // A null cursor counts as empty, so callers treat it as no matching rows.
        return cursor == null || cursor.getCount() <= 0;
    }


    /**
     * @return
     * @Method: isProgramItemExist
     * @Description:根据链接地址判断数据库中是否有下载记录
     */
    public synchronized boolean isProgramItemExist(String downloadUrl) throws Throwable {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            // Only the URL column is selected because just the row count matters; one or more
            // matching rows gives true.
            String sqlStr = "SELECT downloadItem_downloadUrl FROM downloadItem WHERE downloadItem_downloadUrl=?";
            cursor = mDatabase.rawQuery(sqlStr, new String[]{downloadUrl});
            isExist = !isCursorEmpty(cursor);
        } finally {
            closeCursor(cursor);
        }

        return isExist;
    }

    /**
     * @return
     * @Method: getProgramItem
     * @Description: 返回唯一的下载项
     */
    public synchronized DownloadItem getProgramItem(String downloadUrl) throws Throwable {
        Cursor cursor = null;
        DownloadItem playItem = null;
        try {
            String sqlStr = "SELECT * FROM downloadItem WHERE downloadItem_downloadUrl=?";
            cursor = mDatabase.rawQuery(sqlStr, new String[]{downloadUrl});
            ArrayList<DownloadItem> playItems = chargeDownloadItemsFromCursor(cursor);
            // If several rows share the URL, the first row the cursor returns is used; no match
            // gives null.
            playItem = playItems.isEmpty() ? null : playItems.get(0);
        } finally {
            closeCursor(cursor);
        }
        return playItem;
    }

    /**
     * @Method: insertOrIgnoreProgramItem
     * @Description:插入下载项，已存在时忽略
     */
    public synchronized void insertOrIgnoreProgramItem(DownloadItem programItem) throws Throwable {
        Cursor cursor = null;
        try {
            String downloadUrl = programItem.getDownloadUrl();
            // The check and the insert stay together because both hold the same instance lock, and
            // Java locks are reentrant, so the nested synchronized call does not block.
            boolean exist = isProgramItemExist(downloadUrl);
            if (!exist) {
                ContentValues cv = chargeContentValuesFromProgramItem(programItem);
                mDatabase.insert("downloadItem", null, cv);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    private ArrayList<DownloadItem> chargeDownloadItemsFromCursor(Cursor cursor) {
        ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
        if (isCursorEmpty(cursor)) {
            return downloadList;
        }
        // A new cursor sits before the first row, so it is moved there first; the do-while then
        // reads each row once, the first included.
        cursor.moveToFirst();

        DownloadItem downloadItem;
        do {
            downloadItem = new DownloadItem();
            // Columns are looked up by name, so the column order of SELECT * doesn't matter, but
            // each named column must be in the result.
            downloadItem.setId(cursor.getInt(cursor.getColumnIndex("downloadItem_id")));
            downloadItem.setDownloadUrl(cursor.getString(cursor.getColumnIndex("downloadItem_downloadUrl")));
            downloadItem.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("downloadItem_downloadedSize")));
            long totalSize = cursor.getLong(cursor.getColumnIndex("downloadItem_totalSize"));
            downloadItem.setTotalSize(totalSize);
            downloadItem.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("downloadItem_downloadStatus")));
            downloadItem.setFlag_id(cursor.getString(cursor.getColumnIndex("flag_id")));
            downloadList.add(downloadItem);
        } while (cursor.moveToNext());

        return downloadList;
    }

    /**
     * downloadItem_id is not written, so updates never change a row's id and inserts don't set
     * one; a null item gives null.
     */
    private ContentValues chargeContentValuesFromProgramItem(DownloadItem downloadItem) {
        if (downloadItem == null) {
            return null;
        }
        ContentValues playItemCV = new ContentValues();
        playItemCV.put("downloadItem_downloadUrl", downloadItem.getDownloadUrl());
        playItemCV.put("downloadItem_downloadedSize", downloadItem.getDownloadedSize());
        playItemCV.put("downloadItem_totalSize",
                downloadItem.getTotalSize());
        playItemCV.put("downloadItem_downloadStatus", downloadItem.getDownloadStatus());
        playItemCV.put("flag_id", downloadItem.getFlag_id());

        return playItemCV;
    }

    // 获取所有下载任务
    public synchronized List<DownloadItem> getAllDownloadProgram() throws Throwable {
        String sqlStr = "SELECT * FROM downloadItem";
        return getPlayItemList(mDatabase, sqlStr);
    }

    private List<DownloadItem> getPlayItemList(SQLiteDatabase db, String sqlStr) throws Throwable {
        List<DownloadItem> downloadItemList;
        Cursor cursor = null;
        downloadItemList = new LinkedList<DownloadItem>();

        try {
            // The SQL runs without bound arguments, so it must contain no ? placeholders.
            cursor = db.rawQuery(sqlStr, null);
            downloadItemList = chargeDownloadItemsFromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }

        return downloadItemList;
    }


    /**
     * @param downloadItem_downloadUrl —— 下载链接地址
     * @Method: deleteProgramItemByAudioId
     * @Description: 根据下载链接删除下载记录
     */
    public synchronized void deleteProgramItemByAudioId(String downloadItem_downloadUrl) throws Throwable {
        // Deletes every row with this URL; a URL with no row deletes nothing.
        mDatabase.delete("downloadItem", "downloadItem_downloadUrl=?",
                new String[]{downloadItem_downloadUrl});
    }

    /**
     * @param entry —— 下载项实体类
     * @Method: updateProgramItem
     * @Description: 根据下载链接更新下载记录
     */
    public synchronized void updateProgramItem(DownloadItem entry) throws Throwable {
        // Every written column is overwritten from entry on rows matching its URL; if no row
        // matches, nothing changes and nothing is inserted.
        ContentValues cv = chargeContentValuesFromProgramItem(entry);
        String downloadItem_downloadUrl = entry.getDownloadUrl();
        mDatabase.update("downloadItem", cv, "downloadItem_downloadUrl"
                + "=?", new String[]{downloadItem_downloadUrl});
    }
}
