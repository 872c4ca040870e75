/*
 * Shows the current organisation's discussion groups as a pull-to-refresh list filled in pages of
 * PAGE_COUNT. Each resume or error retry clears the list and fetches page 1, and pulling from the
 * end fetches the page after the rows already held. The server callback gets a comma-separated
 * string of group IDs. It skips IDs already in contactIDs, looks each new group up in GroupPool
 * and appends it to contactList, then switches between the data, empty and error layouts on the UI
 * thread. Tapping a row opens GroupDetailActivity for that group.
 */
package com.privalio.ui.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.fragment.FragmentBase;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.organization.activity.GroupDetailActivity;
import com.privalio.ui.organization.adapter.ShowGroupAdapter;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactGroupFragment extends FragmentBase {
	
	private CustomErrorView errorLayout;
	private LinearLayout emptyLayout;
	private PullToRefreshListView listView;
	
	private ShowGroupAdapter showGroupAdapter;
	/**
	 * Groups in display order, handed whole to the adapter, so goGroupDetailActivity can index
	 * into it with the row position.
	 */
	private ArrayList<Contact> contactList = new ArrayList<Contact>();
	/**
	 * IDs already in contactList, so a page that overlaps rows already loaded adds nothing twice.
	 */
	private HashSet<Long> contactIDs = new HashSet<Long>();
	
	/**
	 * True from a reset until the first successful reply; while true, a pull is sent to the server
	 * even when the page works out to 1.
	 */
	private boolean isFirstLoading = true;
	private RelativeLayout loadingLayout;
	private ImageView loadingView = null;
	private Animation loadingAnimation = null;
	
	private static final int PAGE_COUNT = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show_group_layout, container, false);
		initView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}
	
	private void initView(View view) {
		loadingLayout = (RelativeLayout) view.findViewById(R.id.page_loading_layout);
		loadingView = (ImageView) view.findViewById(R.id.loading_icon);
		loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
		
		errorLayout = (CustomErrorView) view.findViewById(R.id.error_layout);
		errorLayout.init();
		errorLayout.setViewListener(new CustomErrorView.IViewListener() {
			
			@Override
			public void onRetry() {
				updateView();
			}
		});
		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		TextView tvTip = (TextView) view.findViewById(R.id.empty_tip);
		tvTip.setText(getResources().getString(R.string.conversation_group_null));
		
		listView = (PullToRefreshListView)view.findViewById(R.id.show_group_listView);
		showGroupAdapter = new ShowGroupAdapter(getActivity());
		listView.setAdapter(showGroupAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long acticleId) {
				// Clicked positions run one ahead of contactList indexes, hence the minus one.
				goGroupDetailActivity(position - 1);
			}
		});
		
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Next page from the rows held: 30 rows gives 30/15+1 = 3, and 14 rows gives 0+1 =
				// 1, so a partial last page is asked for again and its repeats are dropped by
				// contactIDs.
				int page = contactList.size() / PAGE_COUNT + 1;
				// Page 1 after the first load means less than one full page is held. The pull then
				// only shows the no-more toast after one second and ends the refresh, with no
				// request.
				if (page <= 1 && !isFirstLoading) {
					listView.postDelayed(new Runnable() {
					
						@Override
						public void run() {
							ToastUtil.showToast(getString(R.string.no_more));
							listView.onRefreshComplete();
						}
					
					}, 1000);
				}else{
					updateFromServer(page, PAGE_COUNT);
				} 
			}
		});
	}
	
	/**
	 * Empties the held rows and the adapter before the request so stale groups are not shown while
	 * page 1 loads. isFirstLoading is set again so an early pull still reaches the server.
	 */
	private void updateView() {
		if (contactList == null) {
			contactList = new ArrayList<Contact>();
		}
		if (contactIDs == null) {
			contactIDs = new HashSet<Long>();
		}
		contactList.clear();
		contactIDs.clear();
		showDataLayout();
		showGroupAdapter.setContactList(null);
		showGroupAdapter.notifyDataSetChanged();
		
		isFirstLoading = true;
		showLoading();
		updateFromServer(1, PAGE_COUNT);
	}
	
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.startAnimation(loadingAnimation);
	}
	
	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void updateFromServer(final int page, final int pageCount) {
		GroupManager.fetchGroupList(OrgPool.getInstance().getCurrentOrgID(), page, pageCount, new AsyncCallback() {
			
			// A field of each new callback object, so it starts false for every request.
			boolean hasNew = false;
			@Override
			public void onSuccess(String strJsonData) {
				
				isFirstLoading = false;
				
				if (contactList == null) {
					contactList = new ArrayList<Contact>();
				}
				if (contactIDs == null) {
					contactIDs = new HashSet<Long>();
				}
				// Page 1 replaces everything held; later pages append.
				if (page <= 1) {
					contactList.clear();
					contactIDs.clear();
				}
				String strParts[] = strJsonData.split(",");
				for (String idString : strParts) {
					// Tokens that CommonUtil.isValid rejects are skipped. A token that passes but
					// is not a long makes Long.parseLong throw NumberFormatException.
					if (CommonUtil.isValid(idString)) {
						long id = Long.parseLong(idString);
						if (!contactIDs.contains(id)) {
							contactIDs.add(id);
							contactList.add(GroupPool.getInstance().getGroupById(id));
							hasNew = true;
						}
					}
				}
				
				// getActivity() returns null once the fragment is detached; the screen update is
				// then dropped, though contactList already holds the new rows.
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity != null) {
					fragmentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (CommonUtil.isValid(contactList)) {
								showDataLayout();
								// Rows are held but the reply only repeated known IDs, so the list
								// stays as it is and the no-more toast is shown.
								if (hasNew) {
									showGroupAdapter.setContactList(contactList);
									showGroupAdapter.notifyDataSetChanged();
								}else{
									ToastUtil.showToast(getString(R.string.no_more));
								}
							}else{
								showEmptyLayout();
							}
						}
					});
				}
			}
			
			@Override
			public void onFailure(int errorCode) {
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity != null) {
					fragmentActivity.runOnUiThread(new Runnable() {
								
						@Override
						public void run() {
							showErrorLayout();
						}
					});
				}
			}

			@Override
			public void onFinish() {
				// Runs after both success and failure, so the spinner and the pull gesture end
				// either way.
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity != null) {
					fragmentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideLoading();
							listView.onRefreshComplete();
						}
					});
				}
			}
		});
	}
	
	private void showErrorLayout() {
		errorLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	
	private void showEmptyLayout() {
		errorLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	private void showDataLayout() {
		errorLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
	private void goGroupDetailActivity(int position) {
		// Each row is cast to DiscussionGroup, and its ID goes to GroupDetailActivity as
		// extra_contact_id.
		DiscussionGroup contact = (DiscussionGroup) contactList.get(position);
        Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
		intent.putExtra("extra_contact_id", contact.getId());
		startActivity(intent);
	}
}
