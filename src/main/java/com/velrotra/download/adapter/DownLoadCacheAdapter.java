/*
 * Lists a course's coursewares so the user can choose which to cache, with a chapter header above
 * each new chapter. The constructor marks a courseware as cached when the download manager's item
 * for its url has a status other than none. Cached rows show a state label instead of a selector,
 * and each selection method skips them. Selections live in mSelectedDatas, which the caller reads
 * through getSelectedDatas and getSelectedCount.
 */
package com.velrotra.download.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.download.entity.CourseWare;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.DownloadListManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：选择要缓存的课件。已在下载列表中的课件（isDownLoad）显示“已缓存”，不能再选。
 */
public class DownLoadCacheAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<CourseWare> mDatas;
	private final List<CourseWare> mSelectedDatas = new ArrayList<CourseWare>();

	public DownLoadCacheAdapter(Context context, List<CourseWare> datas) {
		mContext = context;
		mDatas = datas;
		// The cached flag is worked out once here, when the adapter is built, and written into
		// each CourseWare.
		for (CourseWare courseWare : mDatas) {
			// 下载列表中已有该地址的任务即为已缓存
			courseWare.isDownLoad = DownloadManager.getInstance(mContext)
					.getDownloadItemByDownloadUrl(courseWare.courseId, courseWare.knowledgeFileUrl)
					.getDownloadStatus() != DownloadListManager.STATUS_NONE;
		}
	}

	@Override
	public int getCount() {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_download_cache, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CourseWare item = mDatas.get(position);
		// 每章第一个课件上方显示章节名
		boolean firstOfChapter = position == 0
				|| !TextUtils.equals(item.chapterName, mDatas.get(position - 1).chapterName);
		holder.chapter.setVisibility(firstOfChapter && !TextUtils.isEmpty(item.chapterName) ? View.VISIBLE : View.GONE);
		holder.chapter.setText(item.chapterName);
		holder.title.setText(item.title);
		holder.state.setVisibility(item.isDownLoad ? View.VISIBLE : View.GONE);
		holder.select.setVisibility(item.isDownLoad ? View.INVISIBLE : View.VISIBLE);
		// Selection state comes only from mSelectedDatas on every bind, so recycled rows never
		// keep a stale tick.
		holder.select.setSelected(mSelectedDatas.contains(item));
		return convertView;
	}

	/** Toggles one courseware; one already cached is left out. */
	public void appendSelect(CourseWare item) {
		if (item.isDownLoad) {
			return;
		}
		// Membership uses CourseWare's equals through List.contains and remove.
		if (mSelectedDatas.contains(item)) {
			mSelectedDatas.remove(item);
		} else {
			mSelectedDatas.add(item);
		}
		notifyDataSetChanged();
	}

	/** Selects every courseware not cached yet. */
	public void selectAll() {
		// Clearing first means repeated calls never add duplicates.
		mSelectedDatas.clear();
		for (CourseWare item : mDatas) {
			if (!item.isDownLoad) {
				mSelectedDatas.add(item);
			}
		}
		notifyDataSetChanged();
	}

	public void unSelectAll() {
		mSelectedDatas.clear();
		notifyDataSetChanged();
	}

	/** True when every courseware is cached already, so there is nothing left to select. */
	public boolean getSelect() {
		// An empty list also returns true.
		for (CourseWare item : mDatas) {
			if (!item.isDownLoad) {
				return false;
			}
		}
		return true;
	}

	public int getSelectedCount() {
		return mSelectedDatas.size();
	}

	public List<CourseWare> getSelectedDatas() {
		// The live list is returned, not a copy, so later selection changes show through it.
		return mSelectedDatas;
	}

	private static class ViewHolder {
		final TextView chapter;
		final TextView title;
		final TextView state;
		final ImageView select;

		ViewHolder(View view) {
			chapter = (TextView) view.findViewById(R.id.cache_chapter);
			title = (TextView) view.findViewById(R.id.cache_title);
			state = (TextView) view.findViewById(R.id.cache_state);
			select = (ImageView) view.findViewById(R.id.cache_select);
		}
	}
}
