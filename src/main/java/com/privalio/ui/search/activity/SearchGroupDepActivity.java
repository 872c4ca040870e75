/*
 * Searches the current organisation's groups and departments for the typed text and shows the
 * matches in a list that loads further pages when pulled up from the end. Each edit records a
 * timestamp and schedules a check one second later. Only a check that finds no newer edit calls
 * doSearch for page 1. doSearch bumps searchSeq and resets the shared result lists on page 1, then
 * calls SearchManager. Its callback parses the JSON, processResult appends deduplicated keys,
 * names and contents, and the UI thread passes those lists to the adapter. Tapping a row opens
 * ChatActivity for that key's contact.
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
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.search.adapter.SearchGroupDepAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchContactResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Acts as the click listener for the clear-input button and the cancel-search button, dispatching
 * on view id in onClick.
 */
public class SearchGroupDepActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Used both as the incoming intent extra and as the saved-state key. Because the saved state
     * is read after the intent, a recreated activity keeps the text that was last typed.
     */
    public static final String EXTRA_SEARCH_KEY = "extra_search_key";
    private static final String TAG = SearchGroupDepActivity.class.getSimpleName();
    /**
     * Number of the first page. Any request for this page is treated as a new search, which resets
     * results and shows the spinner.
     */
    private static final int PAGE = 1;
    /**
     * Requested page size. It is also multiplied by the loaded page count to decide whether the
     * server holds more results.
     */
    private static final int PAGE_SIZE = 15;


    private EditText searchInput;
    private ImageView cancelInputButton;
    private PullToRefreshListView resultListView;
    private TextView noResultTip;

    /**
     * The key, name and content lists are parallel: index i in each describes the same result row,
     * and the adapter reads all three by that index.
     */
    private ArrayList<String> resultKeyList;
    /**
     * Holds every key already appended, so rows repeated across pages are added only once.
     */
    private HashSet<String> resultKeySet;
    private ArrayList<String> resultNameList;
    private ArrayList<String> resultContentList;
    private SearchGroupDepAdapter searchAdapter;

    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    private CustomErrorView errorLayout;

    private int page;           // 当前加载的结果页码
    private int totalResultNum; // 搜索结果总条数
    /**
     * Each response callback captures the value current when its request was sent. Successful
     * responses whose value no longer matches belong to an older search and are dropped.
     */
    private volatile int searchSeq; // 当前搜索的序号，新搜索时递增

    /**
     * Set when a debounced search fires, so the first scroll afterwards hides the keyboard once
     * and later scrolls leave it alone.
     */
    private boolean keyboardOpen = false;
    private String searchKey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_cvs_page);

        if (CommonUtil.isValid(getIntent())) {
            if (getIntent().hasExtra(EXTRA_SEARCH_KEY)) {
                searchKey = getIntent().getStringExtra(EXTRA_SEARCH_KEY);
            }
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_SEARCH_KEY)) {
                searchKey = savedInstanceState.getString(EXTRA_SEARCH_KEY);
            }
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
                // Retries with whatever page is current, so a failed load-more repeats that same
                // page rather than restarting from page 1.
                if (clickValid()) {
                    showResultLayout();
                    doSearch(page, PAGE_SIZE);
                }
            }
        });

        searchInput = (EditText) findViewById(R.id.search_input);
        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);

        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        // Only pulling up from the bottom is enabled; it is used purely for loading the next page.
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        searchAdapter = new SearchGroupDepAdapter(this);
        resultListView.setAdapter(searchAdapter);

        cancelInputButton.setVisibility(View.GONE);

        searchInput.addTextChangedListener(new TextWatcher() {

            // One timestamp is shared by all pending runnables from this watcher, so each new edit
            // makes every earlier pending check stale.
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

                UiThreadUtil.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Example: edits at t=0 and t=500 ms. The check at t=1000 sees 500 ms
                        // since the last edit and does nothing. The check at t=1500 sees about
                        // 1000 ms and searches. The 950 threshold leaves room for the delayed post
                        // running slightly early.
                        if (System.currentTimeMillis() - searchTimeStamp > 950) {
                            // 搜索操作
                            page = PAGE;
                            totalResultNum = 0;
                            keyboardOpen = true;

                            // Whitespace-only input counts as empty here and clears the results,
                            // whereas doSearch itself tests the untrimmed text.
                            if (CommonUtil.isValid(searchInput.getText().toString().trim())) {
                                doSearch(page, PAGE_SIZE);

                                cancelInputButton.setVisibility(View.VISIBLE);
                            } else {
                                cancelInputButton.setVisibility(View.GONE);
                                showEmptyLayout();

                                // 清空原有的搜索结果
                                searchAdapter.setContactKeys(null);
                                searchAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, 1000);
            }
        });

        // 清空编辑框内容
        cancelInputButton.setOnClickListener(this);

        // 取消当前界面，返回到上一个页面
        findViewById(R.id.cancel_search).setOnClickListener(this);

        // 处理搜索结果的点击事件
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is the click position minus one. The key at that index is
                // looked up in DataStore to get the contact's conversation key for ChatActivity.
                String key = (String) searchAdapter.getItem(position - 1);
                Contact contact = DataStore.getContactByKey(key);

                Intent intent = new Intent(SearchGroupDepActivity.this, ChatActivity.class);
                intent.putExtra("extra_conversation_key", contact.getContactKey());
                intent.putExtra("extra_org_id", OrgPool.getInstance().getCurrentOrgID());
                startActivity(intent);
                overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
            }
        });

        // 处理搜索结果List的loadmore事件
        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Logger.v(TAG, "total num:" + totalResultNum + ", current page:" + page);

                // 已加载的页数覆盖了全部结果时不再加载，否则执行loadmore
                if (totalResultNum <= PAGE_SIZE * page) {
                    ToastUtil.showToast(getString(R.string.no_more));

                    // Finishes the refresh indicator 50 ms later, posted to the list, instead of
                    // inside the refresh callback itself.
                    resultListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                } else {
                    // The page is advanced before the request. Because doSearch clears lists only
                    // for page 1, the new page's rows are appended after those already shown.
                    page++;
                    doSearch(page, PAGE_SIZE);
                }
            }
        });

        // 搜索后首次滚动结果列表时隐藏键盘
        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (keyboardOpen) {
                    InputMethodUtil.hideInputMethod(searchInput);
                    keyboardOpen = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // 如果搜索关键字不为空，则填充关键字并执行搜索
        if (CommonUtil.isValid(searchKey)) {
            // Setting the text fires the TextWatcher, so the initial search runs through the same
            // debounce path about a second after the screen opens.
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
        // Stores the current input text rather than the original extra, so edits survive
        // recreation.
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
     * Hides the list, empty tip and error view before showing the spinner. hideLoading removes
     * only the spinner, so whichever of those three views the response callbacks made visible
     * remains.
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

    // 执行群组和部门的搜索操作
    private void doSearch(final int page, final int pageCount) {
        // Empty text sends no request and only hides the clear button.
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);

            // The result collections are created lazily on the first search and then reused by
            // clearing them.
            if (resultKeySet == null) {
                resultKeySet = new HashSet<String>();
            }

            if (resultKeyList == null) {
                resultKeyList = new ArrayList<String>();
            }

            if (resultNameList == null) {
                resultNameList = new ArrayList<String>();
            }

            if (resultContentList == null) {
                resultContentList = new ArrayList<String>();
            }

            // A page-1 request starts a new search. It increments the sequence to invalidate
            // responses still in flight, drops accumulated rows, and shows the full-screen
            // spinner. Later pages skip all of this and rely on the pull-up indicator.
            if (page == PAGE) {
                searchSeq++;
                resultKeySet.clear();
                resultKeyList.clear();
                resultNameList.clear();
                resultContentList.clear();

                showLoading();
            }
            // Snapshot of the sequence for this request, compared against the field when a success
            // response arrives.
            final int seq = searchSeq;

            // 执行群组和部门的搜索请求
            SearchManager.searchGroupDep(OrgPool.getInstance()
                    .getCurrentOrgID(), searchInput.getText().toString(), page, pageCount, new AsyncCallback() {

                        @Override
                        public void onSuccess(String strJsonData) {
                            // Stale responses and empty bodies are ignored here, though onFinish
                            // still closes the refresh indicator and spinner. Parsing and
                            // processResult run inside the callback, and only the view updates are
                            // posted to the UI thread.
                            if (seq == searchSeq && CommonUtil.isValid(strJsonData)) {
                                try {
                                    // Only fields marked with Gson's @Expose annotation are read
                                    // from the JSON.
                                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                                    SearchContactResult result = gson
                                            .fromJson(strJsonData, SearchContactResult.class);

                                    processResult(result);

                                    Logger.v(TAG, "search result size:" + resultKeyList.size());

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (CommonUtil.isValid(resultKeyList)) {
                                                showResultLayout();

                                                // The adapter receives the same list instances that
                                                // processResult appends to, so rows from later pages
                                                // appear once notifyDataSetChanged runs.
                                                searchAdapter.setContactKeys(resultKeyList);
                                                searchAdapter.setContactNames(resultNameList);
                                                searchAdapter.setContactContents(resultContentList);
                                                searchAdapter.notifyDataSetChanged();
                                            } else {
                                                // 清空原有的搜索结果
                                                searchAdapter.setContactKeys(null);
                                                searchAdapter.notifyDataSetChanged();

                                                // 显示No result提示框
                                                showEmptyLayout();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.logException(e);

                                    // A parse failure switches to the error view only for the
                                    // first page. On a later page the rows already loaded stay
                                    // visible.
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
                                    // The search-unknown code is treated as "no results", and only
                                    // a first-page request clears the list for it. Any other code
                                    // shows a toast, clears the results and shows the error view
                                    // whatever the page. This callback does not compare the
                                    // sequence number.
                                    if (errorCode == ErrorConfig.ErrorMessage.EC_SEARCH_UNKNOWN.getErrorCode()) {
                                        if (page == PAGE) {
                                            // 清空原有的搜索结果
                                            searchAdapter.setContactKeys(null);
                                            searchAdapter.notifyDataSetChanged();

                                            // 显示No result提示框
                                            showEmptyLayout();
                                        }
                                    } else {
                                        ToastUtil.showToast(errorCode);

                                        // 清空原有的搜索结果
                                        searchAdapter.setContactKeys(null);
                                        searchAdapter.notifyDataSetChanged();

                                        // 显示错误提示，请求重试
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
                                    // Runs after either outcome, so both the pull-up indicator and
                                    // the spinner are always closed.
                                    resultListView.onRefreshComplete();

                                    // 关闭loading
                                    hideLoading();
                                }
                            });
                        }
                    });
        } else {
            // 如果搜索关键字为空，则隐藏叉叉按钮
            cancelInputButton.setVisibility(View.GONE);
        }
    }

    // 处理搜索结果，转化为ContactKey列表
    private void processResult(SearchContactResult searchResult) {
        // Overwrites totalResultNum from each response. That total is what the load-more check
        // compares against PAGE_SIZE * page.
        if (CommonUtil.isValid(searchResult)) {
            totalResultNum = searchResult.total;

            if (CommonUtil.isValid(searchResult.data)) {
                String key;

                for (SearchContactResult.SearchItem searchItem : searchResult.data) {
                    key = searchItem.getKey();

                    // addContact is called for every returned item, including keys already listed,
                    // before the duplicate check.
                    searchItem.addContact();

                    // Example: page 1 returns keys A and B, and page 2 returns B and C. Only C is
                    // appended, so the three lists stay aligned at three rows.
                    if (!resultKeySet.contains(key)) {
                        resultKeySet.add(key);
                        resultKeyList.add(key);

                        // The display name is chosen by precedence. The stored contact's name is
                        // used first, then the first content entry replaces it, and finally the
                        // first highlighted name wins. Content comes only from the first
                        // highlighted content entry and otherwise stays empty.
                        String name = "";
                        String content = "";

                        Contact contact = DataStore.getContactByKey(key);
                        if (contact != null) {
                            name = contact.getName();
                        }

                        if (CommonUtil.isValid(searchItem.content)) {
                            name = searchItem.content.get(0);
                        }

                        if (CommonUtil.isValid(searchItem.highlight)) {
                            if (CommonUtil.isValid(searchItem.highlight.content)) {
                                content = searchItem.highlight.content.get(0);

                                // When content is highlighted but the name is not, the name
                                // reverts to the stored contact's name and does not keep the first
                                // content entry.
                                if (!CommonUtil.isValid(searchItem.highlight.name)) {
                                    name = contact.getName();
                                }
                            }

                            if (CommonUtil.isValid(searchItem.highlight.name)) {
                                name = searchItem.highlight.name.get(0);
                            }
                        }

                        // Exactly one name and one content are added for each new key, which keeps
                        // the parallel lists the same length.
                        resultNameList.add(name);
                        resultContentList.add(content);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the results immediately. Setting empty text also triggers the watcher, whose
            // delayed check later hides the clear button and shows the empty layout again.
            case R.id.cancel_input:
                showEmptyLayout();
                searchInput.setText("");

                // 清空原有的搜索结果
                searchAdapter.setContactKeys(null);
                searchAdapter.notifyDataSetChanged();
                break;
            case R.id.cancel_search:
                finish();
                // Replaces the default transition with this screen's exit animation pair.
                overridePendingTransition(R.anim.stay_comeout, R.anim.showpop_come_back);
                break;

            default:
                break;
        }
    }

}
