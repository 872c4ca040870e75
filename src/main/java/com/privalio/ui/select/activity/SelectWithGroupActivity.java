/*
 * An Android screen that lets the user pick members of one group, loading the group's member IDs
 * from the server fifteen at a time. getData reads the options and current selection from the
 * launching Intent, with saved state taking priority, and must run before initView, which hands
 * those values to the adapter and the two selection bars. Each onStart calls updateView, which
 * clears the loaded contacts and fetches page 1; pulling up at the bottom of the list fetches the
 * next page. Typing in the search box, or choosing the org-hierarchy entry, opens a child screen.
 * onActivityResult refills the shared selectMemberIDs list from the child's reply and calls
 * onSelectChange. Both confirm and cancel finish with RESULT_OK; a boolean extra tells the caller
 * which one was chosen.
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
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives selection changes from the adapter and from both bars through their ISelectChange
 * callbacks, and the adapter's request to pick from the org hierarchy through ISelectFromOrg.
 */
public class SelectWithGroupActivity extends ParentActivity implements View.OnClickListener,
        SelectMemberWithOrgAdapter.ISelectChange,
        SelectMemberWithOrgAdapter.ISelectFromOrg,
        CustomSelectSearchBar.ISelectChange,
        CustomSelectMemberBar.ISelectChange {
    /**
     * Expected in the form "12_0"; getData parses the part before the first underscore as the
     * group ID.
     */
    public static final String EXTRA_PEER_CONTACT_KEY = "extra_peer_contact_key";//联系人唯一key
    public static final String EXTRA_MAX_MEMBER_NUM = "extra_max_member_num";
    public static final String EXTRA_MAX_MEMBER_TIP = "extra_max_member_tip";
    public static final String EXTRA_IS_SHOW_SEARCH_LAYOUT = "extra_is_show_search";
    public static final String EXTRA_IS_SHOW_ORG_HIERARCHY = "extra_is_show_org_hierarchy";
    public static final String EXTRA_SELECTED_MEMBER = "extra_selected_member";
    public static final String EXTRA_EXITS_MEMBER = "extra_exist_member";
    public static final String EXTRA_CLICK_OK = "extra_click_ok";
    public static final String EXTRA_CLICK_CANCEL = "extra_click_cancel";

    /**
     * Request codes that onActivityResult uses to tell the org-hierarchy reply from the search
     * reply.
     */
    public static final int GET_FROM_ORG_HIERARCHY = 2222;
    public static final int SEARCH_CONTACT_REQUEST = 3333;

    /**
     * Used both as the request size and as the divisor when the refresh listener works out the
     * next page number.
     */
    private static final int PAGE_COUNT = 15;//每页的数量

    /**
     * Time of the last scheduled search launch, used to debounce typing in the search box.
     */
    private long searchTimeStamp;
    private PullToRefreshListView memberListView;
    private CustomErrorView errorLayout;
    private EditText searchInput;
    private CustomSelectSearchBar selectSearchBar;
    private CustomSelectMemberBar selectMemberBar;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    private TextView rightTitleTv;
    private SelectMemberWithOrgAdapter selectMemberAdapter = null;

    private String peerKey;
    /**
     * Selected member IDs, passed between screens as a comma-joined string. onActivityResult
     * clears and refills this same list object instead of replacing it, unless it is null.
     */
    private ArrayList<Long> selectMemberIDs;
    /**
     * IDs passed through to the adapter and to child screens, and saved with the instance state.
     */
    private ArrayList<Long> existMemberIDs;

    /**
     * Defaults to Integer.MAX_VALUE when the Intent has no limit.
     */
    private int maxMemberNum;
    private String maxMemberTip;

    //---------数据加载相关的变量----start
    private boolean isShowSearchLayout = true;
    private boolean isShowOrgHierarchy = true;
    /**
     * Stays -1 when peerKey is missing or unparsable; updateFromServer then makes no request.
     */
    private long currentGroupID = -1;
    /**
     * Loaded member IDs in server order. contactIDs holds the same values so that repeated IDs
     * across pages are added only once.
     */
    private ArrayList<Long> contactList = new ArrayList<Long>();
    private HashSet<Long> contactIDs = new HashSet<Long>();
    /**
     * Allows a pull to request page 1 while the list is still empty, before the first successful
     * response.
     */
    private boolean isFirstLoading = true;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_with_group);
        getData(savedInstanceState);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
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
        super.onStart();
        updateView();
    }

    /**
     * Intent extras are read first. Any key present in savedInstanceState then overrides its extra
     * one by one, so a recreated screen keeps its edited selection instead of the original one.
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

        //从"12_0"中获取到"12"
        if (CommonUtil.isValid(peerKey)) {
            try {
                // If parsing fails, the exception is only logged, currentGroupID keeps -1, and no
                // member list is ever fetched.
                currentGroupID = Long.parseLong(peerKey.split("_")[0]);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Builds the views and wires the adapter, bars and listeners from the fields that getData
     * filled.
     */
    private void initView() {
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

        selectSearchBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        selectSearchBar.initView(this);
        selectSearchBar.setSelectMembers(selectMemberIDs);
        selectSearchBar.setSelectChangeListener(this);

        selectMemberBar = (CustomSelectMemberBar) findViewById(R.id.select_layout);
        selectMemberBar.initView();
        selectMemberBar.setSelectMembers(selectMemberIDs);
        selectMemberBar.setSelectChangeListener(this);

        // Only one of the two bars is shown. Both receive the same selection list and listener, so
        // either can report changes.
        if(isShowSearchLayout){
            selectSearchBar.setVisibility(View.VISIBLE);
            selectMemberBar.setVisibility(View.GONE);
        }else{
            selectSearchBar.setVisibility(View.GONE);
            selectMemberBar.setVisibility(View.VISIBLE);
        }

        memberListView = (PullToRefreshListView) findViewById(R.id.members_list);
        // Only pulling up from the end of the list triggers the refresh listener, which is used
        // here to load more.
        memberListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        searchInput = (EditText) findViewById(R.id.search_input);


        // The adapter gets the limit, the limit tip, the selection and the existing members, so it
        // can enforce the cap and mark members when rows are chosen.
        selectMemberAdapter = new SelectMemberWithOrgAdapter(this);
        selectMemberAdapter.setSelectChangeListener(this);
        selectMemberAdapter.setSelectFromOrgListener(this);
        selectMemberAdapter.setTip(getString(R.string.select_member_with_group));
        selectMemberAdapter.setMaxNum(maxMemberNum);
        selectMemberAdapter.setMaxTip(maxMemberTip);
        selectMemberAdapter.setSelectMembers(selectMemberIDs);
        selectMemberAdapter.setExistMembers(existMemberIDs);
        selectMemberAdapter.setIsShowOrgHierarchy(isShowOrgHierarchy);

        memberListView.setAdapter(selectMemberAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty text schedules a search launch 1000 ms later. A new keystroke within
                // 1000 ms of the last one cancels the pending launch first, so typing at 0 ms and
                // at 400 ms opens the search screen once, at 1400 ms.
                if(CommonUtil.isValid(searchInput.getText().toString())){
                    if(System.currentTimeMillis() - searchTimeStamp < 1000){
                        searchInput.removeCallbacks(gotoSearchLayout);
                    }

                    searchInput.postDelayed(gotoSearchLayout, 1000);
                    searchTimeStamp = System.currentTimeMillis();
                }
            }
        });

        memberListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, 30 loaded IDs give page 3 and 15 give page 2. Fewer than 15 give
                // page 1, which is re-requested only before the first success; otherwise "no more"
                // is shown after 1 s and the refresh spinner is stopped.
                int page = 1 + contactList.size() / PAGE_COUNT;
                if (page > 1 || isFirstLoading) {//还有更多
                    updateFromServer(page, PAGE_COUNT);
                } else {
                    memberListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_more));
                            memberListView.onRefreshComplete();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Hands the current selection, the existing members, the typed text and the limits to the
     * search screen. Its reply arrives in onActivityResult under SEARCH_CONTACT_REQUEST.
     */
    private Runnable gotoSearchLayout = new Runnable() {
        @Override
        public void run() {
            Intent intentSearch = new Intent(SelectWithGroupActivity.this, SearchSelectMemberActivity.class);
            intentSearch.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
            intentSearch.putExtra(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
            intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
            intentSearch.putExtra(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
            intentSearch.putExtra(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
            startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
            overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
        }
    };

    /**
     * Each of these three helpers shows exactly one of the list, the loading spinner or the error
     * view, and hides the other two.
     */
    private void showLoading() {
        memberListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
        errorLayout.setVisibility(View.GONE);
    }

    private void showDataLayout() {
        memberListView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showErrorLayout() {
        memberListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets paging to an empty state before requesting page 1. showDataLayout is followed at once
     * by showLoading, so the spinner is what the user ends up seeing until the request finishes.
     */
    private void updateView() {
        if (contactList == null) {
            contactList = new ArrayList<Long>();
        }
        if (contactIDs == null) {
            contactIDs = new HashSet<Long>();
        }
        contactList.clear();
        contactIDs.clear();

        showDataLayout();
        selectMemberAdapter.setContactItems(null);
        selectMemberAdapter.notifyDataSetChanged();
        // Lets the first pull request page 1 again if this load returns nothing.
        isFirstLoading = true;
        showLoading();
        updateFromServer(1, PAGE_COUNT);
        updateRightText();
    }

    /**
     * 获取数据
     *
     * @param page
     * @param pageCount
     */
    private void updateFromServer(final int page, final int pageCount) {
        if (currentGroupID > 0) {
            GroupManager.fetchGroupMemberList(OrgPool.getInstance().getCurrentOrgID(), currentGroupID, page, pageCount, new AsyncCallback() {
                // Set per request, so only this page's response decides between refreshing the
                // adapter and showing "no more".
                boolean hasNew = false;

                @Override
                public void onSuccess(String strJsonData) {
                    // After the first success, a pull with fewer than 15 loaded IDs is answered
                    // with "no more" and makes no request.
                    isFirstLoading = false;
                    if (contactList == null) {
                        contactList = new ArrayList<Long>();
                    }
                    if (contactIDs == null) {
                        contactIDs = new HashSet<Long>();
                    }
                    // A page-1 reply replaces everything loaded so far; later pages append.
                    if (page <= 1) {
                        contactList.clear();
                        contactIDs.clear();
                    }

                    // The response is split as comma-separated IDs, skipping blank entries and IDs
                    // already seen. For example, "5,7,,5" adds 5 and 7 once each and sets hasNew.
                    String[] idStrings = strJsonData.split(",");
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

                    // View changes are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CommonUtil.isValid(contactList)) {
                                showDataLayout();
                                // A page that brought only known IDs leaves the adapter untouched
                                // and shows "no more".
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
        }
    }

    /**
     * The confirm button shows the selection count, capped in the label: 5 selected gives "(5)"
     * and 120 gives "(99+)". With nothing selected it is greyed out and disabled, so an empty
     * selection cannot be confirmed from here.
     */
    private void updateRightText() {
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
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.actionbar_right_text) {
            clickOkay();
        } else if (i == R.id.actionbar_left_icon) {
            doCancel();
        }
        super.onClick(v);
    }

    @Override
    public void onBackPressed() {
        doCancel();
    }

    /**
     * Returns the joined selection with EXTRA_CLICK_OK set to true.
     */
    private void clickOkay() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_OK, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    /**
     * Also returns RESULT_OK with the current selection; callers must check EXTRA_CLICK_CANCEL to
     * tell a cancel from a confirm.
     */
    private void doCancel() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_CANCEL, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    /**
     * eventbus-begin
     */
    public void onEventMainThread(EventUserOnlineStatus event) {
        if (selectMemberAdapter != null) {
            selectMemberAdapter.notifyDataSetChanged();
        }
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
        Intent intentSelectDepartment = new Intent(this, SelectMemberFromOrgHierarchyActivity.class);
        intentSelectDepartment.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intentSelectDepartment.putExtra(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
        intentSelectDepartment.putExtra(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
        intentSelectDepartment.putExtra(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
        startActivityForResult(intentSelectDepartment, GET_FROM_ORG_HIERARCHY);
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GET_FROM_ORG_HIERARCHY: {
                    String memberIDs = data.getStringExtra(EXTRA_SELECTED_MEMBER);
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
                            if (CommonUtil.isValid(id))
                                selectMemberIDs.add(Long.parseLong(id));
                        }
                    }
                    onSelectChange(selectMemberIDs);

                    if (data.getBooleanExtra(EXTRA_CLICK_OK, false)) {
                        clickOkay();
                    }
                }
                break;
                case SEARCH_CONTACT_REQUEST: {
                    String memberIDs = data.getStringExtra(EXTRA_SELECTED_MEMBER);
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
                            if (CommonUtil.isValid(id))
                                selectMemberIDs.add(Long.parseLong(id));
                        }
                    }
                    onSelectChange(selectMemberIDs);

                    if (data.getBooleanExtra(EXTRA_CLICK_OK, false)) {
                        clickOkay();
                    } else if(data.getBooleanExtra(EXTRA_CLICK_CANCEL, false)) {
                        // A cancelled search clears the query. The empty text schedules no new
                        // search, because afterTextChanged only acts on non-empty input.
                        searchInput.setText("");
                    }
                }
                break;
                default:
                    // Unknown request codes are only logged.
                    Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode" + String.valueOf(requestCode));
                    break;
            }
            Logger.v("OrgCreateActivity", "RESULT_OK");
        }
    }
}
