/*
 * Lets the user pick members and then opens a chat. With no selection it opens a chat with the
 * owner; with one it opens a one-to-one chat; with more it creates a group through GroupManager
 * and opens that group's chat. The chosen IDs are kept in selectMemberIDs, which updateView hands
 * to the adapter and the select bar, and both report edits back through onSelectChange. The
 * org-hierarchy and search screens are started for a result, and what they return replaces the
 * whole selection with a comma-joined ID string.
 */
package com.privalio.ui.select.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.CustomSelectSearchBar;
import com.privalio.ui.home.activity.ShowMyDepartmentActivity;
import com.privalio.ui.organization.activity.ShowGroupActivity;
import com.privalio.ui.search.activity.SearchSelectMemberActivity;
import com.privalio.ui.select.adapter.CreateConversationAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements both ISelectChange interfaces, so selection edits from the list rows and from the
 * select bar reach the same onSelectChange.
 */
public class CreateConversationActivity extends ParentActivity implements View.OnClickListener, CreateConversationAdapter.ISelectChange, CustomSelectSearchBar.ISelectChange {

    public static final String TAG = CreateConversationActivity.class.getSimpleName();

    /**
     * Request codes tell onActivityResult which screen answered; the department and group screens
     * share GET_CONTACT_REQUEST.
     */
    public final static int GET_FROM_ORG_HIERARCHY = 2222;
    public final static int SEARCH_CONTACT_REQUEST = 3333;
    public final static int GET_CONTACT_REQUEST = 4444;
    private EditText searchInput;
    private CreateConversationAdapter frequentlyMemberAdapter = null;
    /**
     * Picked member IDs in pick order; clickOkay uses index 0 when exactly one is picked.
     */
    private ArrayList<Long> selectMemberIDs;
    private TextView contactTip;
    /**
     * IDs passed to the adapter and sub-screens as already present; it holds the owner's ID from
     * creation on.
     */
    private HashSet<Long> existMemberIDs;
    private CustomSelectSearchBar selectBar;
    /**
     * Time in milliseconds of the last edit that scheduled a search; it starts at 0, so the first
     * edit never takes the cancel branch.
     */
    private long searchTimeStamp;


    /**
     * Sends the current selection, the existing IDs and the typed text to the search screen; its
     * answer comes back under SEARCH_CONTACT_REQUEST.
     */
    private Runnable gotoSearchLayout = new Runnable() {
        @Override
        public void run() {
            Intent intentSearch = new Intent(CreateConversationActivity.this, SearchSelectMemberActivity.class);
            // A selection of [12, 34] goes out as "12,34", the same format onActivityResult splits
            // back apart.
            intentSearch.putExtra("extra_selected_member", StringUtils.join(selectMemberIDs, ","));
            intentSearch.putExtra("extra_exist_member", StringUtils.join(existMemberIDs, ","));
            intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
            startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
            overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the adapter and select bar are re-bound after returning from any
        // sub-screen.
        updateView();
    }

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.conversation_create);
        // updateView dereferences the adapter, select bar and tip created here, so this setup must
        // finish before onStart.
        selectMemberIDs = new ArrayList<>();
        existMemberIDs = new HashSet<>();
        existMemberIDs.add(Owner.getInstance().getId());
        initView();
    }

    private void initView() {
        setTitle(getString(R.string.conversation_select_contact));
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);

        selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        selectBar.initView(this);

        ListView memberListView = (ListView) findViewById(R.id.members_list);
        // Inflated with no parent, then added before setAdapter, the order older ListView versions
        // require for header views.
        LinearLayout headView = (LinearLayout) getLayoutInflater().inflate(R.layout.create_conversation_header_item, null);
        contactTip = (TextView) headView.findViewById(R.id.frequently_contact_tip);
        searchInput = (EditText) findViewById(R.id.search_input);
        memberListView.addHeaderView(headView);
        frequentlyMemberAdapter = new CreateConversationAdapter(this);
        memberListView.setAdapter(frequentlyMemberAdapter);

        // The three header shortcuts are routed through onClick by view ID.
        headView.findViewById(R.id.select_my_department).setOnClickListener(this);
        headView.findViewById(R.id.select_group).setOnClickListener(this);
        headView.findViewById(R.id.select_org_hierarchy).setOnClickListener(this);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // debounce: open the search screen one second after the last edit
                if (CommonUtil.isValid(searchInput.getText().toString())) {
                    // Edit at t=0 posts the run for t=1000; an edit at t=400 is within 1000 ms, so
                    // the pending run is removed and a new one is posted for t=1400.
                    if(System.currentTimeMillis() - searchTimeStamp < 1000){
                        searchInput.removeCallbacks(gotoSearchLayout);
                    }
                    searchInput.postDelayed(gotoSearchLayout, 1000);
                    searchTimeStamp = System.currentTimeMillis();
                }
            }
        });
    }

    private void updateView() {
        // Always a fresh empty list, so the adapter gets no contact rows and the tip takes the
        // else branch below.
        ArrayList<Long> frequentMemberIDs = new ArrayList<Long>();
        frequentlyMemberAdapter.setContactItems(frequentMemberIDs);
        frequentlyMemberAdapter.setSelectMembers(selectMemberIDs);
        frequentlyMemberAdapter.setExistMembers(existMemberIDs);
        frequentlyMemberAdapter.setSelectChangeListener(this);
        frequentlyMemberAdapter.notifyDataSetChanged();
        selectBar.setSelectMembers(selectMemberIDs);
        selectBar.setSelectChangeListener(this);
        if (CommonUtil.isValid(frequentMemberIDs)) {
            contactTip.setText(R.string.contact_frequently_friends);
        } else {
            contactTip.setText(R.string.contact_no_frequently_friends);
        }
    }

    /**
     * Label suffix from the selection size: 3 gives "(3)", 150 gives "(99+)", and an empty list
     * gives no suffix.
     */
    private void updateRightText() {
        String attendText = "";
        if (CommonUtil.isValid(selectMemberIDs)) {
            if (selectMemberIDs.size() > 99) {
                attendText = "(99+)";
            } else {
                attendText = "(" + selectMemberIDs.size() + ")";
            }
        }
        setRightTextContent(getString(R.string.determine) + attendText);
    }

    private void gotoSingleChatActivity(Member member) {
        Logger.v(TAG, "goChatActivity, conversationKey:" + member.getContactKey()
                + ", orgId:" + OrgPool.getInstance().getCurrentOrgID());
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("extra_conversation_key", member.getContactKey());
        intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
        // CLEAR_TOP closes any activities above an existing ChatActivity in the task, and finish()
        // then removes this picker.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the group asynchronously; the loading dialog shown here is closed only in onFinish.
     */
    private void addNewGroupAndConversation() {
        if (CommonUtil.isValid(selectMemberIDs)) {
            // Works on a copy, so adding the owner does not change the visible selection or its
            // count.
            ArrayList<Long> idList = new ArrayList<>();
            idList.addAll(selectMemberIDs);
            if(!idList.contains(Owner.getInstance().getId())){
                idList.add(Owner.getInstance().getId());
            }
            DialogUtil.showLoadingDialog(this, R.string.TIP_PROCESSING);
            // Group name and second string are passed as empty; the member list always includes
            // the owner.
            GroupManager.addGroup(OrgPool.getInstance().getCurrentOrgID(), "", "", idList, new AsyncCallback() {
                @Override
                public void onSuccess(String strGroupId) {
                    // The callback returns the new group's ID as text; parseLong throws on a
                    // non-numeric value.
                    Long groupId = Long.parseLong(strGroupId);
                    final Contact curGroupContact = GroupPool.getInstance().getGroupById(groupId);

                    // If the pool does not yet hold the group, nothing is opened and only the
                    // dialog is dismissed.
                    if (curGroupContact != null) {
                        // The callback methods post UI work through runOnUiThread before touching
                        // views or starting activities.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v(TAG, "goChatActivity, conversationKey:" + curGroupContact.getContactKey()
                                        + ", orgId:" + OrgPool.getInstance().getCurrentOrgID());
                                Intent intent = new Intent(CreateConversationActivity.this, ChatActivity.class);
                                intent.putExtra("extra_conversation_key", curGroupContact.getContactKey());
                                intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissLoadingDialog();
                        }
                    });
                }

                @Override
                public void onFailure(final int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(errorCode);
                        }
                    });
                }
            });
        }
    }

    /**
     * The action-bar right text button is also handled here; IDs not matched below go to
     * ParentActivity.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.select_my_department) {
            Intent intentDepartment = new Intent(this, ShowMyDepartmentActivity.class);
            startActivityForResult(intentDepartment, GET_CONTACT_REQUEST);
        } else if (viewId == R.id.select_group) {
            Intent intentTalkGroup = new Intent(this, ShowGroupActivity.class);
            // The origin extra is passed exactly as written; the group screen reads it.
            intentTalkGroup.putExtra("extra_origin_activity", "come_form_group_mem_edit_activity");
            startActivityForResult(intentTalkGroup, GET_CONTACT_REQUEST);
        } else if (viewId == R.id.select_org_hierarchy) {
            Intent intentSelectDepartment = new Intent(this, SelectMemberFromOrgHierarchyActivity.class);
            intentSelectDepartment.putExtra("extra_selected_member", StringUtils.join(selectMemberIDs, ","));
            intentSelectDepartment.putExtra("extra_exist_member", StringUtils.join(existMemberIDs, ","));
            startActivityForResult(intentSelectDepartment, GET_FROM_ORG_HIERARCHY);
            overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
        } else if (viewId == R.id.actionbar_right_text) {
            clickOkay();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Size 0 opens a chat with the owner, size 1 a one-to-one chat, and two or more go to group
     * creation.
     */
    private void clickOkay() {
        if (selectMemberIDs != null && selectMemberIDs.size() == 1) {
            gotoSingleChatActivity(MemberPool.getInstance().getMemberByID(selectMemberIDs.get(0)));
        } else if (selectMemberIDs != null && selectMemberIDs.size() == 0) {
            gotoSingleChatActivity(MemberPool.getInstance().getMemberByID(Owner.getInstance().getId()));
        } else {
            addNewGroupAndConversation();
        }
    }

    /**
     * Redraws the rows when an online-status event arrives; the null check covers an event before
     * initView has built the adapter.
     */
    public void onEventMainThread(EventUserOnlineStatus event) {
        if (frequentlyMemberAdapter != null) {
            frequentlyMemberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores its parameter and reads the field, which holds the same selection.
     */
    @Override
    public void onSelectChange(ArrayList<Long> selectMemberIDs) {
        updateRightText();
        frequentlyMemberAdapter.notifyDataSetChanged();
        selectBar.updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as the user backing out, leaves the selection unchanged.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_FROM_ORG_HIERARCHY:
                    // The returned string replaces the selection rather than merging it; a missing
                    // or invalid string leaves it empty.
                    String memberIDs = data.getStringExtra("extra_selected_member");
                    if (selectMemberIDs == null) {
                        selectMemberIDs = new ArrayList<Long>();
                    }
                    selectMemberIDs.clear();
                    if (CommonUtil.isValid(memberIDs)) {
                        String[] tempItems = memberIDs.split(",");
                        if (selectMemberIDs == null) {
                            selectMemberIDs = new ArrayList<Long>();
                        }
                        selectMemberIDs.clear();
                        // Pieces that fail CommonUtil.isValid are skipped; "5,7" yields [5, 7],
                        // while a non-numeric piece makes parseLong throw.
                        for (String id : tempItems) {
                            if (CommonUtil.isValid(id)) {
                                selectMemberIDs.add(Long.valueOf(Long.parseLong(id)));
                            }
                        }
                    }
                    // Refreshes the label and views before clickOkay so they match the new
                    // selection.
                    onSelectChange(selectMemberIDs);
                    // Lets the sub-screen confirm directly, so the chat opens without a second tap
                    // here.
                    if (data.getBooleanExtra("extra_click_ok", false)) {
                        clickOkay();
                    }
                    break;
                case SEARCH_CONTACT_REQUEST:
                    // Same replace-and-parse steps as the org-hierarchy case, applied to the
                    // search screen's answer.
                    memberIDs = data.getStringExtra("extra_selected_member");
                    if (selectMemberIDs == null) {
                        selectMemberIDs = new ArrayList<Long>();
                    }
                    selectMemberIDs.clear();
                    if (CommonUtil.isValid(memberIDs)) {
                        String[] tempItems = memberIDs.split(",");
                        if (selectMemberIDs == null) {
                            selectMemberIDs = new ArrayList<Long>();
                        }
                        selectMemberIDs.clear();
                        for (String id : tempItems) {
                            if (CommonUtil.isValid(id)) {
                                selectMemberIDs.add(Long.valueOf(Long.parseLong(id)));
                            }
                        }
                    }
                    onSelectChange(selectMemberIDs);
                    if (data.getBooleanExtra("extra_click_ok", false)) {
                        clickOkay();
                    } else if (data.getBooleanExtra("extra_click_cancel", false)) {
                        // Clearing the box fires afterTextChanged with text that fails the
                        // validity check, so no new search is scheduled.
                        searchInput.setText("");
                    }
                    break;
                default:
                    // Request codes not listed, including GET_CONTACT_REQUEST, only log a warning.
                    Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode"+ String.valueOf(requestCode));
                    break;
            }
            Logger.v("OrgCreateActivity", "RESULT_OK");
        }
    }
}
