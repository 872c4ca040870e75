/*
 * Holds the download database's file name, schema version and downloadItem table definition, and
 * builds the database folder path from SDCardUtil's storage root.
 */
package com.galleren.myvideo.download.database;

import com.galleren.myvideo.util.SDCardUtil;

import java.io.File;

/**
 * Where the download database lives (next to the downloads, under downloadModule/ on the storage)
 * and its table.
 */
public class DownloadDbConstant {

	public static final String DB_FILE_NAME = "download.db";
	/**
	 * DownloadDbHelper drops and recreates the table when this changes, so raising it deletes all
	 * stored tasks.
	 */
	public static final int DB_VERSION = 1;

	public static final String TABLE_DOWNLOAD_ITEM = "downloadItem";

	public static final String SQL_CREATE_DOWNLOAD_ITEM = "CREATE TABLE IF NOT EXISTS downloadItem ("
			+ "downloadItem_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "downloadItem_downloadUrl TEXT,"
			+ "downloadItem_downloadedSize INTEGER,"
			+ "downloadItem_totalSize INTEGER,"
			+ "downloadItem_downloadStatus INTEGER,"
			+ "flag_id TEXT)";

	public static String getDownloadDatabaseFolder() {
		return SDCardUtil.getSDPath() + File.separator + "downloadModule" + File.separator + "database"
				+ File.separator;
	}

	/** The database file's absolute path. */
	public static String getDownloadDbName() {
		// The folder path already ends with a separator, so the name is appended directly.
		return getDownloadDatabaseFolder() + DB_FILE_NAME;
	}

	/**
	 * Creates the folder and any missing parents; does nothing when it already exists.
	 */
	public static void createDownloadDatabaseFolders() {
		File folder = new File(getDownloadDatabaseFolder());
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}
}
