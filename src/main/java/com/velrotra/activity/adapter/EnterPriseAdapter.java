/*
 * Binds enterprise module tiles with a title and icon from each EtpModule. Flags in shared
 * preferences add two extras: a grey background on the XSYJ, YJPM and SJSB tiles when ISSALESBUY
 * is 1, roleID is "100004" and ISJOINSTRUTS is false, and a hot badge on the QYXXB tile unless
 * ISSTUDYBUY is 1.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.EtpModule;
import com.velrotra.util.SharedPreferencesUtil;

import java.util.List;

public class EnterPriseAdapter extends CommonAdapter<EtpModule> {

	public EnterPriseAdapter(Context context, List<EtpModule> mDatas) {
		super(context, mDatas);

	}

	private int clickTemp = -1;
	/**
	 * Field initializers run after the super constructor, so mContext is already set here.
	 */
	private SharedPreferencesUtil spf = new SharedPreferencesUtil(mContext);
	//标识选择的Item
	public void setSeclection(int position) {
		clickTemp = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=ViewHolder.get(mContext, convertView, parent, R.layout.activity_enterprise_native_item, position);
		TextView tv_title = viewHolder.getView(R.id.item_title);
		ImageView img_icon = viewHolder.getView(R.id.item_icon);
		ImageView img_icon_hot = viewHolder.getView(R.id.item_icon_hot);
		RelativeLayout ll_item = viewHolder.getView(R.id.ll_item);
		EtpModule etpModule = mDatas.get(position);
		// Keep the row's original background so a recycled row starts without the grey background.
		Object[] bgHolder = (Object[]) ll_item.getTag(R.id.ll_item);
		if (bgHolder == null) {
			bgHolder = new Object[]{ll_item.getBackground()};
			// The key must be a resource id, as View.setTag(int, Object) requires.
			ll_item.setTag(R.id.ll_item, bgHolder);
		}
		ll_item.setBackgroundDrawable((Drawable) bgHolder[0]);
		// Preferences are read on each bind, so a change shows once the list redraws.
		if (spf.getInt("ISSALESBUY", 0) == 1
				&& "100004".equals(spf.getString("roleID",""))
				&& ! spf.getBoolean("ISJOINSTRUTS",
				false)) {
			if (etpModule.getTag().equals("XSYJ") || etpModule.getTag().equals("YJPM")||etpModule.getTag().equals("SJSB")){
				ll_item.setBackgroundResource(R.color.color_f2f2f2);
			}
		}

		// Only QYXXB can show the badge; every other tile hides it, so a recycled row never keeps
		// one from an earlier tile.
		if (etpModule.getTag().equals("QYXXB")){
			if (spf.getInt("ISSTUDYBUY", 0) == 1) {
				img_icon_hot .setVisibility(View.GONE);
			}else {
				img_icon_hot .setVisibility(View.VISIBLE);
			}
		}else {
			img_icon_hot .setVisibility(View.GONE);
		}
		
		tv_title.setText(etpModule.getNameId());
		img_icon.setImageResource(etpModule.getImageId());
		return viewHolder.getConvertView();
	}
}
