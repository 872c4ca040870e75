/*
 * Lists member IDs as checkable rows for starting a conversation, and keeps the selection in a
 * list of IDs that the caller owns. The setters store the caller's lists and set as they are,
 * without copying, so the adapter adds to and removes from the same selection list the caller
 * holds. Tapping a row adds or removes its ID, flips the checkbox and passes the updated list to
 * the change listener. Rows whose ID is in the existing set are drawn disabled and ignore taps.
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
import java.util.HashSet;

public class CreateConversationAdapter extends BaseAdapter
{

    /**
     * Receives the whole selection list after each tap that changes it; this is the same list
     * object the adapter changes.
     */
    public interface ISelectChange
    {

        void onSelectChange(final ArrayList<Long> result);

    }

    private Context context = null;
    private ArrayList<Long> selectMemberList = null;
    private ArrayList<Long> frequentlyMemberList = null;
    /**
     * IDs that can't be toggled; when this is null, every row is selectable.
     */
    private HashSet<Long> existMemberList = null;
    private ISelectChange listener;

    public CreateConversationAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Stores the caller's list itself, so the row count and order follow that list.
     */
    public void setContactItems(final ArrayList<Long> contactEditItems)
    {
        frequentlyMemberList = contactEditItems;
    }

    /**
     * Set this before rows are bound, because getView reads it to check each box; taps do nothing
     * while it is null.
     */
    public void setSelectMembers(final ArrayList<Long> values)
    {
        selectMemberList = values;
    }

    public void setExistMembers(final HashSet<Long> values)
    {
        existMemberList = values;
    }

    public void setSelectChangeListener(final ISelectChange value)
    {
        listener = value;
    }

    @Override
    public int getCount()
    {
        // The count is the size of the member-ID list, or zero when CommonUtil.isValid rejects the
        // list.
        return CommonUtil.isValid(frequentlyMemberList) ? frequentlyMemberList.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return CommonUtil.isValid(frequentlyMemberList) && i < frequentlyMemberList.size() ? frequentlyMemberList.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        // The member ID itself serves as the row ID, or -1 for an index past the end.
        return CommonUtil.isValid(frequentlyMemberList) && i < frequentlyMemberList.size() ? frequentlyMemberList.get(i) : -1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        ViewHolder holder;
        // The holder is built once for each inflated row and stored in the tag, so reused rows
        // skip the findViewById lookups.
        if (null == convertView)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.create_conversation_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        if (CommonUtil.isValid(frequentlyMemberList) && i < frequentlyMemberList.size())
        {
            final long curMemberID = frequentlyMemberList.get(i);
            Member curMember = MemberPool.getInstance().getMemberByID(curMemberID);
            final CheckBox tmpCheckBox = holder.isCheck;
            // The listener is set again on every bind because a recycled row still carries the
            // previous row's listener; it captures this row's ID and checkbox.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on a member in the existing set does nothing and is not reported to
                    // the listener.
                    if (existMemberList == null || !existMemberList.contains(curMemberID))
                    {
                        if (selectMemberList != null)
                        {
                            // Toggles by membership: with selection [5, 9], tapping 9 leaves [5],
                            // while tapping 7 gives [5, 9, 7].
                            if (!selectMemberList.contains(curMemberID))
                            {
                                selectMemberList.add(curMemberID);
                            }
                            else
                            {
                                // The argument is a long, so it is boxed and remove(Object) runs,
                                // which removes by value, not by index.
                                selectMemberList.remove(curMemberID);
                            }

                            // Flips the visible box to match the list change without binding the
                            // row again.
                            tmpCheckBox.toggle();

                            if (listener != null)
                            {
                                listener.onSelectChange(selectMemberList);
                            }
                        }
                    }
                }
            });
            // Existing members get a different button drawable and a disabled checkbox; the else
            // branch restores both, since this view may have shown an existing member before.
            if (existMemberList != null && existMemberList.contains(curMemberID))
            {
                tmpCheckBox.setButtonDrawable(R.drawable.selected_icon_diable);
                holder.isCheck.setEnabled(false);
            }
            else
            {
                tmpCheckBox.setButtonDrawable(R.drawable.checkbox_selector);
                holder.isCheck.setEnabled(true);
            }
            // 获取展示名称及其他信息
            holder.name.setText(curMember.getName());
            // The checked state is worked out from the selection list on every bind, so a recycled
            // row never keeps an old check.
            holder.isCheck.setChecked(selectMemberList.contains(curMemberID));
            ImageUtil.displayUserOnline(curMember.getId(), holder.onlineStatus);
            ImageLoaderUtil.displayContactAvatar(curMember, holder.photo, R.drawable.member_info_default_icon);
        }

        return convertView;
    }

    /**
     * Caches the four child views of one row layout.
     */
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
        }

    }

}
