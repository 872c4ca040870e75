/*
 * Creates and upgrades the SQLite database contacts.db, which holds the single contacts_info
 * table, and hands out one shared helper through getInstance.
 */
package com.velrotra.Contacts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ContactsDBHelper extends SQLiteOpenHelper {
	private static final String TAG = ContactsDBHelper.class.getName();

	private static final String DB_NAME = "contacts.db";
	private static final int VERSION = 1;

	/**
	 * Cached helper returned by getInstance; it is built on the first call with the context passed
	 * then, and every later caller reuses it.
	 */
	private static ContactsDBHelper sDbHelper = null;

	/**
	 * 目前只有一张表
	 */
	private static final String SQL_CREATE = "create table contacts_info"
			+ "(_id integer primary key autoincrement,"
			+ "phoneNumber varchar, name varchar, email varchar,"
			+ "userId varchar, sortKey integer, isAdd integer,flag varchar)";

	private ContactsDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	public static ContactsDBHelper getInstance(Context context) {
		if (sDbHelper == null) {
			sDbHelper = new ContactsDBHelper(context);
		}
		return sDbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e(TAG, "创建数据库----onCreate()");
		db.execSQL(SQL_CREATE);
	}

	/**
	 * On a version change the table is dropped and rebuilt empty, so all stored contacts are lost;
	 * raising VERSION triggers this path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "drop table if exists contacts_info";
		db.execSQL(sql);
		onCreate(db);
	}
}
