/*
 * Binds courseware cards, each half the screen width, with a title, two lines of text from content
 * and subContent, and an image loaded from imgUrl. Tapping a card opens IndexSecondPageActivity
 * with the item's linkUrl under the extra "index_second_page_url".
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.velrotra.entity.IndexCourseWare;
import com.velrotra.util.ImageLoadUtil;

import java.util.List;

public class IndexCourseWareAdapter extends CommonAdapter<IndexCourseWare> {

	private ImageLoadUtil imageLoadUtil;

	public IndexCourseWareAdapter(Context context, List<IndexCourseWare> mDatas) {
		super(context, mDatas);
		imageLoadUtil = new ImageLoadUtil(context);
	}

	private DisplayMetrics dm;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.index_course_ware_item, position);
		TextView tv_title = viewHolder.getView(R.id.index_item_courseware_title);
		TextView tv_content = viewHolder.getView(R.id.index_item_courseware_content);
		TextView tv_content2 = viewHolder.getView(R.id.index_item_courseware_content2);
		ImageView img_icon = viewHolder.getView(R.id.index_item_courseware_icon);

		LinearLayout ll_index_courseware = viewHolder.getView(R.id.rel_courseware_item);

		// 取得窗口属性
		dm = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		// Metrics are read on every bind, and the card gets fresh layout params with wrap-content
		// height.
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Integer division truncates: a 1080 px wide screen gives 540 px, and 1081 px gives 540 as
		// well.
		ll_params.width = dm.widthPixels * 1 / 2;

		ll_index_courseware.setLayoutParams(ll_params);
		final IndexCourseWare indexCourseWare = mDatas.get(position);

		tv_title.setText(indexCourseWare.title);
		tv_content.setText(indexCourseWare.content);
		tv_content2.setText(indexCourseWare.subContent);
		imageLoadUtil.LoadImg(img_icon, indexCourseWare.imgUrl);

		// Replaced on every bind and bound to the final indexCourseWare, so a recycled card opens
		// the link of its current item.
		ll_index_courseware.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, IndexSecondPageActivity.class).putExtra("index_second_page_url", indexCourseWare.linkUrl));
			}
		});


		return viewHolder.getConvertView();

	}
}
