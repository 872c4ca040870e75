/*
 * Shows a list of contacts, each row with the contact's name and avatar, using a default icon when
 * no avatar is shown. setContactList copies the contacts in, and getView recycles rows of a single
 * layout through a holder stored as the view's tag.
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

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;

/**
 * The contact list group adapter.
 */
public class ShowGroupAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Contact> contactList;

	/**
	 * The constructor of the adapter.
	 * 
	 * @param context
	 *            the context.
	 */
	public ShowGroupAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Copies the given contacts; invalid input leaves an empty list, so getCount returns 0.
	 */
	public void setContactList(ArrayList<Contact> value) {
		this.contactList = new ArrayList<Contact>();
		if(CommonUtil.isValid(value)){
			this.contactList.addAll(value);
		}
	}

	@Override
	public int getCount() {
		return CommonUtil.isValid(contactList)? contactList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return CommonUtil.isValid(contactList) ? contactList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShowGroupHoldView holder = null;
		// All rows share one layout, so any non-null recycled view can be reused with its holder.
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contact_item_child, null);
			holder = new ShowGroupHoldView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ShowGroupHoldView) convertView.getTag();
		}

		// Relies on setContactList having been called; positions below getCount index into the
		// copied list.
		final Contact contact = contactList.get(position);
		holder.name.setText(contact.getName());

		ImageLoaderUtil.displayContactAvatar(contact, holder.photo,
				R.drawable.member_info_default_icon);
		return convertView;
	}

	private static class ShowGroupHoldView {
		private ImageView photo;
		private TextView name;

		private ShowGroupHoldView(View convertView) {
			this.photo = (ImageView) convertView
					.findViewById(R.id.contact_item_photo);
			this.name = (TextView) convertView
					.findViewById(R.id.contact_item_name);
		}
	}
}
