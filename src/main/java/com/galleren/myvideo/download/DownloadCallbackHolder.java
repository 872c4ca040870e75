/*
 * Fans DownloadManager events out to listeners. Add results go only to the single listener from
 * the latest add call. Progress and list-change events go to every registered listener of each
 * kind. Both lists are copy-on-write, so a listener may register or unregister while an event is
 * delivered on a download thread; the loop keeps iterating its snapshot.
 */
package com.galleren.myvideo.download;

import com.galleren.myvideo.download.model.DownloadException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds DownloadManager's listeners and passes each event on to them. Events come on the
 * download threads; listeners that touch views hand them to their own Handler.
 */
public class DownloadCallbackHolder {

	/**
	 * Only one at a time; each set replaces the previous one.
	 */
	private IDownloadManager.AddDownloadTaskListener mAddDownloadTaskListener;
	private final List<IDownloadManager.ProgressUpdateListener> mProgressUpdateListeners = new CopyOnWriteArrayList<IDownloadManager.ProgressUpdateListener>();
	private final List<IDownloadManager.UserInterfaceRefreshListener> mRefreshListeners = new CopyOnWriteArrayList<IDownloadManager.UserInterfaceRefreshListener>();

	/** The listener of the latest add call; null for none. */
	public void setAddDownloadTaskListener(IDownloadManager.AddDownloadTaskListener listener) {
		mAddDownloadTaskListener = listener;
	}

	public void registeProgressUpdateListener(IDownloadManager.ProgressUpdateListener listener) {
		// Null and duplicate registrations are ignored, so a listener registered twice is still
		// called once per event.
		if (listener != null && !mProgressUpdateListeners.contains(listener)) {
			mProgressUpdateListeners.add(listener);
		}
	}

	public void unRegisteProgressUpdateListener(IDownloadManager.ProgressUpdateListener listener) {
		// Removing a listener that was never registered does nothing.
		mProgressUpdateListeners.remove(listener);
	}

	public void registeUserInterfaceRefreshListener(IDownloadManager.UserInterfaceRefreshListener listener) {
		if (listener != null && !mRefreshListeners.contains(listener)) {
			mRefreshListeners.add(listener);
		}
	}

	public void unRegisteUserInterfaceRefreshListener(IDownloadManager.UserInterfaceRefreshListener listener) {
		mRefreshListeners.remove(listener);
	}

	public void onAddSuccess() {
		// Copied to a local so a concurrent set to null between the check and the call cannot lead
		// to a null dereference.
		IDownloadManager.AddDownloadTaskListener l = mAddDownloadTaskListener;
		if (l != null) {
			l.onAddSuccess();
		}
	}

	public void onAddFail() {
		IDownloadManager.AddDownloadTaskListener l = mAddDownloadTaskListener;
		if (l != null) {
			l.onAddFail();
		}
	}

	public void onUpdateProgress(String downloadUrl, long downloadedSize, long totalSize) {
		for (IDownloadManager.ProgressUpdateListener l : mProgressUpdateListeners) {
			l.onProgressUpdate(downloadUrl, downloadedSize, totalSize);
		}
	}

	public void onStart(String downloadUrl) {
		for (IDownloadManager.UserInterfaceRefreshListener l : mRefreshListeners) {
			l.onStart(downloadUrl);
		}
	}

	public void onFinish(String downloadUrl) {
		for (IDownloadManager.UserInterfaceRefreshListener l : mRefreshListeners) {
			l.onFinish(downloadUrl);
		}
	}

	/**
	 * Carries no url, unlike the other list events.
	 */
	public void onDelete() {
		for (IDownloadManager.UserInterfaceRefreshListener l : mRefreshListeners) {
			l.onDelete();
		}
	}

	public void onError(String downloadUrl, DownloadException error) {
		for (IDownloadManager.UserInterfaceRefreshListener l : mRefreshListeners) {
			l.onError(downloadUrl, error);
		}
	}
}
