/*
 * Shows one department of the current organization: it resolves the department from a contact id,
 * loads its member and sub-department ids page by page from the server, and lets the user chat,
 * open members or sub-departments, or leave or delete the department. initOnCreateObject resolves
 * the contact and calls initView to wire the widgets. Every onStart calls refresh, which updates
 * the contact if needed and then calls updateView, which rebuilds the menu and starts paging from
 * page 1. Later pages come from pulling the list end. The keyList field is shared between the
 * paging callback and the pull handler. Exit, delete and rename go through DepartmentManager and
 * report back on the UI thread.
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
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.organization.adapter.DepartmentDetailMemberAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventMessagePush;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentMemberLeftMessage;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

/**
 * 部门详情页面
 */
public class DepartmentDetailActivity extends ParentActivity {
    /**
     * Log tag used by every Logger call in this activity.
     */
    private static final String TAG = DepartmentDetailActivity.class.getSimpleName();

    /**
     * Intent extra key; when true, a successful delete returns the parent department id to the
     * caller.
     */
    public static final String IS_FROM_SHOW_ORGHIERARCHY_ACTIVITY = "is_from_show_orghierarchy_activity";

    // 更改部门资料的ACTION
    private static final int LOCAL_DEPARTMENT_MEMBERS_ACTION = 2;

    /**
     * Request code handled in onActivityResult; the returned "extra_edit_content" is sent to the
     * server as the new department name.
     */
    public static final int DEPARTMENT_NAME_ACTION = 0;

    /**
     * Hidden by updateView when the page was opened from a chat.
     */
    private View sendChatButton;
    private PullToRefreshListView memberListView;
    private DepartmentDetailMemberAdapter memberAdapter;
    private RelativeLayout loadingLayout, dataLayout;
    private ImageView loadingView = null;

    private Animation loadingAnimation = null;

    private CustomErrorView errorLayout = null;

    /**
     * Ids of the members and sub-departments loaded so far, as strings, with no duplicates; its
     * size decides the next page number to fetch.
     */
    private ArrayList<String> keyList;

    /**
     * Resolved in initOnCreateObject; it must be a Department, because several methods cast it
     * without checking.
     */
    private Contact contact = null;

    /**
     * Read from the intent and saved state; it also is passed on to member and sub-department
     * pages opened from here.
     */
    private Boolean isFromChat = false;

    private Boolean isFromHierarchy = false;

    /**
     * Page size for every member request; together with keyList.size() it gives the next page
     * number.
     */
    private static final int PAGE_COUNT = 50;

    /**
     * True until the first successful page arrives; updateView sets it back to true on each
     * refresh, so the pull handler still fetches page 1 then.
     */
    private boolean isFirstLoading = true;


    @Override
    public void 	initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.department_detail);

        Long contactId = getIntent().getLongExtra("extra_contact_id", -1);
        isFromChat = getIntent().getBooleanExtra("is_from_chat", false);
        isFromHierarchy = getIntent().getBooleanExtra(IS_FROM_SHOW_ORGHIERARCHY_ACTIVITY,false);

        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("extra_contact_id")) {
                contactId = savedInstanceState.getLong("extra_contact_id");
            }
            if(savedInstanceState.containsKey("is_from_chat")) {
                isFromChat = savedInstanceState.getBoolean("is_from_chat");
            }
        }

        // Department ids are looked up under a type-qualified key, so the same numeric id of a
        // member would not match here.
        String contactKey = Contact.getContactKey(contactId, Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal());

        contact = DataStore.getContactByKey(contactKey);
        if (contact == null || !(contact instanceof Department)) {
            Logger.w(TAG, "contact is null or not department");
            showToast("部门不存在");
            finish();
        } else {
            initView();
        }

        Logger.i(TAG, "get Calling activity:" + getCallingActivity());

    }

    /**
     * Keeps the contact id and chat flag so a recreated activity resolves the same department.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("extra_contact_id", contact.getId());
        outState.putBoolean("is_from_chat", isFromChat);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on each return to the screen, so the member list is reloaded every time the page
     * becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * 刷新组信息
     */
    private void refresh() {
        hideErrorLayout();
        showLoading();

        if (contact != null) {
            if (!contact.isUpdate()) {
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
                    public void onFailure(final int errorCode) {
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
     * 初始化View
     */
    private void initView() {
        setTitle(getString(R.string.title_department_detail_activity));


        dataLayout = (RelativeLayout) findViewById(R.id.data_layout);
        dataLayout.setVisibility(View.GONE);

        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);


        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {

            @Override
            public void onRetry() {
                refresh();
            }
        });

        memberListView = (PullToRefreshListView) findViewById(R.id.member_list);
        memberListView.setMode(PullToRefreshListView.Mode.PULL_FROM_END);


        // The adapter is told the department id so it can resolve the keys it is given for this
        // department.
        memberAdapter = new DepartmentDetailMemberAdapter(this);
        memberAdapter.setDepartmentID(contact.getId());
        memberListView.setAdapter(memberAdapter);

        sendChatButton = findViewById(R.id.detail_send_message);

        // Only a member of this department may start a chat. Its sub-members for the current org
        // are scanned for the owner's id. A member whose department is flagged as left gets a
        // permission-denied toast instead of the chat.
        sendChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasPermission= false;
                ArrayList<Member> subMembers = DepartmentPool.getInstance().getSubMembers(
                        OrgPool.getInstance().getCurrentOrgID(),contact.getId(),0);
                for(Member m : subMembers) {
                    if(m.getId() == Owner.getInstance().getId()) {
                        hasPermission = true;
                        break;
                    }
                }
                if(hasPermission) {
                    Department department = (Department)contact;
                    if(department != null && department.getIsLeft()) {
                        showToast(getString(R.string.EC_PERMISSION_DENIED));
                    } else {
                        goChatActivity();
                    }
                } else {
                    ToastUtil.showToast("只有部门成员可以发起会话");
                }

            }
        });


        memberAdapter.setGoToMemberDetailListener(new DepartmentDetailMemberAdapter.OnGoToMemberDetail() {
            @Override
            public void onGotoMemberDetail(long id) {
                // Opens the member page in the current org, carrying the chat flag along.
                Intent intent = new Intent(DepartmentDetailActivity.this,MemberDetailActivity.class);
                intent.putExtra("extra_contact_id", id);
                intent.putExtra("extra_org_id",OrgPool.getInstance().getCurrentOrgID());
                intent.putExtra("is_from_chat", isFromChat);


                startActivity(intent);
            }
        });

        memberAdapter.setGoToSubDepartmentListener(new DepartmentDetailMemberAdapter.OnGoToSubDepartment() {
            @Override
            public void onGotoSubDepartment(long id) {
                // Sub-departments open in a new instance of this same activity, keyed by their own
                // id.
                Intent intent = new Intent(DepartmentDetailActivity.this,DepartmentDetailActivity.class);
                intent.putExtra("extra_contact_id", id);
                intent.putExtra("is_from_chat", isFromChat);

                startActivity(intent);
            }
        });

        // Computes the next page from how many ids are loaded. With PAGE_COUNT 50: 0 or 49 ids
        // give page 1, 50 gives page 2, 120 gives page 3. Page 1 after the first load means no
        // full page was ever received, so instead of a request it shows "no more" and ends the
        // pull after one second.
        memberListView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                int page = (keyList.size()/PAGE_COUNT)+1;

                if(page<=1 && !isFirstLoading) {
                    memberListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_more));
                            memberListView.onRefreshComplete();
                        }
                    }, 1000);
                } else {
                    getMemberFromServer(page, PAGE_COUNT);
                }

            }

        });

    }

    /**
     * Shows a two-button confirm dialog whose title depends on isDelete; the right button
     * dismisses and then deletes the department or leaves it, the left button only dismisses.
     */
    private void showDeleteOrExitDialog(final boolean isDelete) {
        CommonDialog dialog = new CommonDialog(DepartmentDetailActivity.this,
                -1, new CommonDialog.IDialogClickCallBack() {

                    @Override
                    public void onRightClick(Dialog dialog) {
                        dialog.dismiss();
                        if(isDelete) {
                            deleteDepartment();
                        } else {
                            exitFromDepartment();
                        }

                    }

                    @Override
                    public void onLeftClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.doubleBtnMode();
        dialog.setTitle(isDelete ? R.string.group_member_group_delete_confirm :
                R.string.group_member_group_exit_confirm);
        dialog.show();
    }

    /**
     * 到聊天页面
     */
    private void goChatActivity() {
        Logger.v(TAG, "goChatActivity, conversationKey:" + contact.getContactKey() + ", orgId:"
                + OrgPool.getInstance().getCurrentOrgID());
        Intent intent = new Intent(DepartmentDetailActivity.this, ChatActivity.class);
        intent.putExtra("extra_conversation_key", contact.getContactKey());
        intent.putExtra("extra_org_id",OrgPool.getInstance().getCurrentOrgID());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Asks the department whether the current user created it; updateView uses this with
     * isOrgManager to decide whether to show the exit and delete menu.
     */
    private boolean isCreator() {
        return ((Department)contact).isCreator();
    }

    /**
     * True when the owner is an administrator, which grants the same menu as the creator.
     */
    private boolean isOrgManager() {
        return AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId());
    }

    /**
     * 创建人在建群人员删除消息
     */
    private void createDepartmentMemberLeftMessage(Member deleteMember) {
        Conversation conversation = ConversationPool.getInstance().getConversationByKey(contact.getContactKey());
        //没有找到会话，创建一个会话
        if (conversation == null) {
            conversation = Conversation.createBaseConversation(contact);
            ConversationPool.getInstance().addConversation(conversation);
        }

        DepartmentMemberLeftMessage message = new DepartmentMemberLeftMessage(null);
        message.setSrcContact(MemberPool.getInstance().getMemberByID(Owner.getInstance().getId()));
        message.setDeleteMember(deleteMember);
        message.setCreateAt((int) (System.currentTimeMillis() / 1000));

        //保存到会话消息
        conversation.setLastUpdatedAt(message.getCreateAt());
        conversation.setLastMessage(message);

        ConversationMessagePool.getInstance().addConversationMessage(conversation.getKey(), message, true);

        //发送消息推送
        EventDelegate.sendEventMsg(new EventMessagePush(
                OrgPool.getInstance().getCurrentOrgID(),
                conversation.getKey(),
                message.getId(),
                1));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case LOCAL_DEPARTMENT_MEMBERS_ACTION: {
                        // A changed member set marks the avatar for update and reloads the view.
                        contact.setAvatarUpdate(true);
                        updateView();
                        break;
                    }
                    case DEPARTMENT_NAME_ACTION: {
                        final String departmentName = data.getStringExtra("extra_edit_content");
                        // Sends the new name with the current disbanded state mapped to 0 or 1. On
                        // success the list is redrawn, and on failure the error code is shown as a
                        // toast.
                        DepartmentManager.updateDepartment(OrgPool.getInstance().getCurrentOrgID(), contact.getId(),
                                departmentName, contact.getIsDisbanded() == false ? 0 : 1, new AsyncCallback() {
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

                                });

                        break;

                    }
                    default:
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:// back
                Logger.w(TAG, "case,Activity.RESULT_CANCELED:there is not code and only have a break");
                break;
            default:
                Logger.w(TAG, "undefined value of switch/case,resultCode=" + String.valueOf(resultCode));
                break;
        }
    }


    /**
     * Shows the data area, resets isFirstLoading, and hides the chat button for pages opened from
     * a chat. It rebuilds the right menu: exit then delete for the creator or an org
     * administrator, and no right button for others. It then resets keyList and the adapter and
     * requests page 1.
     */
    public void updateView() {
        dataLayout.setVisibility(View.VISIBLE);
        isFirstLoading = true;
        if(isFromChat) {
            sendChatButton.setVisibility(View.GONE);
        }

        if(isCreator() || isOrgManager()) {
            setActionBarRightIcon(R.drawable.title_bar_icon);
            RightMenuItem deleteItem = new RightMenuItem(1,
                    R.drawable.seletor_delete_icon, getString(R.string.department_delete));
            deleteItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showDeleteOrExitDialog(true);

                }
            });

            RightMenuItem exitItem = new RightMenuItem(1,
                    R.drawable.selector_exit_group_when_multiple, getString(R.string.department_member_exit));
            exitItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showDeleteOrExitDialog(false);
                }
            });


            // Menu order is exit first, then delete.
            ArrayList<RightMenuItem> list = new  ArrayList<RightMenuItem>();
            list.add(exitItem);
            list.add(deleteItem);
            setRightMenuItems(list);

        } else {
            showRightButton(false);
        }

        // keyList is created lazily here or in the paging callback, whichever runs first.
        if(keyList == null) {
            keyList = new ArrayList<>();
        }

        keyList.clear();
        if(CommonUtil.isValid(keyList)) {
            //直接拿出来用
            memberAdapter.setKeyList(keyList);
            memberAdapter.notifyDataSetChanged();
        } else {
            memberAdapter.setKeyList(null);
            memberAdapter.notifyDataSetChanged();
            getMemberFromServer(1, PAGE_COUNT);
        }

    }

    /**
     * Visible from refresh until a member request finishes.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * When the contact is already up to date, the error view is pushed 74dp down before it is
     * shown.
     */
    private void showErrorLayout() {
        if(contact != null) {
            if(contact.isUpdate()) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
                layoutParams.topMargin = DisplayUtil.dip2px(this, 74);
                errorLayout.setLayoutParams(layoutParams);
            }
        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * 获取部门信息
     */
    private void getMemberFromServer(final int page,final int page_count) {
        DepartmentManager.fetchSubDepartmentItems(OrgPool.getInstance().getCurrentOrgID(), contact.getId(),
                true,page,page_count,new AsyncCallback() {
                    // Per-request flag, since each call creates its own callback.
                    boolean hasNew = false;
                    @Override
                    public void onSuccess(String strJsonData) {
                        // Cleared on the first success, so after that a pull that computes page 1
                        // is treated as having nothing more.
                        isFirstLoading = false;
                        if(keyList==null) {
                            keyList = new ArrayList<>();
                        }

                        if(page<=1) {
                            keyList.clear();
                        }

                        if(CommonUtil.isValid(strJsonData)) {
                            String[] strIDs = strJsonData.split(",");
                            if (strIDs.length > 0) {
                                for (String strID : strIDs) {
                                    if(!keyList.contains(strID)) {
                                        keyList.add(strID);
                                        hasNew = true;
                                    }
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(hasNew) {
                                        memberAdapter.setKeyList(keyList);
                                        memberAdapter.notifyDataSetChanged();
                                    } else {
                                        showToast(getString(R.string.no_more));
                                    }
                                }
                            });
                        }

                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        // A failed first page shows the retryable error view, while a failed later
                        // page only toasts, so already loaded rows stay visible.
                        if(page<=1) {
                            Logger.e(TAG, "get department member failed:" + errorCode);
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  showErrorLayout();
                                              }
                                          }
                            );
                        } else {
                            ToastUtil.showErrorToast(errorCode);
                        }

                    }

                    // Runs after either outcome, so the spinner and the pull indicator are always
                    // reset.
                    @Override
                    public void onFinish() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                memberListView.onRefreshComplete();
                            }
                        });
                    }
                });
    }

    /**
     * 从部门退出
     */
    public void exitFromDepartment() {
        DialogUtil.showLoadingDialog(DepartmentDetailActivity.this, R.string.TIP_LOADING);
        DepartmentManager.deleteDepartmentMember(OrgPool.getInstance().getCurrentOrgID(), contact.getId(), Owner.getInstance().getId(), new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                // The member check reads local department data that the server call does not
                // update here, so the owner still counts as a member when leaving.
                if (((Department)contact).isMemberInDepartment(Owner.getInstance().getId())) {
                    Member deleteMember = MemberPool.getInstance().getMemberByID(Owner.getInstance().getId());
                    if (deleteMember != null) {
                        createDepartmentMemberLeftMessage(deleteMember);
                    }
                }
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
     * 删除部门
     */
    public void deleteDepartment() {
        DialogUtil.showLoadingDialog(DepartmentDetailActivity.this, R.string.TIP_PROCESSING);
        DepartmentManager.deleteDepartment(OrgPool.getInstance().getCurrentOrgID(), contact.getId(), new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isFromHierarchy) {
                            Intent intent = new Intent();
                            intent.putExtra("department_id",((Department)contact).getParentId());
                            setResult(Activity.RESULT_OK,intent);
                            finish();
                        } else {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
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
        if (v.getId() == R.id.actionbar_left_icon) {
            setResult(Activity.RESULT_OK);
        }
        super.onClick(v);
    }

    /**
     * Handles a user online-status event on the main thread by redrawing the member rows; it does
     * nothing if the adapter was never created.
     */
    public void onEventMainThread(EventUserOnlineStatus event) {
        if (null != memberAdapter)
            memberAdapter.notifyDataSetChanged();
    }
}
