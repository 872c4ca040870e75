/*
 * Shows the direct children of one department as a list of members and sub-departments. Tapping a
 * sub-department drills into it in place, and the back key or the action bar's left icon climbs
 * back toward a fixed start department. updateView resets the list and fills it from
 * DepartmentPool's per-department sub-item cache; when the cache is empty it fetches page 1 from
 * the server through updateFromServer, and pulling at the list end asks for the next page.
 * contactKeySet, contactKeyList and contactList are kept in step: the set drops duplicate keys,
 * the key list is written back to the cache, and the contact list feeds the adapter.
 */
package com.privalio.ui.organization.activity;

import android.app.Activity;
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
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.organization.adapter.ShowOrgHierarchyAdapter;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 负责展示部门、成员的层级关系，同时支持管理者在该界面添加子部门
 */
public class ShowOrgHierarchyActivity extends ParentActivity {
    public static final String EXTRA_DEPARTMENT_ID = "department_id";//初始要进入展示的部门ID
    public static final String EXTRA_START_DEPARTMENT_ID = "start_department_id";//返回时不再向上的起始部门ID，未指定时取初始部门ID
    /**
     * Page size for server fetches; the pull-to-refresh handler also divides the loaded count by
     * it to pick the next page number.
     */
    public static final int PAGE_COUNT = 15;

    /**
     * Request code for the department detail screen; onActivityResult matches it to pick up a
     * department ID sent back from there.
     */
    private static final int DEPARTMENT_DETAIL_FOR_DATA = 2;

    /**
     * Department being shown. Taps, back navigation and detail results change it; a value of zero
     * or less is replaced by the root department ID in updateView.
     */
    private long departmentID;
    /**
     * Back navigation stops climbing once departmentID equals this value.
     */
    private long startDepartmentID;
    /**
     * Keys in display order, stored into the sub-item cache after each successful fetch.
     */
    private ArrayList<String> contactKeyList;
    /**
     * Keys already in the list, used to skip duplicates from the cache or from overlapping pages.
     */
    private HashSet<String> contactKeySet;

    private LinearLayout emptyLayout;
    private CustomErrorView errorLayout;
    private PullToRefreshListView listView;
    private RelativeLayout loadingLayout;
    private ShowOrgHierarchyAdapter showOrgHierarchyAdapter;
    /**
     * Contacts in the same order as contactKeyList; this is the list handed to the adapter.
     */
    private ArrayList<Contact> contactList;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    /**
     * True from each updateView until a server success for the current department. While true, a
     * pull may request page 1 again even if the list is shorter than one page.
     */
    private boolean isFirstLoading = true;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.show_org_hierarchy_layout);

        // -1 marks an extra the caller did not pass.
        departmentID = getIntent().getLongExtra(EXTRA_DEPARTMENT_ID, -1);
        startDepartmentID = getIntent().getLongExtra(EXTRA_START_DEPARTMENT_ID, -1);
        // Saved values win over the intent, so after recreation the screen reopens at the
        // department it was showing rather than the one it was launched with.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_DEPARTMENT_ID)) {
                departmentID = savedInstanceState.getLong(EXTRA_DEPARTMENT_ID);
            }
            if (savedInstanceState.containsKey(EXTRA_START_DEPARTMENT_ID)) {
                startDepartmentID = savedInstanceState.getLong(EXTRA_START_DEPARTMENT_ID);
            }
        }
        // With no start extra, the launch department becomes the floor; launched with
        // department_id 42 only, back never climbs above 42.
        if (startDepartmentID < 0) {
            startDepartmentID = departmentID;
        }
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving departmentID keeps the drill-down position across recreation.
        outState.putLong(EXTRA_DEPARTMENT_ID, departmentID);
        outState.putLong(EXTRA_START_DEPARTMENT_ID, startDepartmentID);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while resumed and pairs with the unregister in onPause.
        EventDelegate.register(this);
        // The list is rebuilt on every resume, from the cache when it has entries and otherwise
        // from the server.
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventDelegate.unregister(this);
    }

    private void initView() {
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retry runs the same cache-or-server load as a resume.
                updateView();
            }
        });
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);

        listView = (PullToRefreshListView) findViewById(R.id.show_department_listView);
        // Only a pull at the bottom triggers onRefresh, so the gesture works as "load more" rather
        // than reload.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        showRightButton(true);
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        // Administrators get a two-entry menu with add sub-department and view details; everyone
        // else gets a single button that opens the detail screen directly.
        boolean privileged = AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId());
        if (privileged) {
            setActionBarRightIcon(R.drawable.title_bar_icon);
            RightMenuItem menuItem1 = new RightMenuItem(1, R.drawable.menu_create_department, getString(R.string.department_add_sub));
            menuItem1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(ShowOrgHierarchyActivity.this, DepartmentAddActivity.class);
                    // The new department is created under the department currently shown.
                    intent.putExtra("parent_id", departmentID);
                    startActivity(intent);
                }
            });

            RightMenuItem menuItem2 = new RightMenuItem(1, R.drawable.menu_department_detail, getString(R.string.view_department_info));
            menuItem2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(ShowOrgHierarchyActivity.this, DepartmentDetailActivity.class);
                    intent.putExtra("extra_contact_id", departmentID);
                    intent.putExtra("is_from_show_orghierarchy_activity", true);
                    intent.putExtra("is_from_chat", false);
                    // Started for a result so the detail screen can send back a department ID to
                    // switch to.
                    startActivityForResult(intent, DEPARTMENT_DETAIL_FOR_DATA);
                }
            });
            ArrayList<RightMenuItem> menuItems = new ArrayList<RightMenuItem>();
            menuItems.add(menuItem1);
            menuItems.add(menuItem2);
            setRightMenuItems(menuItems);
        } else {
            setActionBarRightIcon(R.drawable.title_bar_icon);
            setRightBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShowOrgHierarchyActivity.this, DepartmentDetailActivity.class);
                    intent.putExtra("extra_contact_id", departmentID);
                    intent.putExtra("is_from_show_orghierarchy_activity", true);
                    intent.putExtra("is_from_chat", false);
                    startActivityForResult(intent, DEPARTMENT_DETAIL_FOR_DATA);
                }
            });
        }
        showOrgHierarchyAdapter = new ShowOrgHierarchyAdapter(this);
        // The adapter starts empty; rows appear when onResume calls updateView.
        showOrgHierarchyAdapter.setContactList(null);
        listView.setAdapter(showOrgHierarchyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list places a header row before the adapter items, so click
                // positions are one higher than adapter indexes.
                Contact contact = (Contact) showOrgHierarchyAdapter.getItem(position - 1);
                if (contact!=null) {
                    if (contact instanceof Member) {
                        Intent intent = new Intent(ShowOrgHierarchyActivity.this,
                                MemberDetailActivity.class);
                        intent.putExtra("extra_contact_id", contact.getId());
                        startActivity(intent);
                    } else if (contact instanceof Department) {
                        // A department tap reuses this screen instead of opening a new one; back
                        // later walks up through getParentId.
                        departmentID = (contact.getId());
                        updateView();
                    }
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                int page = 1;
                if (CommonUtil.isValid(contactList)) {
                    // The next page follows from the count already loaded: 30 items gives page 3,
                    // and 10 items gives page 1.
                    page = contactList.size() / PAGE_COUNT + 1;
                }
                // After the first load, a list shorter than one page is treated as complete and is
                // not refetched.
                if (page > 1 || isFirstLoading) {
                    updateFromServer(page, PAGE_COUNT);
                } else {
                    // The one-second delay keeps the refresh indicator visible briefly before it
                    // closes with the "no more" toast.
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

    private void updateView() {
        // A non-root department is titled with its own name; the root, or an ID not yet resolved,
        // is titled with the organization name.
        if (departmentID > 0 && departmentID != DepartmentPool.getInstance().getRootDepartmentID()) {
            Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
            setTitle(department.getName());
        } else {
            setTitle(OrgPool.getInstance().getCurrentOrganization().getName());
        }

        showDataLayout();
        // Clearing the adapter first keeps rows of the previous department from showing while the
        // new ones load.
        showOrgHierarchyAdapter.setContactList(null);
        showOrgHierarchyAdapter.notifyDataSetChanged();
        isFirstLoading = true;
        // The three collections are created together, so the later code can rely on all of them
        // existing once contactList does.
        if (null == contactList) {
            contactList = new ArrayList<Contact>();
            contactKeySet = new HashSet<String>();
            contactKeyList = new ArrayList<String>();
        }

        contactKeySet.clear();
        contactKeyList.clear();
        contactList.clear();
        // This runs after the title step, which has already handled an unresolved ID by showing
        // the organization name.
        if (departmentID <= 0) {
            departmentID = DepartmentPool.getInstance().getRootDepartmentID();
        }
        // Cache hit: rows show immediately with no server call. isFirstLoading stays true, so a
        // pull on a short list still refetches page 1.
        ArrayList<String> subItemCache = DepartmentPool.getInstance().getSubItemCache(departmentID);
        if (CommonUtil.isValid(subItemCache)) {
            for (String key : subItemCache) {
                if (!contactKeySet.contains(key)) {
                    contactKeySet.add(key);
                    contactKeyList.add(key);
                    contactList.add(DataStore.getContactByKey(key));
                }
            }

            if (CommonUtil.isValid(contactList)) {
                showDataLayout();
                showOrgHierarchyAdapter.setContactList(contactList);
                showOrgHierarchyAdapter.notifyDataSetChanged();
            } else {
                showEmptyLayout();
            }
        } else {
            // Cache miss: show the loading overlay and request the first page.
            showOrgHierarchyAdapter.setContactList(null);
            showOrgHierarchyAdapter.notifyDataSetChanged();
            showLoading();
            updateFromServer(1, PAGE_COUNT);
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Requests one page of child keys of the current department in the current organization. A
     * success delivers a comma-separated key string that replaces the list for page 1 and is
     * appended for later pages.
     */
    private void updateFromServer(final int page, int count) {
        // The department is captured at request time so that a reply for a department the user has
        // since left is dropped.
        final long requestDepartmentID = departmentID;
        DepartmentManager.fetchSubDepartmentItems(OrgPool.getInstance().getCurrentOrgID(), departmentID, false, page, count,
                new AsyncCallback() {
                    // Per-request flag that records whether this reply added any key not already
                    // listed.
                    boolean hasNew = false;

                    @Override
                    public void onSuccess(final String strJsonData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestDepartmentID != departmentID) {
                                    return;
                                }
                                isFirstLoading = false;
                                // Splitting an empty reply yields one empty item; the isValid
                                // check below skips it.
                                String[] items = strJsonData.split(",");
                                // Page 1 replaces the list and later pages append to it. The
                                // event-driven refetch relies on this to reload every row in one
                                // request.
                                if (page == 1) {
                                    contactKeySet.clear();
                                    contactList.clear();
                                    contactKeyList.clear();
                                }
                                if (items.length > 0) {
                                    for (String key : items) {
                                        if (CommonUtil.isValid(key)
                                                && !contactKeySet.contains(key)) {
                                            hasNew = true;
                                            contactKeySet.add(key);
                                            contactKeyList.add(key);
                                            contactList.add(DataStore.getContactByKey(key));
                                        }
                                    }
                                }

                                // The cache receives all keys loaded so far, so the next visit to
                                // this department shows them without a fetch.
                                DepartmentPool.getInstance().putSubItemCache(departmentID, contactKeyList);

                                if (CommonUtil.isValid(contactList)) {
                                    // A page that adds nothing leaves the visible list as it is
                                    // and only reports that there is no more.
                                    if (hasNew) {
                                        showDataLayout();
                                        showOrgHierarchyAdapter.setContactList(contactList);
                                        showOrgHierarchyAdapter.notifyDataSetChanged();
                                    } else {
                                        showToast(getString(R.string.no_more));
                                    }
                                } else {
                                    showEmptyLayout();
                                }

                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(errorCode);
                                // On failure, rows already shown stay visible; the error view
                                // appears only when there is nothing to show.
                                if (!CommonUtil.isValid(contactList)) {
                                    showErrorLayout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs as a separate step from success and failure and clears both
                                // the loading overlay and the pull indicator.
                                hideLoading();
                                listView.onRefreshComplete();
                            }
                        });
                    }
                });

    }

    /**
     * The empty, data and error views are mutually exclusive; each show method makes exactly one
     * of the three visible.
     */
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

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.actionbar_left_icon:
                // The left icon climbs one level unless the root, the start department or an
                // unresolved ID is shown; in those cases it falls through to the parent class
                // handling.
                if (departmentID > 0 && departmentID != DepartmentPool.getInstance().getRootDepartmentID() && departmentID != startDepartmentID) {
                    Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
                    departmentID = department.getParentId();
                    updateView();
                } else {
                    super.onClick(v);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the left icon. With start 42 and the user drilled into 57, back shows 57's
        // parent; at 42, back leaves the screen.
        if (departmentID > 0 && departmentID != DepartmentPool.getInstance().getRootDepartmentID() && departmentID != startDepartmentID) {
            Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
            departmentID = department.getParentId();
            updateView();
        } else {
            super.onBackPressed();
        }
    }

    public void onEventMainThread(EventUserOnlineStatus event) {
        // An online-status change only needs existing rows redrawn, not refetched.
        if (showOrgHierarchyAdapter != null) {
            showOrgHierarchyAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(EventDepartmentUpdate event) {
        if (CommonUtil.isValid(contactList)) {
            // Page 1 with a count equal to the current size reloads every loaded row in one
            // request; for example, 37 rows gives page 1 of 37.
            updateFromServer(1, contactList.size());
        } else {
            updateFromServer(1, PAGE_COUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK reply from the detail request that carries data switches the
        // department.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case DEPARTMENT_DETAIL_FOR_DATA:
                        if (data != null) {
                            long myDepartmentID = departmentID;
                            // This key has the same value as EXTRA_DEPARTMENT_ID; if it is absent,
                            // the current department is kept and the list is simply reloaded.
                            departmentID = data.getLongExtra("department_id", myDepartmentID);
                            updateView();
                        }
                        super.onActivityResult(requestCode, resultCode, data);
                        break;

                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


}
