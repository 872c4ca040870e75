/*
 * Lists contacts with a catalog letter above the first row of each letter group and a selectable
 * marker per row. A row's section is the char code of the first character of its sort letters, and
 * the SectionIndexer methods map between rows and those codes by a linear scan. Selected contacts
 * collect in mSelectList, which appendSelect toggles and getSelectedDatas returns directly.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.ContactsModel;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends CommonAdapter<ContactsModel> implements SectionIndexer{
	/**
	 * Membership is tested with List.contains and remove, so it follows ContactsModel.equals;
	 * replacing the data list does not clear it.
	 */
	private List<ContactsModel> mSelectList = new ArrayList<ContactsModel>();

	public ContactsAdapter(Context context, List<ContactsModel> mDatas) {
		super(context, mDatas);
	}
	/**
	 * Only swaps the list; nothing is redrawn until notifyDataSetChanged is called.
	 */
	public void updateListView(List<ContactsModel> list){
		this.mDatas = list;
	}
	public List<ContactsModel> getDateList(){
		return mDatas;
	}
	public void appendSelect(ContactsModel item) {
		if (mSelectList.contains(item)) {
			mSelectList.remove(item);
		} else {
			mSelectList.add(item);
		}
		notifyDataSetChanged();
	}
	public List<ContactsModel>  getSelectedDatas(){
		return mSelectList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ViewHolder viewHolder=ViewHolder.get(mContext, convertView, parent, R.layout.contacts_list_item, position);
		TextView tv_name = (TextView)viewHolder.getView(R.id.contacts_name);
		TextView tv_phone = (TextView)viewHolder.getView(R.id.contacts_phone);
		TextView tvLetter = (TextView)viewHolder.getView(R.id.catalog);
		TextView tv_hasAdd = viewHolder.getView(R.id.contacts_text_add);
		ImageView img_contacts = (ImageView)viewHolder.getView(R.id.contacts_select);
		ContactsModel contactsModel=mDatas.get(position);
		Log.e("用户是否已添加-----",""+contactsModel.isAddInTo);

		// Example: sort letters B, B, C give section 66 for rows 0 and 1;
		// getPositionForSection(66) returns 0, so only row 0 shows the letter.
		int section = getSectionForPosition(position);
		if(position == getPositionForSection(section)) {
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText(contactsModel.getSortLetters());
		} else {
			tvLetter.setVisibility(View.GONE);
		}
		if (contactsModel.isAddInTo){
			img_contacts.setVisibility(View.GONE);
			tv_hasAdd.setVisibility(View.VISIBLE);
		}else {
			tv_hasAdd.setVisibility(View.GONE);
			img_contacts.setVisibility(View.VISIBLE);
		}
		// Set on every bind so a recycled row shows the current selection, not that of its last
		// position.
		img_contacts.setSelected(mSelectList.contains(contactsModel));
		tv_name.setText(contactsModel.getName());
		tv_phone.setText(contactsModel.getPhoneNum());
		return viewHolder.getConvertView();
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Every sort string must be non-empty, since charAt(0) is read for each row scanned; the
		// result is -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = this.mDatas.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return this.mDatas.get(position).getSortLetters().charAt(0);
	}
}
