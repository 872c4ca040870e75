/*
 * Shows a list of members with name, online status and avatar, and no checkbox. The rows come from
 * a list of IDs minus a second list of IDs to leave out. setContactItems copies the given IDs into
 * the adapter's own list and takes out the excluded ones right then, so call setExistMembers first
 * for the exclusion to apply. Counting, item lookup and row binding read only this filtered list.
 */
package com.privalio.ui.select.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.ImageUtil;
import com.privalio.ui.customize.CircleImageView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import java.util.ArrayList;

public class SelectAtMemberAdapter extends BaseAdapter
{

    private Context context = null;
    private ArrayList<Long> pendingMemberList = null;
    /**
     * Read only inside setContactItems; setting it later leaves the current rows as they are.
     */
    private ArrayList<Long> existMemberList = null;

    public SelectAtMemberAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Reuses one internal list: it clears it, copies the contacts in and then removes the excluded
     * IDs; a null or rejected argument leaves it empty.
     */
    public void setContactItems(ArrayList<Long> contactEditItems)
    {
        if (pendingMemberList == null)
        {
            pendingMemberList = new ArrayList<Long>();
        }

        pendingMemberList.clear();

        if (CommonUtil.isValid(contactEditItems))
        {
            pendingMemberList.addAll(contactEditItems);
        }

        if (CommonUtil.isValid(existMemberList))
        {
            // Each long is boxed, so remove(Object) runs and removes by value, taking only the
            // first match: contacts [1, 2, 3, 2] with existing [2] become [1, 3, 2].
            for (long exitId : existMemberList)
            {
                pendingMemberList.remove(exitId);
            }
        }
    }

    public void setExistMembers(ArrayList<Long> values)
    {
        existMemberList = values;
    }

    @Override
    public int getCount()
    {
        return CommonUtil.isValid(pendingMemberList) ? pendingMemberList.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        // Gives the member ID at that position, or null outside the range.
        return i >= 0 && i < pendingMemberList.size() ? pendingMemberList.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        // The item ID is the position, not the member ID.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        // The holder is created only for a newly inflated view; the next line reads it back from
        // the tag for both new and recycled views.
        if (null == convertView)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_member_item, null);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();

        if (CommonUtil.isValid(pendingMemberList) && i < pendingMemberList.size())
        {
            final long curMemberID = pendingMemberList.get(i);
            Member curMember = MemberPool.getInstance().getMemberByID(curMemberID);
            // 获取展示名称及其他信息
            holder.name.setText(curMember.getName());
            ImageUtil.displayUserOnline(curMember.getId(), holder.onlineStatus);
            ImageLoaderUtil.displayContactAvatar(curMember, holder.photo, R.drawable.member_info_default_icon);
        }

        return convertView;
    }

    static class ViewHolder
    {

        CircleImageView photo;
        TextView name;
        CheckBox isCheck;
        ImageView onlineStatus;

        public ViewHolder(View convertView)
        {
            photo = (CircleImageView)convertView.findViewById(R.id.group_members_edit_item_photo);
            name = (TextView)convertView.findViewById(R.id.group_members_edit_item_name);
            isCheck = (CheckBox)convertView.findViewById(R.id.group_members_edit_item_ischeck);
            onlineStatus = (ImageView)convertView.findViewById(R.id.group_members_item_online_state);
            // The shared row layout's checkbox is hidden, because this list has no selection.
            isCheck.setVisibility(View.GONE);
        }

    }

}
