/*
 * Shows searched contacts as rows with a checkbox, an avatar, an HTML name and, for Member
 * contacts, an online indicator, and lets the user pick members up to a limit. Tapping a row adds
 * or removes the member's id in selectMemberList, which the adapter edits in place and shares with
 * the caller and the ISelectChange listener. Ids in existMemberList are shown with a disabled
 * checkbox and cannot be toggled, yet they count toward maxNum. The caller should set the
 * selection list before the list is drawn, since getView reads it for every row.
 */
package com.privalio.ui.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.ImageUtil;
import com.privalio.ui.customize.CircleImageView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchSelectMemberAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> contactKeys;
    private ArrayList<String> contactNames;
    /**
     * Held by reference, not copied, so every add and remove made on click is seen by whoever
     * passed the list in.
     */
    private ArrayList<Long> selectMemberList;
    /**
     * A copied set of ids already in the conversation; these rows cannot be changed.
     */
    private HashSet<Long> existMemberList;
    private ISelectChange listener;
    /**
     * The message shown in the dialog when a new pick would reach maxNum; it defaults to empty.
     */
    private String maxTip = "";
    /**
     * The largest total of existing plus selected members; the default leaves it unbounded in
     * practice.
     */
    private int maxNum = Integer.MAX_VALUE;

    public SearchSelectMemberAdapter(Context context) {
        this.context = context;
    }

    public void setContactKeys (ArrayList<String> keys) {
        this.contactKeys = new ArrayList<String>();
        if (CommonUtil.isValid(keys)) {
            this.contactKeys.addAll(keys);
        }
    }

    public void setContactNames (ArrayList<String> names) {
        this.contactNames = new ArrayList<String>();
        if (CommonUtil.isValid(names)) {
            this.contactNames.addAll(names);
        }
    }

    public void setSelectMemberList (ArrayList<Long> selectIDs) {
        this.selectMemberList = selectIDs;
    }

    public void setExistMemberList (HashSet<Long> existIDs) {
        this.existMemberList = new HashSet<Long>();
        if (CommonUtil.isValid(existIDs)) {
            this.existMemberList.addAll(existIDs);
        }
    }

    public void setSelectChangeListener(ISelectChange value) {
        this.listener = value;
    }

    public void setMaxNum(int value) {
        this.maxNum = value;
    }

    public void setMaxTip(String value) {
        this.maxTip = value;
    }

    @Override
    public int getCount() {
        return CommonUtil.isValid(contactKeys) ? contactKeys.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contactKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchSelectMemberAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            // The ViewHolder constructor looks up the row's views once, and the holder is kept in
            // the tag for reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.create_conversation_item, null);
            viewHolder = new SearchSelectMemberAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchSelectMemberAdapter.ViewHolder) convertView.getTag();
        }

        Contact contact = DataStore.getContactByKey(this.contactKeys.get(position));
        if (contact != null) {
            // Captured as final so the click listener, created anew on every bind, acts on the
            // member now in this row rather than one from a previous use of the view.
            final long curMemberID = contact.getId();

            final CheckBox tmpCheckBox = viewHolder.isCheck;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Members already in the conversation cannot be toggled
                    if (existMemberList == null || !existMemberList.contains(curMemberID)) {
                        if (selectMemberList != null) {
                            if (!selectMemberList.contains(curMemberID)) {
                                int existCount = existMemberList != null ? existMemberList.size() : 0;
                                // The limit counts existing members too: with maxNum 10, 3
                                // existing and 7 selected, 7 + 3 >= 10 blocks the pick and shows
                                // maxTip.
                                if (selectMemberList.size() + existCount >= maxNum) {
                                    // The context must be an Activity for this cast to succeed.
                                    DisplayUtil.showOneButtonAlertDialog(
                                            (Activity) context,
                                            context.getString(R.string.determine),
                                            maxTip);
                                } else {
                                    // The list changes before the checkbox toggles, and the
                                    // listener is told after both, first with the updated list and
                                    // then as a click.
                                    selectMemberList.add(curMemberID);
                                    tmpCheckBox.toggle();
                                    if (listener != null) {
                                        listener.onSelectChange(selectMemberList);
                                        listener.onItemClick();
                                    }
                                }
                            } else {
                                // curMemberID is boxed to a Long here, so this removes by value
                                // rather than by index.
                                selectMemberList.remove(curMemberID);
                                tmpCheckBox.toggle();
                                if (listener != null) {
                                    listener.onSelectChange(selectMemberList);
                                    listener.onItemClick();
                                }
                            }
                        }
                    }
                }
            });

            // The drawable and enabled state are set in both branches because a recycled checkbox
            // may have belonged to an existing member.
            if (existMemberList != null && existMemberList.contains(curMemberID)) {
                tmpCheckBox.setButtonDrawable(R.drawable.selected_icon_diable);
                viewHolder.isCheck.setEnabled(false);
            } else {
                tmpCheckBox.setButtonDrawable(R.drawable.checkbox_selector);
                viewHolder.isCheck.setEnabled(true);
            }
            // The checked state is rebuilt from the selection list on each bind, so recycled rows
            // match the data.
            viewHolder.isCheck.setChecked(selectMemberList.contains(curMemberID));

            ImageLoaderUtil.displayContactAvatar(
                    contact, viewHolder.photo, R.drawable.member_info_default_icon);
            // Names pair with keys by index and are set only when one exists at this position.
            if (CommonUtil.isValid(this.contactNames) && position < this.contactNames.size()) {
                viewHolder.name.setText(Html.fromHtml(this.contactNames.get(position)));
            }
            // Only Member contacts get an online indicator.
            if (contact instanceof Member) {
                Member curMember = (Member) contact;
                ImageUtil.displayUserOnline(curMember.getId(), viewHolder.onlineStatus);
            }
        }

        return convertView;
    }

    static class ViewHolder {
        CircleImageView photo;
        TextView name;
        CheckBox isCheck;
        ImageView onlineStatus;

        public ViewHolder(View convertView) {
            photo = (CircleImageView) convertView
                    .findViewById(R.id.group_members_edit_item_photo);
            name = (TextView) convertView.findViewById(R.id.group_members_edit_item_name);
            isCheck = (CheckBox) convertView.findViewById(R.id.group_members_edit_item_ischeck);
            onlineStatus = (ImageView) convertView.findViewById(R.id.group_members_item_online_state);
        }
    }

    /**
     * These callbacks run on each accepted toggle, and never when the limit blocks the pick or the
     * member already exists.
     */
    public interface ISelectChange {
        void onSelectChange(ArrayList<Long> tmpSelectIDList);
        void onItemClick();
    }
}
