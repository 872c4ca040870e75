/*
 * Binds a flat contact list to rows for picking one member to message, with departments shown as
 * rows that can be tapped. setContacts copies the given list. getView draws each entry in one of
 * two ways: as a member row with an online indicator and no arrow, or as a department row with an
 * arrow and a separator line when the next entry is a member. Taps go only to the ISelectListener
 * set with setListener: a member tap passes that member's ID, and a department tap passes the
 * Department object itself. The adapter keeps no selection state.
 */
package com.privalio.ui.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.ImageUtil;
import com.privalio.ui.customize.CircleImageView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;

public class SendMsgToHierarchyMemberAdapter extends BaseAdapter
{

    private Context                 context;

    private ArrayList<Contact>        contactList;

    private ISelectListener         listener;

    public SendMsgToHierarchyMemberAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Always replaces the list with a fresh copy, so later changes to the caller's list do not
     * reach the rows; when CommonUtil.isValid rejects the argument the adapter is left empty
     * rather than null. Nothing here calls notifyDataSetChanged, so the caller must.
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
        // Row IDs are plain positions, so they do not stay stable across setContacts calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        // A recycled view without a tag is treated like no view and re-inflated, so the cast below
        // is only reached when a tag exists.
        if (convertView == null || convertView.getTag() == null)
        {
            convertView = View.inflate(context, R.layout.send_msg_to_hierarchy_member_item, null);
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
                // Captured as final so the listener created below reports this row's member; each
                // bind installs a new listener that replaces the one left by a previous binding of
                // a recycled view.
                final long curMemberID = contact.getId();

                viewHolder.name.setText(contact.getName());
                viewHolder.onlineStatus.setVisibility(View.VISIBLE);
                ImageUtil.displayUserOnline(curMember.getId(), viewHolder.onlineStatus);

                ImageLoaderUtil.displayContactAvatar(contact, viewHolder.avatar, R.drawable.member_info_default_icon);
                // Hidden explicitly because a recycled view may come from a department row that
                // showed the arrow and the line.
                viewHolder.nextIcon.setVisibility(View.GONE);
                viewHolder.departmentSeparateLine.setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onSelectChange(curMemberID);
                        }
                    }
                });
            }
            else if (contact instanceof Department)
            {
                viewHolder.name.setText(contact.getName());
                // Hidden explicitly since a recycled view may come from a member row that showed
                // the indicator.
                viewHolder.onlineStatus.setVisibility(View.GONE);

                ImageLoaderUtil.displayContactAvatar(contact, viewHolder.avatar, R.drawable.member_info_default_icon);
                viewHolder.nextIcon.setVisibility(View.VISIBLE);

                // For [D1, D2, M1], D2 at position 1 is followed by M1 and gets the line; D1 is
                // followed by D2 and does not.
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
     * Returns true only when another entry follows and it is a Member; the final position always
     * yields false because position + 1 is not below the size.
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

    /**
     * onSelectChange gets a single member ID boxed from the row's long; onDepartmentSelect gets
     * the tapped Department.
     */
    public interface ISelectListener
    {
        void onSelectChange(Long selectedMemberId);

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

        private ImageView       onlineStatus;

        private ImageView nextIcon;

        private ImageView departmentSeparateLine;

        public ViewHolder(View view)
        {
            avatar = (CircleImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            onlineStatus = (ImageView) view.findViewById(R.id.online_state);
            nextIcon = (ImageView) view.findViewById(R.id.next_image);
            departmentSeparateLine = (ImageView) view.findViewById(R.id.department_separate_line);
        }
    }
}
