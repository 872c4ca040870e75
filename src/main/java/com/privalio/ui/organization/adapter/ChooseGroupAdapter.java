/*
 * Lists groups with an avatar and a checkbox so the user can choose which groups a member belongs
 * to. The constructor preselects each group whose Department contains the given member. Row clicks
 * add the group to selectedGroup or remove it, and flip the checkbox. getSelectedGroup returns
 * that list sorted by id.
 */
package com.privalio.ui.organization.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.ViewHolder;

import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 选择所属的群adapter
 */
public class ChooseGroupAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Contact> groupList;
	// 保存已选的群
	private ArrayList<Contact> selectedGroup = new ArrayList<Contact>();

	public ChooseGroupAdapter(Context context, long curMemberId, ArrayList<Contact> groupList) {
		this.context = context;
		// Kept by reference; getView indexes it directly, so it must not change without a data-set
		// refresh.
		this.groupList = groupList;
		// 选出当前成员的所在的群
		for (Contact group : groupList) {
			// Each entry is cast to Department, so any Contact of another type throws
			// ClassCastException here.
			if (((Department) group).isContainMember(curMemberId)) {
				selectedGroup.add(group);
			}

		}
	}

	/**
	 * 返回按ID排序的已选群
	 */
	public ArrayList<Contact> getSelectedGroup() {
		// Sorts in place and returns the live list, so later row clicks still change what the
		// caller holds.
		Collections.sort(selectedGroup, new Comparator<Contact>() {
			@Override
			public int compare(Contact o1, Contact o2) {
				// Null entries sort before all others.
				if (o1 == null) {
					return -1;
				} else if (o2 == null) {
					return 1;
				}
				return Long.compare(o1.getId(), o2.getId());
			}
		});
		
		return selectedGroup;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int i) {
		return groupList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = ViewHolder.get(context, view, viewGroup,
				R.layout.contact_item_child, position);

		TextView txtContactName = (TextView) holder.getView(R.id.contact_item_name);
		txtContactName.setText(groupList.get(position).getName());
		ImageView imageView = (ImageView) holder.getView(R.id.contact_item_photo);
		ImageLoaderUtil.displayContactAvatar(groupList.get(position), imageView, R.drawable.member_info_default_icon);
		final CheckBox checkBox = (CheckBox) holder.getView(R.id.group_checkbox);
		checkBox.setVisibility(View.VISIBLE);
		// Membership uses the list's contains, so a group counts as selected only if it is equal
		// to an entry in selectedGroup.
		checkBox.setChecked(selectedGroup.contains(groupList.get(position))
                );

		holder.getConvertView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The state is read before the flip: an unchecked row adds its group and then
				// becomes checked, and a checked row removes its group and becomes unchecked.
				if (!checkBox.isChecked()) {
					selectedGroup.add(groupList.get(position));
				} else {
					selectedGroup.remove(groupList.get(position));
				}
				checkBox.setChecked(!checkBox.isChecked());
			}
		});

		return holder.getConvertView();
	}
}
