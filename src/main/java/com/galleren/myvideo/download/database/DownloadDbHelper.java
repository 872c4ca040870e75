/*
 * Opens the download database at its absolute storage path, creating the downloadItem table on
 * first open.
 */
package com.galleren.myvideo.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

	public DownloadDbHelper(Context context) {
		super(context, DownloadDbConstant.getDownloadDbName(), null, DownloadDbConstant.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadDbConstant.SQL_CREATE_DOWNLOAD_ITEM);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored tasks and their progress are lost.
		db.execSQL("DROP TABLE IF EXISTS " + DownloadDbConstant.TABLE_DOWNLOAD_ITEM);
		onCreate(db);
	}
}
