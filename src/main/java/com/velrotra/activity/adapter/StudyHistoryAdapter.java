/*
 * Renders study history entries as cells a third of the screen wide, each showing a course image,
 * the course name and a progress line. getView reuses cells through ViewHolder, takes the entry at
 * the position from the list held by CommonAdapter, sets the cell width, then fills in the text
 * and image; cells get no click handler.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.StudyHistory;
import com.velrotra.util.ImageLoadUtil;

import java.util.List;

public class StudyHistoryAdapter extends CommonAdapter<StudyHistory> {
    private ImageLoadUtil imageLoadUtil;
    private DisplayMetrics dm;

    public StudyHistoryAdapter(Context context, List<StudyHistory> mDatas) {
        super(context, mDatas);
        imageLoadUtil = new ImageLoadUtil(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.study_history_item, position);

        ImageView img_icon = viewHolder.getView(R.id.study_history_icon);
        TextView tv_title = viewHolder.getView(R.id.study_history_title);
        TextView tv_progress = viewHolder.getView(R.id.study_history_progress);
        LinearLayout ll_item = viewHolder.getView(R.id.rel_item);

        // Metrics are read again for every cell, and dm keeps only the latest reading.
        dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Multiplying before dividing means only one truncation: a 1080-pixel display gives
        // 1080*1/3 = 360 pixels per cell.
        ll_params.width = dm.widthPixels * 1 / 3;
        ll_item.setLayoutParams(ll_params);
        StudyHistory studyHistory = mDatas.get(position);

        tv_title.setText(studyHistory.getCourseName());
        // replaceFirst takes a regex, so the question mark is escaped; the first "?" in the string
        // resource becomes the progress value, so a template such as "Progress ?%" with progress
        // 45 reads "Progress 45%".
        tv_progress.setText(mContext.getString(R.string.progress_studyHis).replaceFirst("\\?",studyHistory.getStudyProgress()+""));

        imageLoadUtil.LoadImg(img_icon, studyHistory.getImageUrl());
        return viewHolder.getConvertView();
    }

}
