/*
 * Feeds an Android list that shows one department: row 0 is a header with the department's name
 * and mail, then one row per sub-department key, then member keys packed five to a row. setKeyList
 * splits incoming keys into two lists, and getCount and getItemViewType derive the whole row
 * layout from those two list sizes. getView reuses a row view only when its ViewHolder was built
 * for the same row type, then binds it from the pools and DataStore by position. Row clicks go out
 * through two optional listener interfaces, or start EditContentActivity for a result on the
 * hosting Activity. setDepartmentID and setKeyList must be called before the rows they feed are
 * bound.
 */
package com.privalio.ui.organization.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.ImageUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.adapter.AdapterBase;
import com.privalio.ui.organization.activity.EditContentActivity;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import java.util.ArrayList;

public class DepartmentDetailMemberAdapter extends AdapterBase {
    /**
     * Row view types; ListView uses them as indices, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_HEAD = 0;
    private static final int TYPE_MEMBER = 1;
    private static final int TYPE_DEPARTMENT = 2;

    /**
     * Both lists are null until setKeyList first runs, and every reader checks them with
     * CommonUtil.isValid before use.
     */
    private ArrayList<String> departmentKeyList;
    private ArrayList<String> memberKeyList;

    private long departmentID;

    private LayoutInflater inflater = null;

    private Context context;

    /**
     * The context is kept for inflation, string lookup and starting the editor;
     * gotoEditContentActivity casts it to Activity, so it must be one.
     */
    public DepartmentDetailMemberAdapter(Context ctx) {
        super();

        context = ctx;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The parameter is a boxed Long stored into a primitive field, so passing null throws
     * NullPointerException on unboxing.
     */
    public void setDepartmentID(Long departmentID) {
        this.departmentID = departmentID;
    }

    /**
     * The two lists are created once and then cleared and refilled on every call, so keys from an
     * earlier call never linger.
     */
    public void setKeyList(ArrayList<String> list) {
        if(null == departmentKeyList) {
            departmentKeyList = new ArrayList<String>();
        }
        if(null == memberKeyList) {
            memberKeyList = new ArrayList<String>();
        }
        departmentKeyList.clear();
        memberKeyList.clear();

        if(CommonUtil.isValid(list)) {
            for (String item : list) {
                if (CommonUtil.isValid(item)) {
                    // A key is classified only by its last characters: the contact-type ordinal
                    // turned into a decimal string. The department test runs first, and keys
                    // matching neither type are dropped.
                    if (item.endsWith("" + Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal())) {
                        departmentKeyList.add(item);
                    } else if(item.endsWith("" + Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal())) {
                        memberKeyList.add(item);
                    }
                }
            }
        }
    }

    public void setGoToMemberDetailListener(OnGoToMemberDetail listener) {
        this.goToMemberDetailListener = listener;
    }

    /**
     * Listeners may stay null; the click handlers check for null and then do nothing.
     */
    private OnGoToMemberDetail goToMemberDetailListener;

    public interface OnGoToMemberDetail {
        void onGotoMemberDetail(long memberId);
    }

    public void setGoToSubDepartmentListener(OnGoToSubDepartment listener) {
        this.goToSubDepartmentListener = listener;
    }

    private OnGoToSubDepartment goToSubDepartmentListener;

    public interface OnGoToSubDepartment {
        void onGotoSubDepartment(long departmentId);
    }


    /**
     * True when the logged-in owner's id is in the administrator pool; updateHeadView combines
     * this with department.isCreator() to unlock editing.
     */
    private boolean isOrgManager() {
        return AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId());
    }

    @Override
    public int getCount() {
        // Starts at 1 for the header row. Example: 2 sub-departments and 12 members give 1 + 2 + 3
        // = 6 rows.
        int count = 1;
        if(CommonUtil.isValid(departmentKeyList)) {
            count += departmentKeyList.size();
        }
        if(CommonUtil.isValid(memberKeyList)) {
            // Ceiling division by five, the slots per member row: 10 members fill exactly 2 rows,
            // while 12 need 12 / 5 + 1 = 3.
            if(0 == memberKeyList.size() % 5) {
                count += memberKeyList.size() / 5;
            } else {
                count += memberKeyList.size() / 5 + 1;
            }
        }

        return count;
    }

    /**
     * Rows are bound from the key lists by position, so no item object is exposed and this always
     * returns null.
     */
    @Override
    public Conversation getItem(int pos) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct TYPE_ constants.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and positions 1 to D are sub-departments, where D is the
        // department list size. Everything after is a member row; with D = 2, position 3 is the
        // first member row.
        if(0 == position){
            return TYPE_HEAD;
        } else if(CommonUtil.isValid(departmentKeyList) && position - 1 < departmentKeyList.size()) {
            return TYPE_DEPARTMENT;
        } else {
            return TYPE_MEMBER;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view is rebuilt when it has no ViewHolder or its holder's type differs from
        // this row's type. This keeps a header layout from being bound as a member row.
        if(null == contentView || null == contentView.getTag() || ((ViewHolder)contentView.getTag()).type != getItemViewType(position)) {
            holder = new ViewHolder();

            switch (getItemViewType(position)) {
                case TYPE_HEAD:
                    contentView = inflater.inflate(R.layout.department_detail_head, null);
                    holder.initHeadView(contentView);
                    break;
                case TYPE_DEPARTMENT:
                    contentView = inflater.inflate(R.layout.department_detail_sub_dep, null);
                    holder.initDepartment(contentView);
                    break;
                case TYPE_MEMBER:
                    contentView = inflater.inflate(R.layout.department_detail_member, null);
                    holder.initMemberView(contentView);
                    break;
            }

            // The switch covers every value getItemViewType returns, so contentView is set here
            // unless inflation itself failed.
            if(null != contentView) {
                contentView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) (contentView.getTag());
        }

        // Binding runs on every call, for fresh and reused views alike, so each update method must
        // overwrite whatever an earlier row left behind.
        switch (getItemViewType(position)) {
            case TYPE_HEAD:
                holder.updateHeadView();
                break;
            case TYPE_DEPARTMENT:
                holder.updateDepartmentView(position);
                break;
            case TYPE_MEMBER:
                holder.updateMemberView(position);
                break;
        }

        return contentView;
    }

    /**
     * An inner, non-static class, so its methods read the adapter's departmentID, key lists,
     * context and listeners directly. type records which init method ran.
     */
    class ViewHolder {
        int type;

        //member
        TextView directMemberTip;
        /**
         * Five parallel slots per member row; slot i holds the views whose layout ids end in i +
         * 1.
         */
        ImageView[] avatars;
        ImageView[] onlineStates;
        TextView[] memberNames;
        ImageView[] deleteIcons;

        //sub department
        RelativeLayout subDepartmentLayout;
        TextView subDepartmentName;

        //head
        RelativeLayout nameLayout;
        TextView departmentName;
        ImageView departmentNameNextIcon;
        RelativeLayout emailLayout;
        TextView emailName;
        ImageView emailNextIcon;

        void initHeadView(View contentView) {
            type  = TYPE_HEAD;

            nameLayout = (RelativeLayout)contentView.findViewById(R.id.name_layout);
            departmentName = (TextView)contentView.findViewById(R.id.detail_name);
            departmentNameNextIcon = (ImageView)contentView.findViewById(R.id.name_next_icon);
            emailLayout = (RelativeLayout)contentView.findViewById(R.id.email_layout);
            emailName = (TextView)contentView.findViewById(R.id.detail_email);
            emailNextIcon = (ImageView)contentView.findViewById(R.id.email_next_icon);
        }

        /**
         * Sub-department rows use the same view ids as the header, name_layout and detail_name,
         * but come from their own layout.
         */
        void initDepartment(View contentView) {
            type  = TYPE_DEPARTMENT;

            subDepartmentLayout = (RelativeLayout)contentView.findViewById(R.id.name_layout);
            subDepartmentName = (TextView)contentView.findViewById(R.id.detail_name);
        }

        void initMemberView(View contentView) {
            type  = TYPE_MEMBER;

            directMemberTip = (TextView)contentView.findViewById(R.id.direct_member_tip);
            // The array size of five must match the divisor in getCount and the pos * 5 stride in
            // updateMemberView.
            avatars = new ImageView[5];
            onlineStates = new ImageView[5];
            memberNames = new TextView[5];
            deleteIcons = new ImageView[5];

            avatars[0] = (ImageView)contentView.findViewById(R.id.avatar1);
            onlineStates[0] = (ImageView)contentView.findViewById(R.id.online_state1);
            memberNames[0] = (TextView)contentView.findViewById(R.id.name1);
            deleteIcons[0] = (ImageView)contentView.findViewById(R.id.delete_icon1);

            avatars[1] = (ImageView)contentView.findViewById(R.id.avatar2);
            onlineStates[1] = (ImageView)contentView.findViewById(R.id.online_state2);
            memberNames[1] = (TextView)contentView.findViewById(R.id.name2);
            deleteIcons[1] = (ImageView)contentView.findViewById(R.id.delete_icon2);

            avatars[2] = (ImageView)contentView.findViewById(R.id.avatar3);
            onlineStates[2] = (ImageView)contentView.findViewById(R.id.online_state3);
            memberNames[2] = (TextView)contentView.findViewById(R.id.name3);
            deleteIcons[2] = (ImageView)contentView.findViewById(R.id.delete_icon3);

            avatars[3] = (ImageView)contentView.findViewById(R.id.avatar4);
            onlineStates[3] = (ImageView)contentView.findViewById(R.id.online_state4);
            memberNames[3] = (TextView)contentView.findViewById(R.id.name4);
            deleteIcons[3] = (ImageView)contentView.findViewById(R.id.delete_icon4);

            avatars[4] = (ImageView)contentView.findViewById(R.id.avatar5);
            onlineStates[4] = (ImageView)contentView.findViewById(R.id.online_state5);
            memberNames[4] = (TextView)contentView.findViewById(R.id.name5);
            deleteIcons[4] = (ImageView)contentView.findViewById(R.id.delete_icon5);
        }

        void updateHeadView() {
            // The department is looked up on every bind. If it is missing, the header keeps the
            // text and listeners from its previous bind.
            Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
            if(null != department) {
                departmentName.setText(department.getName());
                emailName.setText(department.getWorkMail());

                // Creators of the department and organization administrators get the arrow icons
                // and enabled rows; everyone else gets disabled rows with the icons removed.
                if(department.isCreator() || isOrgManager()) {
                    departmentNameNextIcon.setVisibility(View.VISIBLE);
                    emailNextIcon.setVisibility(View.VISIBLE);
                    nameLayout.setEnabled(true);
                    emailLayout.setEnabled(true);
                } else {
                    departmentNameNextIcon.setVisibility(View.GONE);
                    emailNextIcon.setVisibility(View.GONE);
                    nameLayout.setEnabled(false);
                    emailLayout.setEnabled(false);

                    if (!CommonUtil.isValid(department.getWorkMail())) {
                        emailLayout.setVisibility(View.GONE);
                    }
                }

                emailLayout.setVisibility(View.GONE);

                // Opens the editor with request code 0, the current name, multi-line input, a
                // 30-character limit and empty submission disallowed. The result arrives in the
                // hosting Activity's onActivityResult.
                nameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotoEditContentActivity(0,
                                departmentName.getText().toString(),
                                context.getString(R.string.group_general_name),
                                true, 30, false);
                    }
                });

                // The email row only shows a fixed toast message; no editor is started.
                emailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtil.showToast("android客户端不支持修改部门邮箱");
                    }
                });
            }
        }

        private void gotoEditContentActivity(int requestCode, String content, String title,
                                             boolean isMultiLine, int maxLength, boolean submitWithNull) {
            // Each edit setting is passed as a string-keyed extra, so the keys must match the ones
            // the editor reads.
            Intent intent = new Intent(context, EditContentActivity.class);
            intent.putExtra("extra_edit_content", content);
            intent.putExtra("extra_edit_title", title);
            intent.putExtra("extra_edit_isMultiLine", isMultiLine);
            intent.putExtra("extra_edit_maxLength", maxLength);
            intent.putExtra("extra_can_submit_with_null", submitWithNull);
            ((Activity)context).startActivityForResult(intent, requestCode);
        }

        void updateDepartmentView(int position) {
            // Sub-department rows start right after the header, so list index = position - 1. The
            // bounds check skips binding when the position no longer fits the list.
            int pos = position - 1;
            if(CommonUtil.isValid(departmentKeyList) && pos >= 0 && pos < departmentKeyList.size()) {
                String key = departmentKeyList.get(pos);
                final Contact department = DataStore.getContactByKey(key);
                if(null != department) {
                    subDepartmentName.setText(department.getName());
                    // A new listener is set on every bind, capturing this row's contact, so a
                    // recycled row reports the id it currently shows.
                    subDepartmentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(null != goToSubDepartmentListener) {
                                goToSubDepartmentListener.onGotoSubDepartment(department.getId());
                            }
                        }
                    });
                }
            }
        }

        void updateMemberView(int position) {
            // Converts the list position into a member-row index. Example: with 2 sub-departments,
            // position 4 gives pos 1, which covers member indices 5 to 9.
            int pos = position - 1;
            if(CommonUtil.isValid(departmentKeyList)) {
                pos -= departmentKeyList.size();
            }

            // Only the first member row shows the direct-member tip. The tip is set before the
            // early return so a reused row never keeps a stale tip.
            if(0 == pos) {
                directMemberTip.setVisibility(View.VISIBLE);
            } else {
                directMemberTip.setVisibility(View.GONE);
            }

            if(pos < 0 || !CommonUtil.isValid(memberKeyList)) {
                return;
            }

            String memberKey;
            ArrayList<Long> ids = new ArrayList<Long>();
            // Takes at most five keys, stopping at the list end, so the last row may hold fewer:
            // 12 members give indices 10 and 11 in row 2.
            for (int i = pos * 5; i < memberKeyList.size() && i < (pos + 1) * 5; i++) {
                memberKey = memberKeyList.get(i);
                if (CommonUtil.isValid(memberKey)) {
                    // The member id is the text before the first underscore; a non-numeric prefix
                    // makes Long.parseLong throw NumberFormatException.
                    ids.add(Long.parseLong(memberKey.split("_")[0]));
                }
            }

            // Every slot is hidden first, so slots of a reused row beyond this row's members, such
            // as the three empty ones in a two-member row, do not show old people.
            for(int i = 0; i < 5; i++) {
                avatars[i].setVisibility(View.GONE);
                onlineStates[i].setVisibility(View.GONE);
                memberNames[i].setVisibility(View.GONE);
                deleteIcons[i].setVisibility(View.GONE);
            }

            // index advances for every id, even when the id is not positive or the member is not
            // in the pool. Such a member leaves a hidden gap in its slot instead of shifting the
            // later members left.
            int index = 0;
            for(long memberId : ids) {
                if(memberId > 0) {
                    final Member member = MemberPool.getInstance().getMemberByID(memberId);
                    if (null != member) {
                        avatars[index].setVisibility(View.VISIBLE);
                        onlineStates[index].setVisibility(View.VISIBLE);
                        memberNames[index].setVisibility(View.VISIBLE);
                        deleteIcons[index].setVisibility(View.VISIBLE);

                        // The avatar falls back to the default member icon, and the online
                        // indicator is driven by the member's id.
                        ImageLoaderUtil.displayContactAvatar(member, avatars[index], R.drawable.member_info_default_icon);
                        ImageUtil.displayUserOnline(member.getId(), onlineStates[index]);
                        memberNames[index].setText(member.getName());
                        deleteIcons[index].setVisibility(View.GONE);

                        // The listener is replaced on every bind and captures this member, so a
                        // recycled slot opens the member it now shows.
                        avatars[index].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(null != goToMemberDetailListener) {
                                    goToMemberDetailListener.onGotoMemberDetail(member.getId());
                                }
                            }
                        });
                    }
                }
                index++;
            }
        }
    }
}
