/*
 * Runs a message search screen: a debounced text box sends queries through SearchManager, and the
 * rows it shows are built by grouping response hits by conversation key. The first query comes
 * from the launching intent or from saved state, and it is put into the input after setup so the
 * same text-watcher path starts the search. doSearch, processResult and the click handlers share
 * resultKeyMap and resultKeyList; page 1 clears them and later pages add to them. A sequence
 * number that rises with each first-page search lets responses for replaced queries be dropped.
 * The show methods switch between the list, the empty tip and the error view.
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
import com.privalio.ui.chat.activity.ChatHistoryActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.search.adapter.SearchCVSAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.json.SearchCVSResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索有关聊天记录的页面（局部搜索）
 */
public class SearchCVSActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = SearchCVSActivity.class.getSimpleName();
    /**
     * Serves both as the intent extra that holds the initial query and as the key under which
     * onSaveInstanceState keeps the current input text.
     */
    public static final String EXTRA_SEARCH_KEY = "extra_search_key";
    /**
     * Used only against totalResultNum to decide whether another page exists; for example, a total
     * of 40 allows page 3 after page 2, since 40 > 2 * 15.
     */
    private static final int PAGE_SIZE = 15;

    private SearchCVSAdapter searchCVSAdapter = null;

    private PullToRefreshListView resultListView = null;
    private EditText searchInput = null;
    private ImageView cancelInputButton = null;
    private TextView noResultTip = null;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingView = null;

    private Animation loadingAnimation = null;
    private CustomErrorView errorLayout;

    /** 消息结果, key 是 cvs 的 key, value是 该会话的搜索结果 */
    private HashMap<String, ArrayList<SearchCVSResult.SearchItem>> resultKeyMap;
    /** 按顺序保存有搜索结果的 cvs 的 key */
    private ArrayList<String> resultKeyList;

    /**
     * The 1-based page of the current query; each debounced text change resets it to 1, and only
     * the refresh listener advances it.
     */
    private int page;
    /**
     * Copied from the total of the last parsed response in processResult, and reset to 0 when a
     * new query starts.
     */
    private int totalResultNum;

    /**
     * Set after each debounced search so that the next change of scroll state hides the soft
     * keyboard once.
     */
    private boolean keyboardOpen = false;
    private String searchKey = "";
    /** 每次从第一页开始的搜索递增, 用于丢弃旧搜索的返回 */
    private int searchSeq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_cvs_page);

        if (CommonUtil.isValid(getIntent()) && getIntent().hasExtra(EXTRA_SEARCH_KEY)) {
            searchKey = getIntent().getStringExtra(EXTRA_SEARCH_KEY);
        }
        // Saved state is read after the intent, so on re-creation the text the user had typed wins
        // over the original extra.
        if (null != savedInstanceState && savedInstanceState.containsKey(EXTRA_SEARCH_KEY)) {
            searchKey = savedInstanceState.getString(EXTRA_SEARCH_KEY);
        }

        //loading相关
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);

        //无结果tip
        noResultTip = (TextView) findViewById(R.id.no_result);

        //错误信息相关
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retry reruns the request for the page that was current when it failed, rather
                // than restarting at page 1.
                if (clickValid()) {
                    showResultLayout();
                    //重新请求数据
                    doSearch(page, PAGE_SIZE);
                }
            }
        });

        //搜索输入框和按钮
        searchInput = (EditText) findViewById(R.id.search_input);
        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);

        //数据界面和相关adapter
        searchCVSAdapter = new SearchCVSAdapter(this);
        searchCVSAdapter.setShowTime(false);
        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        resultListView.setAdapter(searchCVSAdapter);
        resultListView.setMode(PullToRefreshBase.Mode.DISABLED);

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
                searchTimeStamp = System.currentTimeMillis();
                // Debounce: every edit posts a check one second later, and only a check that finds
                // no newer edit in the last 950 ms searches. For edits at 0 ms and 500 ms, the
                // first check runs at 1000 ms, sees 500 ms and skips; the second runs at 1500 ms,
                // sees 1000 ms and searches once.
                UiThreadUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - searchTimeStamp > 950) {
                            page = 1;
                            totalResultNum = 0;
                            keyboardOpen = true;

                            // Trimmed text decides here, so input that is only whitespace takes
                            // the empty branch and never reaches doSearch.
                            if (CommonUtil.isValid(searchInput.getText().toString().trim())) {
                                // 当输入文字的时候，触发搜索
                                doSearch(page, PAGE_SIZE);
                                cancelInputButton.setVisibility(View.VISIBLE);
                            } else {
                                cancelInputButton.setVisibility(View.GONE);
                                // Empty input hides the cancel button, shows the no-result tip and
                                // empties the adapter without sending any request.
                                showEmptyLayout();

                                // 清空当前数据
                                searchCVSAdapter.setItems(null);
                                searchCVSAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, 1000);
            }
        });
        cancelInputButton.setOnClickListener(this);
        //取消搜索直接关闭当前页面
        findViewById(R.id.cancel_search).setOnClickListener(this);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is one less than the clicked position, so position 1 maps to
                // adapter row 0; a null row is ignored.
                SearchCVSAdapter.Item showItem = (SearchCVSAdapter.Item) searchCVSAdapter.getItem(position - 1);
                if (null != showItem) {
                    if (SearchCVSAdapter.RESULT_TYPE_SINGLE == showItem.type) {
                        // 直接点击单条消息搜索结果, 进入聊天记录页面
                        if (resultKeyMap.containsKey(showItem.key)) {
                            // Only the first stored hit of the conversation is used; its
                            // conversation key and message id open the chat history at that
                            // message.
                            SearchCVSResult.SearchItem item = resultKeyMap.get(showItem.key).get(0);
                            Intent intent = new Intent(SearchCVSActivity.this, ChatHistoryActivity.class);
                            intent.putExtra("extra_cvs_key", item.getKey());
                            intent.putExtra("extra_msg_id", item.msgID);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
                        }
                    } else if (SearchCVSAdapter.RESULT_TYPE_MULTIPLE == showItem.type) {
                        // 点击聊天记录搜索结果
                        if (resultKeyMap.containsKey(showItem.key)) {
                            SearchCVSResult.SearchItem item = resultKeyMap.get(showItem.key).get(0);
                            // A grouped row opens the detail screen with the query text, the peer
                            // of the first stored hit and that hit's match count.
                            Intent intent = new Intent(SearchCVSActivity.this, SearchCvsDetailActivity.class);
                            intent.putExtra("search_text", searchInput.getText().toString());
                            intent.putExtra("search_cvs_peer_id", item.peer.id);
                            intent.putExtra("search_cvs_peer_type", item.peerType);
                            intent.putExtra("search_total", item.count);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
                        }
                    }
                }
            }
        });

        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Logger.v(TAG, "total num:" + totalResultNum + ", current page:" + page);
                // More pages exist only while the server total exceeds the rows already requested;
                // with a total of 30 on page 2, the check 30 > 30 fails, so a toast is shown
                // instead of a request.
                if (totalResultNum > page * PAGE_SIZE) {
                    ++page;
                    doSearch(page, PAGE_SIZE);
                } else {
                    ToastUtil.showToast(getString(R.string.no_more));
                    // No request is made on this branch, so no onFinish will reset the refresh
                    // indicator; it is reset here after a short delay.
                    resultListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });

        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The flag makes the keyboard hide only on the first scroll after a search, not on
                // every scroll.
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
            // Setting the text fires the text watcher, so the passed or saved query is searched
            // through the same debounce, about one second later.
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
        // Stores the raw input text, which onCreate prefers over the intent extra when the screen
        // is re-created.
        outState.putString(EXTRA_SEARCH_KEY, searchInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * The list, the no-result tip and the error view are kept mutually exclusive by these three
     * methods; none of them touches the loading layout.
     */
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
     * Hides all three content views while the first page loads. hideLoading only hides the
     * spinner, so a show method must choose the visible view afterwards.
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
     * The page parameter shadows the field, and the callbacks below capture it to tell a
     * first-page response from a later one.
     */
    private void doSearch(final int page, int pageSize) {
        // Empty input returns before any request, so for it neither loading nor onFinish happens.
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);
        } else {
            cancelInputButton.setVisibility(View.GONE);
            return;
        }

        if (null == resultKeyMap) {
            resultKeyMap = new HashMap<>();
        }
        if (null == resultKeyList) {
            resultKeyList = new ArrayList<>();
        }

        // A first page starts a new query. The sequence is raised so that older responses are
        // dropped, and the grouped results are cleared because later pages add to them.
        if (page == 1) {
            ++searchSeq;
            resultKeyMap.clear();
            resultKeyList.clear();
            showLoading();
        }
        // Captured for each request; each UI callback compares it with searchSeq to know whether
        // its query is still the current one.
        final int seq = searchSeq;

        SearchManager.searchConversation(OrgPool.getInstance().getCurrentOrgID(), searchInput.getText().toString(),
                new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // An empty response leaves the current list untouched, and only
                        // onFinish then changes the UI. A parse exception on page 1 shows the
                        // retry view.
                        if (CommonUtil.isValid(strJsonData)) {
                            try {
                                // Only fields marked with Gson's Expose annotation are read from
                                // the JSON.
                                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                                final SearchCVSResult result = gson.fromJson(strJsonData, SearchCVSResult.class);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A response for an older search is dropped.
                                        if (seq != searchSeq) {
                                            return;
                                        }
                                        final ArrayList<SearchCVSAdapter.Item> items;
                                        try {
                                            items = processResult(result);
                                        } catch (Exception e) {
                                            Logger.logException(e);
                                            if (page == 1) {
                                                showErrorLayout();
                                            }
                                            return;
                                        }
                                        // processResult returns every group collected so far for
                                        // this query, so the adapter gets the full list for all
                                        // loaded pages, not just the new page.
                                        if (CommonUtil.isValid(items)) {
                                            showResultLayout();
                                            searchCVSAdapter.setItems(items);
                                            searchCVSAdapter.notifyDataSetChanged();
                                        } else {
                                            // An empty or null result clears the list on page 1.
                                            // On later pages it only shows a toast and keeps the
                                            // rows already shown.
                                            if (page == 1) {
                                                searchCVSAdapter.setItems(null);
                                                searchCVSAdapter.notifyDataSetChanged();
                                                showEmptyLayout();
                                            } else {
                                                ToastUtil.showToast(getString(R.string.no_more));
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Logger.logException(e);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (page == 1 && seq == searchSeq) {
                                            showErrorLayout();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The not-found code shows an empty result on page 1 and changes
                                // nothing on later pages. Any other code shows a toast, clears the
                                // list and shows the retry view, whatever the page.
                                if (errorCode == ErrorConfig.ErrorMessage.EC_SEARCH_UNKNOWN.getErrorCode()) {
                                    // 未找到相关消息
                                    if (page == 1) {
                                        searchCVSAdapter.setItems(null);
                                        searchCVSAdapter.notifyDataSetChanged();
                                        showEmptyLayout();
                                    }
                                } else {
                                    ToastUtil.showToast(errorCode);
                                    searchCVSAdapter.setItems(null);
                                    searchCVSAdapter.notifyDataSetChanged();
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
                                // Runs after both success and failure, so the refresh indicator
                                // and the loading spinner are reset in either case.
                                resultListView.onRefreshComplete();
                                hideLoading();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Builds rows from a parsed response while adding its hits to the shared grouping. It returns
     * null when the response itself is invalid, and the caller treats that as no results.
     */
    private ArrayList<SearchCVSAdapter.Item> processResult(SearchCVSResult searchResult) {
        ArrayList<SearchCVSAdapter.Item> result = null;
        if (!CommonUtil.isValid(searchResult)) {
            // 判空
            return result;
        }

        totalResultNum = searchResult.total;
        result = new ArrayList<>();

        if (CommonUtil.isValid(searchResult.data)) {
            // 遍历数据
            for (SearchCVSResult.SearchItem item : searchResult.data) {
                // 成员拼接
                item.addContact();

                String key = item.getKey();
                // Hits with no key, or whose conversation is not found in DataStore, are dropped
                // and never produce a row.
                if (null != key && null != DataStore.getContactByKey(key)) {
                    // 根据会话 key 放入特定的 map
                    if (!resultKeyMap.containsKey(key)) {
                        // A key is added to resultKeyList only the first time it is seen, so rows
                        // keep the order in which conversations first appeared across all loaded
                        // pages.
                        resultKeyMap.put(key, new ArrayList<SearchCVSResult.SearchItem>());
                        resultKeyList.add(key);
                    }
                    resultKeyMap.get(key).add(item);
                }
            }
        }

        // 拼装显示结果
        for (String key : resultKeyList) {
            // One row per conversation, described by its first stored hit; a key is always stored
            // together with its first hit, so the list for each key has at least one entry.
            SearchCVSAdapter.Item item = new SearchCVSAdapter.Item();
            item.key = key;

            ArrayList<SearchCVSResult.SearchItem> messages = resultKeyMap.get(key);
            if (CommonUtil.isValid(messages.size())) {
                SearchCVSResult.SearchItem searchItem = resultKeyMap.get(key).get(0);

                // A hit with count 3 becomes "3条记录" with type 2; a count of 0 leaves the content
                // unset but the type is still 2.
                if (searchItem.count > 0) {
                    item.content = searchItem.count + "条记录";
                }
                item.type = 2;

                // 如果只有一条, 则不显示汇总消息, 直接显示该条内容
                if (CommonUtil.isValid(searchItem.content) && searchItem.count == 1) {
                    // A hit with count 1 and contents ["hi"] shows "hi" with type 1, the
                    // single-message row.
                    item.content = searchItem.content.get(0);
                    item.type = 1;
                }
            }
            result.add(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clearing the text also fires the text watcher, which about a second later repeats the
        // empty-state handling.
        if (id == R.id.cancel_input) {
            showEmptyLayout();
            searchInput.setText("");
            searchCVSAdapter.setItems(null);
            searchCVSAdapter.notifyDataSetChanged();
        } else if (id == R.id.cancel_search) {
            // Closes the page with its own exit animation.
            finish();
            overridePendingTransition(R.anim.stay_comeout, R.anim.showpop_come_back);
        }
    }
}
