/*
 * Runs a contacts screen with a three-tab pager (organization hierarchy, groups, teams) and four
 * layouts (loading, error, empty organization, data), of which the show methods make one visible.
 * A ContactPresenter gets this fragment as its view listener, and updateFragment, called on
 * resume, on retry and on some activity results, asks it to reload before the pager adapter is
 * refreshed. The selected tab lives in selectIndex, which both pager swipes and header clicks
 * write before calling updateTab to restyle the headers. The overflow menu is rebuilt on each
 * request, and the department entry appears only for administrators.
 */
package com.velrotra.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.fragment.ParentFragment;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.organization.activity.DepartmentAddActivity;
import com.privalio.ui.search.activity.SearchContactActivity;
import com.privalio.ui.select.activity.GroupMembersEditActivity;
import com.velrotra.R;
import com.velrotra.activity.adapter.NewContactAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.home.presenter.ContactPresenter;

import java.util.ArrayList;

public class NewContactFragment extends ParentFragment implements View.OnClickListener,
        ContactPresenter.IViewListener {
    private static final String TAG = NewContactFragment.class.getSimpleName();

    /**
     * Tab indices double as pager positions: onPageSelected copies the position straight into
     * selectIndex, so these values must match the page order of NewContactAdapter.
     */
    private static final int SELECT_ORG_HIERARCHY = 0;
    private static final int SELECT_GROUP = 1;
    private static final int SELECT_TEAM = 2;

    /**
     * Request codes for started activities; onActivityResult reloads only on RESULT_OK for
     * CONTACT_DETAIL_ACTION, GROUP_ADD_ACTION or EXTERNAL_CONTACT_ADD_ACTION.
     */
    private static final int LOCAL_GROUP_MEMBERS_ACTION = 1000;
    private static final int CONTACT_DETAIL_ACTION = 1001;
    private static final int GROUP_ADD_ACTION = 1002;
    private static final int EXTERNAL_CONTACT_ADD_ACTION = 1003;
    private ViewPager contentPager;

    private TextView orgHierarchyText;
    private TextView groupText;
    private TextView teamText;
    private ImageView orgHierarchyLine;
    private ImageView groupLine;
    private ImageView teamLine;

    /**
     * Currently highlighted tab, one of the SELECT_* values; updateTab restyles headers only for
     * 0, 1 or 2.
     */
    private int selectIndex;

    private NewContactAdapter contactAdapter;
    private ContactPresenter presenter;

    private LinearLayout emptyOrgLayout;
    private Button createOrgBtn;
    private CustomErrorView errorLayout = null;
    private RelativeLayout dataLayout;
    private RelativeLayout loadingLayout;
    private ImageView loadingView = null;
    private Animation loadingAnimation = null;

    private ArrayList<RightMenuItem> menuItemList = null;
    /**
     * Once set by showErrorView, it makes showLoadingLayout do nothing until the retry handler
     * clears it, so a reload cannot hide the error view behind the spinner.
     */
    private boolean isErrorShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The presenter exists before initView so that any callback into this fragment has a
        // presenter to work with; onDestroy releases it.
        presenter = new ContactPresenter(this);
        View view = inflater.inflate(R.layout.fragment_helptoworkmate, container, false);
        initView(view);
        // The screen starts on the hierarchy tab with the spinner visible; the first reload is
        // triggered by onResume, not here.
        selectIndex = SELECT_ORG_HIERARCHY;
        showLoadingLayout();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads through the presenter and refreshes the pager pages.
        updateFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running when onCreateView never created the presenter.
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    private void initView(View view) {
        emptyOrgLayout = (LinearLayout) view.findViewById(R.id.org_empty);
        createOrgBtn = (Button) view.findViewById(R.id.create_org);

        errorLayout = (CustomErrorView) view.findViewById(R.id.error_layout);
        // init is called before the listener is attached, matching the order the error view is set
        // up in here.
        errorLayout.init();
        errorLayout.setViewListener(new CustomErrorView.IViewListener() {
            @Override
            public void onRetry() {
                // The flag must be cleared before showLoadingLayout, which otherwise returns
                // without showing the spinner.
                isErrorShowing = false;
                showLoadingLayout();
                updateFragment();
            }
        });

        dataLayout = (RelativeLayout) view.findViewById(R.id.data_layout);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.page_loading_layout);
        loadingView = (ImageView) view.findViewById(R.id.loading_icon);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);

        RelativeLayout searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        orgHierarchyText = (TextView) view.findViewById(R.id.org_hierarchy_text);
        orgHierarchyLine = (ImageView) view.findViewById(R.id.org_hierarchy_underline);
        groupText = (TextView) view.findViewById(R.id.group_text);
        groupLine = (ImageView) view.findViewById(R.id.group_text_underline);
        teamText = (TextView) view.findViewById(R.id.team_text);
        teamLine = (ImageView) view.findViewById(R.id.team_text_underline);

        // Pages are nested fragments, so the adapter gets the child fragment manager rather than
        // the activity's.
        contactAdapter = new NewContactAdapter(getChildFragmentManager());
        contentPager = (ViewPager) view.findViewById(R.id.content_pager);
        contentPager.setAdapter(contactAdapter);
        contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe writes the new position into selectIndex, keeping it in step with header
                // clicks.
                selectIndex = position;
                updateTab();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        createOrgBtn.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchLayout.setVisibility(View.VISIBLE);
        view.findViewById(R.id.org_hierarchy_layout).setOnClickListener(this);
        view.findViewById(R.id.group_layout).setOnClickListener(this);
        view.findViewById(R.id.team_layout).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results never trigger a reload; the result is still passed to the
        // superclass afterwards.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CONTACT_DETAIL_ACTION || requestCode == GROUP_ADD_ACTION
                    || requestCode == EXTERNAL_CONTACT_ADD_ACTION) {
                Logger.v(TAG, "onActivityResult");
                updateFragment();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateFragment() {
        // Reload is delegated to the presenter; the adapter refresh that follows is skipped if
        // initView has not yet created it.
        presenter.updateFragment();
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showEmptyOrgLayout() {
        // Unlike showErrorView, this change is queued through UiThreadUtil.post, so the layouts
        // switch when the Runnable runs, not when the method returns.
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

    /**
     * Sets the error flag and switches layouts directly on the calling thread; the flag then
     * blocks showLoadingLayout until retry.
     */
    public void showErrorView() {
        isErrorShowing = true;
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        dataLayout.setVisibility(View.GONE);
        emptyOrgLayout.setVisibility(View.GONE);
    }

    private void showLoadingLayout() {
        // While an error is showing, the loading state is ignored entirely, including the spinner
        // animation.
        if (!isErrorShowing) {
            errorLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
            dataLayout.setVisibility(View.GONE);
            emptyOrgLayout.setVisibility(View.GONE);
        }
    }

    private void initMenuItems() {
        // Creates a fresh list on every call, so the menu reflects the current organization and
        // administrator state each time it is requested.
        menuItemList = new ArrayList<>();
        Organization curOrganization = OrgPool.getInstance().getCurrentOrganization();
        // Both menu items are built with the same first argument, 1.
        RightMenuItem addGroupItem = new RightMenuItem(1, R.drawable.selector_add_group, getString(R.string.add_group));
        addGroupItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToCreateGroupActivity();
            }
        });

        RightMenuItem addDepartmentItem = new RightMenuItem(1, R.drawable.menu_create_department, getString(R
                .string.department_add));
        addDepartmentItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long rootDepID = DepartmentPool.getInstance().getRootDepartmentID();
                // A root department ID of zero or less means none is known, so a toast is shown
                // instead of opening the add screen.
                if (rootDepID > 0) {
                    Intent intent = new Intent(getActivity(), DepartmentAddActivity.class);
                    intent.putExtra("parent_id", rootDepID);
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(getString(R.string.EC_CLIENT_GET_TOP_DEPARTMENT_ERROR));
                }

            }
        });

        menuItemList.add(addGroupItem);
        // Only administrators of the current organization may add departments
        if (curOrganization != null && AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId())) {
            menuItemList.add(addDepartmentItem);
        }
    }

    @Override
    public void updateTab() {
        // Restyles all three headers in one posted Runnable. For selectIndex 1, the group text and
        // underline turn color_009aff with a 3dp underline at alpha 255, while the hierarchy and
        // team headers get color_333333 text and color_cccccc underlines 0.5dp high at alpha 128.
        UiThreadUtil.post(new Runnable() {
            // ImageView.setImageAlpha needs API level 16, which is why the Runnable is annotated
            // for Jelly Bean.
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void run() {
                switch (selectIndex) {
                    case SELECT_ORG_HIERARCHY: {
                        orgHierarchyText.setTextColor(getResources().getColor(R.color.color_009aff));
                        orgHierarchyLine.setImageResource(R.color.color_009aff);
                        groupText.setTextColor(getResources().getColor(R.color.color_333333));
                        groupLine.setImageResource(R.color.color_cccccc);
                        teamText.setTextColor(getResources().getColor(R.color.color_333333));
                        teamLine.setImageResource(R.color.color_cccccc);

                        // Underline heights are converted from dp to pixels through DisplayUtil
                        // for each switch, so the selected tab's line is visibly thicker on any
                        // screen density.
                        RelativeLayout.LayoutParams orgHierarchyLP = (RelativeLayout.LayoutParams) orgHierarchyLine.getLayoutParams();
                        orgHierarchyLP.height = DisplayUtil.dip2px(getActivity(), 3);
                        orgHierarchyLine.setLayoutParams(orgHierarchyLP);
                        orgHierarchyLine.setImageAlpha(255);

                        RelativeLayout.LayoutParams groupLP = (RelativeLayout.LayoutParams) groupLine.getLayoutParams();
                        groupLP.height = DisplayUtil.dip2px(getActivity(), 0.5f);
                        groupLine.setLayoutParams(groupLP);
                        groupLine.setImageAlpha(128);

                        RelativeLayout.LayoutParams teamLP = (RelativeLayout.LayoutParams) teamLine.getLayoutParams();
                        teamLP.height = DisplayUtil.dip2px(getActivity(), 0.5f);
                        teamLine.setLayoutParams(teamLP);
                        teamLine.setImageAlpha(128);
                        break;
                    }
                    case SELECT_GROUP: {
                        orgHierarchyText.setTextColor(getResources().getColor(R.color.color_333333));
                        orgHierarchyLine.setImageResource(R.color.color_cccccc);
                        teamText.setTextColor(getResources().getColor(R.color.color_333333));
                        teamLine.setImageResource(R.color.color_cccccc);
                        groupText.setTextColor(getResources().getColor(R.color.color_009aff));
                        groupLine.setImageResource(R.color.color_009aff);

                        RelativeLayout.LayoutParams orgHierarchyLP = (RelativeLayout.LayoutParams) orgHierarchyLine.getLayoutParams();
                        orgHierarchyLP.height = DisplayUtil.dip2px(getActivity(), 0.5f);
                        orgHierarchyLine.setLayoutParams(orgHierarchyLP);
                        orgHierarchyLine.setImageAlpha(128);

                        RelativeLayout.LayoutParams teamLP = (RelativeLayout.LayoutParams) teamLine.getLayoutParams();
                        teamLP.height = DisplayUtil.dip2px(getActivity(), 0.5f);
                        teamLine.setLayoutParams(teamLP);
                        teamLine.setImageAlpha(128);

                        RelativeLayout.LayoutParams groupLP = (RelativeLayout.LayoutParams) groupLine.getLayoutParams();
                        groupLP.height = DisplayUtil.dip2px(getActivity(), 3);
                        groupLine.setLayoutParams(groupLP);
                        groupLine.setImageAlpha(255);
                        break;
                    }
                    case SELECT_TEAM: {
                        orgHierarchyText.setTextColor(getResources().getColor(R.color.color_333333));
                        orgHierarchyLine.setImageResource(R.color.color_cccccc);
                        groupText.setTextColor(getResources().getColor(R.color.color_333333));
                        groupLine.setImageResource(R.color.color_cccccc);
                        teamText.setTextColor(getResources().getColor(R.color.color_009aff));
                        teamLine.setImageResource(R.color.color_009aff);

                        RelativeLayout.LayoutParams orgHierarchyLP = (RelativeLayout.LayoutParams) orgHierarchyLine.getLayoutParams();
                        orgHierarchyLP.height = DisplayUtil.dip2px(getActivity(), 0.5f);
                        orgHierarchyLine.setLayoutParams(orgHierarchyLP);
                        orgHierarchyLine.setImageAlpha(128);

                        RelativeLayout.LayoutParams groupLP = (RelativeLayout.LayoutParams) groupLine.getLayoutParams();
                        groupLP.height = DisplayUtil.dip2px(getActivity(), 0.5f);
                        groupLine.setLayoutParams(groupLP);
                        groupLine.setImageAlpha(128);

                        RelativeLayout.LayoutParams teamLP = (RelativeLayout.LayoutParams) teamLine.getLayoutParams();
                        teamLP.height = DisplayUtil.dip2px(getActivity(), 3);
                        teamLine.setLayoutParams(teamLP);
                        teamLine.setImageAlpha(255);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public ArrayList<RightMenuItem> getMenuItemList() {
        // The list is rebuilt before each return, so callers never get a stale menu from an
        // earlier administrator check.
        initMenuItems();
        return menuItemList;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.bottombar_org_contact);
    }

    @Override
    public String getFragmentTag() {
        // Fixed tag string for this fragment, not derived from the class name like TAG.
        return "Contact";
    }

    @Override
    public void onClick(View v) {
        // Clicks rejected by CommonUtil.clickValid are dropped, including header, create and
        // search clicks.
        if (CommonUtil.clickValid()) {
            int id = v.getId();
            if (id == R.id.org_hierarchy_layout) {
                // Clicking the tab that is already selected does nothing; otherwise the headers
                // are restyled before the pager is moved.
                if (selectIndex != SELECT_ORG_HIERARCHY) {
                    selectIndex = SELECT_ORG_HIERARCHY;
                    updateTab();
                    // Moving the pager also fires onPageSelected, which writes the same index and
                    // calls updateTab again.
                    contentPager.setCurrentItem(selectIndex);
                }
            } else if (id == R.id.group_layout) {
                if (selectIndex != SELECT_GROUP) {
                    selectIndex = SELECT_GROUP;
                    updateTab();
                    contentPager.setCurrentItem(selectIndex);
                }
            } else if (id == R.id.team_layout) {
                if (selectIndex != SELECT_TEAM) {
                    selectIndex = SELECT_TEAM;
                    updateTab();
                    contentPager.setCurrentItem(selectIndex);
                }
            } else if (id == R.id.create_org) {
                // Opens the organization registration site from NetConfig in whatever app handles
                // a VIEW intent for that URI.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(NetConfig.getOrgRegisterWebsite()));
                startActivity(intent);
            } else if (id == R.id.search_layout) {
                Intent intent = new Intent(getActivity(), SearchContactActivity.class);
                startActivity(intent);
                // The custom transition is applied right after startActivity so it affects the
                // opening of the search screen.
                getActivity().overridePendingTransition(R.anim.showpop_come_in, R.anim.stay_vanish);
            }
        }
    }

    @Override
    public Drawable getIconDrawableSelector() {
        // Selector drawable for this fragment's bottom bar tab; the two getters below return its
        // separate normal and pressed icons.
        return getResources().getDrawable(R.drawable.bottombar_contact_selector);
    }

    @Override
    public Drawable getDrawableIcon() {
        return getResources().getDrawable(R.drawable.bottombar_cantact);
    }

    @Override
    public Drawable getPressDrawableIcon() {
        return getResources().getDrawable(R.drawable.bottombar_contact_pressed);
    }

    @Override
    public int getRightMenuIcon() {
        return R.drawable.menu_overflow_selector;
    }

    private void goToCreateGroupActivity() {
        Intent intent = new Intent(getActivity(), GroupMembersEditActivity.class);
        // The editor opens in type 0 with the current owner already listed as an existing member,
        // so the owner is part of any group created.
        intent.putExtra("extra_activity_title", getResources().getString(R.string.add_group));
        intent.putExtra("extra_group_member_edit_type", 0);
        intent.putExtra("extra_exist_members_id", new long[]{Owner.getInstance().getId()});
        // Started for a result under LOCAL_GROUP_MEMBERS_ACTION, a code that onActivityResult does
        // not reload on.
        startActivityForResult(intent, LOCAL_GROUP_MEMBERS_ACTION);
    }
}
