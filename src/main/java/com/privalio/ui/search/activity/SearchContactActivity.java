/*
 * Searches the current organization's contacts as the user types and shows the matching members,
 * discussion groups and departments in a list that loads more pages when pulled up. A text watcher
 * waits for typing to pause and then calls doSearch. On page 1, doSearch clears the accumulated
 * key and name lists and tags the request with searchSeq, then hands the JSON reply to
 * processResult, and a UI-thread runnable pushes those lists into the adapter. Pulling from the
 * list end loads the next page until page * PAGE_SIZE reaches the server's total. The layout
 * helpers switch between the list, the empty tip, the error view and the loading overlay, and
 * tapping a row opens the detail screen for the contact's type.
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
import com.privalio.ui.base.activity.ActivityBase;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.organization.activity.DepartmentDetailActivity;
import com.privalio.ui.organization.activity.GroupDetailActivity;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.search.adapter.SearchContactAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchContactResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 搜索联系人页面
 */
public class SearchContactActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = SearchContactActivity.class.getSimpleName();
    /**
     * Number of the first page; a request for this page starts a new query, which clears the
     * accumulated results and advances searchSeq.
     */
    private static final int PAGE = 1;
    private static final int PAGE_SIZE = 15;
    private CustomErrorView errorLayout;
    private TextView noResultTip;
    private ImageView cancelInputButton;
    private EditText searchInput;
    private PullToRefreshListView resultListView;
    /**
     * Keys already shown for the current query, which processResult uses to drop a key returned
     * twice across pages; resultKeyList keeps them in order, and resultNameList holds each display
     * name at the same index.
     */
    private HashSet<String> resultKeySet;
    private ArrayList<String> resultKeyList;
    private ArrayList<String> resultNameList;
    private SearchContactAdapter searchContactAdapter;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    /**
     * Last page requested for the current query; the typing pause resets it to 1 and the pull-up
     * listener increments it.
     */
    private int page;
    /**
     * Hit count the server reported for the query, compared with page * PAGE_SIZE to decide
     * whether another page exists.
     */
    private int totalResultNum;
    /**
     * Set when a new search runs so the next scroll-state change of the list hides the soft
     * keyboard once.
     */
    private boolean keyboardOpen = false;
    /**
     * Counts first-page requests, so a response that belongs to an earlier query is ignored.
     */
    private volatile int searchSeq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_cvs_page);
        initView();
    }

    private void initView() {
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
        noResultTip = (TextView) findViewById(R.id.no_result);
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retries with the current page value, so a failure on a later page re-requests
                // that page, while a retry on page 1 clears and reloads from scratch.
                if (clickValid()) {
                    showResultLayout();
                    doSearch(page, PAGE_SIZE);
                }
            }
        });
        searchInput = (EditText) findViewById(R.id.search_input);
        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);
        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        searchContactAdapter = new SearchContactAdapter(this);
        resultListView.setAdapter(searchContactAdapter);
        cancelInputButton.setVisibility(View.GONE);
        searchInput.addTextChangedListener(new TextWatcher() {
            // Time of the latest edit; each delayed check compares against it so only the check
            // posted after the last keystroke searches.
            private long searchTimeStamp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchTimeStamp = System.currentTimeMillis();
                // Search only once typing has paused
                UiThreadUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each edit posts a check 1000 ms later, and an edit in between moves
                        // searchTimeStamp forward so the earlier check sees less than 950 ms and
                        // does nothing. Example: edits at t=0 and t=400 post checks at 1000 and
                        // 1400; at 1000 only 600 ms have passed, at 1400 it is 1000 ms, so one
                        // search runs.
                        if (System.currentTimeMillis() - searchTimeStamp > 950) {
                            // A new query restarts paging and forgets the previous total.
                            page = 1;
                            totalResultNum = 0;
                            keyboardOpen = true;
                            // Input that is only whitespace counts as empty: the adapter is
                            // cleared and the no-result tip shown instead of searching.
                            if (CommonUtil.isValid(searchInput.getText().toString().trim())) {
                                doSearch(page, PAGE_SIZE);
                                cancelInputButton.setVisibility(View.VISIBLE);
                            } else {
                                cancelInputButton.setVisibility(View.GONE);
                                showEmptyLayout();
                                searchContactAdapter.setContactKeys(null);
                                searchContactAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, 1000L);
            }
        });
        cancelInputButton.setOnClickListener(this);
        findViewById(R.id.cancel_search).setOnClickListener(this);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is read at position - 1, so the list's first row is not treated
                // as an adapter item.
                String key = (String) searchContactAdapter.getItem(position - 1);
                // The key is resolved through DataStore when the row is tapped; if no contact is
                // found nothing opens, otherwise the contact's concrete type picks the detail
                // screen and its extras.
                Contact contact = DataStore.getContactByKey(key);
                if (CommonUtil.isValid(contact)) {
                    if (contact instanceof Member) {
                        Member member = (Member) contact;
                        Intent intent = new Intent(SearchContactActivity.this, MemberDetailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("extra_contact_id", member.getId());
                        intent.putExtra("extra_org_id", member.getOrgId());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
                    } else if (contact instanceof DiscussionGroup) {
                        Intent intent = new Intent(SearchContactActivity.this, GroupDetailActivity.class);
                        intent.putExtra("extra_contact_id", contact.getId());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
                    } else if (contact instanceof Department) {
                        Department department = (Department) contact;
                        Intent intent = new Intent(SearchContactActivity.this, DepartmentDetailActivity.class);
                        intent.putExtra("extra_contact_id", department.getId());
                        intent.putExtra("is_from_chat", false);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
                    }
                }
            }
        });
        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                Logger.v(TAG, "total num:" + totalResultNum + ", current page:" + page);
                // No more pages once the loaded pages cover the total. Example: total 40 with page
                // 2 covers 30, so page 3 is requested; at page 3, 45 covers 40, so a toast is
                // shown instead.
                if (totalResultNum <= page * PAGE_SIZE) {
                    ToastUtil.showToast(getString(R.string.no_more));
                    // The refresh indicator is closed by a post 50 ms later rather than directly
                    // inside onRefresh.
                    resultListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                } else {
                    page += 1;
                    doSearch(page, PAGE_SIZE);
                }
            }
        });
        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard on the first scroll after a search, then clears the flag so
                // later scrolls leave it alone.
                if (keyboardOpen) {
                    InputMethodUtil.hideInputMethod(searchInput);
                    keyboardOpen = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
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
     * Hides the list, tip and error view while the overlay spins; hideLoading only removes the
     * overlay, so the reply handling must make one of them visible again.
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

    /**
     * 搜索联系人，第一页时清空已有结果
     */
    private void doSearch(final int page, int pageCount) {
        // Empty input only hides the clear button and sends no request.
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);
            // The result collections are created on the first search and then reused for every
            // later query.
            if (resultKeySet == null) {
                resultKeySet = new HashSet<>();
            }
            if (resultKeyList == null) {
                resultKeyList = new ArrayList<>();
            }
            if (resultNameList == null) {
                resultNameList = new ArrayList<>();
            }
            // Page 1 starts a new query: bumping searchSeq makes replies to any earlier request
            // fail the seq check, and the cleared collections let processResult fill them afresh.
            if (page == PAGE) {
                searchSeq++;
                resultKeySet.clear();
                resultKeyList.clear();
                resultNameList.clear();
                showLoading();
            }
            // Captures the counter for this request; later pages of the same query leave it
            // unchanged, so their replies are still accepted.
            final int seq = searchSeq;
            SearchManager.searchContact(OrgPool.getInstance().getCurrentOrgID(),
                    searchInput.getText().toString(),
                    page, pageCount,
                    new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            // Only a reply whose captured seq matches the current counter and
                            // whose body is non-empty is parsed; any other reply is ignored here.
                            if (seq == searchSeq && CommonUtil.isValid(strJsonData)) {
                                try {
                                    // Only fields annotated with @Expose are read from the JSON.
                                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                                    SearchContactResult result = gson.fromJson(strJsonData, SearchContactResult.class);
                                    // processResult appends to the shared lists before the
                                    // runnable reads them, so the adapter receives every row
                                    // loaded so far for this query, not just this page.
                                    processResult(result);
                                    Logger.v(TAG, "search result size:" + resultKeyList.size());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An empty accumulated list switches to the no-result
                                            // tip instead of showing an empty list.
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
                                    // A parse failure on page 1 shows the error view; on later
                                    // pages it is only logged and the rows already shown stay.
                                    if (page == PAGE) {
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
                                    // EC_SEARCH_UNKNOWN means no results on page 1 and changes
                                    // nothing on later pages; any other code shows a toast, clears
                                    // the adapter and shows the error view, on any page.
                                    if (errorCode == ErrorConfig.ErrorMessage.EC_SEARCH_UNKNOWN.getErrorCode()) {
                                        if (page == PAGE) {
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
     * Records the server total and appends each new key in reply order; resultKeySet makes a key
     * repeated across pages appear once, while addContact runs before that check for every
     * returned item. The name starts as the empty string, becomes the cached contact's name if
     * DataStore knows the key, and is replaced by the first content entry when the item has one.
     */
    private void processResult(SearchContactResult searchResult) {
        if (CommonUtil.isValid(searchResult)) {
            totalResultNum = searchResult.total;
            if (CommonUtil.isValid(searchResult.data)) {
                for (SearchContactResult.SearchItem searchItem : searchResult.data) {
                    String key = searchItem.getKey();
                    searchItem.addContact();

                    if (!resultKeySet.contains(key)) {
                        resultKeySet.add(key);
                        resultKeyList.add(key);
                        String name = "";
                        Contact contact = DataStore.getContactByKey(key);
                        if (contact != null) {
                            name = contact.getName();
                        }
                        if (CommonUtil.isValid(searchItem.content)) {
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
        switch (v.getId()) {
            // Clearing the text also fires the text watcher, which after its delay finds empty
            // input and shows the empty layout again.
            case R.id.cancel_input:
                showEmptyLayout();
                searchInput.setText("");
                searchContactAdapter.setContactKeys(null);
                searchContactAdapter.notifyDataSetChanged();
                break;
            case R.id.cancel_search:
                finish();
                overridePendingTransition(R.anim.stay_comeout, R.anim.showpop_come_back);
                break;
        }
    }
}
