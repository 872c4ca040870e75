/*
 * Base for screens that display download tasks. In onCreate it registers a list-change listener
 * and a progress listener with the DownloadManager singleton. Those listeners are called on
 * download threads, so each wraps its event's url, error text and sizes in a Bundle message. A
 * main-looper Handler then calls the matching abstract method. onDestroy unregisters both
 * listeners and drops pending messages.
 */
package com.galleren.myvideo.downloadmodule;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.IDownloadManager;
import com.galleren.myvideo.download.model.DownloadException;

/**
 * Base of a screen that shows download tasks: it listens to DownloadManager while it exists and
 * hands each event to the subclass on the main thread.
 */
public abstract class DownloadBaseActivity extends Activity implements View.OnClickListener {

	protected String Tag = getClass().getSimpleName();

	/**
	 * Message kinds for mHandler; the Bundle keys below carry each event's values.
	 */
	private static final int MSG_REFRESH_UI = 0;
	private static final int MSG_DOWNLOAD_FINISH = 1;
	private static final int MSG_DOWNLOAD_ERROR = 2;
	private static final int MSG_UPDATE_PROGRESS = 3;
	private static final String KEY_TOTAL_SIZE = "totalSize";
	private static final String KEY_DOWNLOADED_SIZE = "downloadedSize";
	private static final String KEY_ERROR = "exception";
	private static final String KEY_URL = "downloadUrl";

	/** The list of tasks changed (a task started or was deleted). */
	public abstract void onRefrshAdapterUI();

	public abstract void updateProgress(String url, long downloadedSize, long totalSize);

	public abstract void onError(String url, String error);

	public abstract void onFinish(String url);

	/**
	 * Bound to the main looper, so subclass callbacks run on the UI thread whichever thread sent
	 * the event.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
				case MSG_REFRESH_UI:
					onRefrshAdapterUI();
					break;
				case MSG_DOWNLOAD_FINISH:
					onFinish(data.getString(KEY_URL));
					break;
				case MSG_DOWNLOAD_ERROR:
					onError(data.getString(KEY_URL), data.getString(KEY_ERROR));
					break;
				case MSG_UPDATE_PROGRESS:
					updateProgress(data.getString(KEY_URL), data.getLong(KEY_DOWNLOADED_SIZE),
							data.getLong(KEY_TOTAL_SIZE));
					break;
				default:
					break;
			}
		}
	};

	private final IDownloadManager.UserInterfaceRefreshListener mRefreshListener = new IDownloadManager.UserInterfaceRefreshListener() {
		@Override
		public void onStart(String downloadUrl) {
			// Start and delete both only ask for a list refresh; the url of a start is not passed
			// on.
			mHandler.sendEmptyMessage(MSG_REFRESH_UI);
		}

		@Override
		public void onFinish(String downloadUrl) {
			// Sizes are 0 because the handler reads only the url for this kind.
			send(MSG_DOWNLOAD_FINISH, downloadUrl, null, 0, 0);
		}

		@Override
		public void onDelete() {
			mHandler.sendEmptyMessage(MSG_REFRESH_UI);
		}

		@Override
		public void onError(String downloadUrl, DownloadException exception) {
			// The exception reaches the screen as text; String.valueOf gives "null" when none was
			// passed.
			send(MSG_DOWNLOAD_ERROR, downloadUrl, String.valueOf(exception), 0, 0);
		}
	};

	private final IDownloadManager.ProgressUpdateListener mProgressListener = new IDownloadManager.ProgressUpdateListener() {
		@Override
		public void onProgressUpdate(String downloadUrl, long downloadedSize, long totalSize) {
			send(MSG_UPDATE_PROGRESS, downloadUrl, null, downloadedSize, totalSize);
		}
	};

	/**
	 * Every message carries all four keys; unused ones hold null or 0, and the handler reads only
	 * those its kind needs.
	 */
	private void send(int what, String url, String error, long downloadedSize, long totalSize) {
		// obtainMessage takes a pooled Message already targeted at mHandler.
		Message message = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(KEY_URL, url);
		bundle.putString(KEY_ERROR, error);
		bundle.putLong(KEY_DOWNLOADED_SIZE, downloadedSize);
		bundle.putLong(KEY_TOTAL_SIZE, totalSize);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the application context rather than this activity when reaching the singleton.
		DownloadManager manager = DownloadManager.getInstance(getApplicationContext());
		manager.registeUserInterfaceRefreshListener(mRefreshListener);
		manager.registeProgressUpdateListener(mProgressListener);
	}

	@Override
	protected void onDestroy() {
		DownloadManager manager = DownloadManager.getInstance(getApplicationContext());
		manager.unRegisteUserInterfaceRefreshListener(mRefreshListener);
		manager.unRegisteProgressUpdateListener(mProgressListener);
		// Drops events already queued, so this destroyed screen does not handle them.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
