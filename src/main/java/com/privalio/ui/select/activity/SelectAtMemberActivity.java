/*
 * Shows the members of one peer contact as a paged, searchable list, and returns the member the
 * user taps to the calling screen. A SelectAtPresenter keyed by the contact key fetches pages of
 * member IDs. The activity asks it for data on start, on pull-up, on error retry and on a delayed
 * search. The presenter answers through the IViewListener callbacks, which post their view changes
 * through UiThreadUtil. Tapping a row, the OK action, the back key and the cancel icon all finish
 * with RESULT_OK and a comma-joined ID string; only the EXTRA_CLICK_OK or EXTRA_CLICK_CANCEL flag
 * tells them apart.
 */
package com.privalio.ui.select.activity;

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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.select.adapter.SelectAtMemberAdapter;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.select.presenter.SelectAtPresenter;

import java.util.ArrayList;

public class SelectAtMemberActivity extends ParentActivity implements View.OnClickListener, SelectAtPresenter.IViewListener {
    public static final String EXTRA_PEER_CONTACT_KEY = "extra_peer_contact_key";
    public static final String EXTRA_SELECTED_MEMBER = "extra_selected_member";
    public static final String EXTRA_CLICK_OK = "extra_click_ok";
    public static final String EXTRA_CLICK_CANCEL = "extra_click_cancel";
    /**
     * Page size for presenter requests; the next page number is derived from how many contacts the
     * presenter already holds divided by this value.
     */
    private static final int PAGE_COUNT = 15;
    private String peerKey;
    private SelectAtPresenter atPresenter;
    private EditText searchInput;
    private PullToRefreshListView memberListView;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;
    private SelectAtMemberAdapter selectMemberAdapter = null;
    private CustomErrorView errorLayout;
    /**
     * Stays null until the first row click creates it; both result paths join whatever it holds.
     */
    private ArrayList<Long> selectMemberIDs;
    /**
     * Time the last delayed search was scheduled, used to cancel a search still pending when
     * typing continues.
     */
    private long searchTimeStamp;


    @Override
    public void initOnCreateObject(Bundle saved) {
        setContentView(R.layout.activity_select_at_member);
        // Must run before the presenter is built, because setContactKey is given the peerKey read
        // here.
        getData(saved);
        atPresenter = new SelectAtPresenter(this);
        atPresenter.setContactKey(peerKey);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PEER_CONTACT_KEY, peerKey);
        // Kept so a recreated activity reopens on the same contact, since getData prefers the
        // saved value over the intent extra.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible the list is rebuilt from page 1, discarding
        // earlier pages and any search result.
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (atPresenter != null) {
            atPresenter.onDestroy();
        }
    }

    private void getData(Bundle saved) {
        final Intent intent = getIntent();
        peerKey = intent.getStringExtra(EXTRA_PEER_CONTACT_KEY);
        if (saved != null && saved.containsKey(EXTRA_PEER_CONTACT_KEY)) {
            peerKey = saved.getString(EXTRA_PEER_CONTACT_KEY);
        }
    }

    private void initView() {
        setTitle(getString(R.string.activity_at_title));
        showRightTextBtn(false);
        loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this,
                R.anim.loading_anim);
        errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {

            @Override
            public void onRetry() {
                updateView();
            }
        });
        memberListView = (PullToRefreshListView) findViewById(R.id.members_list);
        // Only pulling up from the bottom triggers onRefresh, so the gesture loads further pages;
        // the list has no pull-down refresh.
        memberListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ArrayList<Long> existMemberIDs = new ArrayList<>();
        // The current owner's ID is handed to the adapter as an existing member.
        existMemberIDs.add(Owner.getInstance().getId());
        searchInput = (EditText) findViewById(R.id.search_input);
        selectMemberAdapter = new SelectAtMemberAdapter(this);
        selectMemberAdapter.setExistMembers(existMemberIDs);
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
                if (CommonUtil.isValid(searchInput.getText().toString())) {
                    // If a search was scheduled less than a second ago it is removed, so typing
                    // quickly keeps pushing the search back and only one runs, about 1000 ms after
                    // the last keystroke.
                    if (System.currentTimeMillis() - searchTimeStamp < 1000) {
                        searchInput.removeCallbacks(doSearchRunnable);
                    }

                    searchInput.postDelayed(doSearchRunnable, 1000);
                    searchTimeStamp = System.currentTimeMillis();
                } else {
                    // Cleared or invalid text searches with an empty string at once, without the
                    // loading view or any delay.
                    atPresenter.search("");
                }
            }
        });
        memberListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: 30 contacts held gives 30/15+1 = 3; 20 gives 2; 10 gives 1. Page 1 is
                // requested only while the presenter reports a first load; otherwise a total under
                // 15 means nothing more, so after a second the "no more" toast shows and the
                // refresh indicator is cleared.
                int page = atPresenter.getContactSize() / PAGE_COUNT + 1;
                if (page > 1 || atPresenter.isFirstLoading()) {
                    atPresenter.getContactList(page, PAGE_COUNT);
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
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectMemberIDs == null) {
                    selectMemberIDs = new ArrayList<>();
                }
                // List positions are one ahead of adapter indexes, so position 0 is ignored and
                // position n reads adapter item n-1.
                if (position > 0) {
                    Long result = (Long) selectMemberAdapter.getItem(position - 1);
                    // Only a non-null positive ID is kept, but clickOkay runs either way, so a row
                    // without a usable ID still closes the screen.
                    if (result != null && result > 0l) {
                        selectMemberIDs.add(result);
                    }
                    clickOkay();
                }
            }
        });
        memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the soft keyboard.
                InputMethodUtil.hideInputMethod(searchInput);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


    }

    /**
     * Reads the text again when it runs, so it searches the latest input and does nothing if the
     * field was cleared during the delay.
     */
    private Runnable doSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if (CommonUtil.isValid(searchInput.getText().toString())) {
                showLoading();
                atPresenter.search(searchInput.getText().toString());
            }
        }
    };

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

    @Override
    public void showErrorLayout(final String errorStr) {
        // Like the other presenter callbacks, the view changes go through UiThreadUtil.post. A
        // non-empty message is also toasted before the error view replaces the list and the
        // loading view.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (CommonUtil.isValid(errorStr)) {
                    ToastUtil.showToast(errorStr);
                }
                memberListView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateView() {
        // Presenter data is cleared first, so getContactSize starts from zero and the next pull-up
        // computes page 2 from the fresh results only.
        atPresenter.clearData();
        showDataLayout();
        selectMemberAdapter.setContactItems(null);
        selectMemberAdapter.notifyDataSetChanged();
        showLoading();
        atPresenter.getContactList(1, PAGE_COUNT);
    }


    @Override
    public void updateContactList(final ArrayList<Long> contactList, final boolean hasNew) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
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
                    selectMemberAdapter.setContactItems(contactList);
                    selectMemberAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void showLoadingComplete() {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                // Ends the pull-to-refresh indicator, which onRefresh leaves running while a page
                // request is in flight.
                memberListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.actionbar_right_text) {
            clickOkay();
        } else if (viewId == R.id.actionbar_left_icon) {
            doCancel();
        }
        // The parent handler still runs after the local handling, for every view, including those
        // handled above.
        super.onClick(v);
    }

    @Override
    public void onBackPressed() {
        // super is not called; doCancel sets the result and finishes the activity itself.
        doCancel();
    }

    private void clickOkay() {
        Intent intent = new Intent();
        // The row click path adds at most one ID before calling this, so the string normally
        // carries a single ID.
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_OK, true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    private void doCancel() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
        intent.putExtra(EXTRA_CLICK_CANCEL, true);
        // Cancel also reports RESULT_OK with the joined IDs, so callers must check
        // EXTRA_CLICK_CANCEL rather than the result code.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final EventUserOnlineStatus uos) {
        if (selectMemberAdapter != null) {
            selectMemberAdapter.notifyDataSetChanged();
        }
    }
}
