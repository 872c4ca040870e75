/*
 * Shows a list of RightMenuItem entries as overflow_item rows, each with a text and an icon.
 * setMenuList replaces the backing list but does not notify the view, so callers must call
 * notifyDataSetChanged afterwards. getCount, getItem and getItemId handle a null list, and getItem
 * and getItemId also handle positions outside the list, returning 0, null or -1.
 */
package com.privalio.ui.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.RightMenuItem;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * Starts empty. setMenuList replaces the whole list and may set it to null.
	 */
	ArrayList<RightMenuItem> menuList = null;
	
	public MenuAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		menuList = new ArrayList<RightMenuItem>();
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes the caller makes show up
	 * in the rows.
	 */
	public void setMenuList(ArrayList<RightMenuItem> rightMenuItems){
		this.menuList = rightMenuItems;
	}
	
	@Override
	public int getCount() {
		return menuList != null ? menuList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return menuList != null && position >= 0 && position < menuList.size() ? menuList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the item's own id rather than its position, or -1 when the list is null or the
		// position is outside 0..size-1.
		return menuList != null && position >= 0 && position < menuList.size() ? menuList.get(position).getItemId() : -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a non-null convertView already holds the overflow_item layout and
		// only has its text and icon refilled below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.overflow_item, null);
		}

		ImageView itemIcon = (ImageView) convertView.findViewById(R.id.overflow_icon);
		TextView itemContent = (TextView) convertView.findViewById(R.id.overflow_content);

		if (menuList != null) {
			RightMenuItem rightMenuItem = menuList.get(position);
			if (rightMenuItem != null) {
				// Content that CommonUtil.isValid rejects is shown as the undefine string
				// resource.
				if (CommonUtil.isValid(rightMenuItem.getContent())) {
					itemContent.setText(rightMenuItem.getContent());
				} else {
					itemContent.setText(context.getString(R.string.undefine));
				}
				
				// The icon comes from a resource id greater than zero first, then from a remote
				// URL passed to ImageLoaderUtil with send_failure_icon, and otherwise it is
				// cleared. Clearing matters because a recycled row would keep the previous item's
				// icon.
				if(rightMenuItem.getDrawable() > 0){
					itemIcon.setImageResource(rightMenuItem.getDrawable());
				}else if(CommonUtil.isValid(rightMenuItem.getIconUrl())){
					ImageLoaderUtil.disPlay(rightMenuItem.getIconUrl(), itemIcon, R.drawable.send_failure_icon, null);
				}else{
					itemIcon.setImageDrawable(null);
				}
			}
		}
		return convertView;
	}
}
