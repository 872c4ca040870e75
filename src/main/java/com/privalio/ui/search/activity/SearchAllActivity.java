/*
 * Runs a search across people, groups/departments and messages as the user types, showing one of
 * four mutually exclusive states: loading, results, no-result tip or error. Text edits are
 * debounced so a search fires only after a pause of about a second; the search goes through
 * SearchAllPresenter. The presenter reports back through the IViewListener callbacks, which reveal
 * the matching result section. Each callback and the empty/error switches do their view work
 * inside a Runnable handed to UiThreadUtil.post. showLoading hides every section before each
 * query, so only sections reported for the newest search end up visible.
 */
package com.privalio.ui.search.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.ui.base.activity.ActivityBase;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.search.view.SearchGroupDepInAllView;
import com.privalio.ui.search.view.SearchMemberInAllView;
import com.privalio.ui.search.view.SearchMsgInAllView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchCVSResult;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.search.presenter.SearchAllPresenter;

import java.util.ArrayList;

public class SearchAllActivity extends ActivityBase implements View.OnClickListener, SearchAllPresenter.IViewListener
{
    private EditText searchInput;
    private ImageView cancelInputButton;
    private ScrollView resultLayout;
    private TextView noResultTip;
    private SearchMemberInAllView memberInAllView;
    private SearchGroupDepInAllView groupDepInAllView;
    private SearchMsgInAllView searchMsgInAllView;
    private CustomErrorView errorLayout;
    private RelativeLayout loadingLayout;

    private ImageView loadingView = null;
    private Animation loadingAnimation = null;

    private SearchAllPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        this.initView();
        // The presenter is created after initView, so every view the callbacks touch is already
        // bound when the presenter receives this listener.
        this.presenter = new SearchAllPresenter(this);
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
                // Retry first shows the result container and then searches; with valid input
                // doSearch replaces it with the loading state at once.
                if (SearchAllActivity.this.clickValid()) {
                    showResultLayout();
                    doSearch();
                }
            }
        });

        searchInput = (EditText) findViewById(R.id.search_input);
        cancelInputButton = (ImageView) findViewById(R.id.cancel_input);
        cancelInputButton.setVisibility(View.GONE);

        resultLayout = (ScrollView) findViewById(R.id.result_list);
        memberInAllView = (SearchMemberInAllView) findViewById(R.id.result_member);
        groupDepInAllView = (SearchGroupDepInAllView) findViewById(R.id.result_group_dep);
        searchMsgInAllView = (SearchMsgInAllView) findViewById(R.id.result_msg);
        // The container and all three sections start hidden; a section becomes visible only when
        // its own show*Result callback arrives.
        resultLayout.setVisibility(View.GONE);
        memberInAllView.setVisibility(View.GONE);
        groupDepInAllView.setVisibility(View.GONE);
        searchMsgInAllView.setVisibility(View.GONE);

        // Each section view is set up once here before any updateView call can reach it.
        memberInAllView.initView();
        groupDepInAllView.initView();
        searchMsgInAllView.initView();

        searchInput.addTextChangedListener(new TextWatcher() {
            // Holds the time of the latest edit, shared by every delayed runnable this watcher
            // posts, so older runnables can tell a newer edit has happened.
            private long searchTimeStamp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit overwrites the timestamp and posts a new check 1000 ms later, so each
                // edit leaves its own pending runnable.
                searchTimeStamp = System.currentTimeMillis();
                // run search delay
                UiThreadUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Debounce check: a runnable acts only if no edit came after the one that
                        // posted it. Example: edits at t=0 and t=500 post checks for t=1000 and
                        // t=1500. At t=1000 the interval is 500, so nothing happens; at t=1500 it
                        // is 1000 > 990, so the search runs once. The 10 ms gap below the post
                        // delay lets the final runnable pass even if the clock reads differ
                        // slightly.
                        long interval = System.currentTimeMillis() - searchTimeStamp;
                        if (interval > 990) {
                            // Input is trimmed here, so whitespace-only text counts as empty and
                            // shows the no-result tip without a search.
                            if (CommonUtil.isValid(searchInput.getText().toString().trim())) {
                                doSearch();
                                cancelInputButton.setVisibility(View.VISIBLE);
                            } else {
                                cancelInputButton.setVisibility(View.GONE);
                                showEmptyLayout();
                            }
                        }
                    }
                }, 1000);
            }
        });
        cancelInputButton.setOnClickListener(this);
        findViewById(R.id.cancel_search).setOnClickListener(this);

        resultLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodUtil.hideInputMethod(searchInput);
                // Returning false hides the keyboard without consuming the touch, so the
                // ScrollView still scrolls.
                return false;
            }
        });
    }

    /**
     * Touches only the container and the other states, not the three sections, so the sections
     * keep whatever visibility the callbacks gave them.
     */
    private void showResultLayout() {
        noResultTip.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showErrorLayout() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                noResultTip.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                resultLayout.setVisibility(View.GONE);
                memberInAllView.setVisibility(View.GONE);
                groupDepInAllView.setVisibility(View.GONE);
                searchMsgInAllView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showEmptyLayout() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                noResultTip.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);

                resultLayout.setVisibility(View.GONE);
                memberInAllView.setVisibility(View.GONE);
                groupDepInAllView.setVisibility(View.GONE);
                searchMsgInAllView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs directly rather than through UiThreadUtil.post; it is called only from doSearch, and
     * doSearch runs from the retry handler or a delayed runnable.
     */
    private void showLoading() {
        noResultTip.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        resultLayout.setVisibility(View.GONE);
        memberInAllView.setVisibility(View.GONE);
        groupDepInAllView.setVisibility(View.GONE);
        searchMsgInAllView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The animation starts each time loading is shown; nothing here stops it, but the loading
        // layout is hidden by every other state.
        loadingView.startAnimation(loadingAnimation);
    }

    @Override
    public void showMemberResult(final String searchKey, final ArrayList<Contact> members, final ArrayList<String> matchNames) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                // Each result callback switches to the result container and then shows only its
                // own section, so sections from several callbacks for one search can appear
                // together.
                SearchAllActivity.this.showResultLayout();
                memberInAllView.setVisibility(View.VISIBLE);
                memberInAllView.updateView(searchKey, members, matchNames);
            }
        });
    }

    @Override
    public void showGroupDepResult(final String searchKey, final ArrayList<Contact> members, final ArrayList<String> matchNames, final ArrayList<String> matchContents) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                SearchAllActivity.this.showResultLayout();
                groupDepInAllView.setVisibility(View.VISIBLE);
                groupDepInAllView.updateView(searchKey, members, matchNames, matchContents);
            }
        });
    }

    @Override
    public void showMsgResult(final String searchKey, final ArrayList<Contact> members, final ArrayList<String> matchStrings, final ArrayList<SearchCVSResult.SearchItem> searchItems) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                SearchAllActivity.this.showResultLayout();
                searchMsgInAllView.setVisibility(View.VISIBLE);
                searchMsgInAllView.updateView(searchKey, members, matchStrings, searchItems);
            }
        });
    }

    private void doSearch() {
        // Unlike the debounced check, this test uses the untrimmed text, and the same untrimmed
        // string goes to the presenter.
        if (CommonUtil.isValid(searchInput.getText().toString())) {
            cancelInputButton.setVisibility(View.VISIBLE);
            showLoading();
            presenter.doSearch(searchInput.getText().toString());
        } else
            cancelInputButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_input) {
            // The empty layout is shown at once; clearing the text then fires afterTextChanged,
            // and about a second later that debounce path hides the cancel button.
            showEmptyLayout();
            searchInput.setText("");
            return;
        }
        if (id == R.id.cancel_search) {
            finish();
            // The custom transition is applied right after finish() so the activity leaves with
            // these animations instead of the default ones.
            overridePendingTransition(R.anim.stay_comeout, R.anim.showpop_come_back);
            return;
        }
    }
}
