/*
 * Stores the offline-download data in SQLite through DBHelper: course rows in course_info, their
 * coursewares in courseware_info, per-thread progress in thread_info and offline study time in
 * studytime_info. Methods fetch a database from mHelper on every call and run one insert, update,
 * delete or query, and queries close their cursor after reading. Course and study-time saves look
 * for an existing row and update it instead of inserting, while a courseware is inserted only when
 * its course has no row with the same file url. Reads map rows back to entities through private
 * helpers that find columns by name.
 */
package com.velrotra.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrotra.download.entity.Course;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.download.entity.ThreadInfo;
import com.velrotra.entity.StudyTimeModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Courses are keyed by courseId, coursewares by their file url (knowledgeFileUrl), threads by
 * file id and thread id, offline study time by kngid.
 */
public class DBHelperDaoImp implements DBHelperDao {
	/**
	 * The only field; every method reaches the database through it, so an instance keeps no state
	 * of its own between calls.
	 */
	private DBHelper mHelper = null;

	public DBHelperDaoImp(Context context) {
		mHelper = DBHelper.getInstance(context);
	}

	/**
	 * Writes all seven course columns, and the lookup through getallCourse decides insert or
	 * update, so a second save of the same courseId overwrites title, logo and counts with the new
	 * values.
	 */
	@Override
	public void save(String courseId, int status, String title, String logo, int totalcount,
			int completeCount, Long completesize) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("courseId", courseId);
		values.put("status", status);
		values.put("title", title);
		values.put("logo", logo);
		values.put("totalcount", totalcount);
		values.put("completeCount", completeCount);
		// A null completesize is stored as 0, the same value updateCourse writes for null.
		values.put("completesize", completesize == null ? 0L : completesize);
		// A course cached again keeps its one row.
		if (getallCourse(courseId) == null) {
			db.insert("course_info", null, values);
		} else {
			db.update("course_info", values, "courseId=?", new String[] { courseId });
		}
	}

	/**
	 * Writes sixteen columns, taking courseId from the argument rather than from the courseware
	 * object.
	 */
	@Override
	public void saveCourseWare(CourseWare courseware, String courseId) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", courseware.id);
		values.put("courseId", courseId);
		values.put("sourceId", courseware.sourceId);
		values.put("title", courseware.title);
		values.put("knowledgeType", courseware.knowledgeType);
		values.put("distributeSourceType", courseware.distributeSourceType);
		values.put("fileType", courseware.fileType);
		values.put("knowledgeFileUrl", courseware.knowledgeFileUrl);
		values.put("status", courseware.status);
		values.put("chapterName", courseware.chapterName);
		values.put("currentSize", courseware.currentSize);
		values.put("totalSize", courseware.totalSize);
		values.put("downloadstatus", courseware.downloadstatus);
		values.put("masterID", courseware.masterID);
		values.put("packageId", courseware.packageId);
		values.put("userStudyPlanID", courseware.userStudyPlanID);
		// A file already saved for this course is not saved twice.
		Cursor cursor = db.rawQuery("select _id from courseware_info where courseId=? and knowledgeFileUrl=?",
				new String[] { courseId, String.valueOf(courseware.knowledgeFileUrl) });
		// moveToFirst is true when at least one row matches; the cursor is closed before any
		// insert.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		// When a row already exists nothing is written, so new progress or status on the passed
		// object is not stored here; updateCourseWare and updateCourseWareSize change those
		// columns.
		if (!exists) {
			db.insert("courseware_info", null, values);
		}
	}

	@Override
	public void saveAllCourseWare(List<CourseWare> courseware, String courseId) {
		// Each item goes through saveCourseWare's duplicate check, so repeats within the list or
		// already stored are skipped; an empty list writes nothing, and with no transaction an
		// exception partway leaves the earlier items saved.
		for (CourseWare c : courseware) {
			saveCourseWare(c, courseId);
		}
	}

	/**
	 * Changes only status, completeCount and completesize; title, logo and totalcount keep their
	 * stored values, and a courseId with no row changes nothing rather than inserting one.
	 */
	@Override
	public void updateCourse(String courseId, int status, int completeCount, Long completesize) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("completeCount", completeCount);
		values.put("completesize", completesize == null ? 0L : completesize);
		db.update("course_info", values, "courseId=?", new String[] { courseId });
	}

	@Override
	public void updateCourseWare(String courseId, int downloadstatus, long updateCurrentSize, long completestatus) {
		// Matches by file url alone, so if the same url was saved under two courses both rows
		// change; the third argument is stored in the totalSize column.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("downloadstatus", downloadstatus);
		values.put("currentSize", updateCurrentSize);
		values.put("totalSize", completestatus);
		// The callers pass the courseware's file url here.
		db.update("courseware_info", values, "knowledgeFileUrl=?", new String[] { courseId });
	}

	@Override
	public void updateCourseWareSize(String courseId, long updateCurrentSize, long completestatus) {
		// Like updateCourseWare but leaves downloadstatus as stored, for writes that change only
		// the sizes.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("currentSize", updateCurrentSize);
		values.put("totalSize", completestatus);
		db.update("courseware_info", values, "knowledgeFileUrl=?", new String[] { courseId });
	}

	@Override
	public void deleteCourse(String courseId) {
		// Removes only the course row; its courseware_info rows stay until deleteAllCourseWare
		// runs with the same courseId.
		mHelper.getWritableDatabase().delete("course_info", "courseId=?", new String[] { courseId });
	}

	/**
	 * Removes every row with that url, in any course; thread_info rows for the file are left to
	 * deleteThread.
	 */
	@Override
	public void deleteCourseWare(String courseId) {
		// The callers pass the courseware's file url here.
		mHelper.getWritableDatabase().delete("courseware_info", "knowledgeFileUrl=?", new String[] { courseId });
	}

	@Override
	public void deleteAllCourseWare(String courseId) {
		// Removes all coursewares of the course, matched on courseId rather than on url.
		mHelper.getWritableDatabase().delete("courseware_info", "courseId=?", new String[] { courseId });
	}

	@Override
	public List<CourseWare> getall(String courseId) {
		// Returns an empty list, never null, when the course has none; rows come back ordered by
		// _id.
		return queryCourseWares("select * from courseware_info where courseId=? order by _id", new String[] { courseId });
	}

	@Override
	public List<Course> getAllCourse() {
		List<Course> list = new ArrayList<Course>();
		// Reads every course row ordered by _id; an empty table gives an empty list.
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("select * from course_info order by _id", new String[] {});
		while (cursor.moveToNext()) {
			list.add(readCourse(cursor));
		}
		cursor.close();
		return list;
	}

	@Override
	public Course getallCourse(String courseId) {
		// Null when no row matches, which save relies on to choose insert; with several matches
		// only the first is read.
		Course course = null;
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("select * from course_info where courseId=?",
				new String[] { courseId });
		if (cursor.moveToFirst()) {
			course = readCourse(cursor);
		}
		cursor.close();
		return course;
	}

	@Override
	public CourseWare getCourseWare(String courseWareId) {
		// Matches the id column, not the file url; if several rows share it, such as the same
		// courseware saved under two courses, the first returned is kept and the rest are read and
		// dropped.
		List<CourseWare> list = queryCourseWares("select * from courseware_info where id=?", new String[] { courseWareId });
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<CourseWare> getAllCourseWare() {
		return queryCourseWares("select * from courseware_info order by _id", new String[] {});
	}

	@Override
	public CourseWare getCourseWareById(String downLoadId) {
		// A download is known by its file url.
		List<CourseWare> list = queryCourseWares("select * from courseware_info where knowledgeFileUrl=?",
				new String[] { downLoadId });
		// With no order clause, which row comes first when the url exists under several courses is
		// left to SQLite; null when none.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void insertThread(ThreadInfo info) {
		ContentValues values = new ContentValues();
		values.put("id", info.id);
		values.put("thread_id", info.threadId);
		values.put("url", info.url);
		values.put("finished", info.finished);
		// A plain insert with no existence check: a second call for the same id and threadId adds
		// another row, which getThreads and getId then both count, so isExists is the test to make
		// first.
		mHelper.getWritableDatabase().insert("thread_info", null, values);
	}

	@Override
	public void deleteThread(String url) {
		// Deletes by url, so all thread rows of that file go at once.
		mHelper.getWritableDatabase().delete("thread_info", "url=?", new String[] { url });
	}

	@Override
	public void updateThread(String id, int threadId, int completestatus) {
		ContentValues values = new ContentValues();
		values.put("finished", completestatus);
		// The threadId is bound as text for the selection; only finished changes, and no matching
		// row means no change.
		mHelper.getWritableDatabase().update("thread_info", values, "id=? and thread_id=?",
				new String[] { id, String.valueOf(threadId) });
	}

	@Override
	public List<ThreadInfo> getThreads(String id) {
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		// All thread rows of the file, in no declared order; an empty list when none.
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("select * from thread_info where id=?", new String[] { id });
		while (cursor.moveToNext()) {
			list.add(new ThreadInfo(cursor.getString(cursor.getColumnIndex("id")),
					cursor.getInt(cursor.getColumnIndex("thread_id")),
					cursor.getString(cursor.getColumnIndex("url")),
					cursor.getInt(cursor.getColumnIndex("finished"))));
		}
		cursor.close();
		return list;
	}

	@Override
	public int getId(String id) {
		// Counts by loading the rows through getThreads: a file stored as three thread rows gives
		// 3, and one with none gives 0.
		return getThreads(id).size();
	}

	@Override
	public boolean isExists(String id, int threadId) {
		Cursor cursor = mHelper.getReadableDatabase().rawQuery("select _id from thread_info where id=? and thread_id=?",
				new String[] { id, String.valueOf(threadId) });
		// True when at least one row has this id and thread id.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	@Override
	public StudyTimeModule getUnLineStudyTime(String kngI) {
		// First row for that kngid, or null when none; saveUnLineStudyTime uses the null to choose
		// insert.
		List<StudyTimeModule> list = queryStudyTimes("select * from studytime_info where kngid=?", new String[] { kngI });
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<StudyTimeModule> getUnLineStudyTimes() {
		// All study-time rows ordered by _id; an empty list when none.
		return queryStudyTimes("select * from studytime_info order by _id", new String[] {});
	}

	@Override
	public void saveUnLineStudyTime(StudyTimeModule studyTime) {
		ContentValues values = new ContentValues();
		values.put("userId", studyTime.userId);
		values.put("kngid", studyTime.kngid);
		values.put("studytime", studyTime.studytime);
		values.put("source", studyTime.source);
		values.put("mastid", studyTime.mastid);
		values.put("packageID", studyTime.packageID);
		values.put("userStudyPlanID", studyTime.userStudyPlanID);
		values.put("actualStudyHours", studyTime.actualStudyHours);
		// One record per kngid: saving again replaces it.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The update writes all eight columns, so saving 30 and then 45 for the same kngid leaves
		// 45, not 75.
		if (getUnLineStudyTime(studyTime.kngid) == null) {
			db.insert("studytime_info", null, values);
		} else {
			db.update("studytime_info", values, "kngid=?", new String[] { studyTime.kngid });
		}
	}

	@Override
	public void deleteUnLineStudyTime(StudyTimeModule studyTime) {
		// Only the object's kngid is used; its other fields need not match the stored row.
		mHelper.getWritableDatabase().delete("studytime_info", "kngid=?", new String[] { studyTime.kngid });
	}

	@Override
	public void updateUnLineStudyTime(String kngId, int studytime, int actualStudyHours) {
		ContentValues values = new ContentValues();
		values.put("studytime", studytime);
		values.put("actualStudyHours", actualStudyHours);
		// Unlike saveUnLineStudyTime this never inserts: a kngid with no row stays absent.
		mHelper.getWritableDatabase().update("studytime_info", values, "kngid=?", new String[] { kngId });
	}

	/**
	 * The constructor order (courseId, title, logo, status, totalcount, completeCount,
	 * completesize) differs from save's parameter order, so a change to either must keep the
	 * column names matched, not the positions.
	 */
	private Course readCourse(Cursor cursor) {
		return new Course(cursor.getString(cursor.getColumnIndex("courseId")),
				cursor.getString(cursor.getColumnIndex("title")),
				cursor.getString(cursor.getColumnIndex("logo")),
				cursor.getInt(cursor.getColumnIndex("status")),
				cursor.getInt(cursor.getColumnIndex("totalcount")),
				cursor.getInt(cursor.getColumnIndex("completeCount")),
				cursor.getLong(cursor.getColumnIndex("completesize")));
	}

	/** Returns an ArrayList, so a caller may pass it on as a Serializable. */
	private List<CourseWare> queryCourseWares(String sql, String[] args) {
		List<CourseWare> list = new ArrayList<CourseWare>();
		Cursor cursor = mHelper.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			// The constructor covers thirteen columns; sourceId, status and chapterName are not
			// among its arguments, so they are set on the object afterwards.
			CourseWare c = new CourseWare(cursor.getString(cursor.getColumnIndex("id")),
					cursor.getString(cursor.getColumnIndex("courseId")),
					cursor.getString(cursor.getColumnIndex("title")),
					cursor.getString(cursor.getColumnIndex("knowledgeType")),
					cursor.getInt(cursor.getColumnIndex("distributeSourceType")),
					cursor.getString(cursor.getColumnIndex("fileType")),
					cursor.getString(cursor.getColumnIndex("knowledgeFileUrl")),
					cursor.getLong(cursor.getColumnIndex("currentSize")),
					cursor.getLong(cursor.getColumnIndex("totalSize")),
					cursor.getInt(cursor.getColumnIndex("downloadstatus")),
					cursor.getString(cursor.getColumnIndex("masterID")),
					cursor.getString(cursor.getColumnIndex("packageId")),
					cursor.getString(cursor.getColumnIndex("userStudyPlanID")));
			c.sourceId = cursor.getString(cursor.getColumnIndex("sourceId"));
			c.status = cursor.getString(cursor.getColumnIndex("status"));
			c.chapterName = cursor.getString(cursor.getColumnIndex("chapterName"));
			list.add(c);
		}
		cursor.close();
		return list;
	}

	private List<StudyTimeModule> queryStudyTimes(String sql, String[] args) {
		List<StudyTimeModule> list = new ArrayList<StudyTimeModule>();
		Cursor cursor = mHelper.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			// Here actualStudyHours comes before userStudyPlanID, the reverse of the order
			// saveUnLineStudyTime writes them, so arguments must follow the constructor rather
			// than the insert.
			list.add(new StudyTimeModule(cursor.getString(cursor.getColumnIndex("userId")),
					cursor.getString(cursor.getColumnIndex("kngid")),
					cursor.getInt(cursor.getColumnIndex("studytime")),
					cursor.getString(cursor.getColumnIndex("source")),
					cursor.getString(cursor.getColumnIndex("mastid")),
					cursor.getString(cursor.getColumnIndex("packageID")),
					cursor.getInt(cursor.getColumnIndex("actualStudyHours")),
					cursor.getString(cursor.getColumnIndex("userStudyPlanID"))));
		}
		cursor.close();
		return list;
	}
}
