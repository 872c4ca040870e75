/*
 * Shows the current organization's groups in a paged pull-to-refresh list, fetched from the server
 * through GroupManager fifteen at a time. Each onStart clears the list and reloads page one, and
 * pulling from the end asks for the next page, worked out from how many groups are already held.
 * The server reply is a comma-separated id string: ids not seen before are resolved through
 * GroupPool and appended, and contactIDs keeps pages that overlap from adding duplicates. What a
 * tap does depends on originActivity, which is read from the launching intent or from restored
 * state.
 */
package com.privalio.ui.organization.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.organization.adapter.ShowGroupAdapter;
import com.privalio.ui.select.activity.GroupMembersEditActivity;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

public class ShowGroupActivity extends ParentActivity {

    /**
     * Page size for each request; the next page number is also derived from it and the list size.
     */
    private static final int PAGE_COUNT = 15;
    private LinearLayout emptyLayout;
    private CustomErrorView errorLayout;
    private RelativeLayout loadingLayout;
    private ShowGroupAdapter showGroupAdapter;
    private PullToRefreshListView listView;
    private ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Ids already in contactList, kept in step with it so that a page repeating earlier groups
     * adds only the new ones.
     */
    private HashSet<Long> contactIDs = new HashSet<>();
    /**
     * Bundle key for saving and restoring originActivity; the launching intent uses the different
     * key "extra_origin_activity".
     */
    private static final String EXTRA_ORIGIN_ACTIVITY = "origin_activity";
    private static final String ORIGIN_COME_FORM_GROUP_MEM_CHOOSE_ACTIVITY = "come_form_group_mem_choose_activity";
    private static final String ORIGIN_COME_FORM_GROUP_MEM_EDIT_ACTIVITY = "come_form_group_mem_edit_activity";

    /**
     * An unrecognised or empty value selects the default behaviour: the add button stays visible
     * and a tap opens group details.
     */
    private String originActivity = "";
    /**
     * Stays true until a reply succeeds, so the pull handler can still request page one while the
     * list is empty.
     */
    private boolean isFirstLoading = true;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.show_group_layout);
        // The intent extra is read first, and a saved value from an earlier instance replaces it.
        originActivity = getIntent().getStringExtra("extra_origin_activity");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_ORIGIN_ACTIVITY)) {
                originActivity = savedInstanceState.getString(EXTRA_ORIGIN_ACTIVITY);
            }
        }

        // A null here would make the String switch in the click listener throw
        // NullPointerException.
        if (originActivity == null) {
            originActivity = "";
        }
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_ORIGIN_ACTIVITY, originActivity);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from page one every time the screen becomes visible, so groups changed on
        // another screen show up on return.
        updateView();
    }

    private void initView() {
        this.loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        this.loadingView = (ImageView) findViewById(R.id.loading_icon);
        this.loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        errorLayout = ((CustomErrorView) findViewById(R.id.error_layout));
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                updateView();
            }
        });
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        listView = (PullToRefreshListView) findViewById(R.id.show_group_listView);

        showGroupAdapter = new ShowGroupAdapter(ShowGroupActivity.this);
        listView.setAdapter(showGroupAdapter);

        setActionBarRightIcon(R.drawable.menu_overflow_selector);
        showRightButton(true);

        // When this screen is opened to pick a group for another screen, the add-group button is
        // hidden.
        if (ORIGIN_COME_FORM_GROUP_MEM_EDIT_ACTIVITY.equals(originActivity) ||
                ORIGIN_COME_FORM_GROUP_MEM_CHOOSE_ACTIVITY.equals(originActivity)) {
            showRightButton(false);
        }

        setTitle(getString(R.string.org_group));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one to turn the list row position into an adapter index, because the
                // pull-to-refresh list puts a header row before the data.
                switch (originActivity) {
                    case ORIGIN_COME_FORM_GROUP_MEM_EDIT_ACTIVITY:
                        goChatActivity(position - 1);
                        break;
                    // Hands the tapped group's id back to the caller as the result and closes this
                    // screen.
                    case ORIGIN_COME_FORM_GROUP_MEM_CHOOSE_ACTIVITY: {
                        Intent intent = new Intent();
                        intent.putExtra("extra_contact_id", ((Contact) showGroupAdapter.getItem(position - 1)).getId());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }
                    default:
                        goGroupDetailActivity(position - 1);
                        break;
                }
            }
        });

        // Only a pull at the bottom triggers a refresh, so refreshing here means loading more.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: 15 groups held gives page 2, and 20 held also gives page 2, whose
                // repeated ids are then skipped. With 7 held after the first load, the page is 1
                // and isFirstLoading is false, so the else branch shows "no more" instead of
                // fetching.
                int page = contactList.size() / PAGE_COUNT + 1;
                if (page > 1 || isFirstLoading) {
                    updateFromServer(page, PAGE_COUNT);
                } else {
                    // The toast and the end of the refresh indicator are delayed by one second
                    // rather than run at once.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_more));
                            listView.onRefreshComplete();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Full reload, also used by the error view's retry: empties local and adapter data, shows the
     * list and the spinner, then fetches page one.
     */
    private void updateView() {
        if (contactList == null) {
            contactList = new ArrayList<>();
        }

        if (contactIDs == null) {
            contactIDs = new HashSet<>();
        }

        contactList.clear();
        contactIDs.clear();

        showDataLayout();
        // Clears the adapter so rows from the previous load do not show while page one is loading.
        showGroupAdapter.setContactList(null);
        showGroupAdapter.notifyDataSetChanged();

        // Resetting the flag lets a pull fetch page one again if this load leaves the list empty.
        isFirstLoading = true;
        showLoading();

        updateFromServer(1, PAGE_COUNT);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * All view changes from the callback are posted with runOnUiThread, so the callback methods do
     * not touch views directly.
     */
    private void updateFromServer(final int page, int count) {
        GroupManager.fetchGroupList(OrgPool.getInstance().getCurrentOrgID(), page, count,
                new AsyncCallback() {

                    // Each request gets a new callback instance, so this flag only reports whether
                    // this page added any groups.
                    boolean hasNew = false;

                    @Override
                    public void onSuccess(String strJsonData) {
                        isFirstLoading = false;
                        // 保存数据
                        if (contactList == null) {
                            contactList = new ArrayList<>();
                        }

                        if (contactIDs == null) {
                            contactIDs = new HashSet<>();
                        }

                        // A page-one reply replaces everything held instead of appending to it.
                        if (page <= 1) {
                            contactList.clear();
                            contactIDs.clear();
                        }

                        // Example: a reply "12,15" adds groups 12 and 15, and a later reply
                        // "15,18" adds only 18.
                        String[] idStrings = strJsonData.split(",");

                        for (String idString : idStrings) {
                            if (CommonUtil.isValid(idString)) {
                                long id = Long.parseLong(idString);
                                if (!contactIDs.contains(id)) {
                                    contactIDs.add(id);
                                    // The group object comes from GroupPool and is stored in the
                                    // list as a Contact.
                                    contactList.add(GroupPool.getInstance().getGroupById(id));
                                    hasNew = true;
                                }
                            }
                        }

                        // 更新布局的状态
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Groups held from earlier pages keep the list showing even when
                                // this page brought nothing new; then only the "no more" toast
                                // appears.
                                if (CommonUtil.isValid(contactList)) {
                                    showDataLayout();
                                    if (hasNew) {
                                        showGroupAdapter.setContactList(contactList);
                                        showGroupAdapter.notifyDataSetChanged();
                                    } else {
                                        showToast(getString(R.string.no_more));
                                    }
                                } else {
                                    // The empty view appears only when nothing at all is held
                                    // after the reply.
                                    showEmptyLayout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        // Shows the error view, whose retry button runs updateView again.
                        ShowGroupActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorLayout();
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        // Ending the loading overlay and the pull indicator happens only here, not
                        // in onSuccess or onFailure.
                        ShowGroupActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                listView.onRefreshComplete();
                            }
                        });
                    }
                });
    }

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    private void showEmptyLayout() {
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void showDataLayout() {
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the chat for the tapped group under the current organization and passes along any
     * message to forward that came in this screen's intent.
     */
    private void goChatActivity(int position) {
        Logger.v(TAG, "goChatActivity, conversationKey:" + ((Contact) showGroupAdapter.getItem(position)).getContactKey() + ", orgId:" + OrgPool.getInstance().getCurrentOrgID());
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("extra_conversation_key", ((Contact) showGroupAdapter.getItem(position)).getContactKey());
        intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_transmit_message", getIntent().getSerializableExtra("extra_transmit_message"));
        startActivity(intent);
        // Finishes any activity this screen started with request code 4444.
        finishActivity(4444);
    }

    private void goGroupDetailActivity(int position) {
        // The adapter holds this same list, so the adapter index matches the list index here.
        DiscussionGroup discussionGroup = (DiscussionGroup) contactList.get(position);
        Intent intent = new Intent(this, GroupDetailActivity.class);
        intent.putExtra("extra_contact_id", discussionGroup.getId());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the member editor to create a new group, with the signed-in owner's id listed
            // as an existing member.
            case R.id.actionbar_right_icon: {
                Intent intent = new Intent(this, GroupMembersEditActivity.class);
                intent.putExtra("extra_activity_title", getResources().getString(R.string.add_group));
                intent.putExtra("extra_group_member_edit_type", 0);
                intent.putExtra("extra_exist_members_id", new long[]{Owner.getInstance().getId()});
                startActivity(intent);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }
}
