/*
 * Lists the agents of one member and lets an administrator, or that member, take an agent offline.
 * initOnCreateObject reads the member id from the intent and fills AgentAdapter from the member's
 * agent list. onResume and each owner online-status event ask the server for agent info and then
 * reload the adapter on the UI thread. Tapping a permitted row opens a confirm dialog, and its
 * right button calls offlineAgent for that position. Server callbacks switch to the UI thread with
 * runOnUiThread before touching the adapter or dialogs.
 */
package com.privalio.ui.account.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.account.adapter.AgentAdapter;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CommonDialog;

import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.user.EventOwnerOnlineStatus;
import io.bravitra.starfish.logic.manager.server.MemberManager;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

public class AgentInfoActivity extends ParentActivity implements AdapterView.OnItemClickListener {
    /**
     * Set in initOnCreateObject and looked up again from MemberPool after each successful agent
     * request in onResume.
     */
    private Member curMember;
    private AgentAdapter adapter;

    /**
     * Initialize this activity with current params
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.activity_agent_info);

        // The member id comes from "extra_member" and is -1 when that extra is missing. A member
        // not in the pool leaves nothing to show, and the screen closes.
        long memberId = getIntent().getLongExtra("extra_member", -1);
        curMember = MemberPool.getInstance().getMemberByID(memberId);
        if (curMember == null) {
            finish();
            return;
        }
        setTitle(getString(R.string.agent_info_title));

        ListView agentListView = (ListView) findViewById(R.id.agent_list_view);
        agentListView.setOnItemClickListener(this);
        adapter = new AgentAdapter(this);
        // The adapter receives both the agent list and the member that owns it.
        adapter.setAgentInfoList(curMember.getAgentList());
        adapter.setCurMember(curMember);
        agentListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips all work when no member was found.
        if (curMember != null) {
            User user = UserPool.getInstance().getUserById(curMember.getId());
            // Before each request, the cached user's updatedAt is set to -1 and saved to the
            // database.
            user.setUpdatedAt(-1);
            user.saveToDB();

            MemberManager.getAgentInfo("" + curMember.getId(), new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    AgentInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The member is fetched from MemberPool again by id, because the
                            // result is read from the pool rather than from strJsonData, which
                            // this callback does not use.
                            curMember = MemberPool.getInstance().getMemberByID(curMember.getId());
                            adapter.setAgentInfoList(curMember.getAgentList());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // Acts only if the current owner is an administrator or is the member shown, the agent
        // list exists, and the position is inside it; for example, with two agents a tap at
        // position 2 does nothing.
        if ((AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId()) ||
                Owner.getInstance().getId() == curMember.getId())
                && curMember.getAgentList() != null && position < curMember.getAgentList().size()) {

            CommonDialog dialog = new CommonDialog(this, -1,
                    new CommonDialog.IDialogClickCallBack() {
                        @Override
                        public void onLeftClick(Dialog dialog) {
                            dialog.dismiss();
                        }

                        // The left button only closes the dialog; the right one closes it and then
                        // starts the offline request for the captured position.
                        @Override
                        public void onRightClick(Dialog dialog) {
                            dialog.dismiss();

                            offlineAgent(position);
                        }
                    });
            dialog.setTitle(R.string.agent_operation_tip);
            dialog.show();
        }
    }

    /**
     * The loading dialog is shown before the request and is dismissed in onFinish. On success the
     * adapter reloads from curMember's agent list, and on failure a toast shows the error code.
     */
    private void offlineAgent(final int position) {
        DialogUtil.showLoadingDialog(this, R.string.loading);
        MemberManager.offlineAgent(curMember, curMember.getAgentList(), curMember.getAgentList().get(position),
                new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        AgentInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setAgentInfoList(curMember.getAgentList());
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        AgentInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.dismissLoadingDialog();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        AgentInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(errorCode);
                            }
                        });
                    }
                });
    }

    /**
     * Runs for each owner online-status event and refreshes the agents of the member shown.
     */
    public void onEventMainThread(EventOwnerOnlineStatus eventOwnerOnlineStatus) {
        updateAgent();
    }

    /**
     * Unlike onResume, this keeps the current curMember object instead of looking it up again in
     * MemberPool, and it does not touch the cached user.
     */
    private void updateAgent() {
        if (curMember != null) {
            MemberManager.getAgentInfo("" + curMember.getId(), new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    AgentInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (curMember != null) {
                                adapter.setAgentInfoList(curMember.getAgentList());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }
    }
}
