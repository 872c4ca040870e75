/*
 * Runs a queue of downloads one item at a time, as a process-wide singleton. Queued items and
 * their states live in DownloadListManager; the actual transfer runs in a bound DownloadService,
 * and its status callbacks come back through mStatusListener. Add, start, pause and delete calls
 * first change item state in the list, then stop or request the current task. startDownloadProgram
 * fills the single slot mDownloadingProgramItem with the list's next candidate only when the slot
 * is empty, and finish and error callbacks clear it so the next item can start. Public methods and
 * callbacks synchronize on this instance, and binding is asynchronous, so a start made before
 * binding is sent again on connect.
 */
package com.galleren.myvideo.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.cyberplayer.download.VideoDownloadManager;
import com.galleren.myvideo.download.listener.ListenSetting;
import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.ListUtils;
import com.galleren.myvideo.util.NetworkManager;
import com.galleren.myvideo.util.NetworkMonitor;
import com.galleren.myvideo.util.NetworkUtil;

import java.util.List;

public class DownloadManager implements IDownloadManager {

	/**
	 * LOG TAG
	 */
	public static final String TAG = DownloadManager.class.getSimpleName();

	/**
	 * getDownloadingTypeByUrl yields this value only for the URL of the item in the current slot;
	 * callbacks for any other URL update no item.
	 */
	private static final int DOWNLOADING_TYPE_PROGRAM = 1;
	private static final int DOWNLOADING_TYPE_OTHER = -1;

	private Context mContext;
	/**
	 * Set at the end of the constructor even if a step inside it threw; destroy checks it, so a
	 * second destroy does nothing.
	 */
	private boolean mIsInited = false;
	/**
	 * Set from the bindService result and again when the binder arrives; destroy unbinds only when
	 * it is true.
	 */
	private boolean mIsServiceBinded = false;
	private static DownloadManager sInstance;

	private DownloadListManager mDownloadListManager;
	private NetworkMonitor mNetworkMonitor;
	/**
	 * 下载回调对象
	 */
	private DownloadCallbackHolder mCallbackHolder = new DownloadCallbackHolder();

	/**
	 * 目前正在下载 或 准备好下载的电台program
	 */
	private DownloadItem mDownloadingProgramItem;

	/**
	 * All setup steps share one try block, so an exception skips every later step but the manager
	 * is still marked as initialised. Saved items are loaded from the database before binding
	 * starts.
	 */
	private DownloadManager(Context context) {
		mContext = context;
		try {
			mDownloadListManager = DownloadListManager.getInstance(mContext);
			mDownloadListManager.getDataFromDatabse();
			bindDownloadService();
			mNetworkMonitor = NetworkMonitor.getInstance(mContext);
			mNetworkMonitor.registerNetworkStatusChangeListener(mOnNetworkStatusChangeListener);
			isAutoStartOnAppStart(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIsInited = true;
	}

	private VideoDownloadManager baiduDownloadManager;

	public void setBaiduManager(VideoDownloadManager baiduDownloadManager) {
		this.baiduDownloadManager = baiduDownloadManager;
	}

	/**
	 * NetworkManager.newInstance runs on every call, before the null check. The context from the
	 * first call is kept, and later contexts are ignored.
	 */
	public static DownloadManager getInstance(Context context) {
		NetworkManager.newInstance(context);
		if (sInstance == null) {
			synchronized (DownloadManager.class) {
				if (sInstance == null) {
					sInstance = new DownloadManager(context);

				}
			}
		}
		return sInstance;
	}

	/**
	 * sInstance is not cleared here, so getInstance keeps returning this instance after destroy.
	 */
	public synchronized void destroy() {
		if (!mIsInited) {
			return;
		}

		if (mIsServiceBinded) {
			unBindDownloadService();
		}

		if (mNetworkMonitor != null) {
			mNetworkMonitor.removeNetworkStatusChangeListener(mOnNetworkStatusChangeListener);
		}
		mIsInited = false;
	}

	/**
	 * A null item returns without any callback. The listener given here replaces the one held
	 * before, and it hears success or failure from the list manager's result. A start is requested
	 * whatever the result.
	 */
	@Override
	public synchronized void addProgramTask(DownloadItem programItem,
			AddDownloadTaskListener addDownloadTaskListener) {
		if (programItem == null) {
			return;
		}
		mCallbackHolder.setAddDownloadTaskListener(addDownloadTaskListener);

		boolean addProgramResult = mDownloadListManager.addProgramTask(programItem);

		if (addProgramResult) {
			mCallbackHolder.onAddSuccess();
		} else {
			mCallbackHolder.onAddFail();
		}

		checkToStartDownloadProgram();

	}

	/**
	 * A list that ListUtils.equalsNull rejects returns without any callback; otherwise one success
	 * or failure callback covers the whole batch.
	 */
	@Override
	public synchronized void addProgramTasks(List<DownloadItem> programItems,
			AddDownloadTaskListener addDownloadTaskListener) {
		if (ListUtils.equalsNull(programItems)) {
			return;
		}
		mCallbackHolder.setAddDownloadTaskListener(addDownloadTaskListener);

		boolean addProgramResult = mDownloadListManager.addProgramTasks(programItems);

		if (addProgramResult) {
			mCallbackHolder.onAddSuccess();
		} else {
			mCallbackHolder.onAddFail();
		}

		checkToStartDownloadProgram();

	}

	/**
	 * A start is requested only when the list manager reports that it set STATUS_WAIT for this
	 * URL.
	 */
	@Override
	public synchronized void startProgramTask(String downloadUrl) {
		if (TextUtils.isEmpty(downloadUrl)) {
			return;
		}

		boolean result = mDownloadListManager.updateProgramItemState(downloadUrl, DownloadListManager.STATUS_WAIT);
		if (result) {
			checkToStartDownloadProgram();
		}

	}

	/**
	 * Same flow as startProgramTask, but the state is set to 11 through updateProgramItemStateTop.
	 */
	public synchronized void startProgramTaskTop(String downloadUrl) {
		if (TextUtils.isEmpty(downloadUrl)) {
			return;
		}

		boolean result = mDownloadListManager.updateProgramItemStateTop(downloadUrl, 11);
		if (result) {
			checkToStartDownloadProgram();
		}

	}

	/**
	 * Sets every downloading item to state 11, then requests a start.
	 */
	@Override
	public synchronized void startAllProgramTask() {
		mDownloadListManager.updateAllDownloadingProgramsState(11);
		checkToStartDownloadProgram();
	}

	/**
	 * After the item is marked paused, its service task is removed only if it is the current one,
	 * which frees the slot. startDownloadProgram then starts the next candidate; if a different
	 * item still holds the slot, that call does nothing.
	 */
	@Override
	public synchronized void pauseProgramTask(String downloadUrl) {
		if (TextUtils.isEmpty(downloadUrl)) {
			return;
		}

		boolean result = mDownloadListManager.updateProgramItemState(downloadUrl, DownloadListManager.STATUS_PAUSE);
		if (result) {
			DownloadItem mDownloadingProgramItemTemp = mDownloadingProgramItem;
			if (!TextUtils.isEmpty(downloadUrl) && mDownloadingProgramItemTemp != null
					&& downloadUrl.equals(mDownloadingProgramItemTemp.getDownloadUrl())) {
				pauseCurrentDownloadingItemTask(DOWNLOADING_TYPE_PROGRAM);

				mDownloadingProgramItem = null;
			}

			startDownloadProgram();
		}
	}

	/**
	 * Pauses the current item only while the service is bound. Unlike pauseProgramTask, it starts
	 * no next candidate afterwards, and it prints any exception and does not rethrow it.
	 */
	public synchronized void pauseCurrentDownloadingItemTask() {
		try {
			if (mDownloadingProgramItem != null) {
				if (mDownloadManagerService != null) {
					String downloadUrl = mDownloadingProgramItem.getDownloadUrl();
					boolean result = mDownloadListManager.updateProgramItemState(downloadUrl, DownloadListManager.STATUS_PAUSE);
					if (result) {
						DownloadItem mDownloadingProgramItemTemp = mDownloadingProgramItem;
						if (!TextUtils.isEmpty(downloadUrl) && mDownloadingProgramItemTemp != null
								&& downloadUrl.equals(mDownloadingProgramItemTemp.getDownloadUrl())) {
							pauseCurrentDownloadingItemTask(DOWNLOADING_TYPE_PROGRAM);

							mDownloadingProgramItem = null;
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks all downloading items with state 13, removes the current service task and empties the
	 * slot; no next item is started.
	 */
	@Override
	public synchronized void pauseAllProgramTask() {
		mDownloadListManager.updateAllDownloadingProgramsState(13);
		pauseCurrentDownloadingItemTask(DOWNLOADING_TYPE_PROGRAM);

		mDownloadingProgramItem = null;

	}

	/**
	 * URLs ending in "m3u8" are also removed from VideoDownloadManager once setBaiduManager has
	 * set it. If the removed URL is in the slot, its task is stopped and the next candidate is
	 * started. onDelete fires in every case.
	 */
	@Override
	public synchronized void deleteOneProgramTasks(String downloadUrl) {
		// 添加删除百度的
		if (baiduDownloadManager != null && downloadUrl.endsWith("m3u8")) {
			baiduDownloadManager.deleteDownloader(downloadUrl);
			Log.e("百度删除:", downloadUrl);
		}
		mDownloadListManager.deleteProgramTask(downloadUrl);
		if (mDownloadingProgramItem != null) {
			String downloadUrling = mDownloadingProgramItem.getDownloadUrl();

			if (downloadUrling.equals(downloadUrl)) {
				pauseCurrentDownloadingItemTask(DOWNLOADING_TYPE_PROGRAM);
				mDownloadingProgramItem = null;
				startDownloadProgram();
			}
		}
		mCallbackHolder.onDelete();
	}

	/**
	 * Deletes the whole batch from the list, and restarts at most once, only when the current URL
	 * is among the deleted ones.
	 */
	@Override
	public synchronized void deleteProgramTasks(List<String> downloadUrls) {
		if (ListUtils.equalsNull(downloadUrls)) {
			return;
		}
		for (String downloadUrl : downloadUrls) {
			if (baiduDownloadManager != null && downloadUrl.endsWith("m3u8")) {
				baiduDownloadManager.deleteDownloader(downloadUrl);
				Log.e("百度删除", downloadUrl);
			}
		}
		mDownloadListManager.deleteAllProgramTask(downloadUrls);
		if (mDownloadingProgramItem != null) {
			String downloadUrl = mDownloadingProgramItem.getDownloadUrl();
			if (downloadUrls.contains(downloadUrl)) {
				pauseCurrentDownloadingItemTask(DOWNLOADING_TYPE_PROGRAM);
				mDownloadingProgramItem = null;
				startDownloadProgram();
			}

		}
		mCallbackHolder.onDelete();
	}

	/**
	 * 检查是否需要开启下载
	 */
	private void checkToStartDownloadProgram() {
		// getInstance calls NetworkManager.newInstance, so an instance normally exists by the time
		// this runs.
		if (NetworkManager.getInstance() == null) {
			return;
		}
		// Nothing starts directly here; the download starts from onNetworkStateEnable, while
		// onNetworkStateDisable pauses everything and reports an error.
		NetworkManager.getInstance().setOfflineNetowrkCheckListener(
				new NetworkManager.INetworkCheckListener() {

					@Override
					public void onNetworkStateEnable() {
						startDownloadProgram();
					}

					@Override
					public void onNetworkStateDisable() {
						onNetworkDisable();
					}
				});

	}

	/**
	 * 开始下载Program
	 */
	private void startDownloadProgram() {
		// 还没开始下载，才从数据库中获取下一个待下载
		if (mDownloadingProgramItem == null) {
			// 获取下一个电台Program等待下载
			mDownloadingProgramItem = mDownloadListManager.getNextCandidateProgram();
			// 开始下载电台
			if (mDownloadingProgramItem != null) {
				// If the service is not yet bound, the item stays in the slot and
				// onServiceConnected starts it later.
				try {
					Log.i("TAG", "---111-startDownloadProgram -: " + mDownloadingProgramItem.getDownloadUrl());
					if (mDownloadManagerService != null) {
						Log.i("TAG", "---222-startDownloadProgram -: " + mDownloadingProgramItem.getDownloadUrl());
						mDownloadManagerService.startTask(mDownloadingProgramItem.getDownloadUrl());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 暂停当前正在下载的录音文件
	 */
	private void pauseCurrentDownloadingItemTask(int downloadingType) {
		// Pausing means deleting the service task; callers set the item's stored state and clear
		// the slot themselves.
		if (downloadingType == DOWNLOADING_TYPE_PROGRAM) {
			if (mDownloadingProgramItem != null) {
				try {
					if (mDownloadManagerService != null) {
						mDownloadManagerService.deleteTask(mDownloadingProgramItem.getDownloadUrl());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void registeProgressUpdateListener(ProgressUpdateListener listener) {
		mCallbackHolder.registeProgressUpdateListener(listener);
	}

	@Override
	public synchronized void unRegisteProgressUpdateListener(ProgressUpdateListener listener) {
		mCallbackHolder.unRegisteProgressUpdateListener(listener);
	}

	@Override
	public synchronized void registeUserInterfaceRefreshListener(
			UserInterfaceRefreshListener listener) {
		mCallbackHolder.registeUserInterfaceRefreshListener(listener);

	}

	@Override
	public synchronized void unRegisteUserInterfaceRefreshListener(
			UserInterfaceRefreshListener listener) {
		mCallbackHolder.unRegisteUserInterfaceRefreshListener(listener);

	}

	public synchronized void setAddDownloadTaskListener(AddDownloadTaskListener listener) {
		mCallbackHolder.setAddDownloadTaskListener(listener);
	}

	/**
	 * Example: with "a.mp4" in the slot, a callback for "a.mp4" gives PROGRAM, while "b.mp4", an
	 * empty URL or an empty slot gives OTHER.
	 */
	private int getDownloadingTypeByUrl(String url) {
		DownloadItem otherDownloadItemTemp = mDownloadingProgramItem;
		if (!TextUtils.isEmpty(url) && otherDownloadItemTemp != null
				&& url.equals(otherDownloadItemTemp.getDownloadUrl())) {
			return DOWNLOADING_TYPE_PROGRAM;
		}
		return DOWNLOADING_TYPE_OTHER;
	}

	/**
	 * 下载管理器的回调对象
	 */
	private AsyncFileDownloader.DownloadStatusListener mStatusListener = new AsyncFileDownloader.DownloadStatusListener() {

		// Installed on the service in onServiceConnected; each callback forwards to a synchronized
		// method, so service events are serialised with the public calls.
		@Override
		public void updateProgress(String url, long downloadedSize, long totalSize) {
			onDownloadTaskUpdateProgress(url, downloadedSize, totalSize);
		}

		@Override
		public void onStop(String url) {
			onDownloadTaskStop(url);
		}

		@Override
		public void onStart(String url) {
			onDownloadTaskStart(url);
		}

		@Override
		public void onFinish(String url) {
			onDownloadTaskFinish(url);
		}

		@Override
		public void onError(String url, DownloadException error) {
			onDownloadTaskError(url, error);
		}

		@Override
		public void updateTotalSize(String url, long totalFileSize) {
			onDownloadTaskUpdateTotalSize(url, totalFileSize);
		}

	};

	/**
	 * The total size is written to the database, while progress in onDownloadTaskUpdateProgress is
	 * only kept on the object in memory.
	 */
	private synchronized void onDownloadTaskUpdateTotalSize(String downloadUrl, long totalSize) {
		int downloadingType = getDownloadingTypeByUrl(downloadUrl);
		if (downloadingType == DOWNLOADING_TYPE_PROGRAM) {
			mDownloadingProgramItem.setTotalSize(totalSize);
			mDownloadListManager.updateProgramItemInDb(mDownloadingProgramItem);
		}
	}

	/**
	 * Listeners get progress for every URL, including URLs that are not in the slot.
	 */
	private synchronized void onDownloadTaskUpdateProgress(String downloadUrl, long downloadedSize,
			long totalSize) {
		int downloadingType = getDownloadingTypeByUrl(downloadUrl);
		if (downloadingType == DOWNLOADING_TYPE_PROGRAM) {
			mDownloadingProgramItem.setDownloadedSize(downloadedSize);
		}
		mCallbackHolder.onUpdateProgress(downloadUrl, downloadedSize, totalSize);
	}

	private synchronized void onDownloadTaskStart(String downloadUrl) {
		mCallbackHolder.onStart(downloadUrl);

	}

	private synchronized void onDownloadTaskStop(String downloadUrl) {
		// Do nothing for stop
	}

	/**
	 * The finished item is marked in the database and on the object, the slot is emptied and the
	 * next candidate is requested, all before listeners hear onFinish.
	 */
	private synchronized void onDownloadTaskFinish(String downloadUrl) {

		int downloadingType = getDownloadingTypeByUrl(downloadUrl);
			if (downloadingType == DOWNLOADING_TYPE_PROGRAM) {
				// 在数据库中更新本下载文件下载状态
				mDownloadListManager.updateProgramItemState(mDownloadingProgramItem.getDownloadUrl(), DownloadListManager.STATUS_FINISH);
				mDownloadingProgramItem.setDownloadStatus(DownloadListManager.STATUS_FINISH);
				mDownloadingProgramItem = null;
				// 开始下载下一个
				startDownloadProgram();
				Log.e("TAG", "--onDownloadTaskFinish--downloadedSize : Length : Url----: :::"+downloadUrl);
			}
		

		mCallbackHolder.onFinish(downloadUrl);
	}

	/**
	 * 
	 * 包括网络，磁盘空间(最为主要)，URL, 文件malform
	 */
	private synchronized void onDownloadTaskError(String downloadUrl, DownloadException error) {

		// The error code is also posted to the main-thread handler.
		int errorCode = error.getCode();
		mHandler.sendEmptyMessage(errorCode);

		// Codes 5, 9 and 256 select the wider pause below; any other code only pauses the
		// programs.
		boolean needPauseAllDownloadTask = false;
		switch (errorCode) {
			case 5:
				needPauseAllDownloadTask = true;
				break;
			case 9:
				needPauseAllDownloadTask = true;
				break;
			case 256:
				needPauseAllDownloadTask = true;
				break;
			default:
				break;
		}

		// Always true, so every error first marks all items with state 13 and empties the slot.
		// Example: code 9 then sets state 14 through pauseAllDownloadTaskForRadioAndProgram, which
		// also asks for the next candidate.
		boolean needPauseAllProgramTask = true;
		// 暂停所有电台下载任务
		if (needPauseAllProgramTask) {
			pauseAllProgramTask();
		}

		// 暂停所有电台、语音下载任务
		if (needPauseAllDownloadTask) {
			pauseAllDownloadTaskForRadioAndProgram();
		} else {
			getDownloadingTypeByUrl(downloadUrl);
		}
		mCallbackHolder.onError(downloadUrl, error);
	}

	private ServiceConnection mDownloadManagerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only a DownloadServiceBinder is accepted. The status listener is installed before
			// the pending start is sent, so the first callbacks of that task are not lost.
			if (service instanceof DownloadService.DownloadServiceBinder) {
				synchronized (DownloadManager.this) {
					mDownloadManagerService = (DownloadService.DownloadServiceBinder) service;
					setDownloadStatusListener(mStatusListener);
					mIsServiceBinded = true;
					if (mDownloadingProgramItem != null) {
						try {
							mDownloadManagerService.startTask(mDownloadingProgramItem.getDownloadUrl());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later start and pause calls skip the service while this is null, until the next
			// connection.
			mDownloadManagerService = null;
		}
	};

	private DownloadService.DownloadServiceBinder mDownloadManagerService;

	/**
	 * Does nothing while unbound; a RemoteException is printed and dropped.
	 */
	private void setDownloadStatusListener(AsyncFileDownloader.DownloadStatusListener listener) {
		if (mDownloadManagerService != null) {
			try {
				mDownloadManagerService.setDownloadStatusListener(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
	 * onServiceConnected, not from this call.
	 */
	private void bindDownloadService() {
		try {
			mIsServiceBinded = mContext.bindService(new Intent(mContext, DownloadService.class),
					mDownloadManagerServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unBindDownloadService() {
		try {
			if (mDownloadManagerServiceConnection != null && mContext != null) {
				mContext.unbindService(mDownloadManagerServiceConnection);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Wi-Fi and mobile both lead to onNetworkConnected, no network leads to onNetworkDisconnected,
	 * and other statuses are ignored.
	 */
	private NetworkMonitor.OnNetworkStatusChangedListener mOnNetworkStatusChangeListener = new NetworkMonitor.OnNetworkStatusChangedListener() {

		@Override
		public void onStatusChanged(int currentStatus, int previousStatus) {
			if (currentStatus == NetworkMonitor.STATUS_WIFI) {
				onNetworkConnected();
			} else if (currentStatus == NetworkMonitor.STATUS_MOBILE) {
				onNetworkConnected();
			} else if (currentStatus == NetworkMonitor.STATUS_NONE) {
				onNetworkDisconnected();
			}

		}
	};

	/**
	 * Bound to the main looper and receives the error codes posted by onDownloadTaskError.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int message = msg.what;
			switch (message) {
				default:
					break;
			}
		}

	};

	private void onNetworkDisconnected() {

	}

	private void onNetworkConnected() {
		if (isAutoStartOnNetworkConnect(mContext) && isDownloadOnlyOnWifi(mContext)
				&& NetworkUtil.isWifiNetworkAvailable(mContext)) {
		}
	}

	/**
	 * Reached from the network-check listener; the error callback is sent with an empty URL
	 * because it is not tied to one item.
	 */
	private void onNetworkDisable() {
		// 1. 停掉下载队列
		pauseAllDownloadTaskForRadioAndProgram();

		// 2. 通知错误回调
		mCallbackHolder.onError("", new DownloadException(""));
	}

	private void showToast(int messageId) {
	}

	/**
	 * 暂停所有电台下载任务，和语音下载任务
	 */
	private void pauseAllDownloadTaskForRadioAndProgram() {
		// 暂停所有电台任务
		mDownloadListManager.updateAllDownloadingProgramsState(14);
		pauseCurrentDownloadingItemTask(DOWNLOADING_TYPE_PROGRAM);
		mDownloadingProgramItem = null;

		// 开始下一个下载任务
		startDownloadProgram();

	}

	/**
	 * 暂停所有电台下载任务，和语音下载任务
	 */
	private void pauseAllDownloadTaskForRadioAndProgram(String downloadUrl) {
		// 暂停所有电台任务
		pauseAllProgramTask();
	}

	/**
	 * A fixed value; setAutoStartOnNetworkConnect stores nothing.
	 */
	public static boolean isAutoStartOnNetworkConnect(Context context) {
		return false;
	}

	public static void setAutoStartOnNetworkConnect(Context paramContext, boolean bAuto) {
	}

	/**
	 * A fixed value; setAutoStartOnAppStart stores nothing.
	 */
	public static boolean isAutoStartOnAppStart(Context context) {
		return true;
	}

	public static void setAutoStartOnAppStart(Context paramContext, boolean bAuto) {
	}

	/**
	 * Wi-Fi-only holds whenever the mobile-network offline setting in ListenSetting is off.
	 */
	public static boolean isDownloadOnlyOnWifi(Context context) {
		return !ListenSetting.is3gOfflineOn(context);
	}

	/**
	 * The queued task of this url, or a new unqueued item (status 0) for it that carries the
	 * course id as its flag_id, ready for addProgramTask.
	 */
	public synchronized DownloadItem getDownloadItemByDownloadUrl(String flag_id, String downloadUrl) {
		DownloadItem item = mDownloadListManager.getDownloadItemByDownloadUrl(downloadUrl);
		// Only an item in STATUS_NONE gets the flag; items that are already queued keep their
		// stored flag_id.
		if (item.getDownloadStatus() == DownloadListManager.STATUS_NONE) {
			item.setFlag_id(flag_id);
		}
		return item;
	}

	/** The queued tasks of one course. */
	public synchronized List<DownloadItem> getDownloadItemsByFlag_id(String flag_id) {
		return mDownloadListManager.getDownloadItemsByFlag_id(flag_id);
	}

	/**
	 * Returns false when the constructor failed before creating the list manager; otherwise the
	 * answer comes from the storage-space check.
	 */
	public boolean isDownloadAvailable() {
		if (mDownloadListManager == null) {
			return false;
		} else {
			return DownloadFileUtil.isSDCardSpaceEnough4Offline();
		}

	}

}
