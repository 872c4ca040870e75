/*
 * Shows a header row and then checkable member rows, with a cap on the total number of members.
 * Position 0 is always the header, which holds a tip text and an entry that calls the org
 * listener. Positions from 1 upward map to the member-ID list at the position minus one. The
 * selection, member and existing lists are the caller's own objects. Member taps add or remove IDs
 * in the selection, refuse an add past the cap with an alert dialog, and report the list to the
 * change listener. Existing members count toward the cap and can't be toggled.
 */
package com.privalio.ui.select.adapter;

import android.app.Activity;
import android.content.Context;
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
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import java.util.ArrayList;

public class SelectMemberWithOrgAdapter extends BaseAdapter
{

    private Context context = null;
    private ArrayList<Long> selectMemberList = null;
    private ArrayList<Long> pendingMemberList = null;
    private ArrayList<Long> existMemberList = null;
    /**
     * Read only when a header view is inflated, so a later change shows only in a newly inflated
     * header.
     */
    private String tip = "";
    /**
     * Controls whether the header's whole_layout is visible; like tip, it is read only when the
     * header is inflated.
     */
    private boolean isShowOrgHierarchy = true;
    private ISelectChange selectChangeListener;
    private ISelectFromOrg selectFromOrgListener;
    /**
     * A limit on selected plus existing members together; the default, Integer.MAX_VALUE, sets no
     * practical limit.
     */
    private int maxNum = Integer.MAX_VALUE;
    /**
     * The message in the alert shown when a tap would go past maxNum.
     */
    private String maxTip = "";

    public SelectMemberWithOrgAdapter(Context context)
    {
        this.context = context;
    }

    public void setContactItems(ArrayList<Long> contactEditItems)
    {
        pendingMemberList = contactEditItems;
    }

    public void setIsShowOrgHierarchy(boolean value)
    {
        isShowOrgHierarchy = value;
    }

    public void setSelectMembers(ArrayList<Long> values)
    {
        selectMemberList = values;
    }

    public void setExistMembers(ArrayList<Long> values)
    {
        existMemberList = values;
    }

    public void setSelectChangeListener(final ISelectChange value)
    {
        selectChangeListener = value;
    }

    public void setSelectFromOrgListener(final ISelectFromOrg value)
    {
        selectFromOrgListener = value;
    }

    public void setTip(final String value)
    {
        tip = value;
    }

    public void setMaxNum(final int value)
    {
        maxNum = value;
    }

    public void setMaxTip(final String value)
    {
        maxTip = value;
    }

    @Override
    public int getCount()
    {
        // One more than the member count, for the header; a missing or rejected list still gives
        // the header alone.
        return CommonUtil.isValid(pendingMemberList) ? pendingMemberList.size() + 1 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types keep header and member views in separate recycling pools, so a recycled
        // convertView always has the layout that matches its position.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == 0 ? 0 : 1;
    }

    @Override
    public Object getItem(int i)
    {
        // Both getItem and getItemId return the position itself.
        return i;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        ViewHolder holder = null;
        if (null == convertView)
        {
            // The header is set up fully here and gets no holder; when it is recycled it is
            // returned without any binding.
            if (getItemViewType(i) == 0)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.select_with_group_head, null);
                TextView contactTip = (TextView)convertView.findViewById(R.id.tip);
                contactTip.setText(tip);
                convertView.findViewById(R.id.select_org_hierarchy).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (selectFromOrgListener != null)
                        {
                            selectFromOrgListener.onSelectFromOrg();
                        }
                    }
                });
                convertView.findViewById(R.id.whole_layout).setVisibility(isShowOrgHierarchy ? View.VISIBLE : View.GONE);
            }
            else
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.select_member_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
        }

        if (getItemViewType(i) == 1)
        {
            // Skips past the header: position 3 reads member index 2.
            int j = i - 1;

            // Only member rows carry a holder in their tag.
            holder = (ViewHolder)convertView.getTag();
            if (CommonUtil.isValid(pendingMemberList) && j < pendingMemberList.size())
            {
                final long curMemberID = pendingMemberList.get(j);
                Member curMember = MemberPool.getInstance().getMemberByID(curMemberID);
                final CheckBox tmpCheckBox = holder.isCheck;
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Taps on existing members do nothing and are not reported.
                        if (existMemberList == null || !existMemberList.contains(curMemberID))
                        {
                            if (selectMemberList != null)
                            {
                                if (!selectMemberList.contains(curMemberID))
                                {
                                    // The cap check counts existing members too: with maxNum 10, 3
                                    // existing and 7 selected, 7 + 3 >= 10, so the tap only shows
                                    // maxTip and the box stays unchecked.
                                    int existCount = existMemberList == null ? 0 : existMemberList.size();
                                    if (selectMemberList.size() + existCount >= maxNum)
                                    {
                                        // The context is cast to Activity to host the dialog, so
                                        // the adapter has to be built with an Activity.
                                        DisplayUtil.showOneButtonAlertDialog((Activity)context, context.getString(R.string.determine), maxTip);
                                    }
                                    else
                                    {
                                        selectMemberList.add(curMemberID);

                                        tmpCheckBox.toggle();
                                    }
                                }
                                else
                                {
                                    // The long is boxed, so remove(Object) runs and removes by
                                    // value, not by index.
                                    selectMemberList.remove(curMemberID);

                                    tmpCheckBox.toggle();
                                }

                                // The listener runs on every tap on a member who is not existing,
                                // including an add the cap refused.
                                if (selectChangeListener != null)
                                {
                                    selectChangeListener.onSelectChange(selectMemberList);
                                }
                            }
                        }
                    }
                });
                // Existing members get the disabled drawable and a disabled box; the else branch
                // restores both for recycled rows.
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
                // The checked state comes from the selection list on each bind, so that list must
                // be set before member rows are bound.
                holder.isCheck.setChecked(selectMemberList.contains(curMemberID));
                ImageUtil.displayUserOnline(curMember.getId(), holder.onlineStatus);
                ImageLoaderUtil.displayContactAvatar(curMember, holder.photo, R.drawable.member_info_default_icon);
            }
        }

        return convertView;
    }

    public interface ISelectFromOrg
    {
        void onSelectFromOrg();
    }

    public interface ISelectChange
    {

        void onSelectChange(final ArrayList<Long> result);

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
        }

    }

}
