/*
 * Shows the members and sub-departments under the organisation's root department in a
 * pull-to-refresh list paged by PAGE_COUNT. Each resume registers for events, resets departmentID
 * to the root and fills the list from DepartmentPool's sub-item cache; it asks the server for page
 * 1 only when no cached keys exist. Server replies carry comma-separated contact keys. These are
 * deduplicated through contactKeySet, resolved through DataStore and written back to the cache in
 * arrival order. Tapping a member opens its detail screen and tapping a department opens
 * ShowOrgHierarchyActivity for it. Online-status and department-update events repaint or reload
 * the rows while the fragment is resumed.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.fragment.FragmentBase;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.organization.activity.ShowOrgHierarchyActivity;
import com.privalio.ui.organization.adapter.ShowOrgHierarchyAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactOrgHierarchyFragment extends FragmentBase {
	/**
	 * Set to the root in updateView and to a tapped sub-department on click; updateFromServer
	 * reads it when a request starts.
	 */
	private long departmentID;

    public static final int PAGE_COUNT = 15;
	
	private CustomErrorView errorLayout;
	private LinearLayout emptyLayout;
	private PullToRefreshListView listView;
	private ShowOrgHierarchyAdapter showOrgHierarchyAdapter;
	private ArrayList<Contact> contactList;
    /**
     * Keys in display order, matching contactList entry for entry. This list, not the set, is what
     * gets cached, so the order survives.
     */
    private ArrayList<String> contactKeyList;
	/**
	 * Keys already listed; a page that overlaps loaded rows adds nothing twice.
	 */
	private HashSet<String> contactKeySet;

	private RelativeLayout loadingLayout;
	private ImageView loadingView = null;
	private Animation loadingAnimation = null;
	private boolean isFirstLoading = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show_org_hierarchy_layout,
				container, false);
		initView(view);	
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so the onEventMainThread handlers are not
        // called while the fragment is paused.
        EventDelegate.register(this);
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventDelegate.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(View view) {
		errorLayout = (CustomErrorView) view.findViewById(R.id.error_layout);
		errorLayout.init();
		errorLayout.setViewListener(new CustomErrorView.IViewListener() {

			@Override
			public void onRetry() {
				updateView();
			}
		});
		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		
		listView = (PullToRefreshListView) view
				.findViewById(R.id.show_department_listView);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.page_loading_layout);
		loadingView = (ImageView) view.findViewById(R.id.loading_icon);
		loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);

		
		showOrgHierarchyAdapter = new ShowOrgHierarchyAdapter(getActivity());
		showOrgHierarchyAdapter.setContactList(null);
		listView.setAdapter(showOrgHierarchyAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long acticleId) {
				// Click positions run one ahead of the adapter's items, hence the minus one; a
				// null item is ignored.
				Contact contact = (Contact) showOrgHierarchyAdapter.getItem(position - 1);
				if (contact != null) {
					if (contact instanceof Member) {
						Intent intent = new Intent(getActivity(), MemberDetailActivity.class);
						intent.putExtra("extra_contact_id", contact.getId());
						startActivity(intent);
					} else if (contact instanceof Department) {
						// This value lasts only until the next updateView resets departmentID to
						// the root.
						departmentID = contact.getId();
						Intent intent = new Intent(getActivity(), ShowOrgHierarchyActivity.class);
						intent.putExtra("department_id", departmentID);
						getActivity().startActivity(intent);
					}
				}
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> view) {
				// Page 1 while nothing is held; otherwise size/15+1, so 45 rows gives page 4.
				int page = 1;
				if (CommonUtil.isValid(contactList)) {
					page = contactList.size() / PAGE_COUNT + 1;
				}
				// Page 1 after the first load means less than one full page is held, so the pull
				// only shows the no-more toast after one second and sends no request.
				if (page <= 1 && !isFirstLoading) {
					UiThreadUtil.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Exceptions from the delayed call, for example getString running
							// after the fragment has left its activity, are logged instead of
							// propagating.
							try {
								ToastUtil.showToast(getString(R.string.no_more));
								listView.onRefreshComplete();
							} catch (Exception e) {
								Logger.logException(e);
							}

						}

					}, 1000);
				}else{
					updateFromServer(page, PAGE_COUNT);
				} 
			}
		});
	}

	private void updateView() {
		departmentID = DepartmentPool.getInstance().getRootDepartmentID();
		showDataLayout();
		showOrgHierarchyAdapter.setContactList(null);
		showOrgHierarchyAdapter.notifyDataSetChanged();
		
		isFirstLoading = true;
		
		// The three collections are created together here the first time. The reply handler in
		// updateFromServer uses them without null checks, so updateView has to run first, which
		// onResume ensures.
		if (contactList == null) {
			contactList = new ArrayList<Contact>();
			contactKeySet = new HashSet<String>();
            contactKeyList = new ArrayList<String>();
		}
		contactKeySet.clear();
        contactKeyList.clear();
		contactList.clear();

		// A root ID of zero or less leaves nothing to load, so the empty layout is shown without a
		// request.
		if (departmentID <= 0) {
			showEmptyLayout();
			return;
		}
		
		// Cached keys are shown with no server call; pulling from the end still fetches the
		// following pages.
		ArrayList<String> localIds = DepartmentPool.getInstance().getSubItemCache(departmentID);
		if (CommonUtil.isValid(localIds)) {
			for (String key : localIds) {
				if (!contactKeySet.contains(key)) {
					contactKeySet.add(key);
                    contactKeyList.add(key);
					contactList.add(DataStore.getContactByKey(key));
				}
			}
			if (CommonUtil.isValid(contactList)) {
				showDataLayout();
				showOrgHierarchyAdapter.setContactList(contactList);
				showOrgHierarchyAdapter.notifyDataSetChanged();
			} else {
				showEmptyLayout();
			}
		} else {
			showOrgHierarchyAdapter.setContactList(null);
			showOrgHierarchyAdapter.notifyDataSetChanged();
			showLoading();
			updateFromServer(1, PAGE_COUNT);
		}
	}
	
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.startAnimation(loadingAnimation);
	}
	
	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void updateFromServer(final int page, int count) {
		// Copied so the reply is cached under the department that was asked for, even if a click
		// changes departmentID before the reply arrives.
		final long requestDepartmentID = departmentID;
		DepartmentManager.fetchSubDepartmentItems(OrgPool.getInstance().getCurrentOrgID(), requestDepartmentID, false, page, count, new AsyncCallback() {

			boolean hasNew = false;
			@Override
			public void onSuccess(String strJsonData) {
				isFirstLoading = false;

				final String[] keys = strJsonData.split(",");
				
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The lists are changed inside this UI-thread runnable. Page 1
							// replaces the rows and later pages append.
							if (page == 1) {
								contactKeySet.clear();
								contactList.clear();
								contactKeyList.clear();
							}

							if (keys.length > 0) {
								for (String key : keys) {
									if (CommonUtil.isValid(key)) {
										if (!contactKeySet.contains(key)) {
											hasNew = true;
											contactKeySet.add(key);
											contactKeyList.add(key);
											Contact contact = DataStore.getContactByKey(key);
											contactList.add(contact);
										}
									}
								}
							}
							// The cache is overwritten after every reply, so the next resume shows
							// every row loaded so far without a request.
							DepartmentPool.getInstance().putSubItemCache(requestDepartmentID, contactKeyList);
							if (CommonUtil.isValid(contactList)) {
								// Rows are held but the reply added no new key, so the list stays
								// as it is and the no-more toast is shown.
								if (hasNew) {
									showDataLayout();
									showOrgHierarchyAdapter.setContactList(contactList);
									showOrgHierarchyAdapter.notifyDataSetChanged();
								}else{
									ToastUtil.showToast(getString(R.string.no_more));
								}
							} 
							else {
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
	
	private void showErrorLayout() {
		errorLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

    /**
     * Repaints the list at most once per event. It stops at the first shown Member whose ID is
     * among the event's IDs, and rows of other types never match.
     */
    public void onEventMainThread(EventUserOnlineStatus eventUserOnlineStatus) {
        if (CommonUtil.isValid(contactList)) {
            for (Contact contact : contactList) {
                if (contact instanceof Member) {
                    if (CommonUtil.isValid(eventUserOnlineStatus.ids)) {
                        if (eventUserOnlineStatus.ids.contains(contact.getId())) {
                            if (showOrgHierarchyAdapter != null) {
                                showOrgHierarchyAdapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads everything shown in one request. With 30 rows it asks for page 1 with a size of 30,
     * and because the page is 1 the reply replaces the lists. Nothing happens while the list is
     * empty.
     */
    public void onEventMainThread(EventDepartmentUpdate update) {
        //reload data
        if (CommonUtil.isValid(contactList)) {
            updateFromServer(1, contactList.size());
        }
    }
}
