package com.galleren.myvideo.download;

import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.download.model.DownloadItem;

import java.util.List;

/**
 * The download queue as the app sees it: tasks are keyed by their download url.
 */
public interface IDownloadManager {

	/** Told whether an add call put the task(s) into the queue. */
	interface AddDownloadTaskListener {
		void onAddSuccess();

		void onAddFail();
	}

	/** Told the bytes downloaded so far of a running task. */
	interface ProgressUpdateListener {
		void onProgressUpdate(String downloadUrl, long downloadedSize, long totalSize);
	}

	/** Told when the list needs to be shown again. */
	interface UserInterfaceRefreshListener {
		void onStart(String downloadUrl);

		void onFinish(String downloadUrl);

		void onDelete();

		void onError(String downloadUrl, DownloadException exception);
	}

	void addProgramTask(DownloadItem programItem, AddDownloadTaskListener addDownloadTaskListener);

	void addProgramTasks(List<DownloadItem> programItems, AddDownloadTaskListener addDownloadTaskListener);

	void startProgramTask(String downloadUrl);

	void startAllProgramTask();

	void pauseProgramTask(String downloadUrl);

	void pauseAllProgramTask();

	void deleteOneProgramTasks(String downloadUrl);

	void deleteProgramTasks(List<String> downloadUrls);

	void registeProgressUpdateListener(ProgressUpdateListener listener);

	void unRegisteProgressUpdateListener(ProgressUpdateListener listener);

	void registeUserInterfaceRefreshListener(UserInterfaceRefreshListener listener);

	void unRegisteUserInterfaceRefreshListener(UserInterfaceRefreshListener listener);
}
