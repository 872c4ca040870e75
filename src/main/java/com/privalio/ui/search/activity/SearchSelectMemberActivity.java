/*
 * Lets the user search members of the current organization, pick several of them, and return the
 * picked IDs as a comma-joined string in the result intent. The starting selection,
 * already-present IDs, a cap and its tip arrive as intent extras or saved state. getData parses
 * them before initView builds the views, and onStart then pushes the working selection into the
 * select bar and the adapter. Typing is debounced into doSearch, which pages through SearchManager
 * results and merges them in processResult. It also switches between the list, empty, error and
 * loading views. Both the OK and cancel paths return the working selection newSelectMemberIDs.
 */
package com.privalio.ui.search.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.CustomSelectSearchBar;
import com.privalio.ui.search.adapter.SearchSelectMemberAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchContactResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 多人选择界面
 */
public class SearchSelectMemberActivity extends ParentActivity implements View.OnClickListener, CustomSelectSearchBar.ISelectChange, SearchSelectMemberAdapter.ISelectChange {
    private static final String TAG = SearchSelectMemberActivity.class.getSimpleName();
    /**
     * Fixed first page number, used when a new query starts rather than continuing with the
     * current page field.
     */
    private static final int PAGE = 1;

    /**
     * Current result page; the pull-up handler pre-increments it before asking for the next page.
     */
    private int page;
    private SearchSelectMemberAdapter searchContactAdapter;
    private EditText searchInput;
    private ImageView cancelInputButton;
    private PullToRefreshListView resultListView;
    private ArrayList<String> resultKeyList;
    private ArrayList<String> resultNameList;
    /**
     * Holds every key already added for the current query, so a member repeated across pages is
     * listed once.
     */
    private HashSet<String> resultKeySet;
    private CustomSelectSearchBar selectBar;
    private TextView noResultTip;
    private CustomErrorView errorLayout;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    /**
     * Set when a debounced search runs; the next scroll state change hides the keyboard once and
     * clears it.
     */
    private boolean keyboardOpen = false;
    /**
     * Total hit count reported by the server for the current query; the pull-up handler compares
     * it against page times PAGE_SIZE.
     */
    private int totalResultNum;
    private static final int PAGE_SIZE = 15;
    public static final String EXTRA_SELECTED_MEMBER = "extra_selected_member";
    /**
     * Selection as it was parsed at startup; it is kept apart from the working copy
     * newSelectMemberIDs that the user edits.
     */
    private ArrayList<Long> selectMemberIDs;
    private ArrayList<Long> newSelectMemberIDs;

    private String searchText;

    /**
     * Incremented only when page 1 is requested, so every page of one query shares a generation
     * value. A reply tagged with an older generation is dropped in onSuccess.
     */
    private volatile int searchGeneration;

    /**
     * IDs of members already present, parsed from the comma string and handed to the adapter.
     */
    private HashSet<Long> existMemberIDs;

    /**
     * Defaults to Integer.MAX_VALUE when no extra is given, which leaves the cap effectively
     * unbounded.
     */
    private int maxMemberNum;
    private String maxMemberTip;

    public static final String EXTRA_SEARCH_TEXT = "extra_search_text";
    public static final String EXTRA_CLICK_OK = "extra_click_ok";
    public static final String EXTRA_CLICK_CANCEL = "extra_click_cancel";
    public static final String EXTRA_EXITS_MEMBER = "extra_exist_member";
    public static final String EXTRA_MAX_MEMBER_NUM = "extra_max_member_num";
    public static final String EXTRA_MAX_MEMBER_TIP = "extra_max_member_tip";


    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        // The layout must be set before initView looks up its views, and getData must run first
        // because initView passes maxMemberNum and maxMemberTip to the adapter.
        setContentView(R.layout.search_select_contact_layout);
        getData(savedInstanceState);
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the selection, the existing members and any search text are
        // pushed back into the views after the activity returns to the foreground.
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This saves the working selection, newSelectMemberIDs. After recreation the working
        // selection starts again from it.
        outState.putString(EXTRA_SELECTED_MEMBER, StringUtils.join(newSelectMemberIDs, ","));
        // The existing IDs and the cap are saved as well, so getData can read them back from saved
        // state in preference to the intent.
        outState.putString(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
        outState.putInt(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
        outState.putString(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
        super.onSaveInstanceState(outState);
    }

    /**
     * 获取传入的数据
     */
    private void getData(Bundle savedInstanceState) {

        // The collections are created only on the first call; later calls reuse them and clear
        // them, so repeated parsing never accumulates stale IDs.
        if (selectMemberIDs == null) {
            existMemberIDs = new HashSet<>();
            selectMemberIDs = new ArrayList<>();
            newSelectMemberIDs = new ArrayList<>();
        }
        selectMemberIDs.clear();
        newSelectMemberIDs.clear();
        existMemberIDs.clear();

        String memberIDs = getIntent().getStringExtra(EXTRA_SELECTED_MEMBER);
        // A saved value takes precedence over the intent extra whenever its key is present, and
        // the same rule is repeated for each value below.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_MEMBER)) {
            memberIDs = savedInstanceState.getString(EXTRA_SELECTED_MEMBER);
        }
        // Expects a comma-separated list of decimal longs. Blank pieces are skipped, so "3,,7"
        // yields [3, 7], while a non-numeric piece makes Long.parseLong throw.
        if (CommonUtil.isValid(memberIDs)) {
            String[] tempItems = memberIDs.split(",");
            for (String id : tempItems) {
                if (CommonUtil.isValid(id)) {
                    selectMemberIDs.add(Long.parseLong(id));
                }
            }
        }
        // The working selection starts as a copy of the parsed input; from here on, user changes
        // reach the result.
        newSelectMemberIDs.addAll(selectMemberIDs);
        memberIDs = getIntent().getStringExtra(EXTRA_EXITS_MEMBER);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_EXITS_MEMBER)) {
            memberIDs = savedInstanceState.getString(EXTRA_EXITS_MEMBER);
        }
        if (CommonUtil.isValid(memberIDs)) {
            String[] tempItems = memberIDs.split(",");
            for (String id : tempItems) {
                if (CommonUtil.isValid(id)) {
                    existMemberIDs.add(Long.parseLong(id));
                }
            }
        }

        searchText = getIntent().getStringExtra(EXTRA_SEARCH_TEXT);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SEARCH_TEXT)) {
            searchText = savedInstanceState.getString(EXTRA_SEARCH_TEXT);
        }

        maxMemberNum = getIntent().getIntExtra(EXTRA_MAX_MEMBER_NUM, Integer.MAX_VALUE);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MAX_MEMBER_NUM)) {
            maxMemberNum = savedInstanceState.getInt(EXTRA_MAX_MEMBER_NUM);
        }

        maxMemberTip = getIntent().getStringExtra(EXTRA_MAX_MEMBER_TIP);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MAX_MEMBER_TIP)) {
            maxMemberTip = savedInstanceState.getString(EXTRA_MAX_MEMBER_TIP);
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        setTitle(getString(R.string.conversation_select_contact));
        showRightTextBtn(true);
        setRightTextContent(R.string.determine);

        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        // The select bar gets this activity for its own setup and as the listener whose
        // onSelectChange refreshes the count and the list.
        selectBar.initView(this);
        selectBar.setSelectChangeListener(this);

        noResultTip = (TextView) findViewById(R.id.no_result);
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retry re-requests the current page. When that page is 1, doSearch starts a new
                // generation and clears the earlier results.
                if (clickValid()) {
                    showResultLayout();
                    doSearch(page, PAGE_SIZE);
                }
            }
        });

        searchInput = (EditText) findViewById(R.id.search_input);
        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);
        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        // Only pull-up from the end is enabled, so the refresh gesture serves as load-more paging.
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        searchContactAdapter = new SearchSelectMemberAdapter(this);
        searchContactAdapter.setSelectChangeListener(this);
        searchContactAdapter.setMaxNum(maxMemberNum);
        searchContactAdapter.setMaxTip(maxMemberTip);
        resultListView.setAdapter(searchContactAdapter);

        cancelInputButton.setVisibility(View.GONE);
        searchInput.addTextChangedListener(new TextWatcher() {
            // Time of the latest edit, shared by every delayed runnable this watcher posts.
            private long searchTimeStamp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit records the time and posts a check for 1000 ms later. Only
                // the runnable for the last edit sees more than 950 ms since the latest edit.
                // Typing at t=0 and t=300 gives runs at 1000 (gap 700, skipped) and 1300 (gap
                // 1000, searches).
                searchTimeStamp = System.currentTimeMillis();
                UiThreadUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - searchTimeStamp > 950) {
                            // A new query always restarts at page 1 with no known total, which
                            // makes the page-1 branch of doSearch reset the lists.
                            page = 1;
                            totalResultNum = 0;
                            keyboardOpen = true;
                            if (CommonUtil.isValid(searchInput.getText().toString().trim())) {
                                doSearch(PAGE, PAGE_SIZE);
                                cancelInputButton.setVisibility(View.VISIBLE);
                            }
                            else {
                                // Clearing the text to blank after the debounce takes the cancel
                                // path, which finishes the activity with the current selection.
                                doCancel();
                            }
                        }
                    }
                }, 1000);
            }
        });
        cancelInputButton.setOnClickListener(this);

        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                Logger.v(TAG, "total num:" + totalResultNum + ", current page:" + page);
                // No further page exists once the pages already loaded cover the total. With a
                // total of 32 on page 2, 32 <= 30 is false, so page 3 is requested; on page 3, 32
                // <= 45 ends paging with a toast.
                if (totalResultNum <= page * PAGE_SIZE) {
                    ToastUtil.showToast(getString(R.string.no_more));
                    // The refresh indicator is completed shortly after, rather than inside this
                    // callback.
                    resultListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                }
                else {
                    doSearch(++page, PAGE_SIZE);
                }
            }
        });

        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (keyboardOpen) {
                    InputMethodUtil.hideInputMethod(searchInput);
                    keyboardOpen = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void updateView() {
        updateRightText();
        // The same working list is handed to the select bar and the adapter, so their views
        // reflect one selection.
        selectBar.setSelectMembers(newSelectMemberIDs);
        selectBar.updateView();
        searchContactAdapter.setSelectMemberList(newSelectMemberIDs);
        searchContactAdapter.setExistMemberList(existMemberIDs);
        if (CommonUtil.isValid(searchText)) {
            // Setting non-empty text fires the debounced watcher, so a passed-in search text
            // triggers a search about a second after start.
            searchInput.setText(searchText);
        }
        searchInput.requestFocus();
    }

    private void updateRightText() {
        String attendText = "";
        if (CommonUtil.isValid(newSelectMemberIDs)) {
            // Counts above 99 are capped in the label, so 150 shows "(99+)" and 5 shows "(5)". A
            // list that fails CommonUtil.isValid gets no suffix at all.
            if (newSelectMemberIDs.size() > 99) {
                attendText = "(" + 99 + "+)";
            }
            else {
                attendText = "(" + newSelectMemberIDs.size() + ")";
            }
        }
        setRightTextContent(getString(R.string.determine) + attendText);
    }

    private void showResultLayout() {
        resultListView.setVisibility(View.VISIBLE);
        noResultTip.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showErrorLayout() {
        resultListView.setVisibility(View.GONE);
        noResultTip.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

    }

    private void showEmptyLayout() {
        resultListView.setVisibility(View.GONE);
        noResultTip.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Hides all three content views so that only the spinner shows. Whichever callback finishes
     * the request decides the view that comes back, because hideLoading only hides the overlay.
     */
    private void showLoading() {
        resultListView.setVisibility(View.GONE);
        noResultTip.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void doSearch(final int page, int pageCount) {
        // Blank input hides the clear button and returns without a request; doSearch never sends
        // an empty query.
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);
        }
        else {
            cancelInputButton.setVisibility(View.GONE);
            return;
        }
        if (resultKeySet == null) {
            resultKeySet = new HashSet<>();
        }
        if (resultKeyList == null) {
            resultKeyList = new ArrayList<>();
        }
        if (resultNameList == null) {
            resultNameList = new ArrayList<>();
        }
        // Page 1 marks a new query: it bumps the generation, empties the accumulated results and
        // shows the full-screen loader. Later pages keep appending to the same lists.
        if (page == 1) {
            searchGeneration++;
            resultKeySet.clear();
            resultKeyList.clear();
            resultNameList.clear();
            showLoading();
        }
        // Captured per request so the callback can tell whether a newer query has started since it
        // was sent.
        final int generation = searchGeneration;
        SearchManager.searchMember(OrgPool.getInstance().getCurrentOrgID(), searchInput.getText().toString(), page, pageCount, new AsyncCallback() {
            @Override
            public void onSuccess(final String strJsonData) {
                // On an empty response the layout stays as it was; a first-page parse exception
                // shows the error view. onFinish still hides the loading overlay.
                if (generation != searchGeneration) {
                    return;
                }
                if (CommonUtil.isValid(strJsonData)) {
                    try {
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        SearchContactResult result = gson.fromJson(strJsonData, SearchContactResult.class);
                        // processResult runs before the UI post and fills the shared lists; the
                        // posted runnable then reads those lists to choose between the result and
                        // empty views.
                        processResult(result);
                        Logger.v(TAG, "search result size:" + resultKeyList.size());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (CommonUtil.isValid(resultKeyList)) {
                                    showResultLayout();
                                    searchContactAdapter.setContactKeys(resultKeyList);
                                    searchContactAdapter.setContactNames(resultNameList);
                                    searchContactAdapter.notifyDataSetChanged();
                                }
                                else {
                                    // A response that adds no members clears the adapter's keys
                                    // and shows the empty tip.
                                    searchContactAdapter.setContactKeys(null);
                                    searchContactAdapter.notifyDataSetChanged();
                                    showEmptyLayout();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.logException(e);
                        if (page == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorLayout();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A search-unknown error on the first page is shown as an empty result; on
                        // later pages the error is dropped and the loaded rows stay visible. Any
                        // other error code shows a toast and the error view, whatever the page.
                        if (errorCode == ErrorConfig.ErrorMessage.EC_SEARCH_UNKNOWN.getErrorCode()) {
                            if (page == 1) {
                                searchContactAdapter.setContactKeys(null);
                                searchContactAdapter.notifyDataSetChanged();
                                showEmptyLayout();
                            }
                        }
                        else {
                            ToastUtil.showToast(errorCode);
                            searchContactAdapter.setContactKeys(null);
                            searchContactAdapter.notifyDataSetChanged();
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
                        // Runs after success or failure alike, ending the pull-up indicator and
                        // removing the loading overlay.
                        resultListView.onRefreshComplete();
                        hideLoading();
                    }
                });
            }
        });
    }


    /**
     * 处理搜索结果
     * @param searchResult
     */
    private void processResult(SearchContactResult searchResult) {
        if (CommonUtil.isValid(searchResult)) {
            // The total is taken from every parsed response and is what the pull-up paging check
            // relies on.
            totalResultNum = searchResult.total;
            if (CommonUtil.isValid(searchResult.data)) {
                for (SearchContactResult.SearchItem searchItem : searchResult.data) {
                    // addContact is called for each item before its key is read, including items
                    // whose key is later skipped as a duplicate.
                    searchItem.addContact();
                    String key = searchItem.getKey();
                    if (!resultKeySet.contains(key)) {
                        // Only keys that resolve in DataStore to a Member instance are kept; other
                        // contact types and unknown keys are dropped.
                        Contact contact = DataStore.getContactByKey(key);
                        if (contact != null) {
                            if (contact instanceof Member) {
                                resultKeySet.add(key);
                                resultKeyList.add(key);
                                String name = contact.getName();
                                // The first content string replaces the stored contact name when
                                // content is present. Adding exactly one name per kept key keeps
                                // resultNameList aligned index by index with resultKeyList.
                                if (CommonUtil.isValid(searchItem.content)) {
                                    name = searchItem.content.get(0);
                                }
                                resultNameList.add(name);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The clear-input button and the action bar's left icon share the cancel path, which
        // finishes the activity.
        if (id == R.id.cancel_input || id == R.id.actionbar_left_icon) {
            doCancel();
        }
        else if (id == R.id.actionbar_right_text) {
            doOK();
        }
        else {
            super.onClick(v);
        }
    }

    /**
     * 点击OK
     */
    private void doOK() {
        Intent intent = new Intent();
        // The result carries the working selection as a comma-joined string together with the OK
        // flag, so the caller can read it with the same split rule getData uses.
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(newSelectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_OK, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    /**
     * 点击取消
     */
    private void doCancel() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(newSelectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_CANCEL, true);
        // Cancel also reports RESULT_OK and the current selection; callers tell the two paths
        // apart only by EXTRA_CLICK_CANCEL.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    @Override
    public void onSelectChange(ArrayList<Long> newSelectMemberIDs) {
        updateRightText();
        searchContactAdapter.notifyDataSetChanged();
        selectBar.updateView();
    }

    @Override
    public void onItemClick() {

    }

    /**
     * Redraws rows and the select bar when an online-status event arrives. The null checks cover
     * events that come before initView assigns these fields.
     */
    public void onEventMainThread(EventUserOnlineStatus event) {
        if (searchContactAdapter != null) {
            searchContactAdapter.notifyDataSetChanged();
        }
        if (selectBar != null) {
            selectBar.updateView();
        }
    }
}
