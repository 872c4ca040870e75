/*
 * Downloads an APK from the URL in the start intent, shows progress in an ongoing notification,
 * and launches the package installer when the stream ends. onStartCommand reads "appName" and
 * "url", registers the retry receiver and calls DownloadBinder.start. start sets up the
 * notification and starts a thread, which in turn starts the download thread. The download thread
 * writes the file and posts progress, finish or failure messages to mHandler, which updates the
 * notification on the main thread. A failure notification carries a broadcast that
 * DownLoadApkReceiver answers by downloading again. The "isupdating" preference is true while a
 * download is running.
 */
package com.velrotra.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrotra.R;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadApkService extends Service {
	private final String TAG = DownloadApkService.class.getSimpleName();

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private DownLoadApkReceiver receiver;
	private DownloadBinder binder;
	private Thread downLoadThread;

	private final String ACTION_START_DOWNLOAD = "start_download";

	private static final int NOTIFY_ID = 0;
	private int progress;

	private String apkUrl, apkname;
	private SharedPreferencesUtil sp;
	private boolean canceled;

	private static final int MSG_CANCEL = 1;
	private static final int MSG_FINISHED = 2;
	private static final int MSG_PROGRESS = 4;
	private static final int MSG_FAILED = 5;

	private ICallbackResult callback;
	private String saveFileName = "";
	private boolean serviceIsDestroy = false;

	private Context mContext = this;


	/**
	 * Created when the service object is constructed on the main thread, so it uses the main
	 * looper and notification work runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_PROGRESS:
					int rate = msg.arg1;
					// Below 100% only the bar and text change. At 100% the notification becomes
					// dismissible and the service stops itself, and MSG_FINISHED then cancels the
					// notification and installs.
					if (rate < 100) {
						RemoteViews contentView = mNotification.contentView;
						contentView.setTextViewText(R.id.tv_progress, rate
								+ "%");
						contentView.setProgressBar(R.id.progressbar, 100, rate,
								false);
					} else {
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						serviceIsDestroy = true;
						stopSelf();
					}
					mNotificationManager.notify(NOTIFY_ID, mNotification);
					break;
				case MSG_FINISHED:
					mNotificationManager.cancel(NOTIFY_ID);
					installApk();
					break;
				case MSG_CANCEL:
					// 0 is the same id as NOTIFY_ID.
					mNotificationManager.cancel(0);
					break;
				case MSG_FAILED:
					// Clears the progress entry and any earlier failure entries before posting the
					// retry one.
					mNotificationManager.cancelAll();

					Intent buttonIntent = new Intent(ACTION_START_DOWNLOAD);
					buttonIntent.setPackage(getPackageName());
					buttonIntent.setAction(ACTION_START_DOWNLOAD);
					// 这里加了广播，所及INTENT的必须用getBroadcast方法
					int type=(int) (System.currentTimeMillis() / 1000);
					PendingIntent intent_download = PendingIntent
							.getBroadcast(getApplicationContext(), type,
									buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification.setLatestEventInfo(getApplicationContext(),
							"下载失败，点击重试", "", intent_download);
					mNotificationManager.notify(type, mNotification);
					break;
			}
		}
	};

	public interface ICallbackResult {
		void cancel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both extras are required; without them only a toast is shown and nothing downloads.
		if (intent != null && intent.hasExtra("appName")
				&& intent.hasExtra("url")) {

			// The receiver is registered once per service instance and unregistered in onDestroy.
			if (receiver == null) {
				receiver = new DownLoadApkReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_START_DOWNLOAD);
				registerReceiver(receiver, filter);
			}

			apkname = intent.getStringExtra("appName");
			apkUrl = intent.getStringExtra("url");
			// A new binder is made on each valid start; onBind returns null before the first one.
			binder = new DownloadBinder();
			binder.start();
		} else {
			Toast.makeText(getApplicationContext(), "参数错误，请重新操作!", Toast.LENGTH_SHORT).show();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sp = new SharedPreferencesUtil(getApplicationContext());
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public class DownloadBinder extends Binder {
		public void start() {
			// Returns early while an earlier download thread is still alive.
			if (downLoadThread != null && downLoadThread.isAlive()) {
				return;
			}
			// 初始化下载任务的时候，初始化状态。
			progress = 0;
			setUpNotification();
			new Thread() {
				public void run() {
					startDownload();
				}
			}.start();
		}

		public void cancel() {
			// The download loop checks this flag after each chunk it writes.
			canceled = true;
			sp.putBoolean("isupdating", false);
		}

		public int getProgress() {
			return progress;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public boolean serviceIsDestroy() {
			return serviceIsDestroy;
		}

		public void cancelNotification() {
			mHandler.sendEmptyMessage(MSG_CANCEL);
		}

		public void addCallback(ICallbackResult callback) {
			DownloadApkService.this.callback = callback;
		}
	}

	private void setUpNotification() {
		int icon = R.drawable.logo;
		CharSequence tickerText = " 正在下载 ";
		long when = System.currentTimeMillis();

		mNotification = new Notification(icon, tickerText, when);
		// Ongoing, so the user cannot swipe it away until the 100% message changes the flags.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_download_layout);
		// tickerText already has spaces around its words, so the name follows after extra spacing.
		contentView.setTextViewText(R.id.name, tickerText + " " + apkname);
		mNotification.contentView = contentView;

		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	private void startDownload() {
		// Cleared here because the previous run set it to true when its stream ended.
		canceled = false;
		sp.putBoolean("isupdating", true);
		downloadApk();
	}

	private void downloadApk() {
		Log.i(TAG, "--> downloadApk()");
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private int lastRate = 0;
	private Runnable mdownApkRunnable = new Runnable() {

		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// A fixed file name, so any earlier file is deleted and replaced by each download.
				saveFileName=ConstantsData.VALUE_DEFAULT_APP_DOWNLOAD_FOLDER+"lecai.apk";
				File file = new File(saveFileName);
				if (file.exists()) {
					file.delete();
				}
				URL realUrl = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) realUrl
						.openConnection();
				// 设置连接超时为30秒
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.connect();
				int length = conn.getContentLength();
				is = conn.getInputStream();
				File file_apk = new File(saveFileName);
				fos = new FileOutputStream(file_apk);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					// At end of stream, read returns -1 and count drops by one. For example, with
					// length 2048 and two full reads, count reaches 2048 and progress is 100. The
					// final -1 then gives 2047, or 99, which is not posted.
					count += numread;
					progress = (int) (((float) count / length) * 100);
					// 下载进度
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_PROGRESS;
					msg.arg1 = progress;
					// Posts only when progress has risen by at least one point since the last
					// post. A 1 MB file read in 1024-byte chunks makes 1024 reads but at most
					// about 100 messages.
					if (progress >= lastRate + 1) {
						mHandler.sendMessage(msg);
						lastRate = progress;
					}
					// Finishing is signalled only when no more bytes arrive, after which mHandler
					// cancels the notification and installs.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(MSG_FINISHED);
						canceled = true;
						break;
					}
					// Reached only with a positive count, so the final -1 is never written.
					fos.write(buf, 0, numread);
				} while (!canceled);// 点击取消就停止下载.

			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_FAILED);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_FAILED);
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs on success, cancel and failure alike, so the preference never stays true
				// after the thread ends.
				sp.putBoolean("isupdating", false);
			}
		}
	};

	private void installApk() {
		Log.i(TAG, "--> installApk()");
		File apkfile = new File(saveFileName);
		// Installs only if the file is present; otherwise nothing happens.
		if (apkfile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(
					Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}

	public class DownLoadApkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the retry action is handled. It rebuilds the progress notification and runs the
			// same start path as DownloadBinder.start, but without that method's running-thread
			// check.
			if (ACTION_START_DOWNLOAD.equals(action)) {
				setUpNotification();
				new Thread() {
					public void run() {
						startDownload();
					}
				}.start();
			}
		}
	}
}
