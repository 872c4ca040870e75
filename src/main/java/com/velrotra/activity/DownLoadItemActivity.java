/*
 * Lists the downloaded course items passed in the launching intent and lets the user open finished
 * ones in a video player, image viewer or PDF reader, pause or start every unfinished download,
 * and delete selected items. downItemList is the one list shared with the adapter: download
 * callbacks from the base class (updateProgress, onError, onFinish) and the EventBus
 * "download_status" event refresh the rows and the bottom button from it. Deletion runs on a
 * worker thread, and the handler then edits the list and dialog on the main thread. isflag decides
 * whether the bottom button pauses or starts everything, and the storage bar is recomputed in
 * onCreate and on each finished download.
 */
package com.velrotra.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.download.VideoDownloadManager;
import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.download.adapter.DownLoadItemAdappter;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.pdf.PDFReaderActivity;
import com.velrotra.play.PlayVideoActivity;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.widget.ListViewCompat;
import com.velrotra.widget.SpringProgressView;
import com.galleren.myvideo.download.DownloadFileUtil;
import com.galleren.myvideo.download.DownloadListManager;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.downloadmodule.DownloadBaseActivity;
import com.galleren.myvideo.util.FileEnDecryptManager;
import com.galleren.myvideo.util.SDCardUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class DownLoadItemActivity extends DownloadBaseActivity{

	@Override
	public void onClick(View v) {
		
	}

	private ListViewCompat listView;
	/**
	 * Deserialized from the "courselist" extra and handed to the adapter as its data, so removing
	 * or clearing entries here changes the rows once notifyDataSetChanged runs.
	 */
	private List<CourseWare> downItemList;
	private static final int MSG_DELETE_ALL = 1;
	private static final int MSG_DELETE_OTHER = 2;
	private static final int UPDATE = 4;
	private static final int FINISH = 5;
	private DownLoadItemAdappter downLoadItemAdapter;
	private TextView tv_edit;
	private TextView tv_selectall;
	private TextView tv_delete;
	private LinearLayout ll_bottom,ll_bottom2;
	private DBHelperDao dbHelperDao;
	private ProgressDialog mProgressDialog;
	private SharedPreferencesUtil spf;
	public String source;
	public static final int TYPE_AUDIO = 1;
	private int mType = TYPE_AUDIO;
	private int id;
	private StudyTimeModule module;
	private String filePath;
	private SpringProgressView spView;
	private TextView tv_bottom;
	private TextView tv_restore,tv_itemTitle;
	/**
	 * True means the bottom button reads "全部开始", so the next tap starts downloads; false means the
	 * next tap pauses them. It is set from adapter.getCourseStatus() in onCreate and on the
	 * "download_status" event, and stopAll and startDownLoad flip it.
	 */
	private boolean isflag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlinedownload_item);
		spf = new SharedPreferencesUtil(this);
		module = new StudyTimeModule();
		EventBus.getDefault().register(this);
		listView = (ListViewCompat) findViewById(R.id.downItemList);
		tv_restore = (TextView) findViewById(R.id.store);
		tv_itemTitle = (TextView) findViewById(R.id.downItemTitle);
		tv_bottom = (TextView) findViewById(R.id.allstart);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		ll_bottom2 = (LinearLayout) findViewById(R.id.ll_bottom2);
		dbHelperDao = new DBHelperDaoImp(this);
		downItemList = (List<CourseWare>) getIntent().getSerializableExtra("courselist");
		downLoadItemAdapter = new DownLoadItemAdappter(this, downItemList);
		listView.setAdapter(downLoadItemAdapter);
		// The adapter's course status picks the first label and isflag, by the same rule as
		// onEventMainThread.
		if(downLoadItemAdapter.getCourseStatus()){
			isflag = true;
			tv_bottom.setText("全部开始");
			downLoadItemAdapter.notifyDataSetChanged();
		}else{
			isflag = false;
			tv_bottom.setText("全部暂停");
			downLoadItemAdapter.notifyDataSetChanged();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在删除下载数据...");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes downItemList directly because the adapter was built from this
				// same list.
				CourseWare item = downItemList.get(position);
				// In edit mode a tap goes to the adapter's selection and nothing is opened.
				if (downLoadItemAdapter.getEditMode()) {
					downLoadItemAdapter.appendSelect(item);
				} else {
						// 15：下载完成
						if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
							// distributeSourceType 1 is recorded as "online" and any other value
							// as "org"; the value travels to the viewer inside module.
							if(item.distributeSourceType == 1){
								source = "online";
							}else{
								source = "org";
							}
							// module is one instance kept for the activity's life, so each tap
							// overwrites the fields set here, and actualStudyHours keeps whatever
							// value it already holds.
							module.source = source;
							module.kngid = item.id;
							module.mastid = item.masterID;
							module.packageID = item.packageId;
							module.userStudyPlanID = item.userStudyPlanID;
							String fileName = DownloadFileUtil
									.getDownloadFileNameByUrl(item.knowledgeFileUrl);
							FileEnDecryptManager.getInstance().Initdecrypt(DownloadFileUtil.getDownloadPath() + fileName);
							// For source type 0 the path is the local file of the cyberplayer
							// VideoDownloadManager item for this URL; otherwise it is the download
							// directory plus the file name taken from the URL.
							if((item.distributeSourceType == 0)){
								filePath = VideoDownloadManager.getInstance(getApplicationContext(),"User")
										.getDownloadableVideoItemByUrl(item.knowledgeFileUrl).getLocalAbsolutePath();
								Log.e(Tag, "本地播放路径：" + filePath);
							}else{
								filePath = DownloadFileUtil.getDownloadPath() + fileName;
							}
							File file = new File(filePath);
							if (file.exists()) {
								Log.e("本地播放地址：", filePath);
								// Video and audio open PlayVideoActivity, "doc" items of type
								// "image" open ImageLoadActivity, and every other finished file
								// goes to openPDFReader.
								if (item.fileType.equals("video") || item.fileType.equals("audio")) {
									Intent intent = new Intent(DownLoadItemActivity.this,PlayVideoActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("cousename", item.title);
									bundle.putString("url", filePath);
									bundle.putString("id", item.id);
									// The saved playback position is read from preferences under
									// the item id and defaults to 0.
									bundle.putLong("current", spf.getLong(item.id, 0));
									bundle.putInt("actualStudyHours",module.actualStudyHours);
									bundle.putSerializable("module", module);
									bundle.putBoolean("islocal", true);
									intent.putExtras(bundle);
									startActivity(intent);
								} else if (item.knowledgeType.equals("doc")
										&& item.fileType.equals("image")) {
									Intent intent = new Intent(DownLoadItemActivity.this,ImageLoadActivity.class);
									Bundle mBundle = new Bundle();
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mBundle.putString("url", "file://" + filePath);
									mBundle.putString("id", module.kngid);
									mBundle.putLong("current", spf.getLong(module.kngid, 0));
									mBundle.putInt("actualStudyHours", module.actualStudyHours);
									mBundle.putString("cousename",item.title);
									mBundle.putSerializable("module", module);
									mBundle.putBoolean("islocal", true);
									intent.putExtras(mBundle);
									startActivity(intent);
								} else {
									Log.e("文档地址：", filePath);
									openPDFReader(filePath, item.title,item.knowledgeFileUrl,module);
								}
							} else {
								Toast.makeText(getApplicationContext(),"播放文件不存在", Toast.LENGTH_LONG).show();
							}
						} else{
							// Tapping an unfinished item opens nothing and only prints to the
							// console.
							System.out.println("点我啊，点我啊");
						}
				}
			}
		});
		tv_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With isflag false the tap pauses everything and the label switches to "全部开始";
				// with isflag true it starts downloads and shows "全部暂停".
				if(!isflag){
					tv_bottom.setText("全部开始");
					stopAll();
				}else{
					tv_bottom.setText("全部暂停");
					startDownLoad();
				}
			}
		});
		tv_edit = (TextView) findViewById(R.id.edit);
		tv_selectall = (TextView) findViewById(R.id.selectall);
		tv_selectall.setOnClickListener(mClickListener);
		tv_delete = (TextView) findViewById(R.id.delete);
		tv_delete.setOnClickListener(mClickListener);
		tv_edit.setOnClickListener(mClickListener);
		
		spView = (SpringProgressView) findViewById(R.id.progress);
		
		tv_itemTitle.setText(getIntent().getStringExtra("title"));
		SDCardUtil.getInstance(this);
		long available = SDCardUtil.getAvailableBytesForSDCard();
		long total = SDCardUtil.getInstance(this).getTotalBytesForSDCard();
		spView.setCurrentCount(total-available);
		spView.setCurrent(total-available);
		spView.setMaxCount(total);
		tv_restore.setText("已占用"+ByteConversionGBMBKB(total-available)+",剩余"+ByteConversionGBMBKB(available)+"可用");
	}
	/**
	 * Pauses all tasks through DownloadManager, then writes every item to the database: unfinished
	 * items are set to STATUS_PAUSE first, and finished items keep their status. It flips isflag
	 * so the next tap starts downloads.
	 */
	public void stopAll() {
		DownloadManager.getInstance(this).pauseAllProgramTask();
		// 暂停所有下载任务后，修改本地数据库中下载状态为暂停下载
		for (CourseWare courseWare : downItemList) {
			// 如果下载没有成功，更新下载状态为暂停下载
			if (courseWare.getDownloadItem().getDownloadStatus() != DownloadListManager.STATUS_FINISH) {
				courseWare.getDownloadItem().setDownloadStatus(DownloadListManager.STATUS_PAUSE);
				dbHelperDao.updateCourseWare(courseWare.knowledgeFileUrl,courseWare.getDownloadItem().getDownloadStatus(),
						courseWare.currentSize,courseWare.totalSize);
				// The continue skips the write below, so each item is written exactly once.
				continue;
			}
			dbHelperDao.updateCourseWare(courseWare.knowledgeFileUrl,courseWare.getDownloadItem().getDownloadStatus(),
					courseWare.currentSize,courseWare.totalSize);
		}
		downLoadItemAdapter.notifyDataSetChanged();
		isflag = !isflag;
	}
	/**
	 * Only the first unfinished item that already has downloaded bytes is started and set to
	 * STATUS_DOWNLOADING, and every other unfinished item becomes STATUS_WAIT. For example
	 * [finished, 0 B, 300 B, 500 B] gives finished, WAIT, DOWNLOADING, WAIT. If no unfinished item
	 * has partial data, none is started and all of them become WAIT.
	 */
	public void startDownLoad(){
		boolean ifstart = false;
		// 开始下载所有任务后，修改本地数据库中的下载状态
		for (CourseWare courseWare : downItemList) {
			// 如果下载没有成功，第一个已下载过部分的任务开始下载，其余任务改为准备下载
			if (courseWare.getDownloadItem().getDownloadStatus() != DownloadListManager.STATUS_FINISH) {
				if(courseWare.getDownloadItem().getDownloadedSize()>0 && (!(ifstart))){
					courseWare.getDownloadItem().setDownloadStatus(DownloadListManager.STATUS_DOWNLOADING);
					DownloadManager.getInstance(this).startProgramTask(courseWare.knowledgeFileUrl);
					dbHelperDao.updateCourseWare(courseWare.knowledgeFileUrl,courseWare.getDownloadItem().getDownloadStatus(),
							courseWare.currentSize,courseWare.totalSize);
					ifstart = true;
				}else{
					courseWare.getDownloadItem().setDownloadStatus(DownloadListManager.STATUS_WAIT);
					dbHelperDao.updateCourseWare(courseWare.knowledgeFileUrl,courseWare.getDownloadItem().getDownloadStatus(),
							courseWare.currentSize,courseWare.totalSize);
					continue;
				}
				continue;
			}
		}
		downLoadItemAdapter.notifyDataSetChanged();
		isflag = !isflag;
	}
	/**
	 * Registered in onCreate on the select-all, delete and edit views; one switch on the view id
	 * handles all of them.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.selectall:
				downLoadItemAdapter.selectAll();
				// The label is chosen by comparing the adapter's selected count, read after the
				// first selectAll call, with the list size.
				if (downLoadItemAdapter.getSelectedCount() == downItemList.size()) {
					downLoadItemAdapter.selectAll();
					tv_selectall.setText("取消全选");
				} else {
					downLoadItemAdapter.selectAll();
					tv_selectall.setText("全选");
				}
				downLoadItemAdapter.selectAll();
				break;
			case R.id.edit:
				// Entering edit mode shows ll_bottom, hides ll_bottom2 and sets the label to "取消";
				// leaving it reverses all three.
				if (downLoadItemAdapter.getEditMode()) {
					downLoadItemAdapter.disableEditMode();
					ll_bottom.setVisibility(View.GONE);
					ll_bottom2.setVisibility(View.VISIBLE);
					tv_edit.setText("编辑");
					downLoadItemAdapter.notifyDataSetChanged();
				} else {
					downLoadItemAdapter.enableEditMode();
					ll_bottom.setVisibility(View.VISIBLE);
					ll_bottom2.setVisibility(View.GONE);
					tv_edit.setText("取消");
					downLoadItemAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.delete:
				if (downLoadItemAdapter.getSelectedCount() == 0) {
					Toast.makeText(DownLoadItemActivity.this, "请选择删除的视频",Toast.LENGTH_SHORT).show();
				} else {
					mProgressDialog.show();
					// The deletes and file removal run off the main thread, and results come back
					// through the handler so the list, adapter and dialog are only touched on the
					// main thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// When every row is selected, the list is non-empty here because the
							// count was nonzero, so get(0) supplies the course id for
							// deleteAllCourseWare. One MSG_DELETE_ALL then closes the screen.
							if (downLoadItemAdapter.getSelectedCount() == downItemList.size()) {
								dbHelperDao.deleteAllCourseWare(downItemList.get(0).courseId);
								for (CourseWare c : downLoadItemAdapter.getSelectedDatas()) {
									// For each item the task is paused before it is deleted, then
									// its database row and the file found through its
									// DownloadListManager item are removed.
									DownloadManager.getInstance(getApplicationContext()).pauseProgramTask(c.knowledgeFileUrl);
									DownloadManager.getInstance(getApplicationContext()).deleteOneProgramTasks(c.knowledgeFileUrl);
									dbHelperDao.deleteCourseWare(c.knowledgeFileUrl);
									DownloadFileUtil.deleteDownloadFile(DownloadListManager.getInstance(getApplicationContext())
													.getDownloadItemByDownloadUrl(c.knowledgeFileUrl));
								}
								Message msg = new Message();
								msg.what = MSG_DELETE_ALL;
								handler.sendMessage(msg);
							}else{
								for (CourseWare c : downLoadItemAdapter.getSelectedDatas()) {
									DownloadManager.getInstance(getApplicationContext()).pauseProgramTask(c.knowledgeFileUrl);
									DownloadManager.getInstance(DownLoadItemActivity.this).deleteOneProgramTasks(c.knowledgeFileUrl);
									dbHelperDao.deleteCourseWare(c.knowledgeFileUrl);
									DownloadFileUtil.deleteDownloadFile(DownloadListManager.getInstance(getApplicationContext())
													.getDownloadItemByDownloadUrl(c.knowledgeFileUrl));
									// One MSG_DELETE_OTHER is posted per removed item, and the
									// main thread removes it from the shared list.
									Message msg = new Message();
									msg.what = MSG_DELETE_OTHER;
									msg.obj = c;
									handler.sendMessage(msg);
								}
							}
						}
					}).start();
				}
				break;
			case R.id.ll_bottom2:
				Toast.makeText(DownLoadItemActivity.this, "功能为开放，敬请期待！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};


	
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DELETE_ALL:
				// After a full delete the list is emptied, RESULT_OK is set and the activity
				// finishes.
				mProgressDialog.dismiss();
				downItemList.clear();
				downLoadItemAdapter.notifyDataSetChanged();
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_DELETE_OTHER:
				downItemList.remove(msg.obj);
				// Every MSG_DELETE_OTHER dismisses the dialog, so it closes as soon as the first
				// removed item is processed.
				mProgressDialog.dismiss();
				downLoadItemAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	/**
	 * Checks again that the file exists. The ACTION_VIEW intent carries the file URI, but setClass
	 * makes PDFReaderActivity the explicit target; a missing file only shows a toast.
	 */
	public void openPDFReader(String pdfUri, String title,String url,StudyTimeModule module) {
			File file = new File(pdfUri);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
				Bundle bundle = new Bundle();
				bundle.putSerializable("module", module);
				bundle.putString("title", title);
				bundle.putString("url", pdfUri);
				bundle.putInt("actualStudyHours",module.actualStudyHours);
				bundle.putBoolean("islocal", true);
				intent.putExtras(bundle);
				intent.setClass(this, PDFReaderActivity.class);
				startActivity(intent);
		} else {
			Toast.makeText(DownLoadItemActivity.this, "类型不支持", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onDestroy() {
		// Clears the decryption state set up by the item-click handler and ends the EventBus
		// registration made in onCreate, so events stop reaching this activity.
		FileEnDecryptManager.getInstance().clear();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onRefrshAdapterUI() {
		// Hands the same shared list back to the adapter before redrawing.
		downLoadItemAdapter.setmDatas(downItemList);
		downLoadItemAdapter.notifyDataSetChanged();
	}

	public void onBackPressed(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking, paired with the calls in onPause.
		MobclickAgent.onResume(this); 
		MobclickAgent.onPageStart("DownLoadItemActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DownLoadItemActivity");
	}

	@Override
	public void updateProgress(String url, long downloadedSize, long totalSize) {
		// Progress is matched to a row by download URL inside the adapter.
		downLoadItemAdapter.updateDownloadingStatus(url, downloadedSize, totalSize);
	}

	@Override
	public void onError(String url, String error) {
		// Every item whose URL matches is marked failed. The database receives the numeric
		// downloadstatus field, not the download item's status constant.
		for(CourseWare c : downItemList){
			if(url.equals(c.knowledgeFileUrl)){
				// 14：下载失败
				c.downloadstatus = 14;
				c.getDownloadItem().setDownloadStatus(DownloadListManager.STATUS_FAIL);
				dbHelperDao.updateCourseWare(url, c.downloadstatus, c.currentSize, c.totalSize);
				downLoadItemAdapter.notifyDataSetChanged();
				onRefrshAdapterUI();
			}
		}
	}

	@Override
	public void onFinish(String url) {
		// Refreshes the rows and recomputes used and free storage exactly as onCreate does, since
		// a finished file changes both.
		onRefrshAdapterUI();
		SDCardUtil.getInstance(this);
		long available = SDCardUtil.getAvailableBytesForSDCard();
		long total = SDCardUtil.getInstance(this).getTotalBytesForSDCard();
		spView.setCurrentCount(total-available);
		spView.setCurrent(total-available);
		spView.setMaxCount(total);
		tv_restore.setText("已占用"+ByteConversionGBMBKB(total-available)+",剩余"+ByteConversionGBMBKB(available)+"可用");
	}
	/**
	 * Treats the argument as a byte count and uses the largest unit whose whole quotient is at
	 * least 1, with two decimals: 1536 gives "1.50KB", 3221225472 gives "3.00GB", 500 gives
	 * "500Byte". DecimalFormat follows the default locale, so the decimal separator can differ.
	 */
	public static String ByteConversionGBMBKB(long KSize){  
        int GB = 1024 * 1024 * 1024;//定义GB的计算常量  
        int MB = 1024 * 1024;//定义MB的计算常量  
        int KB = 1024;//定义KB的计算常量  
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数  
        if(KSize / GB>=1){  
            return df.format(Math.abs((float)KSize/(float)GB)) + "GB";
        }else if(KSize / MB>= 1){
            return df.format(Math.abs((float)KSize/(float)MB)) + "MB";
        }else if(KSize / KB>=1){
            return df.format(Math.abs((float)KSize/(float)KB)) + "KB";
        }else{
        	return KSize + "Byte";//显示字节数并加单位  
        }  
	}
	
	/**
	 * EventBus calls this on the main thread. "download_status" resets the button label and isflag
	 * from the adapter.
	 */
	public void onEventMainThread(String eventMsg) {
		if("download_status".equals(eventMsg)){
			if(downLoadItemAdapter.getCourseStatus()){
				isflag = true;
				tv_bottom.setText("全部开始");
				downLoadItemAdapter.notifyDataSetChanged();
			}else{
				isflag = false;
				tv_bottom.setText("全部暂停");
				downLoadItemAdapter.notifyDataSetChanged();
			}
		}
	}
}
