/*
 * Lists the courseware of one course, passed in through the launching intent, so the user can pick
 * items to cache on the device, and then stores those picks and queues their downloads. onCreate
 * wires the views, shows storage usage and calls getCouseInfo, which fetches the course catalog on
 * a worker thread, parses it into CourseWare objects and posts the list to mHandler. The handler
 * builds cacheAdapter and attaches the scroll listener, so cacheAdapter and courseWareList stay
 * null until that message arrives; the select-all and confirm handlers check cacheAdapter for null
 * before using it. Confirming writes the selected items and a course row through dbHelperDao, adds
 * a download task for each item and closes the screen.
 */
package com.velrotra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.download.adapter.DownLoadCacheAdapter;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.download.entity.Chapter;
import com.velrotra.download.entity.Course;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.download.util.TitledListView;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.widget.SpringProgressView;
import com.velrotra.download.util.DownLoadStatusContants;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.DownloadListManager;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.SDCardUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//手机缓存界面
public class DownLoadCacheActivity extends Activity {
	private static String TAG = DownLoadCacheActivity.class.getName();
	private TitledListView listview;
	private SharedPreferencesUtil spf;
	private List<CourseWare> courseWares = new ArrayList<CourseWare>();
	private DownLoadCacheAdapter cacheAdapter;
	private TextView tv_selectall; // 全选
	private TextView tv_cache; // 确认缓存
	private TextView tv_restore;
	private ImageView img_back; // 返回按钮
	private TextView tv_itemTitle;
	private int fileLength = 0;
	private String scid;
	private DownloadManager downLoadManager;
	/**
	 * Filled by the worker thread and then handed to mHandler as the message object, so
	 * courseWareList ends up referring to this same list.
	 */
	private List<CourseWare> mCourseDatas;
	/**
	 * Drives whether the select-all button selects or clears all; item taps recompute it from the
	 * adapter's selected count.
	 */
	private boolean isSelectAll = false;
	private SpringProgressView spView;
	/**
	 * Stays null until mHandler receives message 0; the item click and scroll code index into it
	 * directly.
	 */
	private List<CourseWare> courseWareList; // 课件列表
	private DBHelperDao dbHelperDao;
	/**
	 * Must be supplied as a serializable extra under the key "course" before getCouseInfo runs,
	 * because every branch of that method reads its fields.
	 */
	private Course course; // 课程
	private List<Chapter> chapterList; // 章节列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlinedownload_cache);
		SDCardUtil.getInstance(this);
		downLoadManager = DownloadManager.getInstance(getApplicationContext());
		spf = new SharedPreferencesUtil(getApplicationContext());
		listview = (TitledListView) findViewById(R.id.downItemCacheList);
		tv_restore = (TextView) findViewById(R.id.store);
		tv_itemTitle = (TextView) findViewById(R.id.downItemTitle);
		spView = (SpringProgressView) findViewById(R.id.progress);
		tv_selectall = (TextView) findViewById(R.id.selectall);
		tv_cache = (TextView) findViewById(R.id.confirm_cache);
		img_back = (ImageView) findViewById(R.id.back);
		dbHelperDao = new DBHelperDaoImp(this);
		mCourseDatas = new ArrayList<CourseWare>();
		course = (Course) getIntent().getSerializableExtra("course");
		tv_cache.setOnClickListener(mClickListener);
		tv_selectall.setOnClickListener(mClickListener);
		img_back.setOnClickListener(mClickListener);
		tv_itemTitle.setText("缓存");
		// The list is empty until the fetch finishes, so the click listener below only fires after
		// courseWareList has been set.
		getCouseInfo();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is used directly as the index into courseWareList, which is
				// the same list that backs the adapter.
				CourseWare item = courseWareList.get(position);
				cacheAdapter.appendSelect(item);
				// The label and flag are recomputed after every tap so they match manual
				// selections; for example, tapping all 5 items gives a selected count of 5, which
				// equals the size of 5, and the button switches to "取消全选".
				cacheAdapter.notifyDataSetChanged();
				// 判断全选标识
				if (cacheAdapter.getSelectedCount() == courseWareList.size()) {
					tv_selectall.setText("取消全选");
					isSelectAll = true;
				} else {
					tv_selectall.setText("全选");
					isSelectAll = false;
				}
			}
		});
		/** 设置存储空间显示 */
		SDCardUtil.getInstance(this);
		long available = SDCardUtil.getAvailableBytesForSDCard();
		long total = SDCardUtil.getInstance(this).getTotalBytesForSDCard();
		// Used space is total minus available; for example, a total of 32 GB with 12 GB free shows
		// 20 GB used against a maximum of 32 GB.
		spView.setCurrentCount(total - available);
		spView.setCurrent(total - available);
		spView.setMaxCount(total);
		tv_restore.setText("已占用" + ByteConversionGBMBKB(total - available) + ",剩余"
				+ ByteConversionGBMBKB(available) + "可用");
	}
	/**
	 * 获取课程信息
	 */
	public void getCouseInfo() {
		// The network call runs off the main thread, and its results reach the views only through
		// mHandler.
		new Thread(new Runnable() {
			public void run() {
				String url = "";
				// 组织内课程
				if (course.source.equals("org")) {
					// Courses with the "org" source use an endpoint scoped by the organisation and
					// user ids stored in preferences.
					url = Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", "")
							+ "/users/" + spf.getString("USERID", "") + "/knowledges/" + course.id;
				} else {
					// Other courses use the catalog endpoint, and packageId is added as a query
					// parameter only when it is non-empty.
					if (course.packageId == null || course.packageId.equals("")) {
						url = Urls.BaseApiUrl + "knowledges/" + course.id + "/catalog";
					} else {
						url = Urls.BaseApiUrl + "knowledges/" + course.id + "/catalog?packageId="
								+ course.packageId;
					}
				}
				System.out.println("地址：" + url);
				try {
					// The token and the user and org ids stored in preferences go with the
					// request; a missing key falls back to an empty string.
					String result = HttpUtils
							.getHttpRequestJson3(url, spf.getString("TOKEN", ""),
									spf.getString("USERID", ""), spf.getString("ORGID", ""));
					System.out.println("下载数据：" + result);
					// Only the "online" source is parsed as a "datas" array; every other source,
					// "org" included, goes to the single-object branch below.
					if (course.source.equals("online")) { // 在线课程
						try {
							JSONObject jsonObject = new JSONObject(result);
							// When isCourse is true, "datas" is a flat list of items, and each
							// item gets an empty chapterName.
							if (course.isCourse) {
								JSONArray jsonarray = jsonObject.getJSONArray("datas");
								for (int i = 0; i < jsonarray.length(); i++) {
									CourseWare courseWare = new CourseWare();
									DownloadItem downloadItem = new DownloadItem();
									courseWare.id = jsonarray.getJSONObject(i).getString("id");
									courseWare.sourceId = jsonarray.getJSONObject(i).getString("sourceID");
									courseWare.courseId = course.id;
									courseWare.title = jsonarray.getJSONObject(i).getString("title");
									courseWare.knowledgeType = jsonarray.getJSONObject(i).getString("kngType");
									courseWare.distributeSourceType = jsonarray.getJSONObject(i).getInt("distributeSourceType");
									courseWare.fileType = jsonarray.getJSONObject(i).getString("fileType");
									// The file URL is normalised by formatUrl before it is stored.
									courseWare.knowledgeFileUrl = formatUrl(jsonarray.getJSONObject(i).getString("fileURL"));
									courseWare.status = jsonarray.getJSONObject(i).getString("status");
									courseWare.chapterName = "";
									courseWare.currentSize = 0;
									courseWare.totalSize = 0;
									courseWare.packageId = course.packageId;
									courseWare.masterID = course.masterID;
									courseWare.userStudyPlanID = course.userStudyPlanID;
									// Every parsed item starts with download status STATUS_NONE,
									// downloadstatus 0 and sizes of 0.
									downloadItem.setDownloadStatus(DownloadListManager.STATUS_NONE);
									courseWare.setDownloadItem(downloadItem);
									courseWare.downloadstatus = 0;
									mCourseDatas.add(courseWare);
								}
							} else {
								JSONArray json = jsonObject.getJSONArray("datas");
								// Only the first element of "datas" is read; each of its chapters
								// holds its items under "subKnowledges".
								JSONArray chapters = json.getJSONObject(0).getJSONArray("chapters");
								for (int j = 0; j < chapters.length(); j++) {
									new CourseWare();
									JSONArray arrdate = chapters.getJSONObject(j).getJSONArray(
											"subKnowledges");
									for (int i = 0; i < arrdate.length(); i++) {
										CourseWare courseWare = new CourseWare();
										DownloadItem downloadItem = new DownloadItem();
										courseWare.id = arrdate.getJSONObject(i).getString("id");
										courseWare.sourceId = arrdate.getJSONObject(i).getString("sourceID");
										courseWare.courseId = course.id;
										courseWare.title = arrdate.getJSONObject(i).getString("title");
										courseWare.knowledgeType = arrdate.getJSONObject(i).getString("kngType");
										courseWare.distributeSourceType = arrdate.getJSONObject(i).getInt("distributeSourceType");
										courseWare.fileType = arrdate.getJSONObject(i).getString("fileType");
										courseWare.knowledgeFileUrl = formatUrl(arrdate.getJSONObject(i).getString("fileURL"));
										courseWare.status = arrdate.getJSONObject(i).getString("status");
										courseWare.currentSize = 0;
										courseWare.totalSize = 0;
										courseWare.masterID = course.masterID;
										courseWare.packageId = course.packageId;
										courseWare.userStudyPlanID = course.userStudyPlanID;
										// Each item carries its chapter name, which the scroll
										// listener compares to decide when the section title
										// changes.
										courseWare.chapterName = chapters.getJSONObject(j).getString("chapterName");
										downloadItem.setDownloadStatus(DownloadListManager.STATUS_NONE);
										courseWare.setDownloadItem(downloadItem);
										courseWare.downloadstatus = 0;
										mCourseDatas.add(courseWare);
									}
								}
							}
							// 发送消息
							Message msg = new Message();
							msg.obj = mCourseDatas;
							msg.what = 0;
							// Message 0 carries the list to the main thread; any parse exception
							// posts message 1 instead, which shows a failure toast.
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(1);
						}
					} else {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// Outside "online", an item is built only when isCourse is true;
							// otherwise the empty list is still posted as message 0.
							if (course.isCourse) {
								CourseWare courseWare = new CourseWare();
								DownloadItem downloadItem = new DownloadItem();
								courseWare.id = jsonObject.getString("knowledgeID");
								courseWare.sourceId = jsonObject.getString("sourceID");
								courseWare.courseId = course.id;
								courseWare.title = jsonObject.getString("title");
								courseWare.knowledgeType = jsonObject.getString("kngType");
								courseWare.distributeSourceType = jsonObject.getInt("distributeSourceType");
								courseWare.fileType = jsonObject.getString("fileType");
								
								// 获取课程地址
								JSONArray array = jsonObject.getJSONArray("convertItem");
								if (array != null && array.length() > 0) {
									// The download URL is the last entry's convertedFileUrl, and
									// it is not passed through formatUrl; with an empty array,
									// knowledgeFileUrl keeps its initial value.
									courseWare.knowledgeFileUrl = array.getJSONObject(array.length() - 1).getString("convertedFileUrl");
								}
								Log.e(TAG, "下载地址：" + courseWare.knowledgeFileUrl);
								courseWare.status = jsonObject.getString("status");
								courseWare.chapterName = "";
								courseWare.currentSize = 0;
								courseWare.totalSize = 0;
								courseWare.packageId = course.packageId;
								courseWare.masterID = course.masterID;
								courseWare.userStudyPlanID = course.userStudyPlanID;
								downloadItem.setDownloadStatus(DownloadListManager.STATUS_NONE);
								courseWare.setDownloadItem(downloadItem);
								courseWare.downloadstatus = 0;
								mCourseDatas.add(courseWare);
							}
							// 发送消息
							Message msg = new Message();
							msg.obj = mCourseDatas;
							msg.what = 0;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	/**
	 * 按钮处理
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				DownLoadCacheActivity.this.finish();
				break;
			case R.id.selectall: // 全选
				// When the adapter's getSelect() returns true, the select-all toggle is refused
				// with a toast.
				if (cacheAdapter != null && cacheAdapter.getSelect()) {
					Toast.makeText(getApplicationContext(), "已加入缓存或已下载", Toast.LENGTH_SHORT).show();
				} else {
					if (cacheAdapter != null) {
						// The toggle follows isSelectAll, not the adapter's count, which is why
						// item taps keep that flag in sync.
						if (!isSelectAll) {
							cacheAdapter.selectAll();
							tv_selectall.setText("取消全选");
							isSelectAll = true;
						} else {
							cacheAdapter.unSelectAll();
							tv_selectall.setText("全选");
							isSelectAll = false;
						}
					}
				}
				break;
			case R.id.confirm_cache:
				if (cacheAdapter == null || cacheAdapter.getSelectedCount() == 0) {
					Toast.makeText(getApplicationContext(), "请选择加入缓存的课程", Toast.LENGTH_SHORT).show();
				} else {
					// The selected items are stored under the course id before the course row is
					// written.
					dbHelperDao.saveAllCourseWare(cacheAdapter.getSelectedDatas(), course.id);
					// 保存进数据库
					course.totalCount = cacheAdapter.getSelectedDatas().size();
					course.completeCount = 0;
					course.completesize = 0L;
					List<Course> courselist = dbHelperDao.getAllCourse(); 
					// The course is saved with status 6 when any stored course has status
					// DOWNLOAD_COURSE_ING, and with 4 otherwise; for example, two stored courses
					// with one downloading give a count of 1 and status 6. An empty or null list
					// also gives 4.
					if (courselist != null && courselist.size() >= 1) {
						int count = 0;
						for(Course c:courselist){
							if(c.status == DownLoadStatusContants.DOWNLOAD_COURSE_ING){
								count = count+1;
							}
						}
						if(count>0){  //加入等待队列
							System.out.println("加入等待队列。。。。。");
							dbHelperDao.save(course.id, 6, course.title, course.logoUrl, course.totalCount,
									course.completeCount,course.completesize);
						}else{    //加入下载队列
							System.out.println("加入下载队列。。。。。");
							dbHelperDao.save(course.id, 4, course.title, course.logoUrl, course.totalCount,
									course.completeCount,course.completesize);							
						}
					} else {   
						System.out.println("------加入下载队列。。。。。");
						dbHelperDao.save(course.id, 4, course.title, course.logoUrl, course.totalCount,
								course.completeCount,course.completesize);
					}
					//将课件加入下载并更新数据库
					for (CourseWare courseWare : cacheAdapter.getSelectedDatas()) {
						if (courseWare.knowledgeFileUrl != null) {
							System.out.println("开始下载：" + courseWare.knowledgeFileUrl);
							downLoadManager.addProgramTask(downLoadManager.getDownloadItemByDownloadUrl(courseWare.courseId,courseWare.knowledgeFileUrl), null);
							dbHelperDao.updateCourseWare(courseWare.knowledgeFileUrl, courseWare.getDownloadItem().getDownloadStatus(), courseWare.currentSize, courseWare.totalSize);
						} else {
							Toast.makeText(getApplicationContext(), "下载数据出错", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// The screen closes only after every selected item has been queued.
					DownLoadCacheActivity.this.finish();
				}
				break;
			}
		}
	};
	/**
	 * Created as a field during construction with the no-argument Handler constructor, so it is
	 * bound to the main thread's looper and can touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				courseWareList = (List<CourseWare>) msg.obj;
				cacheAdapter = new DownLoadCacheAdapter(DownLoadCacheActivity.this, courseWareList);
				listview.setAdapter(cacheAdapter);
				// The scroll listener is attached only now because it reads courseWareList.
				listview.setOnScrollListener(mOscrollListen);
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "加载数据失败", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 列表滚动
	 */
	private AbsListView.OnScrollListener mOscrollListen = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// When the first visible item's chapter differs from the next item's, the title is
			// pushed out; otherwise it shows the current chapter, so the header changes at chapter
			// boundaries.
			if (courseWareList.size() > 1) {
				System.out.println(courseWareList.get(firstVisibleItem).chapterName +"0-----1"+ courseWareList.get(firstVisibleItem + 1).chapterName);
				if (!courseWareList.get(firstVisibleItem).chapterName.equals(courseWareList.get(firstVisibleItem + 1).chapterName)) {
					((TitledListView) view).moveTitle();
				} else {
					((TitledListView) view).updateTitle(courseWareList.get(firstVisibleItem).chapterName);
				}
			}
		}
	};
	/**
	 * 格式化文件大小
	 */
	public static String ByteConversionGBMBKB(long KSize) {
		// The largest unit whose integer quotient is at least 1 is chosen; for example, 1536 gives
		// 1536 / 1024 = 1, so the result is "1.50KB", while 500 gives "500Byte".
		int GB = 1024 * 1024 * 1024;// 定义GB的计算常量
		int MB = 1024 * 1024;// 定义MB的计算常量
		int KB = 1024;// 定义KB的计算常量
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		// The int constants are widened to long in the division, so values above 2 GB still
		// compare correctly; for example, 3221225472 gives "3.00GB".
		return KSize / GB >= 1 ? df.format(Math.abs((float) KSize / GB)) + "GB" : KSize / MB >= 1 ? df
				.format(Math.abs((float) KSize / MB)) + "MB" : KSize / KB >= 1 ? df.format(Math
				.abs((float) KSize / KB)) + "KB" : KSize + "Byte";
	}
	
	private String formatSize(long size) {
		// Delegates to the platform Formatter, which formats with this activity's locale.
		return Formatter.formatFileSize(this, size);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The Umeng session and page tracking started here are ended in onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("DownLoadCacheActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DownLoadCacheActivity");
	}
	
	/**
	 * 格式化下载地址
	 * @param fileURL
	 * @return
	 */
	public String formatUrl(String fileURL) {
		// Everything from "_enc" to the end is replaced with ".pdf"; for example, "a/Doc_enc.xyz"
		// becomes "a/Doc.pdf". The match is case-sensitive and runs before lowercasing.
		if (fileURL != null && fileURL.contains("_enc")) {
			fileURL = fileURL.replace(fileURL.substring(fileURL.indexOf("_enc"), fileURL.length()),
					".pdf");
		}
		// 路径部分转小写，查询参数保持原样
		if (fileURL.contains("?")) {
			// For example, "A/B.PDF?Sig=X" becomes "a/b.pdf?Sig=X"; the split uses the first "?".
			fileURL = fileURL.substring(0, fileURL.indexOf("?")).toLowerCase()
					+ fileURL.substring(fileURL.indexOf("?"), fileURL.length());
		} else {
			fileURL = fileURL.toLowerCase();
		}
		System.out.println("处理后下载地址：" + fileURL);
		return fileURL;
	}
}
