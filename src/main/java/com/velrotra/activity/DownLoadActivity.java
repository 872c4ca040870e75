/*
 * Shows the offline-download list of courses kept in the local database, with a bar and a text
 * line for SD card usage. On create and on every resume, getLoadingStatus reloads the courses and
 * removes any course that has no course-ware rows. For each remaining course it derives one
 * overall status from the per-item statuses the DownloadManager reports and writes that back
 * through updateCourse. Download-finished and error callbacks arrive on a listener that forwards
 * them as Messages to mHandler; the listener is registered in onCreate and unregistered in
 * onDestroy. Tapping a course opens DownLoadItemActivity with that course's course-ware, and a
 * RESULT_OK return refreshes storage and statuses.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.download.adapter.DownLoadAdappter;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.download.entity.Course;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.widget.SpringProgressView;
import com.velrotra.download.util.DownLoadStatusContants;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.DownloadListManager;
import com.galleren.myvideo.download.IDownloadManager;
import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.SDCardUtil;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 离线下载列表
 */
@SuppressLint("NewApi")
public class DownLoadActivity extends BaseActivity {
	private final String TAG = DownLoadActivity.class.getName();
	private Toolbar toolbar;
	private TextView toolbarTitle;
	/**
	 * These are the what codes that handleMessage switches on; the listener below only ever sends
	 * the finish and error codes.
	 */
	private static final int MSG_REFRESH_UI = 0;
	private static final int MSG_DOWNLOAD_FINISH = 1;
	private static final int MSG_DOWNLOAD_ERROR = 2;
	private static final String KEY_TOTAL_SIZE = "totalSize";
	private static final String KEY_DOWNLOADED_SIZE = "downloadedSize";
	/**
	 * These Bundle keys carry the download URL and the exception text from the listener to
	 * mHandler, because a Message can only hold them as Bundle extras.
	 */
	private static final String KEY_ERROR = "exception";
	private static final String KEY_URL = "downloadUrl";
	private static final int MSG_UPDATE_PROGRESS = 3;
	public String url;
	private ProgressBar progressBar;
	private SpringProgressView spView;
	private Course course;
	private DBHelperDao dbHelperDao;
	private List<Course> list = new ArrayList<Course>();
	private List<CourseWare> courseWareList;
	private SharedPreferencesUtil spf;
	private TextView tv_restore;
	private DownLoadAdappter downLoadAdapter;
	private static int REQUEST_SUCCESS = 0;
	private static int REQUEST_FAIL = 1;
	/**
	 * This list backs downLoadAdapter and the click listener indexes it by position, so every
	 * reload must also hand the new list to the adapter or clicks will hit the wrong course.
	 */
	private List<Course> downLoadList;
	private ListView listView;
	private LinearLayout ll_download_null;
	private int id;
	/**
	 * This is the request code for DownLoadItemActivity, matched again in onActivityResult.
	 */
	private static final int RESULTSTORE = 4;

	/**
	 * The Handler is built when the activity is constructed, so handleMessage runs on that
	 * thread's looper rather than on the thread that raised the download callback.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// When the manager reports downloads as unavailable, every message is dropped,
			// including finish and error messages.
			if (DownloadManager.getInstance(DownLoadActivity.this).isDownloadAvailable()) {
				switch (msg.what) {
				case MSG_REFRESH_UI:
					onRefrshAdapterUI();
					break;
				case MSG_DOWNLOAD_FINISH:
					Bundle finishBundle = msg.getData();
					if (finishBundle != null) {
						String downloadUrl = finishBundle.getString(KEY_URL);
						onFinish(downloadUrl);
					}
					break;
				case MSG_DOWNLOAD_ERROR:
					Bundle errorBundle = msg.getData();
					if (errorBundle != null) {
						String downloadUrl = errorBundle.getString(KEY_URL);
						String exception = errorBundle.getString(KEY_ERROR);
						onError(downloadUrl, exception);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The method walks every course, counts the items whose status is finished, and then calls
	 * getLoadingStatus, which reloads fresh Course objects from the database and rebuilds the
	 * adapter.
	 */
	public void onFinish(String downloadUrl) {
		System.out.println("下载完成。。。。。。。"+downloadUrl);
		int count=0;
			 List<Course> list = downLoadList;
			 for (Course c : list) {
				String index = c.id;
				List<DownloadItem> downloadItems =
				DownloadManager.getInstance(getApplicationContext()).getDownloadItemsByFlag_id(index);
				 for (DownloadItem downloadItem : downloadItems) {
				 // 15: download finished
				 if (downloadItem.getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
					 count++;
				 }
				}
				c.completeCount = count;
				 }
		 getStore();
		 getLoadingStatus();
		downLoadAdapter.notifyDataSetChanged();
	}

	public void onError(String downloadUrl, String exception) {
	}

	public void onRefrshAdapterUI() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlinedownload);
		listView = (ListView) findViewById(R.id.downList);
		ll_download_null = (LinearLayout) findViewById(R.id.download_null);
		tv_restore = (TextView) findViewById(R.id.store);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		spView = (SpringProgressView) findViewById(R.id.progress);
		spf = new SharedPreferencesUtil(this);
		courseWareList = new ArrayList<CourseWare>();
		downLoadList = new ArrayList<Course>();
		dbHelperDao = new DBHelperDaoImp(this);
		course = new Course();
		// The empty ArrayList assigned above is replaced here by the database result, so the
		// empty-state check below reflects the stored courses.
		downLoadList = dbHelperDao.getAllCourse();
		if (downLoadList.size() == 0) {
			ll_download_null.setVisibility(View.VISIBLE);
		} else {
			ll_download_null.setVisibility(View.GONE);
		}
		courseWareList = dbHelperDao.getAllCourseWare();
		downLoadAdapter = new DownLoadAdappter(this, downLoadList);
		listView.setAdapter(downLoadAdapter);
		toolbarTitle.setText("缓存");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The status is changed only on the in-memory Course; nothing here writes it to
				// the database.
				Course course=downLoadList.get(position);
				// 7: course finished, 4: course downloading
				if (course.status!=DownLoadStatusContants.DOWNLOAD_COURSE_COMPLETE) {
					course.status=DownLoadStatusContants.DOWNLOAD_COURSE_ING;
				}
				courseWareList =dbHelperDao.getall(course.id);
				Intent i = new Intent(DownLoadActivity.this, DownLoadItemActivity.class);
				Bundle b = new Bundle();
				b.putString("title", downLoadList.get(position).title);
				// The cast assumes the list returned by getall implements Serializable, since
				// Bundle extras need that.
				b.putSerializable("courselist", (Serializable) courseWareList);
				i.putExtras(b);
				startActivityForResult(i, RESULTSTORE);
			}
		});
		// The listener is registered only after the adapter and storage views exist, because a
		// finish callback reaches onFinish, which uses both.
		getStore();
		DownloadManager.getInstance(this).registeUserInterfaceRefreshListener(mUserInterfaceRefreshListener);
		Log.e("DownloadActivity:", "onCreate");
	}

	/**
	 * Each callback copies its data into a Bundle and posts it to mHandler instead of touching
	 * views itself, so all UI work happens on the handler's thread.
	 */
	private IDownloadManager.UserInterfaceRefreshListener mUserInterfaceRefreshListener = new IDownloadManager.UserInterfaceRefreshListener() {

		@Override
		public void onStart(String downloadUrl) {
		}

		@Override
		public void onFinish(String downloadUrl) {
			Message message = mHandler.obtainMessage(MSG_DOWNLOAD_FINISH);
			Bundle bundle = new Bundle();
			bundle.putString(KEY_URL, downloadUrl);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}

		@Override
		public void onDelete() {

		}

		@Override
		public void onError(String downloadUrl, DownloadException exception) {
			Message message = mHandler.obtainMessage(MSG_DOWNLOAD_ERROR);
			Bundle bundle = new Bundle();
			bundle.putString(KEY_URL, downloadUrl);
			bundle.putString(KEY_ERROR, exception.toString());
			message.setData(bundle);
			mHandler.sendMessage(message);
		}

	};

	private String formatSize(long size) {
		return Formatter.formatFileSize(this, size);
	}

	/**
	 * byte(字节)根据长度转成kb(千字节)和mb(兆字节)和GB
	 * 
	 * @param KSize
	 * @return
	 */
	public static String ByteConversionGBMBKB(long KSize) {
		// Integer division picks the unit and float division gives the value; for example, 1536
		// gives 0 for GB and MB and 1 for KB, so the result is "1.50KB". Any value below 1024 is
		// returned unformatted, as in "512Byte".
		int GB = 1024 * 1024 * 1024;// 定义GB的计算常量
		int MB = 1024 * 1024;// 定义MB的计算常量
		int KB = 1024;// 定义KB的计算常量
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		return KSize / GB >= 1 ? df.format(Math.abs((float) KSize / GB)) + "GB" : KSize / MB >= 1 ? df.format(Math.abs((float) KSize / MB)) + "MB" : KSize / KB >= 1
				? df.format(Math.abs((float) KSize / KB)) + "KB" : KSize + "Byte";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here stops callbacks from posting to a handler whose activity has gone.
		DownloadManager.getInstance(this).unRegisteUserInterfaceRefreshListener(mUserInterfaceRefreshListener);
	}

	/**
	 * Used space is computed as total minus available. The same value feeds both the progress view
	 * and the text, so the two always agree.
	 */
	public void getStore() {
		SDCardUtil.getInstance(this);
		long available = SDCardUtil.getAvailableBytesForSDCard();
		long total = SDCardUtil.getInstance(this).getTotalBytesForSDCard();
		spView.setCurrentCount(total - available);
		spView.setCurrent(total - available);
		spView.setMaxCount(total);
		tv_restore.setText("已占用" + ByteConversionGBMBKB(total - available) + ",剩余" + ByteConversionGBMBKB(available) + "可用");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULTSTORE: {
			if (resultCode == RESULT_OK) {
				getStore();
				getLoadingStatus();
			}
			break;
		}
		default:
			break;
		}
	}

	public void getLoadingStatus() {
		// The adapter is given the fresh list and then re-set on the ListView, so rows are rebuilt
		// from the new Course objects.
		downLoadList = dbHelperDao.getAllCourse();
		downLoadAdapter.updateDates(downLoadList);
		listView.setAdapter(downLoadAdapter);
		if (downLoadAdapter != null && downLoadList.size() > 0) {
			System.out.println(downLoadList.size() + "------------课程数");
				// An Iterator is used so that courses can be removed while the loop runs; calling
				// remove on the list inside a for-each loop would throw
				// ConcurrentModificationException.
				Iterator<Course> iterator = downLoadList.iterator();
				while (iterator.hasNext()) {
					Course c = iterator.next();
					try {
					System.out.println(dbHelperDao.getall(c.id).size() + "!!!!!!!!!!课件数");
					// A course with no course-ware rows is deleted from the database and from the
					// list, so the status rules below never see a course with zero items.
					if (dbHelperDao.getall(c.id).size() == 0) {
						dbHelperDao.deleteCourse(c.id);
						iterator.remove();
						downLoadAdapter.updateDates(downLoadList);
						continue;
					} else {
						c.totalCount = dbHelperDao.getall(c.id).size();
					}
					int runcount = 0;
					int completeCount = 0;
					int waitCount = 0;
					int pauseCount = 0;
					long size = 0;
					int failCount = 0;
					// item status: 11 wait, 12 running, 13 pause, 14 fail, 15 finished
					for (CourseWare course : dbHelperDao.getall(c.id)) {
						System.out.println("下载状态。。。。。"+DownloadManager.getInstance(getApplicationContext()).getDownloadItemByDownloadUrl(c.id, course.knowledgeFileUrl).getDownloadStatus());
						if (DownloadManager.getInstance(getApplicationContext()).getDownloadItemByDownloadUrl(c.id, course.knowledgeFileUrl)
								.getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
							completeCount++;

						}
						if (DownloadManager.getInstance(getApplicationContext()).getDownloadItemByDownloadUrl(c.id, course.knowledgeFileUrl)
								.getDownloadStatus() == DownloadListManager.STATUS_PAUSE) {
							pauseCount++;

						}
						if (DownloadManager.getInstance(getApplicationContext()).getDownloadItemByDownloadUrl(c.id, course.knowledgeFileUrl)
								.getDownloadStatus() == DownloadListManager.STATUS_FAIL) {
							failCount++;

						}
						if (DownloadManager.getInstance(getApplicationContext()).getDownloadItemByDownloadUrl(c.id, course.knowledgeFileUrl)
								.getDownloadStatus() == DownloadListManager.STATUS_WAIT) {
							waitCount++;

						}
						if (DownloadManager.getInstance(getApplicationContext()).getDownloadItemByDownloadUrl(c.id, course.knowledgeFileUrl)
								.getDownloadStatus() == DownloadListManager.STATUS_DOWNLOADING) {
							runcount++;

						}
					}
					// course status: 4 downloading, 5 paused, 6 waiting, 7 finished
					if (runcount > 0) {
						c.status = DownLoadStatusContants.DOWNLOAD_COURSE_ING;
					} else if (pauseCount != 0 && pauseCount + completeCount == dbHelperDao.getall(c.id).size()) {
						c.status = DownLoadStatusContants.DOWNLOAD_COURSE_PAUSE;
					} else if (failCount != 0 && failCount + completeCount == dbHelperDao.getall(c.id).size()) {
						c.status = DownLoadStatusContants.DOWNLOAD_COURSE_PAUSE;
					} else if (completeCount == dbHelperDao.getall(c.id).size()) {
						c.status = DownLoadStatusContants.DOWNLOAD_COURSE_COMPLETE;
					} else if (waitCount == dbHelperDao.getall(c.id).size()) {
						c.status = DownLoadStatusContants.DOWNLOAD_COURSE_WAIT;
					} else {
						c.status = DownLoadStatusContants.DOWNLOAD_COURSE_PAUSE;
					}
					c.completeCount = completeCount;
					c.completesize = size;
					// The derived status and counts are saved, so the next getAllCourse call
					// returns them.
					dbHelperDao.updateCourse(c.id, c.status, c.completeCount, c.completesize);
					System.err.println("完成：" + completeCount + "-停止：" + pauseCount + "--等待：" + waitCount + "-下载：" + runcount);
					downLoadAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Log.e(TAG, "getLoadingStatus failed for course " + c.id, e);
					}
				}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics page start here is paired with onPageEnd in onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("DownLoadActivity"); // 统计页面
		Log.e("DownLoad---", "onResume");
		showToolbarLeftIcon();
		setToolbarLeftIconTag("back");
		setToolbarLeftIconListener(this);
		getStore();
		getLoadingStatus();
		// The empty-state view is toggled only after getLoadingStatus, because that call may have
		// removed every course.
		if (downLoadList.size() == 0) {
			ll_download_null.setVisibility(View.VISIBLE);
		} else {
			ll_download_null.setVisibility(View.GONE);
		}
		downLoadAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		// The "back" tag is set on the toolbar icon in onResume; clicks on views with any other
		// tag go to BaseActivity's onClick.
		switch (tag) {
		case "back":
			if ("back".equals(tag)) {
				onBackPressed();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DownLoadActivity");
	}

	@Override
	public void onBackPressed() {
		// Back presses are routed through BaseActivity's finishActivity instead of the default
		// super behaviour.
		finishActivity(this);
	}
}
