package com.galleren.myvideo.download;

import android.content.Context;

import com.galleren.myvideo.download.database.DownloadDbManager;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.SDCardUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The download queue in memory, in queue order, mirrored in the downloadItem table. The items
 * handed out are the queue's own objects, so a status change is seen by every holder.
 * Status: 11 waiting, 12 downloading, 13 paused, 14 failed, 15 finished.
 */
public class DownloadListManager {

	public static final int STATUS_NONE = 0;
	public static final int STATUS_WAIT = 11;
	public static final int STATUS_DOWNLOADING = 12;
	public static final int STATUS_PAUSE = 13;
	public static final int STATUS_FAIL = 14;
	public static final int STATUS_FINISH = 15;

	private static DownloadListManager sInstance;

	private final DownloadDbManager mDbManager;
	private final List<DownloadItem> mItems = new ArrayList<DownloadItem>();

	private DownloadListManager(Context context) {
		SDCardUtil.getInstance(context);
		mDbManager = DownloadDbManager.getInstance(context);
	}

	public static synchronized DownloadListManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadListManager(context);
		}
		return sInstance;
	}

	/** Loads the queue from the database, in the order the tasks were added. */
	public synchronized void getDataFromDatabse() {
		mItems.clear();
		try {
			mItems.addAll(mDbManager.getAllDownloadProgram());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a task as waiting, at the end. A url already queued is left as it is and gives false.
	 */
	public synchronized boolean addProgramTask(DownloadItem item) {
		if (item == null || item.getDownloadUrl() == null || find(item.getDownloadUrl()) != null) {
			return false;
		}
		item.setDownloadStatus(STATUS_WAIT);
		try {
			mDbManager.insertOrIgnoreProgramItem(item);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		mItems.add(item);
		return true;
	}

	/** True when at least one of the tasks was queued. */
	public synchronized boolean addProgramTasks(List<DownloadItem> items) {
		boolean added = false;
		for (DownloadItem item : items) {
			added |= addProgramTask(item);
		}
		return added;
	}

	/**
	 * Sets one task's status. False when the url is not queued or the task is finished. Asking a
	 * downloading task to wait leaves it downloading.
	 */
	public synchronized boolean updateProgramItemState(String downloadUrl, int state) {
		DownloadItem item = find(downloadUrl);
		if (item == null || item.getDownloadStatus() == STATUS_FINISH) {
			return false;
		}
		if (!(state == STATUS_WAIT && item.getDownloadStatus() == STATUS_DOWNLOADING)) {
			item.setDownloadStatus(state);
		}
		updateProgramItemInDb(item);
		return true;
	}

	/** As updateProgramItemState, and moves the task to the head of the queue. */
	public synchronized boolean updateProgramItemStateTop(String downloadUrl, int state) {
		DownloadItem item = find(downloadUrl);
		if (!updateProgramItemState(downloadUrl, state)) {
			return false;
		}
		mItems.remove(item);
		mItems.add(0, item);
		return true;
	}

	/**
	 * Sets the status of every unfinished task; asking them to wait leaves a downloading one
	 * downloading.
	 */
	public synchronized void updateAllDownloadingProgramsState(int state) {
		for (DownloadItem item : mItems) {
			if (item.getDownloadStatus() == STATUS_FINISH
					|| (state == STATUS_WAIT && item.getDownloadStatus() == STATUS_DOWNLOADING)) {
				continue;
			}
			item.setDownloadStatus(state);
			updateProgramItemInDb(item);
		}
	}

	/**
	 * The task to download next, marked downloading: one already marked downloading, else the
	 * first waiting one in queue order; null when none.
	 */
	public synchronized DownloadItem getNextCandidateProgram() {
		DownloadItem next = null;
		for (DownloadItem item : mItems) {
			if (item.getDownloadStatus() == STATUS_DOWNLOADING) {
				next = item;
				break;
			}
			if (next == null && item.getDownloadStatus() == STATUS_WAIT) {
				next = item;
			}
		}
		if (next != null) {
			next.setDownloadStatus(STATUS_DOWNLOADING);
			updateProgramItemInDb(next);
		}
		return next;
	}

	public synchronized void updateProgramItemInDb(DownloadItem item) {
		try {
			mDbManager.updateProgramItem(item);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Takes the task out of the queue and the database; its file stays (see DownloadFileUtil). */
	public synchronized void deleteProgramTask(String downloadUrl) {
		DownloadItem item = find(downloadUrl);
		if (item != null) {
			mItems.remove(item);
		}
		try {
			mDbManager.deleteProgramItemByAudioId(downloadUrl);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteAllProgramTask(List<String> downloadUrls) {
		for (String url : downloadUrls) {
			deleteProgramTask(url);
		}
	}

	/**
	 * The queued task for this url, or a new unqueued item (status 0) for it, so callers can read
	 * a status or delete a file by it either way.
	 */
	public synchronized DownloadItem getDownloadItemByDownloadUrl(String downloadUrl) {
		DownloadItem item = find(downloadUrl);
		if (item == null) {
			item = new DownloadItem();
			item.setDownloadUrl(downloadUrl);
			item.setDownloadStatus(STATUS_NONE);
		}
		return item;
	}

	/** The queued tasks of one course, in queue order. */
	public synchronized List<DownloadItem> getDownloadItemsByFlag_id(String flagId) {
		List<DownloadItem> result = new ArrayList<DownloadItem>();
		for (DownloadItem item : mItems) {
			if (flagId != null && flagId.equals(item.getFlag_id())) {
				result.add(item);
			}
		}
		return result;
	}

	private DownloadItem find(String downloadUrl) {
		if (downloadUrl == null) {
			return null;
		}
		Iterator<DownloadItem> it = mItems.iterator();
		while (it.hasNext()) {
			DownloadItem item = it.next();
			if (downloadUrl.equals(item.getDownloadUrl())) {
				return item;
			}
		}
		return null;
	}
}
