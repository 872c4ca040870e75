/*
 * Binds course cards, each sized to a quarter of the screen width, with title, content and an
 * image loaded from imgUrl. The first four positions get fixed title colors. Tapping a card opens
 * IndexSecondPageActivity with the course's linkUrl under the extra "index_second_page_url".
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.activity.IndexSecondPageActivity;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.IndexCourse;
import com.velrotra.util.ImageLoadUtil;

import java.util.List;

public class IndexCourseAdapter extends CommonAdapter<IndexCourse> {

	private ImageLoadUtil imageLoadUtil;

	public IndexCourseAdapter(Context context, List<IndexCourse> mDatas) {
		super(context, mDatas);
		imageLoadUtil = new ImageLoadUtil(context);
	}

	private DisplayMetrics dm;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.index_course_item, position);
		TextView tv_title = viewHolder.getView(R.id.index_item_course_title);
		TextView tv_content = viewHolder.getView(R.id.index_item_course_content);
		ImageView img_icon = viewHolder.getView(R.id.index_item_course_icon);
		LinearLayout ll_index_course = viewHolder.getView(R.id.ll_index_course);

		// 取得窗口属性
		dm = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		// Display metrics are read on every bind, then the card gets new layout params with
		// wrap-content height.
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Integer division truncates: a 1080 px wide screen gives 270 px, and 1081 px also gives
		// 270.
		ll_params.width = dm.widthPixels * 1 / 4;

		ll_index_course.setLayoutParams(ll_params);
		final IndexCourse indexCourse = mDatas.get(position);
		// Only positions 0 to 3 set a color; later rows leave the title color as it already is on
		// the view.
		if (position == 0) {
			tv_title.setTextColor(Color.parseColor("#ff4c00"));
		} else if (position == 1) {
			tv_title.setTextColor(Color.parseColor("#3292ea"));
		} else if (position == 2) {
			tv_title.setTextColor(Color.parseColor("#ff5656"));
		} else if (position == 3) {
			tv_title.setTextColor(Color.parseColor("#70ce15"));
		}

		tv_title.setText(indexCourse.title);
		tv_content.setText(indexCourse.content);
		imageLoadUtil.LoadImg(img_icon, indexCourse.imgUrl);

		// A new listener is set on each bind and captures the final indexCourse, so a recycled
		// card opens its current item's link.
		ll_index_course.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, IndexSecondPageActivity.class).putExtra("index_second_page_url", indexCourse.linkUrl));
			}
		});

		return viewHolder.getConvertView();
	}
}
