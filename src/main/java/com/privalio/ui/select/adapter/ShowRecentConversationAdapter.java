/*
 * Shows recent conversation partners as rows with a name and a round avatar. setContactList copies
 * the given list. getView then inflates or reuses a row, caches its two views in a ViewHolder tag
 * and fills them from the contact at that position. No click handling or selection state lives
 * here.
 */
package com.privalio.ui.select.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.CircleImageView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;

public class ShowRecentConversationAdapter extends BaseAdapter
{
    private Context                       context;

    private ArrayList<Contact>    contactList;

    public ShowRecentConversationAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Always builds a new list, copying entries only when CommonUtil.isValid accepts the argument,
     * so later changes to the caller's list leave the rows untouched.
     */
    public void setContactList(ArrayList<Contact> contactList)
    {
        this.contactList = new ArrayList<>();

        if (CommonUtil.isValid(contactList))
        {
            this.contactList.addAll(contactList);
        }
    }

    @Override
    public int getCount()
    {
        return CommonUtil.isValid(contactList) ? contactList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return CommonUtil.isValid(contactList) ? contactList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder mHolder = null;

        // Only new views are inflated; a reused view is assumed to carry the ViewHolder set below.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.show_recent_conversation_item, null);

            mHolder = new ViewHolder(convertView);
            convertView.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder) convertView.getTag();
        }

        Contact contact = contactList.get(position);

        // Whether a contact is drawn depends on CommonUtil.isValid, not just on a null check.
        if (CommonUtil.isValid(contact))
        {
            mHolder.name.setText(contact.getName());

            ImageLoaderUtil.displayContactAvatar(contact, mHolder.circleImageView, R.drawable.member_info_default_icon);
        }
        else
        {
            // All three are reset so a recycled row does not keep the name and picture of the
            // contact it showed before.
            mHolder.circleImageView.setImageResource(R.drawable.member_info_default_icon);
            mHolder.circleImageView.setTag("");
            mHolder.name.setText("");
        }

        return convertView;
    }

    private static class ViewHolder
    {
        private TextView        name;

        private CircleImageView circleImageView;

        private ViewHolder(View convertView)
        {
            this.name   = (TextView) convertView.findViewById(R.id.recent_conversation_name);
            this.circleImageView = (CircleImageView) convertView.findViewById(R.id.conversation_item_photo);
        }
    }
}
