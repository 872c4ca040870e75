/*
 * Screen for picking organisation members, either to start a new conversation (edit type 0) or to
 * add people to an existing group (edit type 1). The set of already-existing member ids comes in
 * through the intent and is kept across recreation. The current selection is shown in two places:
 * a list adapter and a selection search bar. Both report changes back through onSelectChange,
 * which refreshes the confirm button's count. More people can be picked from the org hierarchy
 * screen or from a search screen; their comma-joined results replace the selection in
 * onActivityResult. The confirm action then branches on the edit type to create a group or a
 * one-to-one chat, or to add the members to the group.
 */
package com.privalio.ui.select.activity;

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
import com.privalio.ui.organization.activity.ShowGroupActivity;
import com.privalio.ui.search.activity.SearchSelectMemberActivity;
import com.privalio.ui.select.adapter.CreateConversationAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Acts as the click listener for the header rows and the action bar button. It also receives
 * selection-change callbacks from both the list adapter and the selection bar.
 */
public class GroupMembersEditActivity extends ParentActivity implements View.OnClickListener,
        CreateConversationAdapter.ISelectChange,CustomSelectSearchBar.ISelectChange{

    /**
     * Backs the member list; it is bound to the selected and existing id collections in
     * updateView.
     */
    private CreateConversationAdapter frequentlyMemberAdapter = null;

    // 0: create a new group, 1: add members to an existing group
    private int groupEditType = -1;
    /**
     * Target group for the add-members path; -1 when the intent does not supply one.
     */
    private long groupId = -1;

    /**
     * Ids already in the group; passed to the adapter and to both picker screens. A set, so ids
     * that arrive from both the intent and the saved state are kept only once.
     */
    private HashSet<Long> existMemberIDs;
    private EditText searchInput ;
    private CustomSelectSearchBar selectBar;
    private TextView contactTip;
    /**
     * Time of the last accepted keystroke in the search box, used by the debounce in
     * afterTextChanged.
     */
    private long searchTimeStamp;
    /**
     * Ids the user has picked in this session. It is created empty in onCreate and is not written
     * to the saved state, so a recreated screen starts with no selection.
     */
    private ArrayList<Long> selectMemberIDs;

    /**
     * Request codes for startActivityForResult. GET_CONTACT_REQUEST has no case in
     * onActivityResult, so its results fall to the default branch and are only logged.
     */
    public static final int GET_FROM_ORG_HIERARCHY = 2222;
    public static final int SEARCH_CONTACT_REQUEST = 3333;
    public static final int GET_CONTACT_REQUEST = 4444;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {

        setContentView(R.layout.group_membes_edit);

        // The edit type defaults to 1 (add to an existing group) when the caller sends no type.
        groupEditType = getIntent().getIntExtra("extra_group_member_edit_type", 1);
        groupId = getIntent().getLongExtra("extra_group_id", -1);
        long tempMemberIds[] = getIntent().getLongArrayExtra("extra_exist_members_id");


        selectMemberIDs = new ArrayList<>();
        existMemberIDs = new HashSet<>();
        if(tempMemberIds != null && tempMemberIds.length > 0) {
            for (long memberID : tempMemberIds) {
                existMemberIDs.add(memberID);
            }
        }

        // Saved values override the intent values. Saved existing ids are merged into the set
        // already filled from the intent.
        if(null != savedInstanceState){
            if(savedInstanceState.containsKey("extra_activity_title")) {
                setTitle(savedInstanceState.getString("extra_activity_title"));
            }
            if(savedInstanceState.containsKey("extra_group_member_edit_type")) {
                groupEditType = savedInstanceState.getInt("extra_group_member_edit_type");
            }
            if(savedInstanceState.containsKey("extra_group_id")) {
                groupId = savedInstanceState.getLong("extra_group_id");
            }

            if(savedInstanceState.containsKey("extra_exist_members_id")) {
                // Reads the comma-joined form written by onSaveInstanceState. For example, "12,40"
                // restores ids 12 and 40; empty pieces are skipped before Long.parseLong.
                String memberIDs = savedInstanceState.getString("extra_exist_members_id");
                if (CommonUtil.isValid(memberIDs)) {
                    String tempItems[] = memberIDs.split(",");
                    for (String id : tempItems) {
                        if (CommonUtil.isValid(id)) {
                            existMemberIDs.add(Long.parseLong(id));
                        }
                    }
                }
            }

        }

        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {


        // Bundles here hold primitives and strings, so the existing-id set is stored as one
        // comma-joined string and split again on restore.
        outState.putString("extra_activity_title", getTitle().toString());
        outState.putLong("extra_group_id", groupId);
        outState.putInt("extra_group_member_edit_type", groupEditType);
        if(CommonUtil.isValid(existMemberIDs)) {
            outState.putString("extra_exist_members_id", StringUtils.join(existMemberIDs, ","));
        }


        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-binds the adapter and the selection bar to the current collections each time the
        // screen becomes visible.
        updateView();

    }

    /**
     * Builds the screen once from onCreate: title, confirm button, selection bar, the list with
     * its header, and the search box debounce.
     */
    private void  initView(){

        setTitle( getIntent().getStringExtra("extra_activity_title"));
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);

        selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        selectBar.initView(this);


        ListView memberListView = (ListView) findViewById(R.id.members_list);
        LinearLayout headView =  (LinearLayout)getLayoutInflater().inflate(R.layout.create_conversation_header_item, null);
        contactTip = (TextView)headView.findViewById(R.id.frequently_contact_tip);

        searchInput = (EditText)findViewById(R.id.search_input);

        frequentlyMemberAdapter = new CreateConversationAdapter(this);

        memberListView.addHeaderView(headView);

        memberListView.setAdapter(frequentlyMemberAdapter);

        // The department shortcut is always hidden. The group shortcut is hidden only when adding
        // to an existing group, so it stays visible for type 0.
        headView.findViewById(R.id.select_my_department).setVisibility(View.GONE);
        switch (groupEditType){

            case 1:
                headView.findViewById(R.id.select_group).setVisibility(View.GONE);
                break;

        }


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

            // Example: keys typed at t=0 and t=400 ms. The second is within 1000 ms, so the
            // pending post is removed and the search opens at t=1400. A key typed after a gap of
            // 1000 ms or more just posts again, because the earlier run has already fired. An
            // empty box posts nothing.
            @Override
            public void afterTextChanged(Editable s) {
                // debounce: open the search screen one second after the last keystroke
                if ( CommonUtil.isValid(searchInput.getText().toString())){
                    if ( (System.currentTimeMillis() - searchTimeStamp) < 1000 ){
                        searchInput.removeCallbacks(gotoSearchLayout);
                    }
                    searchInput.postDelayed(gotoSearchLayout, 1000);
                    searchTimeStamp = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Hands the adapter its contact list, the selected ids and the existing ids. It registers this
     * activity as the listener for both the adapter and the bar, then picks the header tip from
     * whether the contact list has entries.
     */
    private void updateView(){

        final ArrayList<Long> frequentMemberIDs = new ArrayList<>();

        frequentlyMemberAdapter.setContactItems(frequentMemberIDs);
        frequentlyMemberAdapter.setSelectMembers(selectMemberIDs);
        frequentlyMemberAdapter.setExistMembers(existMemberIDs);
        frequentlyMemberAdapter.setSelectChangeListener(this);
        frequentlyMemberAdapter.notifyDataSetChanged();

        selectBar.setSelectMembers(selectMemberIDs);
        selectBar.setSelectChangeListener(this);

        if ( CommonUtil.isValid(frequentMemberIDs))
            contactTip.setText(R.string.contact_frequently_friends);
        else
            contactTip.setText(R.string.contact_no_frequently_friends);

    }


    /**
     * Appends the selection count to the confirm label. With 5 picked it reads "(5)", with 120
     * picked it reads "(99+)", and with none picked it shows the plain label.
     */
    private void updateRightText(){

        String attendText = "";

        if(CommonUtil.isValid(selectMemberIDs)){
            if( selectMemberIDs.size() > 99){
                attendText = "(99+)";
            }else{
                attendText = "(" + selectMemberIDs.size() + ")";
            }
        }

        setRightTextContent(getString(R.string.determine) + attendText);
    }

    /**
     * Does nothing when nothing is selected. Otherwise it sends the selected ids to the server for
     * the current organisation and group. On success the screen returns RESULT_OK to its caller
     * and closes.
     */
    private void editGroupMembers() {
        if (CommonUtil.isValid(selectMemberIDs)) {

            DialogUtil.showLoadingDialog(this, R.string.TIP_MEMBER_ADDING);
            GroupManager.addGroupMembers(
                    OrgPool.getInstance().getCurrentOrgID(),
                    groupId,
                    selectMemberIDs,
                    new AsyncCallback() {

                        @Override
                        public void onSuccess(String strJsonData) {
                            // Callback work is posted to the UI thread because it touches the
                            // dialog, toasts and the activity lifecycle.
                            GroupMembersEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    setResult(RESULT_OK);
                                    finish();

                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            // stop loading
                            GroupMembersEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.dismissLoadingDialog();
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int errorCode) {
                            GroupMembersEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(errorCode);
                                }
                            });
                        }
                    }

            );

        }
    }

    /**
     * Picks the chat type from the selection size. One id opens a single chat with that member,
     * and zero ids opens a chat with the owner's own member entry. Two or more ids create a group
     * that always includes the owner. For example, [7, 9] becomes [7, 9, ownerId], while [7,
     * ownerId] is sent unchanged.
     */
    private void createNewGroup() {

        if (selectMemberIDs != null && selectMemberIDs.size() == 1) {

            gotoSingleChatActivity(MemberPool.getInstance().getMemberByID(selectMemberIDs.get(0)));

        } else if (selectMemberIDs != null && selectMemberIDs.size() == 0) {

            gotoSingleChatActivity(MemberPool.getInstance().getMemberByID(Owner.getInstance().getId()));

        } else {

            ArrayList<Long> idList = new ArrayList<Long>();
            idList.addAll(selectMemberIDs);
            if(!idList.contains(Owner.getInstance().getId()))
                idList.add(Owner.getInstance().getId());

            DialogUtil.showLoadingDialog(this, R.string.TIP_GROUP_CREATING);
            GroupManager.addGroup(
                    OrgPool.getInstance().getCurrentOrgID(),
                    "",
                    "",
                    idList,
                    new AsyncCallback() {

                        @Override
                        public void onSuccess(String strGroupId) {

                            // The server replies with the new group id as a string. From it the
                            // group contact key is built and looked up in the local DataStore, and
                            // the chat opens on that key.
                            Long groupId = Long.parseLong(strGroupId);
                            final String contactKey = Contact.getContactKey(groupId, Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal());
                            final Contact contact = DataStore.getContactByKey(contactKey);
                            GroupMembersEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Logger.v(TAG, "goChatActivity, conversationKey:" + contact.getContactKey() + ", orgId:" + OrgPool.getInstance().getCurrentOrgID());
                                    Intent intent = new Intent(GroupMembersEditActivity.this, ChatActivity.class);
                                    intent.putExtra("extra_conversation_key", contact.getContactKey());
                                    intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
                                    // CLEAR_TOP means that if a chat screen is already in the back
                                    // stack, the screens above it are removed when it comes
                                    // forward.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    GroupMembersEditActivity.this.startActivity(intent);

                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            // stop loading
                            GroupMembersEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.dismissLoadingDialog();
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int errorCode) {


                            GroupMembersEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(errorCode);
                                }
                            });
                        }
                    }

            );
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Header rows open the group or org-hierarchy pickers, and the action bar text button
        // confirms. Other ids go to the parent activity's handler.
        switch (v.getId()) {


            case R.id.select_group:

                Intent intentTalkGroup = new Intent(this, ShowGroupActivity.class);
                intentTalkGroup.putExtra("extra_origin_activity", "come_form_group_mem_edit_activity");
                startActivityForResult(intentTalkGroup, GET_CONTACT_REQUEST);

                break;
            case R.id.select_org_hierarchy:

                Intent intentSelectDepartment = new Intent(this, SelectMemberFromOrgHierarchyActivity.class);
                // The picker receives the current selection and the existing ids as comma-joined
                // strings. It sends back the full new selection, not just additions.
                intentSelectDepartment.putExtra("extra_selected_member", StringUtils.join(selectMemberIDs, ","));
                intentSelectDepartment.putExtra("extra_exist_member", StringUtils.join(existMemberIDs, ","));

                startActivityForResult(intentSelectDepartment, GET_FROM_ORG_HIERARCHY);
                // Using the same animation for enter and exit keeps the screen from visibly
                // changing during the switch.
                overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);

                break;

            case R.id.actionbar_right_text:

                // Submits according to the edit type: create a new conversation, or add members to
                // the group.
                clickOkay();

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Opens a one-to-one chat for the given member in the current organisation and closes this
     * screen, so Back does not return to the picker.
     */
    private void gotoSingleChatActivity(Member member){

        Logger.v(TAG, "goChatActivity, conversationKey:" + member.getContactKey() + ", orgId:" + OrgPool.getInstance().getCurrentOrgID());
        Intent intent = new Intent(GroupMembersEditActivity.this, ChatActivity.class);
        intent.putExtra("extra_conversation_key", member.getContactKey());
        intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GroupMembersEditActivity.this.startActivity(intent);

        this.finish();
    }

    /**
     * Types other than 0 and 1 match no case, so confirming does nothing.
     */
    private void clickOkay(){

        switch (groupEditType) {
            case 0:
                createNewGroup();
                break;
            case 1:
                editGroupMembers();
                break;
        }
    }

    /**
     * On Event UI thread
     */
    public void onEventMainThread(EventUserOnlineStatus event) {
        if(null != frequentlyMemberAdapter) {
            frequentlyMemberAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onSelectChange(ArrayList<Long> selectMemberIDs) {
        updateRightText();
        frequentlyMemberAdapter.notifyDataSetChanged();
        selectBar.updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed results are ignored, leaving the current selection untouched. For
        // RESULT_OK, data is read without a null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case GET_FROM_ORG_HIERARCHY:

                    // The returned string replaces the whole selection. For example, "3,8" leaves
                    // exactly ids 3 and 8, and a missing or empty string leaves nothing selected.
                    String memberIDs = data.getStringExtra("extra_selected_member");
                    if (selectMemberIDs == null)
                        selectMemberIDs = new ArrayList<>();
                    selectMemberIDs.clear();


                    if (CommonUtil.isValid(memberIDs)) {

                        String tempItems[] = memberIDs.split(",");
                        if (selectMemberIDs == null)
                            selectMemberIDs = new ArrayList<>();
                        selectMemberIDs.clear();

                        for (String id : tempItems) {
                            if (CommonUtil.isValid(id)) {
                                selectMemberIDs.add(Long.parseLong(id));
                            }
                        }
                    }
                    onSelectChange(selectMemberIDs);

                    // The picker can ask this screen to confirm right away, using the selection
                    // just applied, as if the user had tapped the confirm button.
                    boolean ok = data.getBooleanExtra("extra_click_ok", false);
                    if (ok) {
                        clickOkay();
                    }

                    break;
                case SEARCH_CONTACT_REQUEST:

                    memberIDs = data.getStringExtra("extra_selected_member");
                    if (selectMemberIDs == null)
                        selectMemberIDs = new ArrayList<>();
                    selectMemberIDs.clear();

                    if (CommonUtil.isValid(memberIDs)) {

                        String tempItems[] = memberIDs.split(",");
                        if (selectMemberIDs == null)
                            selectMemberIDs = new ArrayList<>();
                        selectMemberIDs.clear();

                        for (String id : tempItems) {
                            if (CommonUtil.isValid(id)) {
                                selectMemberIDs.add(Long.parseLong(id));
                            }
                        }
                    }
                    onSelectChange(selectMemberIDs);

                    ok = data.getBooleanExtra("extra_click_ok", false);
                    if (ok) {
                        clickOkay();
                    } else {
                        // A cancelled search clears the search box. Clearing to empty posts no new
                        // search, since afterTextChanged only posts for non-empty text.
                        boolean cancel = data.getBooleanExtra("extra_click_cancel", false) ;
                        if(cancel){
                            searchInput.setText("");
                        }
                    }

                    break;
                default:
                    Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode" + String.valueOf(requestCode));
                    break;
            }
            Logger.v("OrgCreateActivity", "RESULT_OK");
        }

    }

    /**
     * Fired by the debounce. It opens the search screen with the current text, the selection and
     * the existing ids; the search screen answers under SEARCH_CONTACT_REQUEST.
     */
    private Runnable gotoSearchLayout = new Runnable() {
        @Override
        public void run() {

            Intent intentSearch = new Intent(GroupMembersEditActivity.this, SearchSelectMemberActivity.class);
            intentSearch.putExtra("extra_selected_member", StringUtils.join(selectMemberIDs, ","));
            intentSearch.putExtra("extra_exist_member", StringUtils.join(existMemberIDs, ","));
            intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
            startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
            overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);

        }
    };

}
