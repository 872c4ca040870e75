/*
 * Lists search results using three lists kept parallel by index: keys looked up in DataStore for
 * the avatar, HTML names, and HTML content lines. A tip header shows only on the first row, and
 * the content line is hidden for rows whose content fails the validity check. The key list sets
 * the row count, and the other two lists are read only where they reach the current position.
 */
package com.privalio.ui.search.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.CircleImageView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;

public class SearchGroupDepAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> contactKeys;
    private ArrayList<String> contactNames;
    private ArrayList<String> contactContents;

    public SearchGroupDepAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keys are copied into a new list, and that list defines getCount and getItem.
     */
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

    /**
     * Content strings pair with keys by index, in the same way as the names.
     */
    public void setContactContents (ArrayList<String> contents) {
        this.contactContents = new ArrayList<String>();
        if (CommonUtil.isValid(contents)) {
            this.contactContents.addAll(contents);
        }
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
        // The ViewHolder made on first inflation is stored as the view's tag and read back when
        // the list hands in a recycled view.
        SearchGroupDepAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_group_dep_item, null);
            viewHolder = new SearchGroupDepAdapter.ViewHolder();
            viewHolder.messageTip = (TextView) convertView.findViewById(R.id.message_tip);
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchGroupDepAdapter.ViewHolder) convertView.getTag();
        }

        // This is reset on every bind because the recycled view may have been the first row.
        if (position == 0) {
            viewHolder.messageTip.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageTip.setVisibility(View.GONE);
        }

        // Without a contact for the key, nothing in the row is updated.
        Contact contact = DataStore.getContactByKey(this.contactKeys.get(position));
        if (contact != null) {
            ImageLoaderUtil.displayContactAvatar(
                    contact, viewHolder.avatar, R.drawable.member_info_default_icon);
            if (CommonUtil.isValid(this.contactNames) && position < this.contactNames.size()) {
                viewHolder.name.setText(Html.fromHtml(this.contactNames.get(position)));
            }
            // The content line is shown only when a string that passes CommonUtil.isValid exists
            // at this index; for example, when row 1's string fails the check, its line is hidden.
            // If the contents list is shorter than the keys, visibility stays as the recycled view
            // had it.
            if (CommonUtil.isValid(this.contactContents) && position < this.contactContents.size()) {
                String content = this.contactContents.get(position);
                if (CommonUtil.isValid(content)) {
                    viewHolder.content.setVisibility(View.VISIBLE);
                    viewHolder.content.setText(Html.fromHtml(content));
                } else {
                    viewHolder.content.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView messageTip;
        CircleImageView avatar;
        TextView name;
        TextView content;
    }
}
