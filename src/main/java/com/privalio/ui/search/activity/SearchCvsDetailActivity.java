/*
 * Shows the messages in one conversation that match a search text, loaded page by page from the
 * server for a given peer id and peer type. The search text, peer and total count come from the
 * launching intent or, after recreation, from the saved state bundle. onStart calls updateView,
 * which either rebuilds the adapter rows from messageList or, when nothing is loaded, requests
 * page 1; each successful reply appends to messageList and calls updateView again. Pulling from
 * the end requests the next page until page * PAGE_COUNT reaches the total, and tapping a row
 * opens the chat history at that message.
 */
package com.privalio.ui.search.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatHistoryActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.search.adapter.SearchCVSAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.manager.server.SearchManager;
import io.bravitra.starfish.logic.model.json.SearchMessageResult;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

/**
 * 查看单个会话详情页面。
 */
public class SearchCvsDetailActivity extends ParentActivity {
    public static final String EXTRA_SEARCH_TEXT = "search_text";
    public static final String EXTRA_SEARCH_CVS_PEER_ID = "search_cvs_peer_id";
    public static final String EXTRA_SEARCH_CVS_PEER_TYPE = "search_cvs_peer_type";
    public static final String EXTRA_SEARCH_CVS_ID = "search_cvs_id";
    public static final String EXTRA_SEARCH_TOTAL = "search_total";
    public static final int PAGE_COUNT = 15;
    private String searchText;
    private long searchCVSPeerID;
    private int searchCVSPeerType;
    /**
     * Total match count supplied by the caller; it drives the header tip and the end-of-pages
     * check, and is -1 when the extra is missing.
     */
    private int totalNum;
    private PullToRefreshListView resultListView;
    private SearchCVSAdapter searchCVSAdapter;
    private CustomErrorView errorLayout;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    /**
     * Messages accumulated across all loaded pages in reply order; null or empty makes updateView
     * start a fresh search from page 1.
     */
    private ArrayList<SearchMessageResult.SearchItem> messageList;
    /**
     * Last page requested; set to 1 by retry and by updateView when nothing is loaded, and
     * incremented by the pull-up listener.
     */
    private int page;

    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.search_cvs_detail_page);
        searchText = getIntent().getStringExtra(EXTRA_SEARCH_TEXT);
        // Missing extras default to -1, and any value found in the saved bundle overrides the
        // intent's value.
        searchCVSPeerID = getIntent().getLongExtra(EXTRA_SEARCH_CVS_PEER_ID, -1);
        searchCVSPeerType = getIntent().getIntExtra(EXTRA_SEARCH_CVS_PEER_TYPE, -1);
        totalNum = getIntent().getIntExtra(EXTRA_SEARCH_TOTAL, -1);
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(EXTRA_SEARCH_TEXT)){
                searchText = savedInstanceState.getString(EXTRA_SEARCH_TEXT);
            }
            if(savedInstanceState.containsKey(EXTRA_SEARCH_CVS_PEER_ID)){
                searchCVSPeerID = savedInstanceState.getLong(EXTRA_SEARCH_CVS_PEER_ID);
            }
            if(savedInstanceState.containsKey(EXTRA_SEARCH_CVS_PEER_TYPE)){
                searchCVSPeerType = savedInstanceState.getInt(EXTRA_SEARCH_CVS_PEER_TYPE);
            }
            if(savedInstanceState.containsKey(EXTRA_SEARCH_TOTAL)){
                totalNum = savedInstanceState.getInt(EXTRA_SEARCH_TOTAL);
            }
        }

        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these four values are saved; messageList and page are not, so after recreation
        // updateView reloads from page 1.
        outState.putString(EXTRA_SEARCH_TEXT, searchText);
        outState.putLong(EXTRA_SEARCH_CVS_PEER_ID, searchCVSPeerID);
        outState.putInt(EXTRA_SEARCH_CVS_PEER_TYPE, searchCVSPeerType);
        outState.putInt(EXTRA_SEARCH_TOTAL, totalNum);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the chat history re-renders the loaded rows
        // without a new request.
        updateView();
    }

    private void initView() {
        if (CommonUtil.isValid(searchText)) {
            setTitle(searchText);
        }
        showRightTextBtn(false);
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // Retry drops everything loaded and restarts from page 1.
                page = 1;
                messageList = null;
                showDataLayout();
                searchFromServer(page);
            }
        });
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
        resultListView = (PullToRefreshListView) findViewById(R.id.result_list);
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        searchCVSAdapter = new SearchCVSAdapter(this);
        // The header text is built once from the total and the search text, and stays the same as
        // more pages load.
        searchCVSAdapter.setTipMessage("共" + totalNum + "条与\"" + searchText + "\"相关的聊天记录");
        searchCVSAdapter.setShowTime(true);
        resultListView.setAdapter(searchCVSAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against the first row and against rows past the loaded messages; position
                // - 1 maps a list row to its messageList index.
                if (CommonUtil.isValid(messageList) && position > 0
                        && (position - 1) < messageList.size()) {
                    SearchMessageResult.SearchItem searchItem = messageList.get(position - 1);
                    Intent intent = new Intent(SearchCvsDetailActivity.this, ChatHistoryActivity.class);
                    intent.putExtra("extra_cvs_key", searchItem.getKey());
                    intent.putExtra("extra_msg_id", searchItem.id);
                    startActivity(intent);
                }
            }
        });
        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Example: totalNum 20 with page 1 covering 15 loads page 2; then 30 covers 20 and
                // only a toast appears. With totalNum -1 no further page is ever requested.
                if (totalNum <= page * PAGE_COUNT) {
                    ToastUtil.showToast(getString(R.string.no_more));
                    resultListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resultListView.onRefreshComplete();
                        }
                    }, 50);
                } else {
                    page += 1;
                    searchFromServer(page);
                }
            }
        });
    }

    private void updateView() {
        if (CommonUtil.isValid(messageList)) {
            // Rebuilds every row from the whole list on each call; each row takes the first
            // content entry if there is one, type 1, and the source's creation timestamp.
            ArrayList<SearchCVSAdapter.Item> showItems = new ArrayList<>();
            for (SearchMessageResult.SearchItem searchItem : messageList) {
                SearchCVSAdapter.Item showItem = new SearchCVSAdapter.Item();
                showItem.key = searchItem.getKey();
                if (CommonUtil.isValid(searchItem.content)) {
                    showItem.content = searchItem.content.get(0);
                }
                showItem.type = 1;
                showItem.time = searchItem.source.createTimeStamp;
                showItems.add(showItem);
            }
            searchCVSAdapter.setItems(showItems);
            searchCVSAdapter.notifyDataSetChanged();
        } else {
            // Nothing is loaded yet, so the search starts again from page 1.
            page = 1;
            showDataLayout();
            searchFromServer(page);
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation(loadingAnimation);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void searchFromServer(final int page) {
        // Only the first page shows the full loading overlay; later pages show the pull-up
        // indicator instead.
        if (page == 1) {
            showLoading();
        }
        SearchManager.searchMessage(
                OrgPool.getInstance().getCurrentOrgID(),
                searchCVSPeerID, searchCVSPeerType,
                searchText, page, PAGE_COUNT,
                new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        try {
                            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                            SearchMessageResult result = gson.fromJson(strJsonData, SearchMessageResult.class);
                            // A reply with no data leaves messageList and the view unchanged, and
                            // a parse exception is only logged.
                            if (CommonUtil.isValid(result.data)) {
                                if (messageList == null) {
                                    messageList = new ArrayList<>();
                                }
                                // Appends this page to the shared list; updateView then re-renders
                                // every loaded row on the UI thread.
                                messageList.addAll(result.data);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDataLayout();
                                        updateView();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Codes other than EC_SEARCH_UNKNOWN show a toast and replace the
                                // list with the error view.
                                if (errorCode == ErrorConfig.ErrorMessage.EC_SEARCH_UNKNOWN.getErrorCode()) {
                                    if (page == 1) {
                                    }
                                } else {
                                    showToast(errorCode);
                                    showErrorLayout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        // Stops the pull-up indicator and hides the overlay, whichever page the
                        // reply was for.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultListView.onRefreshComplete();
                                hideLoading();
                            }
                        });
                    }
                });
    }

    private void showDataLayout() {
        errorLayout.setVisibility(View.GONE);
        resultListView.setVisibility(View.VISIBLE);
    }

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        resultListView.setVisibility(View.GONE);
    }
}
