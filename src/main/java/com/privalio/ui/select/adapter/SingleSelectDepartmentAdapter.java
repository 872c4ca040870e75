/*
 * Binds contacts to rows for choosing members, with departments shown as rows that can be opened.
 * Member rows carry a checkbox whose state comes from the shared selectMemberList. A tap adds or
 * removes the member's ID there, subject to a maxNum that counts both selected and already-present
 * members, and then passes the whole list to onSelectChange. Members in existMemberList get a
 * disabled checkbox and ignore taps. Department rows show an arrow, plus a separator when a member
 * follows, and report taps through onDepartmentSelect.
 */
package com.privalio.ui.select.adapter;

import android.app.Activity;
import android.content.Context;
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
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;
import java.util.HashSet;

public class SingleSelectDepartmentAdapter extends BaseAdapter
{

    private Context                 context;

    private ArrayList<Contact>        contactList;

    private ISelectListener         listener;

    /**
     * Held by reference, not copied: taps add and remove IDs in the caller's own list, and getView
     * reads it without a null check, so it must be set before any member row is drawn.
     */
    private ArrayList<Long>         selectMemberList;

    /**
     * Copied on set; these IDs count toward maxNum but can never be toggled.
     */
    private HashSet<Long>             existMemberList;

    private String                  maxTip = "";

    /**
     * Integer.MAX_VALUE leaves the selection effectively unlimited until setMaxNum is called.
     */
    private int                     maxNum = Integer.MAX_VALUE;

    public SingleSelectDepartmentAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Replaces the list with a fresh copy, or an empty list when CommonUtil.isValid rejects the
     * argument.
     */
    public void setContacts(ArrayList<Contact> contacts)
    {
        contactList = new ArrayList<>();
        if (CommonUtil.isValid(contacts))
        {
            contactList.addAll(contacts);
        }
    }

    public void setListener(ISelectListener listener)
    {
        this.listener = listener;
    }

    public void setSelectMemberList(ArrayList<Long> selectMemberList)
    {
        this.selectMemberList = selectMemberList;
    }

    public void setExistMemberList(HashSet<Long> existMemberList)
    {
        this.existMemberList = new HashSet<>();
        if (CommonUtil.isValid(existMemberList))
        {
            this.existMemberList.addAll(existMemberList);
        }
    }

    public void setMaxNum(int value)
    {
        this.maxNum = value;
    }

    public void setMaxTip(String value)
    {
        this.maxTip = value;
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
        ViewHolder viewHolder = null;
        // A recycled view without a tag is re-inflated, so the cast below is only reached when a
        // tag exists.
        if (convertView == null || convertView.getTag() == null)
        {
            convertView = View.inflate(context, R.layout.department_single_select_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Contact contact = contactList.get(position);

        if (contact != null)
        {
            if (contact instanceof Member)
            {
                final Member curMember = (Member) contact;
                final long curMemberID = contact.getId();

                viewHolder.name.setText(contact.getName());
                viewHolder.onlineStatus.setVisibility(View.VISIBLE);
                ImageUtil.displayUserOnline(curMember.getId(), viewHolder.onlineStatus);

                ImageLoaderUtil.displayContactAvatar(contact, viewHolder.avatar, R.drawable.member_info_default_icon);
                viewHolder.isCheck.setVisibility(View.VISIBLE);

                final CheckBox tmpCheckBox = viewHolder.isCheck;

                // Members already in the target cannot be selected again
                if (null != existMemberList && existMemberList.contains(curMemberID))
                {
                    // Both the drawable and the enabled state are set in each branch because the
                    // recycled view may come from a row in the other state.
                    tmpCheckBox.setButtonDrawable(R.drawable.selected_icon_diable);
                    viewHolder.isCheck.setEnabled(false);
                }
                else
                {
                    tmpCheckBox.setButtonDrawable(R.drawable.checkbox_selector);
                    viewHolder.isCheck.setEnabled(true);
                }

                // The checked state is rebuilt from selectMemberList on every bind, so a recycled
                // checkbox never carries another member's state.
                viewHolder.isCheck.setChecked(selectMemberList.contains(curMemberID));
                viewHolder.nextIcon.setVisibility(View.GONE);
                viewHolder.departmentSeparateLine.setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap on an already-present member does nothing, not even a listener
                        // call.
                        if (existMemberList == null || !existMemberList.contains(curMemberID))
                        {
                            if (selectMemberList != null)
                            {
                                if (!selectMemberList.contains(curMemberID))
                                {
                                    // The limit covers existing plus newly selected members: with
                                    // maxNum 5 and 2 existing, 2 selected gives 4 < 5 and the tap
                                    // adds a third, while 3 selected gives 5, not below 5, so the
                                    // maxTip dialog appears instead.
                                    int existCount = existMemberList == null ? 0 : existMemberList.size();
                                    if ((selectMemberList.size() + existCount) < maxNum)
                                    {
                                        selectMemberList.add(curMemberID);
                                        // The checkbox is toggled only when the list actually
                                        // changed, keeping the two in step.
                                        tmpCheckBox.toggle();
                                    }
                                    else
                                    {
                                        // The context given to the constructor must be an
                                        // Activity, or this cast throws.
                                        DisplayUtil.showOneButtonAlertDialog((Activity) context,
                                                context.getString(R.string.determine), maxTip);
                                    }
                                }
                                else
                                {
                                    // curMemberID is a long, which cannot narrow to int, so this
                                    // resolves to remove(Object) and drops the ID by value rather
                                    // than by index.
                                    selectMemberList.remove(curMemberID);
                                    tmpCheckBox.toggle();
                                }

                                // Also runs after a rejected add, so in that case the listener
                                // gets the unchanged list.
                                if (listener != null)
                                {
                                    listener.onSelectChange(selectMemberList);
                                }
                            }
                        }
                    }
                });
            }
            else if (contact instanceof Department)
            {
                viewHolder.name.setText(contact.getName());
                viewHolder.onlineStatus.setVisibility(View.GONE);

                ImageLoaderUtil.displayContactAvatar(contact, viewHolder.avatar, R.drawable.member_info_default_icon);
                viewHolder.isCheck.setVisibility(View.GONE);
                viewHolder.nextIcon.setVisibility(View.VISIBLE);

                // For [D1, M1], D1 gets the line; a department at the last position never does.
                if (isLastDepartment(position))
                {
                    viewHolder.departmentSeparateLine.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.departmentSeparateLine.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onDepartmentSelect((Department) contact);
                        }
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Returns true only when another entry follows and that entry is a Member.
     */
    private boolean isLastDepartment(int position)
    {
        boolean isLastDepartment = false;

        if (position < contactList.size() && (position + 1) < contactList.size()
                && contactList.get(position + 1) instanceof Member)
        {
            isLastDepartment = true;
        }

        return isLastDepartment;
    }

    public interface ISelectListener
    {
        /**
         * Receives the live selectMemberList itself, so any change the listener makes is seen by
         * later taps and binds.
         */
        void onSelectChange(ArrayList<Long> selectedMembers);

        void onDepartmentSelect(Department department);
    }

    /**
     * Caches a row's child views, found once per inflated layout and reused while the view is
     * recycled.
     */
    class ViewHolder
    {
        private CircleImageView  avatar;

        private TextView        name;

        private CheckBox        isCheck;

        private ImageView       onlineStatus;

        private ImageView nextIcon;

        private ImageView departmentSeparateLine;

        public ViewHolder(View view)
        {
            avatar = (CircleImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            isCheck = (CheckBox) view.findViewById(R.id.is_check);
            onlineStatus = (ImageView) view.findViewById(R.id.online_state);
            nextIcon = (ImageView) view.findViewById(R.id.next_image);
            departmentSeparateLine = (ImageView) view.findViewById(R.id.department_separate_line);
        }
    }
}
