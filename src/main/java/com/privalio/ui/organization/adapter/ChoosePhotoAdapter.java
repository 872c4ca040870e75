/*
 * Shows a list of text options using custom_dialog_item rows, with the state icon always hidden
 * and a divider under every row except the last. getItem returns null and getItemId returns 0 for
 * every position, so callers must map a position back to contentList themselves.
 */
package com.privalio.ui.organization.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;

import java.util.ArrayList;

public class ChoosePhotoAdapter extends BaseAdapter{

	ArrayList<String> contentList;
	Context context;
	
	public ChoosePhotoAdapter(Context context, ArrayList<String> contentList) {
		this.contentList = contentList;
		this.context = context;
	};
	
	@Override
	public int getCount() {
		return contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomDialogHoldView holdView;
		// Row views are reused through the tag, so only a null convertView causes inflation.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_item, null);
			holdView = new CustomDialogHoldView(convertView);
			convertView.setTag(holdView);
		}
		else {
			holdView = (CustomDialogHoldView) convertView.getTag();
		}
		holdView.textContent.setText(contentList.get(position));
		holdView.imgState.setVisibility(View.GONE);
		// With 3 options, positions 0 and 1 show the divider and position 2 hides it, so the last
		// row has no trailing line.
		holdView.dividerLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		return convertView;
	}
	
	private static class CustomDialogHoldView{
		TextView textContent;
		ImageView imgState;
		View dividerLine;
		private CustomDialogHoldView(View convertView) {
			textContent = (TextView) convertView.findViewById(R.id.custom_dialog_item_content);
			imgState = (ImageView) convertView.findViewById(R.id.custom_dialog_item_icon);
			dividerLine = convertView.findViewById(R.id.custom_dialog_view_line);
		}
	}

}
