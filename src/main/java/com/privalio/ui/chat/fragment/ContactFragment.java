/*
 * Shows the company contact screen: two tabs, organisation hierarchy and groups, backed by a
 * ViewPager, plus a search entry and a create-company button. A ContactPresenter is asked to
 * reload, and it reports back through the IViewListener methods, which switch among the loading,
 * error, empty-company and data layouts and restyle the tabs. selectIndex is shared by tab clicks
 * and pager swipes, and updateTab reads it to decide which tab looks selected. Data is reloaded on
 * every resume, on error retry, and when a screen returns RESULT_OK for one of three request
 * codes.
 */
package com.privalio.ui.chat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.ui.base.fragment.ParentFragment;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.home.adapter.ContactAdapter;
import com.privalio.ui.search.activity.SearchContactActivity;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.home.presenter.ContactPresenter;

import java.util.ArrayList;

/**
 *
 * 企业通讯录Fragment.
 */
public class ContactFragment extends ParentFragment implements View.OnClickListener, ContactPresenter.IViewListener{
	private final static String TAG = ContactFragment.class.getSimpleName();
	/**
	 * Tab indexes double as ViewPager page positions, so page 0 must be the hierarchy page and
	 * page 1 the groups page.
	 */
	private final static int SELECT_ORG_HIERARCHY = 0;
	private final static int SELECT_GROUP = 1;
	/**
	 * Request codes checked in onActivityResult; any of them returning RESULT_OK reloads the data.
	 */
	private final static int CONTACT_DETAIL_ACTION = 1001;
	private final static int GROUP_ADD_ACTION = 1002;
	private final static int EXTERNAL_CONTACT_ADD_ACTION = 1003;

	private ViewPager contentPager;
	private ImageView org_hierarchy_arrow;
	private TextView orgHierarchyText;
	private ImageView orgHierarchyLine;
	private ImageView group_arrow;
	private TextView groupText;
	private ImageView groupLine;
	private ContactAdapter contactAdapter;

	private LinearLayout emptyOrgLayout;
	private Button createOrgBtn;
	private CustomErrorView errorLayout = null;
	private RelativeLayout loadingLayout;
	private RelativeLayout dataLayout;
	private ImageView loadingView = null;
	private Animation loadingAnimation = null;
	/**
	 * While true, showLoadingLayout leaves every layout as it is; the retry handler clears it
	 * before showing the loading view.
	 */
	private boolean isErrorShowing = false;

	private ContactPresenter presenter;

	private int selectIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Created here, before onResume calls updateFragment on it.
		presenter = new ContactPresenter(this);

		View view = inflater.inflate(R.layout.contact_fragment, container, false);

		initView(view);
		
		// Starts on the hierarchy tab, with the loading layout up until the presenter reports an
		// empty company or data.
		selectIndex = SELECT_ORG_HIERARCHY;
		showLoadingLayout();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment comes back to the foreground, not only on first display.
		updateFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// presenter is assigned only in onCreateView, so it can still be null here.
		if (presenter != null) {
			presenter.onDestroy();
		}
	}

	private void initView(View view) {
		emptyOrgLayout = (LinearLayout)view.findViewById(R.id.org_empty);

		createOrgBtn = (Button)view.findViewById(R.id.create_org);
		
		errorLayout = (CustomErrorView)view.findViewById(R.id.error_layout);
		errorLayout.init();
		errorLayout.setViewListener(new CustomErrorView.IViewListener() {
			@Override
			public void onRetry() {
				// The flag is cleared first, otherwise showLoadingLayout would do nothing; then
				// the data is requested again.
				isErrorShowing = false;
				showLoadingLayout();
				updateFragment();
			}
		});
		
		dataLayout=(RelativeLayout) view.findViewById(R.id.data_layout);
		
		loadingLayout = (RelativeLayout)view.findViewById(R.id.page_loading_layout);
		loadingView = (ImageView)view.findViewById(R.id.loading_icon);
		// Loaded once and restarted on loadingView by each showLoadingLayout call.
		loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);

		RelativeLayout searchLayout = (RelativeLayout)view.findViewById(R.id.search_layout);
		
		org_hierarchy_arrow = (ImageView)view.findViewById(R.id.org_hierarchy_arrow);
		orgHierarchyText = (TextView)view.findViewById(R.id.org_hierarchy_text);
		orgHierarchyLine = (ImageView)view.findViewById(R.id.org_hierarchy_underline);
		
		group_arrow = (ImageView)view.findViewById(R.id.group_arrow);
		groupText = (TextView)view.findViewById(R.id.group_text);
		groupLine = (ImageView)view.findViewById(R.id.group_text_underline);
		
		// The adapter gets this fragment's child fragment manager, not the activity's.
		contactAdapter = new ContactAdapter(getChildFragmentManager());
		contentPager = (ViewPager)view.findViewById(R.id.content_pager);
		contentPager.setAdapter(contactAdapter);
		contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Swipes keep selectIndex in step with the visible page, so the tab styling follows
			// the pager as well as tab clicks.
			public void onPageSelected(int position) {
				selectIndex = position;
				updateTab();
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		
		createOrgBtn.setOnClickListener(this);
		searchLayout.setOnClickListener(this);
		searchLayout.setVisibility(View.VISIBLE);
		
		view.findViewById(R.id.org_hierarchy_layout).setOnClickListener(this);
		view.findViewById(R.id.group_layout).setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code or request code is ignored here, but super still receives every
		// result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case GROUP_ADD_ACTION:
				case CONTACT_DETAIL_ACTION:
				case EXTERNAL_CONTACT_ADD_ACTION:
					Logger.v(TAG, "onActivityResult");
					updateFragment();
					break;

				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void updateFragment(){
		// presenter is used without a null check, so this needs onCreateView to have run first.
		presenter.updateFragment();
		if (null != contactAdapter) {
			contactAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void showEmptyOrgLayout() {
		// Each show method makes exactly one of the state layouts visible and hides the rest,
		// applying the change through UiThreadUtil.post.
		UiThreadUtil.post(new Runnable() {
			@Override
			public void run() {
				errorLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				dataLayout.setVisibility(View.GONE);

				emptyOrgLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	@Override
	public void showDataLayout() {
		UiThreadUtil.post(new Runnable() {
			@Override
			public void run() {
				errorLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				dataLayout.setVisibility(View.VISIBLE);

				emptyOrgLayout.setVisibility(View.GONE);
			}
		});		
	}
	
	private void showLoadingLayout() {
		// Skipped while the error view is up, so the error stays visible until a retry clears the
		// flag.
		if (!isErrorShowing) {
			errorLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingView.startAnimation(loadingAnimation);
			dataLayout.setVisibility(View.GONE);
			
			emptyOrgLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void updateTab() {
		UiThreadUtil.post(new Runnable() {
			public void run() {
				// The selected tab gets the blue colour, its selected icon and a 3 dp underline at
				// full alpha 255; the other tab gets grey, its plain icon and a 0.5 dp underline
				// at alpha 128.
				switch (selectIndex) {
					case SELECT_ORG_HIERARCHY:
						orgHierarchyText.setTextColor(getResources().getColor(R.color.color_52a9e7));
						orgHierarchyLine.setImageResource(R.color.color_52a9e7);
						org_hierarchy_arrow.setImageResource(R.drawable.lecai_contact_select);

						group_arrow.setImageResource(R.drawable.lecai_group);
						groupText.setTextColor(getResources().getColor(R.color.color_919397));
						groupLine.setImageResource(R.color.color_7f919397);

						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) orgHierarchyLine.getLayoutParams();
						// Heights are set in dp and converted to pixels for this screen through
						// DisplayUtil.dip2px.
						p.height = DisplayUtil.dip2px(getActivity(), 3);
						orgHierarchyLine.setLayoutParams(p);
						orgHierarchyLine.setImageAlpha(255);

						RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) groupLine.getLayoutParams();
						p1.height = DisplayUtil.dip2px(getActivity(), 0.5f);
						groupLine.setLayoutParams(p1);
						groupLine.setImageAlpha(128);

						break;

					// Mirror of the hierarchy case, with the two tabs' styles swapped.
					case SELECT_GROUP:
						orgHierarchyText.setTextColor(getResources().getColor(R.color.color_919397));
						orgHierarchyLine.setImageResource(R.color.color_7f919397);
						org_hierarchy_arrow.setImageResource(R.drawable.lecai_contact);

						group_arrow.setImageResource(R.drawable.lecai_group_select);
						groupText.setTextColor(getResources().getColor(R.color.color_52a9e7));
						groupLine.setImageResource(R.color.color_52a9e7);

						RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) orgHierarchyLine.getLayoutParams();
						p2.height = DisplayUtil.dip2px(getActivity(), 0.5f);
						orgHierarchyLine.setLayoutParams(p2);
						orgHierarchyLine.setImageAlpha(128);

						RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) groupLine.getLayoutParams();
						p3.height = DisplayUtil.dip2px(getActivity(), 3);
						groupLine.setLayoutParams(p3);
						groupLine.setImageAlpha(255);

						break;

					// Any other index leaves both tabs as they are.
					default:
						break;
				}
			}
		});
	}

	@Override
	public ArrayList<RightMenuItem> getMenuItemList() {
		// No right-side menu items are supplied.
		return null;
	}

	@Override
	public String getFragmentTitle() {
		return getString(R.string.bottombar_org_contact);
	}

	@Override
	public String getFragmentTag() {
		// Fixed tag string identifying this fragment.
		return "Contact";
	}

	@Override
	public void onClick(View view) {
		// Clicks are acted on only when CommonUtil.clickValid() returns true.
		if (CommonUtil.clickValid()) {
			int id = view.getId();
			if (id == R.id.group_layout) {
				// Tapping the tab already selected does nothing. Otherwise the tab is restyled and
				// the pager moved to the matching page, which also fires onPageSelected with the
				// same index.
				if (selectIndex != SELECT_GROUP) {
					selectIndex = SELECT_GROUP;
					updateTab();
					contentPager.setCurrentItem(selectIndex);
				}
			} else if (id == R.id.org_hierarchy_layout) {
				if (selectIndex != SELECT_ORG_HIERARCHY) {
					selectIndex = SELECT_ORG_HIERARCHY;
					updateTab();
					contentPager.setCurrentItem(selectIndex);
				}
			} else if (id == R.id.create_org) {
				//创建公司
				Intent createOrgIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(NetConfig.getOrgRegisterWebsite()));
				// Opens the registration address from NetConfig through an ACTION_VIEW intent,
				// leaving the choice of app to the system.
				startActivity(createOrgIntent);
			} else if (id == R.id.search_layout) {
				Intent intent = new Intent(getActivity(), SearchContactActivity.class);
				startActivity(intent);
				// Swaps the default activity transition for custom enter and exit animations; it
				// has to follow startActivity to apply to that launch.
				getActivity().overridePendingTransition(R.anim.showpop_come_in,R.anim.stay_vanish);
			}
		}
	}
	
    /**
     * Bottom bar icons for this screen: the state selector, then the plain and pressed drawables.
     */
    public Drawable getIconDrawableSelector(){
    	return getResources().getDrawable(R.drawable.bottombar_contact_selector);
    }

    public Drawable getDrawableIcon() {
    	return getResources().getDrawable(R.drawable.bottombar_cantact);
    }

    public Drawable getPressDrawableIcon() {
    	return getResources().getDrawable(R.drawable.bottombar_contact_pressed);
    }

	/**
	 * Resource id of the overflow icon for the right-side menu.
	 */
	public int getRightMenuIcon(){
		return R.drawable.menu_overflow_selector;
	}
}
