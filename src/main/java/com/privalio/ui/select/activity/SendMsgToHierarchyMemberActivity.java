/*
 * Shows the members of one department in an organisation hierarchy and returns the member the user
 * picks to the calling screen. Each visit to a department clears the list and loads it again from
 * the server in pages of PAGE_COUNT keys. Each key is added only once and is turned into a Contact
 * through DataStore. Back moves up to the parent department until the root is reached, and then
 * closes the screen. Typing in the search box waits one second and then opens a search screen,
 * whose chosen member is passed back the same way as a pick from this list.
 */
package com.privalio.ui.select.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.CustomSelectSearchBar;
import com.privalio.ui.search.activity.SearchMemberToTransmitActivity;
import com.privalio.ui.select.adapter.SendMsgToHierarchyMemberAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * @brief 发送消息到特定人员
 */
public class SendMsgToHierarchyMemberActivity extends ParentActivity
        implements SendMsgToHierarchyMemberAdapter.ISelectListener,CustomSelectSearchBar.ISelectChange {

    /**
     * Used only as the key in the saved instance state, so the screen comes back at the same
     * department after it is recreated.
     */
    public static final String EXTRA_DEPARTMENT_ID = "department_id";
    /* data define */
    private CustomSelectSearchBar selectBar;
    private PullToRefreshListView listView;
    private long departmentID;
    /**
     * Contacts shown by the adapter, in the order their keys arrived across all loaded pages.
     */
    private ArrayList<Contact> subContacts;
    /**
     * Keys already in subContacts, used to skip duplicates when a page overlaps ones already
     * loaded.
     */
    private HashSet<String> subKeys;
    private SendMsgToHierarchyMemberAdapter sendMsgToHierarchyMemberAdapter;
    private CustomErrorView errorLayout;
    /**
     * Page size, also used to work out the next page number from how many contacts are held.
     */
    private static final int PAGE_COUNT = 15;
    private EditText searchInput;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null; //loading view
    private Animation loadingAnimation = null; //loading animation
    public static final int SEARCH_CONTACT_REQUEST = 3333;
    /**
     * True from the start of a department load until its first reply is applied, so a pull-up can
     * still ask for page 1 while the list is empty.
     */
    private boolean isFirstLoading = true;
    /**
     * Time of the last non-empty edit in the search box, used to collapse fast typing into one
     * search launch.
     */
    private long searchTimeStamp;
    public static final String EXTRA_SELECTED_MEMBER = "extra_selected_member";


    /**
     * @brief 倒计时Runnable
     */
    private Runnable gotoSearchLayout = new Runnable() {
        @Override
        public void run() {
            Intent intentSearch = new Intent(SendMsgToHierarchyMemberActivity.this, SearchMemberToTransmitActivity.class);
            intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
            startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
            overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
        }
    };

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_msg_to_hierarchy_member);
        // Restores the department before the views are built; the actual load waits for onStart,
        // when the views exist.
        getData(savedInstanceState);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(EXTRA_DEPARTMENT_ID, departmentID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the current department from page 1, including a return from the
        // search screen.
        updateView();
    }

    private void getData(Bundle savedInstanceState) {
        // Minus one means no department, which updateView replaces with the root department.
        departmentID = -1;
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey(EXTRA_DEPARTMENT_ID)) {
            departmentID = savedInstanceState.getLong(EXTRA_DEPARTMENT_ID);
        }
    }

    private void initView() {
        /* configure action bar */
        setTitle(R.string.conversation_select_org_hierarchy);
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);


        selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        selectBar.initView(this);
        selectBar.setSelectChangeListener(this);

        /** Init search input component */
        searchInput = (EditText) findViewById(R.id.search_input);
        /* error data  layout */
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retry reloads the current department from page 1.
                updateView();
            }
        });

        /* main data listView */
        listView = (PullToRefreshListView) findViewById(R.id.member_group_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // allow pull up only
        sendMsgToHierarchyMemberAdapter = new SendMsgToHierarchyMemberAdapter(this);
        sendMsgToHierarchyMemberAdapter.setListener(this);
        listView.setAdapter(sendMsgToHierarchyMemberAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                /* set current page index */
                int page = 1;
                // Next page from the count held, for example 30 contacts gives 30/15+1 = 3 and 20
                // gives 2; a partly repeated page is filtered through subKeys.
                if (CommonUtil.isValid(subContacts))
                    page = subContacts.size()/PAGE_COUNT + 1;

                // Under PAGE_COUNT contacts after the first reply means the last page was short,
                // so there is nothing more to request.
                if (page > 1 || isFirstLoading) {
                    updateFromServer(page, PAGE_COUNT);
                } else{
                    // Shows the toast and ends the pull state after a second instead of making a
                    // request.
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
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text schedules a search; clearing the box does not cancel one
                // already pending.
                if (CommonUtil.isValid(searchInput.getText().toString())) {
                    // An edit less than a second after the previous one cancels the pending
                    // launch, so typing "a" at 0 ms and "b" at 500 ms opens the search once, at
                    // 1500 ms.
                    if (System.currentTimeMillis() - searchTimeStamp < 1000) {
                        searchInput.removeCallbacks(gotoSearchLayout);
                    }

                    searchInput.postDelayed(gotoSearchLayout, 1000);
                    searchTimeStamp = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * @brief 更新界面
     */
    private void updateView() {
        // A non-positive id falls back to the root department.
        if (departmentID <= 0) {
            departmentID = DepartmentPool.getInstance().getRootDepartmentID();
        }

        if (departmentID > 0) {
            // The list and the key set are emptied and the empty list is shown before the request,
            // so items from the previous department are not mixed in.
            if (subContacts == null) {
                subContacts = new ArrayList<>();
            }
            subContacts.clear();

            if (subKeys == null) {
                subKeys = new HashSet<>();
            }
            subKeys.clear();

            showDataLayout();
            sendMsgToHierarchyMemberAdapter.setContacts(subContacts);
            sendMsgToHierarchyMemberAdapter.notifyDataSetChanged();

            // Resets the flag so a pull-up can still request page 1 before the first reply
            // arrives.
            isFirstLoading = true;
            showLoading();
            updateFromServer(1, PAGE_COUNT);
        } else {
            // With no valid root id, nothing is loaded and the list keeps its old content.
            Logger.w(TAG, "department id is not correct:" + departmentID);
        }
    }

    /**
     * @brief 显示Loading界面
     */
    private void showLoading(){
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    /**
     * @breif 隐藏Loading界面
     */
    private void hideLoading(){
        loadingLayout.setVisibility(View.GONE);
    }

    private void updateFromServer(final int page, int count) {
        // Records which department this request is for, so applyPage can tell when the user has
        // moved on.
        final long requestDepartmentID = departmentID;
        DepartmentManager.fetchSubDepartmentItems(OrgPool.getInstance().getCurrentOrgID(), departmentID, false, page, count, new AsyncCallback() {
            // One callback object per request, so this flag only records whether this reply added
            // a contact.
            boolean hasNew = false;

            @Override
            public void onSuccess(final String strJsonData) {
                // The list is changed on the main thread, where the adapter reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyPage(strJsonData);
                    }
                });
            }

            private void applyPage(String strJsonData) {
                // A reply for a department that is no longer shown is dropped.
                if (requestDepartmentID != departmentID) {
                    return;
                }
                // Reached only for replies that match the department on screen.
                isFirstLoading = false;
                // The reply is read as comma-separated contact keys; empty pieces are skipped by
                // the isValid check below.
                String[] keys = strJsonData.split(",");
                // A page 1 reply replaces the list instead of adding to it, as in a retry or a
                // reload.
                if (page == 1) {
                    subContacts.clear();
                    subKeys.clear();
                }

                if (keys.length > 0) {
                    for (String key : keys) {
                        if (CommonUtil.isValid(key) && !subKeys.contains(key)) {
                            hasNew = true;
                            // Only the key is held in subKeys; the Contact comes from the local
                            // DataStore.
                            subContacts.add(DataStore.getContactByKey(key));
                            subKeys.add(key);
                        }
                    }
                }

                // applyPage already runs on the UI thread, so this block runs straight away.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the list is still empty, nothing changes and the empty list stays; if
                        // contacts exist but none are new, the user is told there are no more.
                        if (CommonUtil.isValid(subContacts)) {
                            if (hasNew) {
                                showDataLayout();
                                sendMsgToHierarchyMemberAdapter.setContacts(subContacts);
                                sendMsgToHierarchyMemberAdapter.notifyDataSetChanged();
                            } else {
                                showToast(getString(R.string.no_more));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure shows the error view only when nothing is loaded; a failed
                        // later page keeps the list already shown.
                        if (!CommonUtil.isValid(subContacts)) {
                            showErrorLayout();
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                // Hides the first-load spinner and ends the pull-to-refresh state for every page
                // request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        listView.onRefreshComplete();
                    }
                });
            }
        });
    }

    /**
     * @brief Show error layout
     */
    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * @brief Show data layout
     */
    private void showDataLayout() {
        errorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDepartmentSelect(Department department) {
        // A null department is ignored.
        if (department != null) {
            changeToDepartment(department.getId());
        }
    }


    /**
     * @param departmentID
     * @brief change to specific department
     */
    public void changeToDepartment(long departmentID) {
        // Switching department reloads from page 1 through updateView.
        this.departmentID = departmentID;
        updateView();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.actionbar_left_icon) {
            // At the root, or with no department, the action bar back icon closes the screen;
            // otherwise it moves one level up to the parent department and reloads.
            if (departmentID <= 0 || departmentID == DepartmentPool.getInstance().getRootDepartmentID()) {
                doCancel();
            } else {
                Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
                departmentID = department.getParentId();
                updateView();
            }

        } else
            super.onClick(v);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the action bar back icon: close at the root, otherwise go up to the parent
        // department.
        if (departmentID <= 0 || departmentID == DepartmentPool.getInstance().getRootDepartmentID()) {
            doCancel();
        } else {
            Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
            departmentID = department.getParentId();
            updateView();
        }
    }

    private void doCancel() {
        // Finishes without setting a result.
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    @Override
    public void onSelectChange(Long selectMemberID) {
        sendMsgToHierarchyMemberAdapter.notifyDataSetChanged();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER,selectMemberID);
        setResult(RESULT_OK,intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }
    @Override
    public void onSelectChange(ArrayList<Long> selectMemberIDs) {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, so cancelling the search leaves this screen open at the
        // same department.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SEARCH_CONTACT_REQUEST: {
                    // Minus one is the default when the search returns no member id.
                    Long memberID = data.getLongExtra(EXTRA_SELECTED_MEMBER,-1);
                    if(memberID != -1)
                    {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_SELECTED_MEMBER,memberID);
                        setResult(RESULT_OK,intent);
                        finish();
                        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
                    }else
                    {   finish();
                        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
                    }
                    break;
                }

                default:
                    Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode" +
                            String.valueOf(requestCode));
                    break;
            }

            // Logged for every OK result, including unknown request codes.
            Logger.v("OrgCreateActivity", "RESULT_OK");
        }
    }

    public void onEventMainThread(EventUserOnlineStatus event) {
        // The adapter is null until initView has run, so an event that arrives earlier is ignored;
        // afterwards, rows are redrawn to show the new online status.
        if (sendMsgToHierarchyMemberAdapter != null)
            sendMsgToHierarchyMemberAdapter.notifyDataSetChanged();
    }


}
