/*
 * Searches members of the current organization as the user types, and pages through the results in
 * a pull-to-refresh list. Text edits are debounced, and then doSearch asks SearchManager for page
 * 1. Pulling from the list's end asks for the next page while fewer results than the server's
 * total have been requested. Each parsed response goes through processResult, which deduplicates
 * by contact key into parallel key and name lists for the adapter, and the view switches between
 * loading, result, empty and error states. A sequence number taken on page-1 requests lets a
 * success for a replaced query be dropped.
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
import com.privalio.ui.organization.activity.MemberDetailActivity;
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

/**
 * @说明 组织架构搜索界面activity
 */
public class SearchMemberActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = SearchMemberActivity.class.getSimpleName();
    public static final String EXTRA_SEARCH_KEY = "extra_search_key";

    /**
     * Results requested per call; together with page it decides whether another page remains.
     */
    private static final int PAGE_SIZE = 15;
    private static final int PAGE = 1;

    private RelativeLayout loadingLayout;
    private EditText searchInput;
    private ImageView cancelInputButton;
    private CustomErrorView errorLayout;
    private TextView noResultTip;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;

    /**
     * Set when a debounced search fires and cleared after the first scroll hides the keyboard, so
     * it is hidden once per search.
     */
    private boolean keyboardOpen = false;
    private PullToRefreshListView resultListView;
    private SearchContactAdapter searchContactAdapter;

    private String searchKey = "";
    /**
     * One-based number of the last page requested for the current query; the debounced search
     * resets it to 1 and each pull-up load-more advances it.
     */
    private int page;
    /**
     * Total hit count from the latest parsed response; it is zero until one arrives, and zero
     * makes pull-up report that there is no more.
     */
    private int totalResultNum;
    // Identifies the current query; responses to an earlier query are dropped.
    private volatile int searchSeq;
    /**
     * Keys already seen for the current query, used to skip duplicates across pages; emptied on
     * every page-1 search.
     */
    private HashSet<String> resultKeySet;
    /**
     * Result keys in arrival order and their display names, kept index-aligned; both lists are
     * passed to the adapter after each successful response.
     */
    private ArrayList<String> resultKeyList;
    private ArrayList<String> resultNameList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_cvs_page);

        if (CommonUtil.isValid(getIntent()) && getIntent().hasExtra(EXTRA_SEARCH_KEY)) {
            searchKey = getIntent().getStringExtra(EXTRA_SEARCH_KEY);
        }

        // A saved-state key takes precedence over the launching intent's extra, so a recreated
        // activity restores what was typed.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SEARCH_KEY)) {
            searchKey = savedInstanceState.getString(EXTRA_SEARCH_KEY);
        }

        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        noResultTip = (TextView) findViewById(R.id.no_result);
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retries with the current page value. For page 1, doSearch clears old results and
                // advances the sequence; for a later page, the fetched items are appended.
                if (clickValid()) {
                    showResultLayout();
                    doSearch(page, PAGE_SIZE);
                }
            }
        });
        searchInput = (EditText) findViewById(R.id.search_input);
        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);
        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        // Only pulling from the bottom is enabled, so the refresh gesture works as load-more
        // rather than reload.
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        searchContactAdapter = new SearchContactAdapter(this);
        resultListView.setAdapter(searchContactAdapter);

        cancelInputButton.setVisibility(View.GONE);
        searchInput.addTextChangedListener(new TextWatcher() {
            private long searchTimeStamp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchTimeStamp = System.currentTimeMillis();
                // Debounce: search only if no further edits happened during the delay
                UiThreadUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each edit posts its own delayed check, and only a check posted after the
                        // last edit sees more than 950 ms since that edit. Edits at 0 and 500 ms:
                        // the first check runs at 1000 ms, sees 500 ms and skips; the second runs
                        // at 1500 ms, sees 1000 ms and searches.
                        if (System.currentTimeMillis() - searchTimeStamp > 950) {
                            page = 1;
                            totalResultNum = 0;
                            keyboardOpen = true;
                            // Whitespace-only input counts as empty here, so the list is cleared
                            // instead of searched.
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
                }, 1000);
            }
        });

        cancelInputButton.setOnClickListener(this);
        findViewById(R.id.cancel_search).setOnClickListener(this);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting one assumes the list reports one row ahead of the adapter's items.
                String key = (String) searchContactAdapter.getItem(position - 1);
                Contact contact = DataStore.getContactByKey(key);
                // Only contacts that are Member instances open the detail screen; any other key
                // does nothing.
                if (CommonUtil.isValid(contact) && contact instanceof Member) {
                    Member member = (Member) contact;
                    Intent intent = new Intent(SearchMemberActivity.this, MemberDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_contact_id", member.getId());
                    intent.putExtra("extra_org_id", member.getOrgId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
                }
            }
        });

        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Logger.v(TAG, "total num:" + totalResultNum + ", current page:" + page);
                // Example with a total of 40: after page 2, 30 < 40, so page 3 is requested; after
                // page 3, 45 >= 40, so the no-more toast shows.
                if (totalResultNum <= page * PAGE_SIZE) {
                    ToastUtil.showToast(getString(R.string.no_more));
                    // The refresh indicator is ended from a short delayed post rather than inside
                    // this callback.
                    resultListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                } else {
                    page++;
                    doSearch(page, PAGE_SIZE);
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

        if (CommonUtil.isValid(searchKey)) {
            // Setting the text fires the watcher, so a passed or restored key goes through the
            // same debounced search as typing.
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    searchInput.setText(searchKey);
                    searchInput.setSelection(searchKey.length());
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the raw text, spaces included, under the same key that onCreate reads back.
        outState.putString(EXTRA_SEARCH_KEY, searchInput.getText().toString());
        super.onSaveInstanceState(outState);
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
     * The loader hides the other three views, and hideLoading only removes the loader, so the
     * success or failure handler must pick which view to show afterwards.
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
     * Asks the server for one page of members matching the raw input text in the current
     * organization. The parameter page shadows the field, and the callbacks use the value this
     * call was made with. Empty input only hides the clear button.
     */
    private void doSearch(final int page, int pageCount) {
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);

            if (resultKeySet == null) {
                resultKeySet = new HashSet<String>();
            }

            if (resultKeyList == null) {
                resultKeyList = new ArrayList<String>();
            }

            if (resultNameList == null) {
                resultNameList = new ArrayList<String>();
            }

            // Page 1 starts a new query: the accumulators are emptied, the loader replaces the
            // list, and the sequence number moves on so that successes for older queries are
            // ignored.
            if (page == 1) {
                resultKeySet.clear();
                resultKeyList.clear();
                resultNameList.clear();
                showLoading();
                searchSeq++;
            }
            // Later pages reuse the current number, so they are dropped too if a new query starts
            // while they are in flight.
            final int seq = searchSeq;

            SearchManager.searchMember(OrgPool.getInstance().getCurrentOrgID(),
                    searchInput.getText().toString(),
                    page,
                    pageCount,
                    new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            // Only the success path compares sequence numbers; onFailure and
                            // onFinish act whichever query they belong to.
                            if (seq != searchSeq) {
                                return;
                            }
                            // An empty response body changes nothing shown here.
                            if (CommonUtil.isValid(strJsonData)) {
                                try {
                                    // Only fields marked with Gson's Expose annotation are read
                                    // from the JSON.
                                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                                    SearchContactResult result = gson.fromJson(strJsonData, SearchContactResult.class);
                                    // If parsing or processing throws on page 1, the error view
                                    // shows. onFinish still hides the loader.
                                    processResult(result);
                                    Logger.v(TAG, "search result size:" + resultKeyList.size());

                                    // The lists are built on the callback's thread, and only the
                                    // view update is posted to the main thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After a later page that brings no new keys, the list
                                            // still holds the earlier results and stays shown.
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
                                    // On a later page, a parsing failure is only logged, and
                                    // earlier results stay in place.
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
                                    // On page 1, this code means no matches and shows the empty
                                    // tip; on a later page, it leaves the list as it is. Any other
                                    // code shows a toast, empties the adapter and shows the error
                                    // view, even on a later page.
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
                                    // Ends the pull-from-end indicator along with the loader, so a
                                    // load-more pull does not keep spinning.
                                    resultListView.onRefreshComplete();
                                    hideLoading();
                                }
                            });
                        }
                    }
            );
        } else {
            cancelInputButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the server's total and appends each new key with a display name. The name is the
     * first content string if the item has any, otherwise the stored contact's name, otherwise an
     * empty string. A key already seen on an earlier page, or earlier in this page, is skipped,
     * which keeps keys and names index-aligned.
     */
    private void processResult(SearchContactResult searchResult) {
        if (CommonUtil.isValid(searchResult)) {
            totalResultNum = searchResult.total;
            if (CommonUtil.isValid(searchResult.data)) {
                for (SearchContactResult.SearchItem searchItem : searchResult.data) {
                    String key = searchItem.getKey();

                    // addContact runs for every item, duplicates included, and before the
                    // DataStore lookup below.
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
        int i = v.getId();
        // Clearing the text also fires the watcher, whose delayed check finds empty input and
        // shows the empty state again.
        if (i == R.id.cancel_input) {
            showEmptyLayout();
            searchInput.setText("");
            searchContactAdapter.setContactKeys(null);
            searchContactAdapter.notifyDataSetChanged();
        } else if (i == R.id.cancel_search) {
            // Closes the search screen with its own exit animation pair.
            finish();
            overridePendingTransition(R.anim.stay_comeout, R.anim.showpop_come_back);
        }
    }

}
