/*
 * Shows a list of course downloads, in progress or done, where each row is a SlideView that wraps
 * the item layout. setmDatas attaches to each CourseWare its current download item from
 * DownloadManager. getView then draws the title, size, status text, icon and round progress bar
 * from that item. It also wires the row's tap to pause, resume or prioritise the download, and the
 * delete holder to remove it. The progress bar and size text of the last bound downloading row are
 * kept in fields, so updateDownloadingStatus can refresh them by URL tag without rebinding. Edit
 * mode shows selection markers, backed by a separate selection list.
 */
package com.velrotra.download.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.http.HttpUtils;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.widget.RoundProgressBar;
import com.velrotra.widget.SlideView;
import com.galleren.myvideo.download.DownloadFileUtil;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.DownloadListManager;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：下载中 和下载完成 adapter
 * 
 */
public class DownLoadItemAdappter extends BaseAdapter implements
		SlideView.OnSlideListener {

	private static final String TAG = "SlideAdapter";
	private SlideView mLastSlideViewWithStatusOn;// 侧滑删除变量
	private LayoutInflater mInflater;
	private int pos;
	private int count;
	private static int DELYED = 1000;
	private boolean isEditMode = false;
	private String localPath = "";
	private Map<String, Integer> map = new HashMap<String, Integer>();;
	/**
	 * Progress bar of the most recently bound row whose status was downloading; together with
	 * mDownloadingStatusTextView it is the only target of updateDownloadingStatus.
	 */
	private RoundProgressBar mDownloadingProgressBar;

	private TextView mDownloadingStatusTextView;
	private Context mContext;
	private Intent intent;
	private List<CourseWare> mDatas;
	/**
	 * Rows picked in edit mode; getView marks a row's selectImg selected when its CourseWare is in
	 * this list.
	 */
	private List<CourseWare> mSelectedDatas;
	private DBHelperDao dbHelperDao;
	private HttpUtils http;
	private int threadid;
	private int max;
	private SharedPreferencesUtil spf;
	/**
	 * Shared across getView calls and reassigned on each bind, so it only refers to the row
	 * currently being bound.
	 */
	private ViewHolder holder;
	private boolean isAllPause=false;

	/**
	 * The selection list starts empty, and setmDatas runs straight away so every item has its
	 * download item attached before the first getView.
	 */
	public DownLoadItemAdappter(Context mContext, List<CourseWare> downItemList) {
		this.mContext = mContext;
		mDatas = downItemList;
		dbHelperDao=new DBHelperDaoImp(mContext);
		mSelectedDatas = new ArrayList<CourseWare>();
		setmDatas(mDatas);
	}

	public List<CourseWare> getmDatas() {
		return mDatas;
	}

	/**
	 * A null list is ignored and the old data stays; otherwise each CourseWare gets a fresh
	 * download item, looked up by course id and file URL, before the list is redrawn.
	 */
	public void setmDatas(List<CourseWare> mDatas) {
		if (mDatas != null) {
			this.mDatas = mDatas;
			for (CourseWare courseWare : mDatas) {
				//按课件ID和url获取下载项
				courseWare.setDownloadItem(DownloadManager.getInstance(mContext).getDownloadItemByDownloadUrl(courseWare.courseId,courseWare.knowledgeFileUrl));
			}
			notifyDataSetChanged();
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		spf=new SharedPreferencesUtil(mContext);
		SlideView slideView = (SlideView) convertView;
		final CourseWare item = mDatas.get(position);
		// A null convertView means no recycled row exists, so a new SlideView is built and its
		// ViewHolder is stored as its tag for later reuse.
		if (slideView == null) {
			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_second_download_item, null);
			slideView = new SlideView(mContext);
			slideView.setContentView(itemView);
			holder = new ViewHolder(slideView);
			slideView.setOnSlideListener(this);
			
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		
		holder.itemTitle.setText(mDatas.get(position).title);
		// For .m3u8 files the downloaded size is shown as a percentage, so a finished item shows
		// 100% and any other shows the raw value, e.g. 37 becomes "37%".
		if (item.knowledgeFileUrl.endsWith(".m3u8")) {
			holder.itemSize.setVisibility(View.VISIBLE);
			// m3u8 的已下载量按百分比计
			if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
				holder.itemSize.setText("100%");
				} else {
					holder.itemSize.setText(item.getDownloadItem().getDownloadedSize()
							+ "%");
				}
		} else {
			// For other files a zero size hides the text; otherwise the bytes are formatted, e.g.
			// 1536 becomes "1.50KB".
			if(item.getDownloadItem().getDownloadedSize()==0){
				holder.itemSize.setVisibility(View.GONE);
			}else{
				holder.itemSize.setVisibility(View.VISIBLE);
				holder.itemSize.setText(ByteConversionGBMBKB(item
						.getDownloadItem().getDownloadedSize()));
			}
		}
			// Both views are made visible first because a recycled row may have been hidden by an
			// earlier finished item.
			holder.downloadingImage.setVisibility(View.VISIBLE);
			holder.rProgressBar.setVisibility(View.VISIBLE);
			if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
                holder.itemStatus.setText("下载完成");
				holder.downloadingImage.setVisibility(View.GONE);
				holder.rProgressBar.setVisibility(View.GONE);
				holder.itemStatus.setTextColor(Color.parseColor("#b0b0b0"));
			} else if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_DOWNLOADING) {
				holder.itemStatus.setText("下载中");
				holder.downloadingImage.setImageResource(R.drawable.btn_cache_2);
				// Remembering this row's views lets later progress callbacks update it directly;
				// the tags set below let updateDownloadingStatus confirm the view still shows the
				// same URL.
				mDownloadingProgressBar = holder.rProgressBar;
				mDownloadingStatusTextView = holder.itemSize;
				holder.itemStatus.setTextColor(Color.parseColor("#b0b0b0"));
			} else if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_PAUSE) {
				holder.itemStatus.setText("暂停中");
				holder.downloadingImage.setImageResource(R.drawable.btn_stop_2);
				holder.itemStatus.setTextColor(Color.parseColor("#b0b0b0"));
			} else if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_FAIL) {
				holder.itemStatus.setText("下载失败");
                holder.itemStatus.setTextColor(Color.RED);
                holder.downloadingImage.setImageResource(R.drawable.btn_stop_2);
			} else if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_WAIT) {
                holder.itemStatus.setText("等待中");
                holder.downloadingImage.setImageResource(R.drawable.btn_wait_2);
                holder.itemStatus.setTextColor(Color.parseColor("#b0b0b0"));
            }
			updateDownloadProgressBar(holder.rProgressBar, item.getDownloadItem().getDownloadedSize(),item.getDownloadItem().getTotalSize());
			// The URL tags are checked in updateDownloadingStatus, so a recycled view now showing
			// another item ignores stale progress.
			holder.rProgressBar.setTag(item.knowledgeFileUrl);
			holder.itemSize.setTag(item.knowledgeFileUrl);
			map.put(item.knowledgeFileUrl, position);
			// The listener is set again on every bind so it captures the current item rather than
			// the one the recycled view showed before.
			holder.downloadRelative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A finished item does nothing here, but the event is still posted and the
					// list still refreshed below.
					if(item.getDownloadItem().getDownloadStatus()!=DownloadListManager.STATUS_FINISH){
						 if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_DOWNLOADING) {//当前下载的item在下载状态
							DownloadManager.getInstance(mContext).pauseProgramTask(item.getDownloadItem().getDownloadUrl());
							dbHelperDao.updateCourseWare(item.knowledgeFileUrl,item.getDownloadItem().getDownloadStatus(),item.getDownloadItem().getDownloadedSize(),item.getDownloadItem().getTotalSize());
						} else if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_WAIT) {//当前下载的item在等待状态
							// Choosing a waiting item pauses whatever is downloading, puts this
							// URL at the top, and marks it downloading locally so the stored
							// status and the redraw reflect it at once.
							DownloadManager.getInstance(mContext).pauseCurrentDownloadingItemTask();
							DownloadManager.getInstance(mContext).startProgramTaskTop(item.getDownloadItem().getDownloadUrl());			
							item.getDownloadItem().setDownloadStatus(DownloadListManager.STATUS_DOWNLOADING);	
							dbHelperDao.updateCourseWare(item.knowledgeFileUrl,item.getDownloadItem().getDownloadStatus(),item.getDownloadItem().getDownloadedSize(),item.getDownloadItem().getTotalSize());
						}else if (item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_PAUSE) {
							DownloadManager.getInstance(mContext).startProgramTask(item.getDownloadItem().getDownloadUrl());
							dbHelperDao.updateCourseWare(item.knowledgeFileUrl,item.getDownloadItem().getDownloadStatus(),item.getDownloadItem().getDownloadedSize(),item.getDownloadItem().getTotalSize());	
						}else{
							DownloadManager.getInstance(mContext).startProgramTask(item.getDownloadItem().getDownloadUrl());
							dbHelperDao.updateCourseWare(item.knowledgeFileUrl,item.getDownloadItem().getDownloadStatus(),item.getDownloadItem().getDownloadedSize(),item.getDownloadItem().getTotalSize());	
						}
					}
				
					// Posts the plain string "download_status" on the default EventBus so
					// subscribers for String events can react to the change.
					EventBus.getDefault().post("download_status");
					notifyDataSetChanged();
				}
			});
			holder.selectImg.setSelected(mSelectedDatas.contains(item));
			// In edit mode the row's SlideView is saved on the item and shrunk, so no row is left
			// slid open while selecting.
			if (isEditMode) {
				holder.selectImg.setVisibility(View.VISIBLE);
				item.slideView = slideView;
				item.slideView.shrink();
			} else {
				holder.selectImg.setVisibility(View.GONE);
			}
			// Deletion runs in order: the manager task, the database record, the file on disk
			// found by a fresh lookup by course id and URL, and then the in-memory row.
			holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//删除课件
					DownloadManager.getInstance(mContext).deleteOneProgramTasks(item.knowledgeFileUrl);
					//删除数据库记录
					dbHelperDao.deleteCourseWare(item.knowledgeFileUrl);
					//删除文件
					DownloadFileUtil.deleteDownloadFile(DownloadManager.getInstance(mContext).getDownloadItemByDownloadUrl(item.courseId,item.knowledgeFileUrl));
					mDatas.remove(item);
					notifyDataSetChanged();
				}
			});
			
		return slideView;
	}
	/**
	 * Scans all rows, so if several are downloading the URL of the last one wins; returns "" when
	 * none is.
	 */
	public String getUrlByDownLoadStatus(){
		String url="";
		for (CourseWare item : mDatas) {
			if(item.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_DOWNLOADING){
				url=item.getDownloadItem().getDownloadUrl();
			}
		}
		return url;
	}
	@Override
	public void onSlide(View view, int status) {
	}

	/**
	 * Finds the child views through the SlideView, which holds the inflated item layout as its
	 * content.
	 */
	private static class ViewHolder {
		public TextView itemTitle;
		public TextView itemStatus;
		public TextView itemSize;
		public RoundProgressBar rProgressBar;
		public ViewGroup deleteHolder;
		public ImageView selectImg;
		public ImageView downloadingImage;
		public RelativeLayout downloadRelative;
		public int id;
		public TextView itemremainsize;
		public TextView zhuanyi;

		ViewHolder(View view) {
			selectImg = (ImageView) view.findViewById(R.id.select_image);
			downloadingImage = (ImageView) view.findViewById(R.id.download_image_loading);
			downloadRelative = (RelativeLayout) view.findViewById(R.id.download_rel);			
			itemTitle = ((TextView) view.findViewById(R.id.course_item_title));
			itemStatus = ((TextView) view.findViewById(R.id.course_down_status));
			itemSize = ((TextView) view.findViewById(R.id.course_item_size));
			rProgressBar = (RoundProgressBar) view
					.findViewById(R.id.roundProgressBar2);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}

	/**
	 * Takes a byte count and picks the largest unit that fits using integer division, then formats
	 * with two decimals.
	 */
	public static String ByteConversionGBMBKB(long KSize) {
		int GB = 1024 * 1024 * 1024;// 定义GB的计算常量
		  int MB = 1024 * 1024;// 定义MB的计算常量
		  int KB = 1024;// 定义KB的计算常量
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		String resultSize = "";
		  // 3221225472 bytes divided by GB gives 3, so this branch prints "3.00GB".
		  if (KSize/GB >= 1) {
		   // 如果当前Byte的值大于等于1GB
		   resultSize = df.format(Math.abs((float)KSize/ GB)) + "GB";
		  } else if (KSize/MB >= 1) {
		   // 如果当前Byte的值大于等于1MB
		   resultSize = df.format(Math.abs((float)KSize/ MB)) + "MB";
		  } else if (KSize/KB >= 1) {
		   // 如果当前Byte的值大于等于1KB
		   resultSize = df.format(Math.abs((float)KSize/ KB)) + "KB";
		  } else {
		   // Below 1024 the raw count is printed, e.g. 500 gives "500Byte".
		   resultSize = KSize + "Byte";
		  }
		  return resultSize;
	}

	public void enableEditMode() {
		isEditMode = true;
	}

	/**
	 * Clears the selection as well, but without calling notifyDataSetChanged.
	 */
	public void disableEditMode() {
		isEditMode = false;
		mSelectedDatas.clear();
	}

	public boolean getEditMode() {
		return isEditMode;
	}

	public List<CourseWare> getSelectedDatas() {
		return mSelectedDatas;
	}

	public int getSelectedCount() {
		return mSelectedDatas.size();
	}

	/**
	 * Works as a toggle that compares only list sizes: if the counts differ every row is selected,
	 * otherwise the selection is emptied.
	 */
	public void selectAll() {
		if (mSelectedDatas.size() != mDatas.size()) {
			mSelectedDatas.clear();
			mSelectedDatas.addAll(mDatas);
		} else {
			mSelectedDatas.clear();
		}
		notifyDataSetChanged();
	}

	public void cleanSelectedData() {
		if (mSelectedDatas != null) {
			mSelectedDatas.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Toggles membership of the item, so tapping the same row twice leaves it unselected.
	 */
	public void appendSelect(CourseWare item) {
		if (mSelectedDatas.contains(item)) {
			mSelectedDatas.remove(item);
		} else {
			mSelectedDatas.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mDatas.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
   /**
    * Counts paused and finished rows; the result is true only when together they make up every
    * row, which also holds for an empty list (0 == 0).
    */
   public boolean getCourseStatus(){
   	int count=0;
   	int comCount=0;
   	for (CourseWare course : mDatas) {  
   		if (course.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_PAUSE) {
   			count+=1;
		}
   		if (course.getDownloadItem().getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
   			comCount+=1;
		}
	}
   	if((count+comCount)==mDatas.size()){
   		isAllPause=true;
   	}else{
   		isAllPause=false;
   	}
   	System.out.println("全部暂停"+isAllPause);
   	// Reloads every row's download item from DownloadManager, so the list redraws with current
   	// statuses after the check.
   	setmDatas(mDatas);
   	notifyDataSetChanged();
   	return isAllPause;
   }
	//-----------------------------------------------下载进度条---------------------------

	public void updateDownloadingStatus(String url, long downloadedSize, long totalSize) {
		// Called with progress for one URL; it touches only the remembered downloading row, and
		// only when that row's tags still match the URL.
		Log.i("TAG", "--url--downloadedSize--:  "+url+"--"+downloadedSize);
		// Both views must have been bound by a downloading row and the URL must be non-empty,
		// otherwise the update is dropped.
		if (mDownloadingProgressBar != null && mDownloadingStatusTextView != null && !TextUtils.isEmpty(url)) {
			if (url.equals(mDownloadingProgressBar.getTag())) {
				updateDownloadProgressBar(mDownloadingProgressBar, downloadedSize, totalSize);
			}
			if (url.equals(mDownloadingStatusTextView.getTag())) {
				updateDownloadedSize(mDownloadingStatusTextView, downloadedSize, totalSize,url);
			}
		}
	}

	/**
	 * Mirrors getView's size text: zero hides it, .m3u8 URLs show the value as a percent, and
	 * others show formatted bytes.
	 */
	private void updateDownloadedSize(TextView text, long downloadedSize, long totalSize,String url) {
		if (text != null) {
			if (downloadedSize != 0) {
				Log.e("downloadedSize:", downloadedSize+"-----总大小："+totalSize);
				text.setVisibility(View.VISIBLE);
				if (url.endsWith(".m3u8")) {
					text.setText(downloadedSize + "%");
				} else {
					text.setText(ByteConversionGBMBKB(downloadedSize));
				}
			} else {
				text.setVisibility(View.GONE);
			}
		}
	}

	private void updateDownloadProgressBar(RoundProgressBar progressBar,long downloadedSize, long totalSize) {
		int progress = calculateDownloadPercent(downloadedSize, totalSize);
		progressBar.setProgress(progress);
	}

	/**
	 * A zero on either side gives 0, which also avoids dividing by zero; e.g. 50 of 200 gives
	 * (int)(100 * 50.1 / 200) = (int)25.05 = 25.
	 */
	private int calculateDownloadPercent(long downloadedSize, long totalSize) {
		if (downloadedSize != 0 && totalSize != 0)
			return (int) (100 * ((downloadedSize + 0.1) / totalSize));
		else
			return 0;
	}
}
