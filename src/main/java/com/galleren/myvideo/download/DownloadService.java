package com.galleren.myvideo.download;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.galleren.myvideo.download.model.DownloadException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the downloads DownloadManager asks for, one AsyncFileDownloader per url, and passes their
 * events to the one status listener. DownloadManager binds it in its own process.
 */
public class DownloadService extends Service {

	private final Map<String, AsyncFileDownloader> mTasks = new ConcurrentHashMap<String, AsyncFileDownloader>();
	private volatile AsyncFileDownloader.DownloadStatusListener mStatusListener;
	private final DownloadServiceBinder mBinder = new DownloadServiceBinder();

	/**
	 * Forwards the events of one task while it is the url's current task; a task stopped by
	 * deleteTask is no longer heard. A task that ends (finished or failed) leaves the table first,
	 * so the same url can be started again from the listener.
	 */
	private class TaskListener implements AsyncFileDownloader.DownloadStatusListener {
		AsyncFileDownloader task;

		private AsyncFileDownloader.DownloadStatusListener current(String url, boolean ends) {
			AsyncFileDownloader.DownloadStatusListener l = mStatusListener;
			if (task == null || mTasks.get(url) != task) {
				return null;
			}
			if (ends) {
				mTasks.remove(url, task);
			}
			return l;
		}

		@Override
		public void onStart(String url) {
			AsyncFileDownloader.DownloadStatusListener l = current(url, false);
			if (l != null) {
				l.onStart(url);
			}
		}

		@Override
		public void onError(String url, DownloadException ex) {
			AsyncFileDownloader.DownloadStatusListener l = current(url, true);
			if (l != null) {
				l.onError(url, ex);
			}
		}

		@Override
		public void updateProgress(String url, long downloadSize, long fileSize) {
			AsyncFileDownloader.DownloadStatusListener l = current(url, false);
			if (l != null) {
				l.updateProgress(url, downloadSize, fileSize);
			}
		}

		@Override
		public void onFinish(String url) {
			AsyncFileDownloader.DownloadStatusListener l = current(url, true);
			if (l != null) {
				l.onFinish(url);
			}
		}

		@Override
		public void onStop(String url) {
			AsyncFileDownloader.DownloadStatusListener l = current(url, true);
			if (l != null) {
				l.onStop(url);
			}
		}

		@Override
		public void updateTotalSize(String url, long totalsize) {
			AsyncFileDownloader.DownloadStatusListener l = current(url, false);
			if (l != null) {
				l.updateTotalSize(url, totalsize);
			}
		}
	}

	public class DownloadServiceBinder extends Binder {

		public void setDownloadStatusListener(AsyncFileDownloader.DownloadStatusListener listener) throws RemoteException {
			mStatusListener = listener;
		}

		/** Starts the url unless it is already running. */
		public void startTask(String url) throws RemoteException {
			if (url == null || mTasks.containsKey(url)) {
				return;
			}
			TaskListener listener = new TaskListener();
			AsyncFileDownloader task = new AsyncFileDownloader(DownloadService.this, url, listener);
			listener.task = task;
			mTasks.put(url, task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/** Stops the url's download; the bytes saved so far stay for a later Range request. */
		public void deleteTask(String url) throws RemoteException {
			AsyncFileDownloader task = url == null ? null : mTasks.remove(url);
			if (task != null) {
				task.interrupt();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		for (AsyncFileDownloader task : mTasks.values()) {
			task.interrupt();
		}
		mTasks.clear();
		super.onDestroy();
	}
}
