/*
 * Opens the download database through one shared SQLiteOpenHelper. onCreate makes the four tables
 * on first open. Any version change drops all four and recreates them, so stored rows do not
 * survive an upgrade. Each table has an autoincrement _id besides its own id columns.
 */
package com.velrotra.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's own download database: cached courses, their coursewares, download threads and
 * study time kept while offline.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = DBHelper.class.getName();

	private static final String DB_NAME = "course_download.db";
	/**
	 * Raising VERSION makes onUpgrade run, which wipes every table.
	 */
	private static final int VERSION = 1;

	private static DBHelper sDbHelper = null;

	private static final String SQL_CREATE_COURSE = "create table course_info"
			+ "(_id integer primary key autoincrement,"
			+ "courseId varchar, status integer, title varchar, logo varchar,"
			+ "totalcount integer, completeCount integer, completesize integer)";

	private static final String SQL_CREATE_COURSEWARE = "create table courseware_info"
			+ "(_id integer primary key autoincrement,"
			+ "id varchar, courseId varchar, sourceId varchar, title varchar, knowledgeType varchar,"
			+ "distributeSourceType integer, fileType varchar, knowledgeFileUrl varchar, status varchar,"
			+ "chapterName varchar, currentSize integer, totalSize integer, downloadstatus integer,"
			+ "masterID varchar, packageId varchar, userStudyPlanID varchar)";

	private static final String SQL_CREATE_THREAD = "create table thread_info"
			+ "(_id integer primary key autoincrement,"
			+ "id varchar, thread_id integer, url varchar, finished integer)";

	private static final String SQL_CREATE_STUDYTIME = "create table studytime_info"
			+ "(_id integer primary key autoincrement,"
			+ "userId varchar, kngid varchar, studytime integer, source varchar, mastid varchar,"
			+ "packageID varchar, userStudyPlanID varchar, actualStudyHours integer)";

	private DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * One shared instance; the context from the first call is kept for all later calls.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (sDbHelper == null) {
			// The application context is kept when available, so the helper does not hold on to a
			// calling activity.
			sDbHelper = new DBHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sDbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e(TAG, "创建数据库----onCreate()");
		db.execSQL(SQL_CREATE_COURSE);
		db.execSQL(SQL_CREATE_COURSEWARE);
		db.execSQL(SQL_CREATE_THREAD);
		db.execSQL(SQL_CREATE_STUDYTIME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists course_info");
		db.execSQL("drop table if exists courseware_info");
		db.execSQL("drop table if exists thread_info");
		db.execSQL("drop table if exists studytime_info");
		// Tables are recreated from the same statements a fresh install uses.
		onCreate(db);
	}
}
