/*
 * Lists offline-downloaded courses, each row wrapped in a SlideView whose open state is tracked so
 * only one row stays slid open. Rows show the title, a status text mapped from the status code,
 * and completed/total counts. The delete view first removes each courseware's download task and
 * file through the download manager. It then removes the courseware and course records through
 * DBHelperDao, and finally the row. updateDates swaps in a new list.
 */
package com.velrotra.download.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.download.entity.Course;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.download.util.DownLoadStatusContants;
import com.velrotra.widget.SlideView;
import com.galleren.myvideo.download.DownloadFileUtil;
import com.galleren.myvideo.download.DownloadManager;

import java.util.List;

/**
 * 描述：离线下载的课程列表。每行显示课程状态和完成数，左滑可删除整个课程（任务、文件和记录）。
 */
public class DownLoadAdappter extends BaseAdapter implements SlideView.OnSlideListener {

	private final Context mContext;
	private List<Course> mDatas;
	private final DBHelperDao dbHelperDao;
	/**
	 * Row last reported slid open; onSlide closes it when another row moves.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	public DownLoadAdappter(Context context, List<Course> datas) {
		mContext = context;
		mDatas = datas;
		dbHelperDao = new DBHelperDaoImp(context);
	}

	public void updateDates(List<Course> datas) {
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// mDatas must be non-null; unlike CommonAdapter there is no null check here.
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views this adapter returns are always SlideViews built below, so the cast holds for its
		// own recycled rows.
		SlideView slideView = (SlideView) convertView;
		ViewHolder holder;
		if (slideView == null) {
			View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_download_course, null);
			slideView = new SlideView(mContext);
			slideView.setContentView(itemView);
			slideView.setOnSlideListener(this);
			holder = new ViewHolder(slideView);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		// A recycled row may still be open from the course it showed before, so it is closed
		// before rebinding.
		slideView.shrink();
		final Course course = mDatas.get(position);
		holder.title.setText(course.title);
		holder.status.setText(statusText(course.status));
		holder.count.setText(mContext.getString(R.string.download_course_count, course.completeCount, course.totalCount));
		// A new listener on each bind captures this row's course, so a recycled view deletes the
		// course it now shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCourse(course);
			}
		});
		return slideView;
	}

	/** 删除课程：逐个删除课件的下载任务和文件，再删除数据库记录 */
	private void deleteCourse(Course course) {
		DownloadManager manager = DownloadManager.getInstance(mContext);
		// Tasks and files go first because the courseware list is read from the database, whose
		// rows are deleted right after.
		for (CourseWare courseWare : dbHelperDao.getall(course.id)) {
			manager.deleteOneProgramTasks(courseWare.knowledgeFileUrl);
			DownloadFileUtil.deleteDownloadFile(manager.getDownloadItemByDownloadUrl(course.id, courseWare.knowledgeFileUrl));
		}
		dbHelperDao.deleteAllCourseWare(course.id);
		dbHelperDao.deleteCourse(course.id);
		// This is the list passed in by the caller, so the caller's list shrinks too.
		mDatas.remove(course);
		notifyDataSetChanged();
	}

	private int statusText(int status) {
		switch (status) {
			case DownLoadStatusContants.DOWNLOAD_COURSE_ING:
				return R.string.download_course_downloading;
			case DownLoadStatusContants.DOWNLOAD_COURSE_PAUSE:
				return R.string.download_course_paused;
			case DownLoadStatusContants.DOWNLOAD_COURSE_COMPLETE:
				return R.string.download_course_complete;
			// Any status code not listed shows as waiting.
			default:
				return R.string.download_course_waiting;
		}
	}

	/** Keeps at most one row slid open. */
	@Override
	public void onSlide(View view, int status) {
		// Closes the previously open row when a different one reports a slide; a row that slides
		// closed leaves the remembered row unchanged.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	private static class ViewHolder {
		final TextView title;
		final TextView status;
		final TextView count;
		final View delete;

		ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.course_title);
			status = (TextView) view.findViewById(R.id.course_status);
			count = (TextView) view.findViewById(R.id.course_count);
			delete = view.findViewById(R.id.holder);
		}
	}
}
