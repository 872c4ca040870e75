/*
 * An Android screen for picking members of one department from a paged list that loads more when
 * pulled at the bottom. It returns the chosen IDs to the caller as a comma-joined string. Settings
 * come from the launching Intent: the department key, the member limit and its tip, which
 * selection bar to show, the preselected IDs and the locked IDs. Saved state overrides them when
 * the screen is recreated. updateView resets the list and fetches page one, and each later pull
 * asks updateFromServer for the next page, which merges new IDs without duplicates into the
 * adapter. Typing in the search box or choosing the hierarchy entry opens a child screen, and
 * onActivityResult replaces the current selection with the one that screen returns.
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
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.CustomSelectMemberBar;
import com.privalio.ui.customize.CustomSelectSearchBar;
import com.privalio.ui.search.activity.SearchSelectMemberActivity;
import com.privalio.ui.select.adapter.SelectMemberWithOrgAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 按部门选择成员
 */
public class SelectWithDepartmentActivity extends ParentActivity
        implements View.OnClickListener, SelectMemberWithOrgAdapter.ISelectChange, SelectMemberWithOrgAdapter.ISelectFromOrg,
        CustomSelectSearchBar.ISelectChange, CustomSelectMemberBar.ISelectChange {
    /**
     * Each key serves as an Intent extra from the caller, as a saved-state key, and as an extra
     * passed to the child screens, so the same names must hold in all three places.
     */
    public static final String EXTRA_PEER_CONTACT_KEY = "extra_peer_contact_key";
    public static final String EXTRA_MAX_MEMBER_NUM = "extra_max_member_num";
    public static final String EXTRA_MAX_MEMBER_TIP = "extra_max_member_tip";
    public static final String EXTRA_IS_SHOW_SEARCH_LAYOUT = "extra_is_show_search";
    public static final String EXTRA_IS_SHOW_ORG_HIERARCHY = "extra_is_show_org_hierarchy";
    public static final String EXTRA_SELECTED_MEMBER = "extra_selected_member";
    public static final String EXTRA_EXITS_MEMBER = "extra_exist_member";
    public static final String EXTRA_CLICK_OK = "extra_click_ok";
    public static final String EXTRA_CLICK_CANCEL = "extra_click_cancel";
    /**
     * Request codes that onActivityResult uses to tell the hierarchy picker's result from the
     * search screen's result.
     */
    public static final int GET_FROM_ORG_HIERARCHY = 2222;
    public static final int SEARCH_CONTACT_REQUEST = 3333;
    /**
     * Page size. The next page number comes from contactList.size() / PAGE_COUNT + 1, so with 30
     * IDs loaded the next request is page 3.
     */
    private static final int PAGE_COUNT = 15;
    // 选择列表
    private PullToRefreshListView memberListView;
    // 加载显示View
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    // 错误显示页面
    private CustomErrorView errorLayout;
    // 选择列表Adapter
    private SelectMemberWithOrgAdapter selectMemberAdapter = null;
    // 是否显示搜索层
    private boolean isShowSearchLayout = true;
    // 是否显示按组织结构选择
    private boolean isShowOrgHierarchy = true;
    /**
     * Stays -1 unless getData parses a number from peerKey. updateFromServer only fetches when
     * this value is positive, and otherwise it just shows the empty list.
     */
    private long currentDepartmentID = -1;
    // 通讯录列表配置
    private ArrayList<Long> contactList = new ArrayList<>();
    /**
     * Mirrors contactList so each incoming ID is checked for duplicates in constant time, while
     * contactList keeps the server's order for the adapter.
     */
    private HashSet<Long> contactIDs = new HashSet<>();
    // 是否是加载第一页
    private boolean isFirstLoading = true;
    // 选择成员搜索条
    private CustomSelectSearchBar selectSearchBar;
    // 选择成员条
    private CustomSelectMemberBar selectMemberBar;
    // 已选择成员ID列表
    private ArrayList<Long> selectMemberIDs;
    // 不可点击的用户ID列表
    private ArrayList<Long> existMemberIDs;
    // 群讨论组最大成员数量
    private int maxMemberNum;
    // 最大成员变量提示信息
    private String maxMemberTip;
    // 标题栏右侧确定文字
    private TextView rightTitleTv;
    // 搜索输入框
    private EditText searchInput;
    // 点击输入框进入搜索时间戳
    private long searchTimeStamp;
    /**
     * Only the part before the first "_" is used, and getData parses it as the department ID.
     */
    private String peerKey;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views. getData must run before initView
        // because initView pushes the limits, flags and ID lists into the bars and the adapter.
        setContentView(R.layout.activity_select_with_department);
        getData(savedInstanceState);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both ID lists are stored as comma-joined strings, the same format the Intent extras use,
        // so getData parses either source with one routine.
        outState.putString(EXTRA_PEER_CONTACT_KEY, peerKey);
        outState.putInt(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
        outState.putString(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
        outState.putBoolean(EXTRA_IS_SHOW_SEARCH_LAYOUT, isShowSearchLayout);
        outState.putBoolean(EXTRA_IS_SHOW_ORG_HIERARCHY, isShowOrgHierarchy);
        outState.putString(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
        outState.putString(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // updateView runs after this on every start, including the return from a child screen.
        // Each time, it clears the list and reloads page one.
        super.onStart();
        // 初始化View
        updateView();
    }

    /**
     * Reads Intent values first, then lets saved state override each key it actually contains.
     * Without a limit extra, maxMemberNum is Integer.MAX_VALUE, and both show flags default to
     * true.
     */
    private void getData(Bundle savedInstanceState) {
        peerKey = getIntent().getStringExtra(EXTRA_PEER_CONTACT_KEY);
        maxMemberNum = getIntent().getIntExtra(EXTRA_MAX_MEMBER_NUM, Integer.MAX_VALUE);
        maxMemberTip = getIntent().getStringExtra(EXTRA_MAX_MEMBER_TIP);
        isShowSearchLayout = getIntent().getBooleanExtra(EXTRA_IS_SHOW_SEARCH_LAYOUT, true);
        isShowOrgHierarchy = getIntent().getBooleanExtra(EXTRA_IS_SHOW_ORG_HIERARCHY, true);
        selectMemberIDs = StringUtils.getLongArrayFromSplit(getIntent().getStringExtra(EXTRA_SELECTED_MEMBER), ",");
        existMemberIDs = StringUtils.getLongArrayFromSplit(getIntent().getStringExtra(EXTRA_EXITS_MEMBER), ",");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_PEER_CONTACT_KEY)) {
                peerKey = savedInstanceState.getString(EXTRA_PEER_CONTACT_KEY);
            }
            if (savedInstanceState.containsKey(EXTRA_MAX_MEMBER_NUM)) {
                maxMemberNum = savedInstanceState.getInt(EXTRA_MAX_MEMBER_NUM);
            }
            if (savedInstanceState.containsKey(EXTRA_MAX_MEMBER_TIP)) {
                maxMemberTip = savedInstanceState.getString(EXTRA_MAX_MEMBER_TIP);
            }
            if (savedInstanceState.containsKey(EXTRA_IS_SHOW_SEARCH_LAYOUT)) {
                isShowSearchLayout = savedInstanceState.getBoolean(EXTRA_IS_SHOW_SEARCH_LAYOUT);
            }
            if (savedInstanceState.containsKey(EXTRA_IS_SHOW_ORG_HIERARCHY)) {
                isShowOrgHierarchy = savedInstanceState.getBoolean(EXTRA_IS_SHOW_ORG_HIERARCHY);
            }
            if (savedInstanceState.containsKey(EXTRA_SELECTED_MEMBER)) {
                selectMemberIDs = StringUtils.getLongArrayFromSplit(savedInstanceState.getString(EXTRA_SELECTED_MEMBER), ",");
            }
            if (savedInstanceState.containsKey(EXTRA_EXITS_MEMBER)) {
                existMemberIDs = StringUtils.getLongArrayFromSplit(savedInstanceState.getString(EXTRA_EXITS_MEMBER), ",");
            }
        }
        // For example, a key of "12_abc" gives department 12. A prefix that is not a number
        // throws, the exception is logged, and the ID stays -1, so nothing is fetched.
        if (CommonUtil.isValid(peerKey)) {
            try {
                currentDepartmentID = Long.parseLong(peerKey.split("_")[0]);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        // The right text button must be shown before getRightText, because updateRightText later
        // writes into the view returned here.
        setTitle(getString(R.string.conversation_select_contact));
        showRightTextBtn(true);
        rightTitleTv = getRightText();

        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                updateView();
            }
        });

        // 初始化已选择成员显示布局
        selectSearchBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        selectSearchBar.initView(this);
        selectSearchBar.setSelectMembers(selectMemberIDs);
        selectSearchBar.setSelectChangeListener(this);
        // 初始化已选择成员显示布局
        selectMemberBar = (CustomSelectMemberBar) findViewById(R.id.select_layout);
        selectMemberBar.initView();
        selectMemberBar.setSelectMembers(selectMemberIDs);
        selectMemberBar.setSelectChangeListener(this);
        // Exactly one of the two bars is visible. Both receive the selection and the listener, so
        // either can be shown without further setup.
        if (isShowSearchLayout) {
            selectSearchBar.setVisibility(View.VISIBLE);
            selectMemberBar.setVisibility(View.GONE);
        } else {
            selectSearchBar.setVisibility(View.GONE);
            selectMemberBar.setVisibility(View.VISIBLE);
        }
        // 初始化列表
        memberListView = (PullToRefreshListView) findViewById(R.id.members_list);
        // PULL_FROM_END makes only a pull at the bottom of the list fire onRefresh, which serves
        // as "load next page".
        memberListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        searchInput = (EditText) findViewById(R.id.search_input);
        selectMemberAdapter = new SelectMemberWithOrgAdapter(this);
        selectMemberAdapter.setSelectChangeListener(this);
        selectMemberAdapter.setSelectFromOrgListener(this);
        selectMemberAdapter.setTip(getString(R.string.select_member_with_department));
        selectMemberAdapter.setMaxNum(maxMemberNum);
        selectMemberAdapter.setMaxTip(maxMemberTip);
        selectMemberAdapter.setSelectMembers(selectMemberIDs);
        selectMemberAdapter.setExistMembers(existMemberIDs);
        selectMemberAdapter.setIsShowOrgHierarchy(isShowOrgHierarchy);
        memberListView.setAdapter(selectMemberAdapter);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 输入停顿1秒后进入搜索页面
                if (CommonUtil.isValid(searchInput.getText().toString())) {
                    // Debounce. If the previous edit was under a second ago, its pending launch is
                    // cancelled before a new one is posted. The search screen therefore opens one
                    // second after the last non-empty edit.
                    if (System.currentTimeMillis() - searchTimeStamp < 1000) {
                        searchInput.removeCallbacks(gotoSearchLayout);
                    }
                    searchInput.postDelayed(gotoSearchLayout, 1000);
                    searchTimeStamp = System.currentTimeMillis();
                }
            }
        });

        memberListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // With 15 IDs loaded the result is page 2. With 14, page is 1, so a short first
                // page after loading is done means there is nothing more, and the toast shows
                // after a second. With 20 IDs, page 2 is requested again, and deduplication leaves
                // hasNew false.
                int page = contactList.size() / PAGE_COUNT + 1;
                if (page <= 1 && !isFirstLoading) {
                    memberListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_more));
                            memberListView.onRefreshComplete();
                        }
                    }, 1000);
                } else {
                    updateFromServer(page, PAGE_COUNT);
                }
            }
        });
    }

    /**
     * 显示加载中界面
     */
    private void showLoading() {
        // Hides the list and the error view so only the spinner shows. onFinish later hides the
        // spinner layout.
        memberListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * 显示数据界面
     */
    private void showDataLayout() {
        memberListView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * 显示错误界面
     */
    private void showErrorLayout() {
        memberListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化数据和相关界面
     */
    private void updateView() {
        // Guards in case either collection was cleared to null, so clear() below cannot throw.
        if (contactList == null) {
            contactList = new ArrayList<Long>();
        }
        if (contactIDs == null) {
            contactIDs = new HashSet<Long>();
        }
        // Local data and the adapter are both emptied before the reload, so rows from an earlier
        // load never mix with the new page one.
        contactList.clear();
        contactIDs.clear();
        showDataLayout();
        selectMemberAdapter.setContactItems(null);
        selectMemberAdapter.notifyDataSetChanged();
        // Marks that page one has not yet arrived, so a pull before the first response still
        // requests page one instead of showing "no more".
        isFirstLoading = true;
        showLoading();
        updateFromServer(1, PAGE_COUNT);
        // Refreshes the confirm button here because updateView runs on every start, after any
        // change to the selection.
        updateRightText();
    }

    /**
     * 分页加载当前部门成员
     */
    private void updateFromServer(final int page, final int count) {
        // Without a valid department there is no request. The refresh is ended in a post so the
        // pull indicator resets even if it has just started.
        if (currentDepartmentID > 0){
            // Fetches one page of member IDs for this department inside the organisation that
            // OrgPool reports as current.
            DepartmentManager.fetchDepartmentDetailMemberList(OrgPool.getInstance().getCurrentOrgID(),
                    currentDepartmentID, 0, page, count, new AsyncCallback() {
                        // A field on this callback instance, so each request tracks separately
                        // whether it added any ID not seen before.
                        boolean hasNew = false;

                        @Override
                        public void onSuccess(final String strJsonData) {
                            // The response is split on commas as a list of ID numbers. A page-one
                            // response clears both collections first, so a reload replaces the
                            // list rather than appending to it. The lists change here, and view
                            // updates are posted through runOnUiThread.
                            isFirstLoading = false;
                            if (contactList == null) {
                                contactList = new ArrayList<Long>();
                            }
                            if (contactIDs == null) {
                                contactIDs = new HashSet<Long>();
                            }
                            if (page <= 1) {
                                contactList.clear();
                                contactIDs.clear();
                            }
                            final String[] idStrings = strJsonData.split(",");
                            for (String idString : idStrings) {
                                if (CommonUtil.isValid(idString)) {
                                    long id = Long.parseLong(idString);
                                    if (!contactIDs.contains(id)) {
                                        contactIDs.add(id);
                                        contactList.add(id);
                                        hasNew = true;
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-empty list with new IDs is given to the adapter, while
                                    // a page that adds nothing shows "no more". An empty result
                                    // still switches to the data layout, leaving an empty list
                                    // instead of the spinner.
                                    if (CommonUtil.isValid(contactList)) {
                                        showDataLayout();
                                        if (hasNew) {
                                            selectMemberAdapter.setContactItems(contactList);
                                            selectMemberAdapter.notifyDataSetChanged();
                                        } else {
                                            showToast(getString(R.string.no_more));
                                        }
                                    } else {
                                        showDataLayout();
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
                                    showErrorLayout();
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                    memberListView.onRefreshComplete();
                                }
                            });
                        }
                    });
        } else {
            showDataLayout();
            memberListView.post(new Runnable() {
                @Override
                public void run() {
                    memberListView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * 更新标题右侧确定按钮
     */
    private void updateRightText() {
        // Counts above 99 show as "(99+)". With nothing selected, the button is greyed and
        // disabled, so an empty result cannot be confirmed from here.
        if (CommonUtil.isValid(selectMemberIDs)) {
            String attendText;
            if (selectMemberIDs.size() > 99) {
                attendText = "(99+)";
            } else {
                attendText = "(" + selectMemberIDs.size() + ")";
            }
            rightTitleTv.setText(getString(R.string.determine) + attendText);
            rightTitleTv.setTextColor(getResources().getColor(R.color.white));
            rightTitleTv.setEnabled(true);
        } else {
            rightTitleTv.setText(R.string.determine);
            rightTitleTv.setTextColor(getResources().getColor(R.color.color_838893));
            rightTitleTv.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Both branches end with finish(). The parent's onClick still runs afterwards.
        if (i == R.id.actionbar_right_text) {
            clickOkay();
        } else if (i == R.id.actionbar_left_icon) {
            doCancel();
        }
        super.onClick(view);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always finishes through doCancel and returns the current
        // selection instead of an empty result.
        doCancel();
    }

    /**
     * 标题右侧确定按钮
     */
    private void clickOkay() {
        // Like doCancel, this sets RESULT_OK with the current selection. Callers tell the two
        // apart only by the EXTRA_CLICK_OK or EXTRA_CLICK_CANCEL flag.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_OK, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    /**
     * 点击返回按钮
     */
    private void doCancel() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_CANCEL, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    @Override
    public void onSelectChange(ArrayList<Long> selectMemberIDs) {
        updateRightText();
        selectMemberAdapter.notifyDataSetChanged();
        selectSearchBar.updateView();
        selectMemberBar.updateView();
    }

    @Override
    public void onSelectFromOrg() {
        // Passes on the selection, the locked IDs and the limit. The result comes back to
        // onActivityResult under GET_FROM_ORG_HIERARCHY.
        Intent intentSelectDepartment = new Intent(this, SelectMemberFromOrgHierarchyActivity.class);
        intentSelectDepartment.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intentSelectDepartment.putExtra(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
        intentSelectDepartment.putExtra(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
        intentSelectDepartment.putExtra(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
        startActivityForResult(intentSelectDepartment, GET_FROM_ORG_HIERARCHY);
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    /**
     * 进入搜索页面
     */
    private Runnable gotoSearchLayout = new Runnable() {
        @Override
        public void run() {
            // Hands over the typed query along with the selection and limits, so the search screen
            // opens already filtered.
            Intent intentSearch = new Intent(SelectWithDepartmentActivity.this, SearchSelectMemberActivity.class);
            intentSearch.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
            intentSearch.putExtra(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
            intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
            intentSearch.putExtra(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
            intentSearch.putExtra(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
            startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
            overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 根据请求码区分组织结构选择和搜索选择的返回结果
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GET_FROM_ORG_HIERARCHY:
                    // The returned string replaces the whole selection. The list is cleared before
                    // parsing, so an empty or missing string leaves nothing selected.
                    String memberIDs = data.getStringExtra(EXTRA_SELECTED_MEMBER);
                    if (selectMemberIDs == null) {
                        selectMemberIDs = new ArrayList<Long>();
                    }
                    selectMemberIDs.clear();
                    if (CommonUtil.isValid(memberIDs)) {
                        String tempItems[] = memberIDs.split(",");
                        if (selectMemberIDs == null) {
                            selectMemberIDs = new ArrayList<Long>();
                        }
                        selectMemberIDs.clear();
                        for (String id : tempItems) {
                            if (CommonUtil.isValid(id)) {
                                selectMemberIDs.add(Long.parseLong(id));
                            }
                        }
                    }
                    onSelectChange(selectMemberIDs);
                    // If the user confirmed in the child screen, this screen confirms too, so the
                    // choice reaches the original caller in one step.
                    if (data.getBooleanExtra(EXTRA_CLICK_OK, false)) {
                        clickOkay();
                    }
                    break;
                case SEARCH_CONTACT_REQUEST:
                    memberIDs = data.getStringExtra(EXTRA_SELECTED_MEMBER);
                    if (selectMemberIDs == null) {
                        selectMemberIDs = new ArrayList<Long>();
                    }
                    selectMemberIDs.clear();
                    if (CommonUtil.isValid(memberIDs)) {
                        String tempItems[] = memberIDs.split(",");
                        if (selectMemberIDs == null) {
                            selectMemberIDs = new ArrayList<Long>();
                        }
                        selectMemberIDs.clear();
                        for (String id : tempItems) {
                            if (CommonUtil.isValid(id)) {
                                selectMemberIDs.add(Long.parseLong(id));
                            }
                        }
                    }
                    onSelectChange(selectMemberIDs);
                    if (data.getBooleanExtra(EXTRA_CLICK_OK, false)) {
                        clickOkay();
                    } else if (data.getBooleanExtra(EXTRA_CLICK_CANCEL, false)) {
                        // Cancelling from search empties the box. The watcher ignores empty text,
                        // so this does not start another search launch.
                        searchInput.setText("");
                    }
                    break;
                default:
                    // Unknown request codes are only logged, and the selection is left untouched.
                    Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode" + requestCode);
            }
            Logger.v("OrgCreateActivity", "RESULT_OK");
        }
    }

    /**
     * Redraws the list rows whenever an EventUserOnlineStatus event arrives. Before initView
     * creates the adapter, the event is ignored.
     */
    public void onEventMainThread(EventUserOnlineStatus event_user) {
        if (selectMemberAdapter != null) {
            selectMemberAdapter.notifyDataSetChanged();
        }
    }
}
