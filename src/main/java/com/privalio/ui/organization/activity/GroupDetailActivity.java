/*
 * Shows a discussion group's details and member list. From here the user can message the group,
 * add or remove members, rename the group or edit its intro, and leave or delete the group. On
 * create, the group contact is resolved from intent extras or saved state and the views are wired.
 * On each onStart, refresh brings the contact up to date if needed and then calls updateView,
 * which sets up the role-based action bar and starts getMemberFromServer. That fetch fills both
 * the adapter and memberIDList. Server calls go through GroupManager with AsyncCallback, and every
 * view change made from a callback is posted with runOnUiThread.
 */
package com.privalio.ui.organization.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.organization.adapter.GroupDetailMemberAdapter;
import com.privalio.ui.select.activity.SelectMemberFromOrgHierarchyActivity;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventMessagePush;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.conversation.GroupMemberLeftMessage;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

/**
 * 群组详情界面
 */
public class GroupDetailActivity extends ParentActivity {
    /**
     * 编辑群名称命令字
     */
    public static final int GROUP_NAME_ACTION = 0;

    /**
     * 编辑群简介命令字
     */
    public static final int GROUP_INTRO_ACTION = 1;

    /**
     * 调整群add members命令字
     */
    private static final int GROUP_ADD_MEMBERS_ACTION = 2;

    private static final String TAG = GroupDetailActivity.class.getSimpleName();

    /**
     * 群界面成员列表
     */
    private PullToRefreshListView memberListView;

    /**
     * 群界面成员Adpater
     */
    private GroupDetailMemberAdapter memberAdapter;

    /**
     * 记录每一次变更后的群组成员列表
     */
    private ArrayList<Long> memberIDList;

    /**
     * Spinner image inside loadingLayout; showLoading starts loadingAnimation on it each time the
     * member list is fetched from updateView.
     */
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;

    /**
     * Group being shown, looked up in DataStore by initOnCreateObject; later code casts it to
     * DiscussionGroup, which holds because initOnCreateObject finishes the activity for any other
     * contact type before initView runs.
     */
    private Contact contact = null;
    /**
     * Hides the send-message button and is forwarded to MemberDetailActivity; it is also written
     * to the saved-state bundle so a recreated activity keeps it.
     */
    private Boolean isFromChat = false; //判断是否直接聊天详情页过来


    /**
     * Stays hidden from initView until the first updateView call makes it visible.
     */
    private RelativeLayout dataLayout;
    /**
     * Shown by showLoading while getMemberFromServer runs, and hidden again from that fetch's
     * onFinish.
     */
    private RelativeLayout loadingLayout;
    /**
     * Shown by showErrorLayout when the member fetch fails, and hidden at the start of every
     * refresh, including the one its retry button triggers.
     */
    private CustomErrorView errorLayout = null;

    /**
     * Set to true by updateView and to false once a member fetch succeeds; the list's refresh
     * listener reads it to choose between fetching members and just ending the refresh indicator.
     */
    private boolean isFirstLoading = true;

    /**
     * Used as the page size with page number 1 in fetchGroupMemberList, so one call asks for at
     * most 500 member IDs.
     */
    private static final int MAX_GROUP_MEMBER_NUM = 500;

    /**
     * Receives the saved-state bundle, or null on a fresh start, and must set the content view
     * before initView looks up any child view by ID.
     */
    @Override
    public void initOnCreateObject(Bundle bundle) {

        setContentView(R.layout.group_detail);

        // Falls back to -1 when the caller gave no contact ID; the lookup below then finds no
        // group and the activity finishes.
        Long contactId = getIntent().getLongExtra(
                "extra_contact_id", -1L);
        isFromChat = getIntent().getBooleanExtra("is_from_chat", false);

        // Values in the saved state override the intent extras, so a recreated activity reopens
        // the group ID and isFromChat that onSaveInstanceState stored.
        if (bundle != null) {

            if (bundle.containsKey("extra_contact_id")) {
                contactId = bundle.getLong("extra_contact_id");
            }
            if (bundle.containsKey("is_from_chat")) {
                isFromChat = bundle.getBoolean("is_from_chat");
            }
        }

        // Group contacts are keyed by their ID combined with the CONTACT_GROUP type ordinal, so
        // the same numeric ID for a member would give a different key.
        String contactKey = Contact.getContactKey(contactId,
                Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal());
        contact = DataStore.getContactByKey(contactKey);

        // With no matching contact, or one that is not a DiscussionGroup, the activity finishes
        // without building any views; nothing after this point is set up in that case.
        if (contact == null || !(contact instanceof DiscussionGroup)) {
            Logger.e(TAG, "contact type is wrong");
            finish();
        } else {
            initView();
        }

        // getCallingActivity is null unless the caller used startActivityForResult, which matters
        // because exit, delete and back all set RESULT_OK for the caller.
        Logger.i(TAG, "get Calling activity:" + getCallingActivity());

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Writes the same keys that initOnCreateObject reads back, so both values survive the
        // activity being recreated.
        outState.putLong("extra_contact_id", contact.getId());
        outState.putBoolean("is_from_chat", isFromChat);
        super.onSaveInstanceState(outState);

    }

    /**
     * when return from other activity, should refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on the first start after create and again on each return from member detail, the
        // member picker or chat, so the group and its members are reloaded every time the screen
        // becomes visible.
        refresh(); //刷新界面

    }

    /**
     * Finds and wires every child view and adapter listener; it is only reached once contact has
     * been validated, because setGroupID and several listeners dereference it.
     */
    private void initView() {

        this.setTitle(getString(R.string.title_group_detail_activity));

        dataLayout = (RelativeLayout) findViewById(R.id.data_layout);
        dataLayout.setVisibility(View.GONE);     //首次进入界面不显示dataLayout，直至数据取到后才显示。

        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        // Loaded once here and reused by every showLoading call.
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        // init is called before the retry listener is attached; retry simply reruns refresh.
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                GroupDetailActivity.this.refresh();
            }
        });

        memberListView = (PullToRefreshListView) findViewById(R.id.member_list);
        // Pull gestures are disabled on the list, but getMemberFromServer still calls
        // onRefreshComplete when it finishes.
        memberListView.setMode(PullToRefreshBase.Mode.DISABLED);
        memberAdapter = new GroupDetailMemberAdapter(this);
        // The adapter is given the group ID, which it needs for the group it renders.
        memberAdapter.setGroupID(contact.getId());
        memberListView.setAdapter(memberAdapter);

        View sendChatButton = findViewById(R.id.group_detail_send_message);

        // Opened from a chat screen, a send-message button would lead back to the same chat, so it
        // is hidden.
        if (isFromChat) {
            sendChatButton.setVisibility(View.GONE);
        }

        //发消息
        sendChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goChatActivity();
            }
        });

        memberListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh while isFirstLoading is true fetches members again; otherwise the
                // indicator is closed after a 300 ms delay without any request.
                if (GroupDetailActivity.this.isFirstLoading) {
                    GroupDetailActivity.this.getMemberFromServer();
                } else { //刷新数据
                    memberListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            memberListView.onRefreshComplete();
                        }
                    }, 300);
                }

            }
        });
        memberAdapter
                .setOnAddListener(new GroupDetailMemberAdapter.OnAddListener() {
                    @Override
                    public void onAdd() {
                        Intent intent = new Intent(GroupDetailActivity.this,
                                SelectMemberFromOrgHierarchyActivity.class);
                        // Current members go to the picker as one comma-joined string, for example
                        // [5, 7] becomes "5,7"; the extra is omitted when the list is null or
                        // empty.
                        if (CommonUtil.isValid(memberIDList)) {
                            intent.putExtra("extra_exist_member",
                                    StringUtils.join(memberIDList, ","));
                        }
                        // The picker's answer comes back through onActivityResult under
                        // GROUP_ADD_MEMBERS_ACTION.
                        startActivityForResult(intent, GROUP_ADD_MEMBERS_ACTION);
                    }

                });
        memberAdapter
                .setOnDeleteListener(new GroupDetailMemberAdapter.OnDeleteListener() {
                    @Override
                    public void onDelete(final long memberID) {
                        // When the group reports no members, a count-limit tip formatted with 0 is
                        // shown and no request is sent.
                        if (((DiscussionGroup) contact).getMemberCount() <= 0) {
                            showToast(String
                                    .format(getString(R.string.TIP_GROUP_MEMBER_COUNT_LIMIT), 0));
                        } else {
                            // The current user's own ID is refused here with a tip, so users
                            // cannot remove themselves through the delete control; leaving goes
                            // through exitFromGroup instead.
                            if (memberID == Owner.getInstance().getId()) {
                                showToast(getString(R.string.TIP_GROUP_MEMBER_DELETE_OWNER));
                            } else {
                                // The loading dialog shown here is dismissed in the callback's
                                // onFinish.
                                DialogUtil.showLoadingDialog(GroupDetailActivity.this, R.string.TIP_DELETING);
                                GroupManager.deleteGroupMember(
                                        OrgPool.getInstance().getCurrentOrgID(),
                                        contact.getId(),
                                        memberID,
                                        new AsyncCallback() {
                                            @Override
                                            public void onSuccess(String strJsonData) {
                                                // The avatar flag is set on the callback thread,
                                                // before the UI work is posted; after a successful
                                                // removal, updateView then refetches the member
                                                // list.
                                                contact.setAvatarUpdate(true);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToast(getString(R.string.TIP_GROUP_MEMBER_DELETE_SUCCESS));
                                                        updateView();
                                                    }
                                                });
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
                                                        // The server error code is passed straight to
                                                        // showToast, which takes the int form.
                                                        showToast(errorCode);
                                                    }
                                                });
                                            }
                                        }
                                );
                            }
                        }

                    }
                });
        memberAdapter.setGoToMemberDetailListener(new GroupDetailMemberAdapter.OnGoToMemberDetail() {
            @Override
            public void onGotoMemberDetail(long id) {
                // Member detail gets the member ID, the current org ID and isFromChat, the same
                // keys this activity reads for its own contact ID and chat flag.
                Intent intent = new Intent(GroupDetailActivity.this, MemberDetailActivity.class);
                intent.putExtra("extra_contact_id", id);
                intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
                intent.putExtra("is_from_chat", isFromChat);
                GroupDetailActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * to refresh the ui view.
     * <p/>
     */
    private void refresh() {

        // Any earlier fetch error is cleared first, so a retry starts from a clean screen.
        hideErrorLayout();

        if (contact != null) {

            // A contact not yet marked as updated is fetched from the server behind a loading
            // dialog, and updateView runs after the result comes back; an updated contact goes
            // straight to updateView.
            if (!contact.isUpdate()) {

                DialogUtil.showLoadingDialog(GroupDetailActivity.this, R.string.loading);

                contact.updateFromServer(new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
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
                    public void onFailure(int errorCode) {
                        // A failed contact update still calls updateView, so the screen falls back
                        // to the cached contact and the member fetch goes ahead.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    }
                });
            } else {
                updateView();
            }

        }
    }

    /**
     * 显示删除群或退出群的确认对话框
     *
     * @param isDelete true 则删除群，否则退出群
     */
    private void showDeleteOrExitDialog(final boolean isDelete) {


        // The right button confirms and the left button cancels; the dialog is dismissed before
        // deleteGroup or exitFromGroup runs, so their loading dialog is not stacked on top of it.
        CommonDialog dialog = new CommonDialog(GroupDetailActivity.this, -1, new CommonDialog.IDialogClickCallBack() {
            @Override
            public void onRightClick(Dialog d) {
                d.dismiss();
                if (isDelete) {
                    deleteGroup();
                } else {
                    exitFromGroup();
                }
            }

            @Override
            public void onLeftClick(Dialog d) {
                d.dismiss();
            }
        });

        dialog.doubleBtnMode();
        // Only the title differs between the delete and exit confirmations; the confirm action is
        // selected by the same flag.
        dialog.setTitle(isDelete ? R.string.group_member_delete_confirm : R.string.group_member_exit_confirm);
        dialog.show();
    }

    /**
     * 只有一个退出Button的情况
     * <p/>
     */
    private void singleBtn(final boolean isDelete) {

        // Replaces the action bar's right-button listener; updateView calls this with false for
        // plain members, so their single button opens the exit confirmation.
        this.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                        //退出群按钮事件
                showDeleteOrExitDialog(isDelete);
            }
        });
    }

    /**
     * 跳转到聊天界面
     * <p/>
     */
    private void goChatActivity() {
        // Logs the conversation key and org ID passed to ChatActivity, which both come from the
        // group contact and the current org.
        Logger.v(TAG, "goChatActivity, conversationKey:"
                + contact.getContactKey() + ", orgId:"
                + OrgPool.getInstance().getCurrentOrgID());
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("extra_conversation_key",
                contact.getContactKey());
        intent.putExtra("extra_org_id", OrgPool.getInstance()
                .getCurrentOrgID());
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing ChatActivity in the task is brought forward
        // and the activities above it, this one included, are removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 判断当前用户是群主 <br/>
     *
     * @return true 则是群主
     */
    private boolean isCreator() {
        // Cast is valid because initOnCreateObject only keeps DiscussionGroup contacts.
        return ((DiscussionGroup) contact).isCreator();
    }

    /**
     * 判断当前用户是否是管理员
     *
     * @return 是则为true
     */
    private boolean isOrgManager() {
        // Checks the current user's ID against AdministratorPool, independently of the user's role
        // in this group.
        return AdministratorPool.getInstance().isAdministrator(
                Owner.getInstance().getId());
    }


    /**
     * 创建成员离开群的消息，并发送消息推送事件。<br/>
     */
    private void createGroupMemberLeftMessage(Member chatTarget) {
        // Uses the group's existing conversation, or creates one and registers it in
        // ConversationPool so the message below has somewhere to live.
        Conversation conversation = ConversationPool.getInstance()
                .getConversationByKey(contact.getContactKey());

        if (conversation == null) {
            conversation = Conversation.createBaseConversation(contact);
            ConversationPool.getInstance().addConversation(conversation);
        }

        // The message is built locally, with the current user's member record as sender and
        // chatTarget as the member who left.
        GroupMemberLeftMessage msg = new GroupMemberLeftMessage(null);
        msg.setSrcContact(MemberPool.getInstance().getMemberByID(
                Owner.getInstance().getId()));
        msg.setDeleteMember(chatTarget);

        // The timestamp is in whole seconds since the epoch, cast to int, and the same value is
        // used as the conversation's last-updated time so the conversation sorts with its newest
        // message.
        msg.setCreateAt((int) (System.currentTimeMillis() / 1000));
        conversation.setLastUpdatedAt(msg.getCreateAt());
        conversation.setLastMessage(msg);

        // The message is stored in the pool before the push event is sent, so listeners that
        // handle the event can find it by conversation key and message ID.
        ConversationMessagePool.getInstance().addConversationMessage(
                conversation.getKey(), msg, true);

        EventMessagePush event = new EventMessagePush(OrgPool.getInstance()
                .getCurrentOrgID(), conversation.getKey(), msg.getId(),
                1);

        EventDelegate.sendEventMsg(event);
    }

    /**
     * 接收调整活动结果。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK goes on to dispatch on requestCode; cancelled and unknown result codes
        // are only logged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case GROUP_NAME_ACTION: {
                        // Name and intro edits both return their text in extra_edit_content.
                        final String groupName = data
                                .getStringExtra("extra_edit_content");

                        GroupManager.updateGroupName(
                                OrgPool.getInstance().getCurrentOrgID(),
                                contact.getId(), groupName,
                                new AsyncCallback() {
                                    @Override
                                    public void onSuccess(String strJsonData) {
                                        // The new name is applied to the local contact only after
                                        // the server accepts it, and that happens on the UI thread
                                        // before the adapter redraws.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((DiscussionGroup) contact)
                                                        .setName(groupName);
                                                memberAdapter.notifyDataSetChanged();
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
                    break;
                    case GROUP_INTRO_ACTION: {
                        final String groupIntro = data
                                .getStringExtra("extra_edit_content");
                        // Same flow as the name update; on success only the adapter is redrawn.
                        GroupManager.updateGroupIntro(
                                OrgPool.getInstance().getCurrentOrgID(),
                                contact.getId(), groupIntro, new AsyncCallback() {
                                    @Override
                                    public void onSuccess(String strJsonData) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                memberAdapter.notifyDataSetChanged();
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
                                }
                        );
                    }
                    break;
                    case GROUP_ADD_MEMBERS_ACTION: {
                        // Selected IDs arrive comma-separated and empty pieces are skipped, so
                        // "5,,9" becomes [5, 9]; a piece that is not a number makes Long.parseLong
                        // throw.
                        String memberIDs = data
                                .getStringExtra("extra_selected_member");
                        if (CommonUtil.isValid(memberIDs)) {
                            String[] tempItems = memberIDs.split(",");
                            ArrayList<Long> selectMemberIDs = new ArrayList<Long>();
                            for (String id : tempItems) {
                                if (CommonUtil.isValid(id)) {
                                    selectMemberIDs.add(Long.parseLong(id));
                                }
                            }
                            // Members are added only when the picker set extra_click_ok and at
                            // least one ID was parsed.
                            if (data.getBooleanExtra("extra_click_ok", false)) {
                                if (CommonUtil.isValid(selectMemberIDs)) {
                                    addGroupMembers(selectMemberIDs);
                                }
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }

                break;
            case Activity.RESULT_CANCELED:
                /**
                 *那个Activity在返回是不需要执行任何代码所以跳出switch(resultCode)
                 */
                Logger.w(TAG, "case,Activity.RESULT_CANCELED:there is not code and only have a break");
                break;
            default:
                Logger.w(TAG, "undefined value of switch/case,resultCode="
                        + String.valueOf(resultCode));
                break;


        }
    }

    /**
     * Checks for an empty list again, because this can be called directly; on success the avatar
     * is flagged and updateView reloads the members, and the loading dialog is dismissed in
     * onFinish.
     */
    private void addGroupMembers(ArrayList<Long> selectMemberIDs) {
        if (CommonUtil.isValid(selectMemberIDs)) {
            DialogUtil.showLoadingDialog(this, R.string.TIP_MEMBER_ADDING);
            GroupManager.addGroupMembers(OrgPool.getInstance()
                            .getCurrentOrgID(), contact.getId(), selectMemberIDs,
                    new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contact.setAvatarUpdate(true);
                                    updateView();
                                }
                            });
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
     * Update the view <br/>
     * after the member varied.
     */
    public void updateView() {

        // Makes the data visible and resets isFirstLoading, so a refresh during the coming fetch
        // fetches again.
        dataLayout.setVisibility(View.VISIBLE);
        isFirstLoading = true;

        // Creators and org administrators get a two-item right menu, exit followed by delete, each
        // opening its confirmation; everyone else gets a single exit button.
        if (isCreator() || isOrgManager()) {
            setActionBarRightIcon(R.drawable.title_bar_icon);
            RightMenuItem deleteItem = new RightMenuItem(1, R.drawable.seletor_delete_icon, getString(R.string.group_delete));
            deleteItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showDeleteOrExitDialog(true);
                }
            });
            RightMenuItem exitItem = new RightMenuItem(1, R.drawable.selector_exit_group_when_multiple, getString(R.string.group_member_exit));
            exitItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showDeleteOrExitDialog(false);
                }
            });

            ArrayList<RightMenuItem> list = new ArrayList<>();
            list.add(exitItem);
            list.add(deleteItem);

            setRightMenuItems(list);

        } else {
            setActionBarRightIcon(R.drawable.title_bar_exit_icon);
            singleBtn(false);
        }

        // memberIDList is created on first use and emptied here; getMemberFromServer later
        // replaces it with the fetched IDs.
        if (memberIDList == null) {
            memberIDList = new ArrayList<Long>();
        }
        memberIDList.clear();
        if (CommonUtil.isValid(memberIDList)) {
            ArrayList<Long> tempIDs = new ArrayList<Long>();
            tempIDs.add(Long.valueOf(-1L)); //添加虚拟成员
            tempIDs.add(Long.valueOf(-2L)); //删除虚拟成员
            tempIDs.addAll(0, memberIDList);

            memberAdapter.setMemberIDList(tempIDs);
            memberAdapter.notifyDataSetChanged();
        } else {
            // Clears the adapter's list, shows the loading layout and starts the member fetch; the
            // adapter is filled again from that fetch's success callback.
            memberAdapter.setMemberIDList(null);
            memberAdapter.notifyDataSetChanged();
            showLoading();
            getMemberFromServer();
        }
    }


    /**
     * Makes the loading layout visible and restarts the spinner animation each time.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    /**
     * Only hides the layout; the spinner's animation is started again by the next showLoading.
     */
    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 显示错误信息 <br/>
     */
    private void showErrorLayout() {

        // When a group is loaded, the error view is pushed down by 24 + 50 = 74 dp, converted to
        // pixels for the current screen.
        if (contact != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
            params.topMargin = DisplayUtil.dip2px(this, 24 + 50);
            errorLayout.setLayoutParams(params);

        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏错误信息 <br/>
     */
    private void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Requests page 1 with up to MAX_GROUP_MEMBER_NUM IDs; the success body is read as a
     * comma-separated list of member IDs.
     */
    private void getMemberFromServer() {
        GroupManager.fetchGroupMemberList(OrgPool.getInstance()
                        .getCurrentOrgID(), contact.getId(), 1,
                MAX_GROUP_MEMBER_NUM, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // Cleared on any successful response, even an empty one.
                        isFirstLoading = false;
                        final ArrayList<Long> fetchedIDs = new ArrayList<Long>();
                        // An empty body leaves the adapter unchanged, and memberIDList still
                        // becomes the empty fetchedIDs list.
                        if (CommonUtil.isValid(strJsonData)) {
                            String[] strIDs = strJsonData.split(",");
                            if (strIDs.length > 0) {
                                for (String strID : strIDs) {
                                    fetchedIDs.add(Long.parseLong(strID));
                                }
                            }

                            // Placeholders follow the real IDs; for a creator fetching "5,7":
                            // add(0, -2) gives [-2], add(0, -1) gives [-1, -2], and addAll(0, ...)
                            // gives [5, 7, -1, -2]; a plain member gets [5, 7, -1].
                            final ArrayList<Long> tempIDs = new ArrayList<Long>();
                            if (isCreator() || isOrgManager()) {
                                tempIDs.add(0, Long.valueOf(-2L)); //删除虚拟成员
                            }
                            tempIDs.add(0, Long.valueOf(-1L)); //添加虚拟成员
                            tempIDs.addAll(0, fetchedIDs);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    memberAdapter.setMemberIDList(tempIDs);
                                    memberAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // memberIDList is assigned on the UI thread, where onAdd reads it, and it
                        // holds only real IDs without the placeholders.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                memberIDList = fetchedIDs;
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // A failure is logged and the error layout is shown; its retry button
                        // calls refresh.
                        Logger.e(TAG, "get group member failed:" + errorCode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorLayout();
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        // Hides the loading layout and closes the list's refresh indicator.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                memberListView.onRefreshComplete();
                            }
                        });
                    }
                }

        );

    }


    /**
     * 当作为成员时，退出当前群。<br/>
     */
    public void exitFromGroup() {

        // On success the activity returns RESULT_OK and finishes; the loading dialog is dismissed
        // in onFinish, and failures show the error code.
        DialogUtil.showLoadingDialog(GroupDetailActivity.this, R.string.TIP_LOADING);
        GroupManager.exitFromGroup(OrgPool.getInstance().getCurrentOrgID(),
                contact.getId(), new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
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

    /**
     * 群主删除群。<br/>
     */
    public void deleteGroup() {
        DialogUtil.showLoadingDialog(
                GroupDetailActivity.this, R.string.TIP_PROCESSING);
        // Same flow as exitFromGroup, but it deletes the whole group; it is reached only from the
        // confirmation dialog, which the delete menu item offered to creators and administrators
        // opens.
        GroupManager.deleteGroup(OrgPool.getInstance().getCurrentOrgID(),
                contact.getId(), new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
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

    @Override
    public void onClick(View v) {
        // The action bar back icon sets RESULT_OK before the base class handles the click.
        if (v.getId() == R.id.actionbar_left_icon) {
            setResult(Activity.RESULT_OK);
        }
        super.onClick(v);
    }

    /**
     * Redraws the member rows on each online-status event; the null check covers an activity that
     * finished in initOnCreateObject before initView created the adapter.
     */
    public void onEventMainThread(final EventUserOnlineStatus event) {
        if (memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        }

    }

}
