/*
 * Shows the contacts of an organization hierarchy as a list, each row with name and avatar, plus
 * an online-state icon for contacts that are Member instances. setContactList copies the contacts
 * in, and rows from one layout are recycled through a holder kept in the view's tag.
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
import com.privalio.common.util.ImageUtil;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;

/**
 * The ShowOrgHierarchyAdapter is an adapter for the contacts of an organization hierarchy.
 *
 */
public class ShowOrgHierarchyAdapter extends BaseAdapter {
	private Context context;
	
	private ArrayList<Contact> contactList;

	/**
	 * The constructor of the adapter.
	 * 
	 * @param context
	 *            the context.
	 */
	public ShowOrgHierarchyAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Copies the given contacts; invalid input leaves an empty list, so getCount returns 0 and no
	 * rows are shown.
	 */
	public void setContactList(ArrayList<Contact> contactList) {
		this.contactList = new ArrayList<Contact>();
		if (CommonUtil.isValid(contactList)) {
			this.contactList.addAll(contactList);
		}
	}
	
	@Override
	public int getCount() {
		return CommonUtil.isValid(contactList)? contactList.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return CommonUtil.isValid(contactList) ? contactList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only one layout is used, so a non-null recycled view is reused with the holder already
		// in its tag.
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.show_org_hierarchy_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Contact contact = contactList.get(position);
		holder.name.setText(contact.getName());

		ImageLoaderUtil.displayContactAvatar(contact, holder.photo,
				R.drawable.member_info_default_icon);
		
		// Visibility is set in both branches because a recycled row may have belonged to a Member;
		// other contacts get no online icon.
		if (contact instanceof Member) {
			holder.onlineState.setVisibility(View.VISIBLE);
			ImageUtil.displayUserOnline(contact.getId(), holder.onlineState);
		} else {
			holder.onlineState.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the three views of a row so getView does not look them up on each bind.
	 */
	private static class ViewHolder {
		private ImageView photo;
		private TextView name;
		private ImageView onlineState;

		private ViewHolder(View convertView) {
			this.photo = (ImageView) convertView.findViewById(R.id.contact_item_photo);
			this.name = (TextView) convertView.findViewById(R.id.contact_item_name);
			this.onlineState = (ImageView) convertView.findViewById(R.id.online_state);
		}
	}
}
