/*
 * Lets the user search members of the current organization by typed text and returns the chosen
 * member's id to the caller. Each edit to the input is debounced, then doSearch asks
 * SearchManager.searchMember for one page. The JSON reply is parsed on the callback's thread and
 * handed to the UI thread, where processResult merges it into shared key and name lists that feed
 * SearchContactAdapter. Pulling up at the list end requests the next page until totalResultNum is
 * reached. searchGeneration tags each first-page query so that late replies to an older query are
 * ignored.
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
import android.widget.AdapterView;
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
import com.privalio.ui.search.adapter.SearchContactAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchContactResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchMemberToTransmitActivity extends ParentActivity implements View.OnClickListener, CustomSelectSearchBar.ISelectChange {

    private static final String TAG = SearchMemberToTransmitActivity.class.getSimpleName();

    public static final String EXTRA_SEARCH_TEXT = "extra_search_text";

    private static final int PAGE = 1;

    /**
     * Rows requested per page and the step for the "more pages" test: with 15 per page and page 2
     * loaded, another page is fetched only if the total exceeds 30.
     */
    private static final int PAGE_SIZE = 15;

    private EditText searchInput;

    private ImageView cancelInputButton;

    private PullToRefreshListView resultListView;

    private TextView noResultTip;

    private CustomErrorView errorLayout;

    private RelativeLayout loadingLayout;

    private ImageView loadingView = null;

    private Animation loadingAnimation = null;

    private String searchText;

    /**
     * 1-based number of the last requested page. The debounce resets it to 1, a pull from the end
     * raises it before requesting, and retry requests the same page again.
     */
    private int page;

    /**
     * Total hit count from the latest parsed reply. The debounce resets it to 0, so a pull before
     * any reply reports that there is nothing more.
     */
    private int totalResultNum;

    /**
     * Keys already listed across all pages of the current query, used to skip a key that a later
     * page returns again; it only grows together with resultKeyList.
     */
    private HashSet<String> resultKeySet;

    /**
     * Accumulated keys for every loaded page in display order; the adapter receives this whole
     * list after each reply.
     */
    private ArrayList<String> resultKeyList;

    /**
     * Parallel to resultKeyList: the entry at index i is the display name for key i, so both lists
     * must be appended and cleared together.
     */
    private ArrayList<String> resultNameList;

    /**
     * Set when a debounced search fires. The next scroll state change hides the keyboard once and
     * clears the flag, so later scrolls do nothing until the next search.
     */
    private boolean keyboardOpen = false;

    private CustomSelectSearchBar selectBar;

    private SearchContactAdapter searchContactAdapter;

    /**
     * Raised on every first-page search. Callbacks capture the value at request time and drop
     * their result if it has changed since.
     */
    private int searchGeneration;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.search_select_contact_layout);

        // May be null when the caller passes no text; updateView then leaves the input empty.
        searchText = getIntent().getStringExtra(EXTRA_SEARCH_TEXT);

        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. Setting the text fires the TextWatcher, so restoring the extra also
        // starts a debounced search.
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        setTitle(getString(R.string.conversation_select_contact));

        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);

        loadingView = (ImageView) findViewById(R.id.loading_icon);

        loadingAnimation = AnimationUtils.loadAnimation(SearchMemberToTransmitActivity.this, R.anim.loading_anim);

        selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
        selectBar.initView(this);
        selectBar.setSelectChangeListener(this);

        noResultTip = (TextView) findViewById(R.id.no_result);

        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                if (clickValid()) {
                    showResultLayout();
                    doSearch(page, PAGE_SIZE);
                }
            }
        });

        searchInput = (EditText) findViewById(R.id.search_input);

        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);

        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        // Only a pull at the bottom triggers onRefresh, which is used purely to load the next
        // page.
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        searchContactAdapter = new SearchContactAdapter(this);
        resultListView.setAdapter(searchContactAdapter);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The pull-to-refresh list adds a header row, so adapter positions are shifted by one
                String key = (String) searchContactAdapter.getItem(position - 1);

                // An invalid key or a missing contact closes the screen without setting a result.
                if (!CommonUtil.isValid(key)) {
                    doCancel();
                    return;
                }

                Contact contact = DataStore.getContactByKey(key);

                if (!CommonUtil.isValid(contact)) {
                    doCancel();
                    return;
                }

                // The contact's id is returned under "extra_selected_member" with RESULT_OK.
                Long SelectMemberID = contact.getId();

                Intent intent = new Intent();
                intent.putExtra("extra_selected_member", SelectMemberID);
                setResult(RESULT_OK, intent);
                finish();

                // Runs after finish and uses stay_no_change for both the enter and the exit
                // animation.
                SearchMemberToTransmitActivity.this.overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
            }
        });

        cancelInputButton.setVisibility(View.GONE);

        searchInput.addTextChangedListener(new TextWatcher() {
            // Time of the most recent edit, shared by every runnable posted from this watcher.
            private long searchTimeStamp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit posts a check 1000 ms later, and only a check that finds more than 950
                // ms since the last edit searches. Example: with edits at t=0 and t=600, the check
                // at 1000 sees 400 ms and skips, while the check at 1600 sees 1000 ms and searches
                // once.
                searchTimeStamp = System.currentTimeMillis();

                // Search only once typing has paused
                UiThreadUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((System.currentTimeMillis() - searchTimeStamp) > 950) {

                            page = 1;

                            totalResultNum = 0;

                            keyboardOpen = true;

                            // The trimmed text is tested here. Input of only spaces or clearing
                            // the field closes the activity instead of showing an empty list.
                            if (CommonUtil.isValid(searchInput.getText().toString().trim())) {
                                doSearch(page, PAGE_SIZE);
                                cancelInputButton.setVisibility(View.VISIBLE);
                            } else {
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

                // Example with total 20: on page 1, 20 <= 15 is false, so page 2 is loaded; on the
                // next pull, 20 <= 30 is true, so the toast shows and the refresh indicator is
                // stopped 50 ms later.
                if (totalResultNum <= page * PAGE_SIZE) {
                    ToastUtil.showToast(getString(R.string.no_more));

                    resultListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                } else {
                    // The page number is raised before the request, so a failed request still
                    // leaves page raised; retry then asks for that same page.
                    doSearch(++page, PAGE_SIZE);
                }
            }
        });

        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard on the first scroll after a search so it does not cover the
                // results.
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
        if (CommonUtil.isValid(searchText)) {
            searchInput.setText(searchText);
        }

        searchInput.requestFocus();
        searchInput.requestFocus();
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

    /**
     * Called from the callback's thread, so the view work is posted to the UI thread. Only a
     * failure on page 1 of the current query clears the list and shows the error view.
     */
    private void showParseError(final int requestPage, final int generation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestPage == 1 && generation == searchGeneration) {
                    searchContactAdapter.setContactKeys(null);
                    searchContactAdapter.notifyDataSetChanged();
                    showErrorLayout();
                }
            }
        });
    }

    /**
     * The page parameter shadows the field of the same name. The raw, untrimmed text is checked
     * here, while the debounce checks the trimmed text. Page 1 starts a new query: it clears the
     * three result collections, raises searchGeneration and shows the loading overlay. Later pages
     * append to what is already stored.
     */
    private void doSearch(final int page, int pageCount) {
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);

            if (resultKeySet == null) {
                resultKeySet = new HashSet<>();
            }

            if (resultKeyList == null) {
                resultKeyList = new ArrayList<>();
            }

            if (resultNameList == null) {
                resultNameList = new ArrayList<>();
            }

            if (page == 1) {
                resultKeySet.clear();
                resultKeyList.clear();
                resultNameList.clear();
                searchGeneration++;
                showLoading();
            }

            // Parsing runs on the callback's thread. processResult, the list updates and the view
            // changes are posted to the UI thread.
            final int generation = searchGeneration;
            // The query is scoped to the organization that OrgPool reports as current.
            SearchManager.searchMember(OrgPool.getInstance().getCurrentOrgID(), searchInput.getText().toString(), page, pageCount, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    // An empty reply changes no view here; only the onFinish handling runs.
                    if (CommonUtil.isValid(strJsonData)) {
                        try {
                            // Only fields of SearchContactResult marked with @Expose are filled
                            // from the JSON.
                            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                            final SearchContactResult result = gson.fromJson(strJsonData, SearchContactResult.class);

                            // A parse failure on the first page shows the error view. On later
                            // pages the rows already loaded stay visible.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Responses for an earlier query are dropped.
                                    if (generation != searchGeneration) {
                                        return;
                                    }
                                    processResult(result);
                                    Logger.v(TAG, "search result size:" + resultKeyList.size());
                                    // resultKeyList holds every page loaded so far. Without rows
                                    // the adapter is cleared and the empty view is shown instead.
                                    if (CommonUtil.isValid(resultKeyList)) {
                                        showResultLayout();

                                        searchContactAdapter.setContactKeys(resultKeyList);
                                        searchContactAdapter.setContactNames(resultNameList);
                                        searchContactAdapter.notifyDataSetChanged();
                                    } else {
                                        searchContactAdapter.setContactKeys(null);
                                        searchContactAdapter.notifyDataSetChanged();
                                        showEmptyLayout();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            Logger.logException(e);
                            showParseError(page, generation);
                        }
                    }
                }

                @Override
                public void onFailure(final int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // EC_SEARCH_UNKNOWN counts as "no results": on page 1 the empty view
                            // is shown, and on later pages the loaded rows stay. Any other code
                            // shows a toast, clears the adapter and shows the error view even for
                            // later pages.
                            if (errorCode == ErrorConfig.ErrorMessage.EC_SEARCH_UNKNOWN.getErrorCode()) {
                                if (page == 1) {
                                    searchContactAdapter.setContactKeys(null);
                                    searchContactAdapter.notifyDataSetChanged();
                                    showEmptyLayout();
                                }
                            } else {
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
                            // Stops the pull-to-refresh indicator and hides the loading overlay
                            // that was shown for page 1.
                            resultListView.onRefreshComplete();
                            hideLoading();
                        }
                    });
                }
            });
        } else {
            cancelInputButton.setVisibility(View.GONE);
        }
    }

    /**
     * Merges one reply into the shared collections, so it must run on the UI thread with
     * resultKeySet, resultKeyList and resultNameList already created by doSearch. It stores the
     * reply's total, calls addContact on each item before looking the key up in DataStore, skips
     * keys that are already listed, and keeps only contacts that are Member instances.
     */
    private void processResult(SearchContactResult searchResult) {
        if (CommonUtil.isValid(searchResult)) {
            totalResultNum = searchResult.total;
            if (CommonUtil.isValid(searchResult.data)) {
                for (SearchContactResult.SearchItem searchItem : searchResult.data) {

                    searchItem.addContact();

                    String key = searchItem.getKey();

                    if (resultKeySet.contains(key)) {
                        continue;
                    }

                    Contact contact = DataStore.getContactByKey(key);

                    // A key that is missing from DataStore or belongs to a non-Member contact is
                    // not added to resultKeySet, so it is looked up again if a later page repeats
                    // it.
                    if (contact != null && contact instanceof Member) {
                        resultKeySet.add(key);
                        resultKeyList.add(key);

                        String name = contact.getName();

                        if (CommonUtil.isValid(searchItem.content)) {
                            // The first content string of the item, when present, replaces the
                            // contact's own name as the row label.
                            name = searchItem.content.get(0);
                        }

                        resultNameList.add(name);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the clear-input icon closes the whole screen rather than emptying the field,
        // just as the action-bar left icon does. Any other view goes to ParentActivity.
        switch (v.getId()) {
            case R.id.cancel_input: {
                doCancel();
                break;
            }
            case R.id.actionbar_left_icon: {
                doCancel();
                break;
            }
            default: {
                super.onClick(v);
            }
        }
    }

    private void doCancel() {
        finish();
        SearchMemberToTransmitActivity.this.overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    @Override
    public void onSelectChange(ArrayList<Long> newSelectMemberIDs) {
        // A change in the select bar only redraws the current rows; the result lists are not
        // modified.
        searchContactAdapter.notifyDataSetChanged();
    }
}
