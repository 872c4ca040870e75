/*
 * Lets the user browse the company's department tree and pick members, then returns the picked IDs
 * to the caller as one comma-joined string. getData restores the selection, the existing-member
 * IDs and the limits from saved state or the intent, and initView wires the list, search box and
 * breadcrumb. Each onStart runs updateView, which resets the list and loads page 1 of the current
 * department. A pull at the list's end loads the next page. Back moves up to the parent department
 * until the root is reached, and then the screen cancels. Typing in the search box opens a search
 * screen whose result replaces the whole selection.
 */
package com.privalio.ui.select.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.CustomSelectSearchBar;
import com.privalio.ui.customize.TouchableSpan;
import com.privalio.ui.search.activity.SearchSelectMemberActivity;
import com.privalio.ui.select.adapter.SingleSelectDepartmentAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 公司组织架构成员选择界面(仅获取选择的成员信息)
 */
public class SelectMemberFromOrgHierarchyActivity extends ParentActivity implements SingleSelectDepartmentAdapter.ISelectListener, CustomSelectSearchBar.ISelectChange {

	/**
	 * Page size for paging. The next page number is the loaded count / 15 + 1. With 30 contacts
	 * loaded it requests page 3. With 20 loaded it requests page 2 again, and keys already held
	 * are filtered out by subKeys.
	 */
	private static final int PAGE_COUNT = 15;
	public static final String EXTRA_SELECTED_MEMBER = "extra_selected_member";
	public static final String EXTRA_MAX_MEMBER_NUM = "extra_max_member_num";
	public static final String EXTRA_MAX_MEMBER_TIP = "extra_max_member_tip";
	public static final String EXTRA_EXITS_MEMBER = "extra_exist_member";
	public static final String EXTRA_CLICK_OK = "extra_click_ok";
	public static final String EXTRA_CLICK_CANCEL = "extra_click_cancel";
	public static final String EXTRA_DEPARTMENT_ID = "department_id";

	/**
	 * Request code that onActivityResult matches to handle the search screen's result.
	 */
	public static final int SEARCH_CONTACT_REQUEST = 3333;

	// 成员
	private ArrayList<Long> selectMemberIDs;
	/**
	 * Handed to the adapter through setExistMemberList and passed on to the search screen. It is
	 * parsed from and saved as the same comma-joined format as the selection.
	 */
	private HashSet<Long> existMemberIDs;
	/**
	 * Falls back to Integer.MAX_VALUE when neither the intent nor saved state supplies a limit.
	 */
	private int maxMemberNum;
	private String maxMemberTip;

	// 数据
	private long departmentID; // 公司部门id
	/**
	 * Contacts of the current department in load order. It is cleared on every department change
	 * and whenever a page-1 response arrives.
	 */
	private ArrayList<Contact> subContacts;
	/**
	 * Keys already present in subContacts, used to drop duplicates when the same page is fetched
	 * again.
	 */
	private HashSet<String> subKeys;

	// 控件
	private CustomSelectSearchBar selectBar;
	private EditText searchInput;
	private TextView prevDir;
	private TextView currentDir;
	private PullToRefreshListView listView;
	private SingleSelectDepartmentAdapter singleSelectDepartmentAdapter;
	private RelativeLayout loadingLayout;
	private ImageView loadingView = null;
	private Animation loadingAnimation = null;
	private CustomErrorView errorLayout;

	// 标志
	private boolean isFirstLoading = true;

	@Override
	public void initOnCreateObject(Bundle savedInstanceState) {
		// getData must run before initView, because initView hands maxMemberNum and maxMemberTip
		// to the adapter.
		setContentView(R.layout.activity_single_select_department);
		getData(savedInstanceState);
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// IDs are stored as comma-joined strings, the same format getData parses back on restore.
		outState.putLong(EXTRA_DEPARTMENT_ID, departmentID);
		outState.putString(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
		outState.putString(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
		outState.putInt(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
		outState.putString(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return to the foreground, including coming back from the search screen, so
		// the current department is reloaded from page 1 each time.
		updateView();
	}

	private void getData(Bundle savedInstanceState)
	{
		// -1 means no department is chosen yet. updateView then replaces it with the root
		// department ID.
		departmentID = -1L;
		// For each value, the intent extra is read first and a saved-state entry overrides it when
		// that key is present.
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DEPARTMENT_ID))
		{
			departmentID = savedInstanceState.getLong(EXTRA_DEPARTMENT_ID);
		}
		// Both collections are created together under this single check, so existMemberIDs relies
		// on selectMemberIDs being null only before the first call.
		if (selectMemberIDs == null) {
			existMemberIDs = new HashSet<Long>();
			selectMemberIDs = new ArrayList<Long>();
		}
		selectMemberIDs.clear();
		existMemberIDs.clear();

		String memberIDs = getIntent().getStringExtra(EXTRA_SELECTED_MEMBER);
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_MEMBER))
		{
			memberIDs = savedInstanceState.getString(EXTRA_SELECTED_MEMBER);
		}
		if (CommonUtil.isValid(memberIDs)) {
			String[] tempItems = memberIDs.split(",");
			for (String id : tempItems) {
				if (CommonUtil.isValid(id)) {
					// Long.parseLong throws NumberFormatException if a piece is not numeric.
					// Pieces that fail CommonUtil.isValid are skipped.
					selectMemberIDs.add(Long.parseLong(id));
				}
			}
		}
		memberIDs = getIntent().getStringExtra(EXTRA_EXITS_MEMBER);
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_EXITS_MEMBER))
		{
			memberIDs = savedInstanceState.getString(EXTRA_EXITS_MEMBER);
		}
		if (CommonUtil.isValid(memberIDs)) {
			String[] tempItems = memberIDs.split(",");
			for (String id : tempItems) {
				if (CommonUtil.isValid(id)) {
					existMemberIDs.add(Long.parseLong(id));
				}
			}
		}

		maxMemberNum = getIntent().getIntExtra(EXTRA_MAX_MEMBER_NUM, Integer.MAX_VALUE);
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MAX_MEMBER_NUM))
		{
			maxMemberNum = savedInstanceState.getInt(EXTRA_MAX_MEMBER_NUM);
		}

		maxMemberTip = getIntent().getStringExtra(EXTRA_MAX_MEMBER_TIP);
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MAX_MEMBER_TIP))
		{
			maxMemberTip = savedInstanceState.getString(EXTRA_MAX_MEMBER_TIP);
		}
	}

	/**
	 * 初始化所有相关的View组件
	 */
	private void initView() {
		setTitle(R.string.conversation_select_org_hierarchy);
		
		showRightTextBtn(true);
		setRightTextContent(R.string.determine);

		loadingLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
		loadingView = (ImageView) findViewById(R.id.loading_icon);
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		
		selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
		selectBar.initView(this);
		selectBar.setSelectChangeListener(this);
		searchInput = (EditText) findViewById(R.id.search_input);

		prevDir = (TextView) findViewById(R.id.directory_prev);
		currentDir = (TextView) findViewById(R.id.directory_current);

		// 错误界面
		errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
		errorLayout.init();
		errorLayout.setViewListener(new CustomErrorView.IViewListener() {

			@Override
			public void onRetry() {
				updateView();
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.member_group_list);

		// Only a pull at the bottom fires onRefresh, and the handler uses it to load the next
		// page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		singleSelectDepartmentAdapter = new SingleSelectDepartmentAdapter(this);
		singleSelectDepartmentAdapter.setListener(this);
		singleSelectDepartmentAdapter.setMaxNum(maxMemberNum);
		singleSelectDepartmentAdapter.setMaxTip(maxMemberTip);

		listView.setAdapter(singleSelectDepartmentAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
				int page = 1;
				if (CommonUtil.isValid(subContacts)) {
					// For example, 20 contacts give 20 / 15 + 1 = 2, and 7 contacts give 1.
					page = subContacts.size() / PAGE_COUNT + 1;
				}
				// Page 1 after a finished first load means fewer than 15 contacts came back, or
				// none did. No request is sent. The toast appears and the refresh indicator closes
				// 1000 ms later.
				if ((page <= 1) && !isFirstLoading) {
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							showToast(getString(R.string.no_more));
							listView.onRefreshComplete();
						}
					}, 1000);
				} else {
					updateFromServer(page, PAGE_COUNT);
				}
			}

		});

		// 搜索框监听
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
					// Debounce: an edit within 1 s of the previous one cancels the pending launch
					// and reposts it. The search screen therefore opens 1 s after the last edit.
					// Empty text posts nothing.
					if (System.currentTimeMillis() - searchTimeStamp < 1000) {
						searchInput.removeCallbacks(gotoSearchLayout);
					}
					searchInput.postDelayed(gotoSearchLayout, 1000);
					searchTimeStamp = System.currentTimeMillis();
				}
			}
		});
	}

	private long searchTimeStamp;
	/**
	 * Carries the current selection, existing IDs, typed text and limits to the search screen. Its
	 * answer comes back under SEARCH_CONTACT_REQUEST.
	 */
	private Runnable gotoSearchLayout = new Runnable() {
		public void run() {
			Intent intentSearch = new Intent(SelectMemberFromOrgHierarchyActivity.this, SearchSelectMemberActivity.class);
			intentSearch.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
			intentSearch.putExtra(EXTRA_EXITS_MEMBER, StringUtils.join(existMemberIDs, ","));
			intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
			intentSearch.putExtra(EXTRA_MAX_MEMBER_NUM, maxMemberNum);
			intentSearch.putExtra(EXTRA_MAX_MEMBER_TIP, maxMemberTip);
			SelectMemberFromOrgHierarchyActivity.this.startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
			overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
		}
	};

	private void updateView() {
		updateRightText();
		selectBar.setSelectMembers(selectMemberIDs);
		selectBar.updateView();
		
		// Resolves the root lazily. If the root ID is still not positive, only a warning is logged
		// and the list keeps whatever it showed.
		if(departmentID<=0)
		{
			departmentID = DepartmentPool.getInstance().getRootDepartmentID();
		}

		updateDirectoryName();
		
		if(departmentID>0)
		{
			if (subContacts == null) {
				subContacts = new ArrayList<Contact>();
			}
			// Emptying the list before the request keeps the previous department's contacts from
			// showing. It also restarts paging, since the page number comes from
			// subContacts.size().
			subContacts.clear();
			if (subKeys == null) {
				subKeys = new HashSet<String>();
			}
			subKeys.clear();
			showDataLayout();
			singleSelectDepartmentAdapter.setContacts(subContacts);
			singleSelectDepartmentAdapter.setSelectMemberList(selectMemberIDs);
			singleSelectDepartmentAdapter.setExistMemberList(existMemberIDs);
			singleSelectDepartmentAdapter.notifyDataSetChanged();
			
			isFirstLoading = true;
			showLoading();
			// Page 1 is always requested here. Later pages come only from pull-to-refresh.
			updateFromServer(1, PAGE_COUNT);
		}
		else
		{
			Logger.w(TAG, "department id is not correct:"+departmentID);
		}
	}
	
	private void showLoading()
	{
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.startAnimation(loadingAnimation);
	}
	
	private void hideLoading()
	{
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 更新目录名称
	 */
	private void updateDirectoryName() {
		if (departmentID > 0) {
			final ArrayList<String> departmentNames = new ArrayList<String>();
			final ArrayList<Long> departmentIDs = new ArrayList<Long>();
			long tempDepartmentID = departmentID;
			// Walks the parent chain up to a parent ID that is not positive, inserting at the
			// front so the lists run from root to current. For root A, child B, grandchild C and
			// current D, the names are [A, B, C, D].
			while (tempDepartmentID > 0) {
				Department department = DepartmentPool.getInstance().getDepartmentById(tempDepartmentID);
				departmentNames.add(0, department.getName());
				departmentIDs.add(0, tempDepartmentID);
				tempDepartmentID = department.getParentId();
			}
			String preDirectoryText = "联系人";
			if(CommonUtil.isValid(departmentNames))
			{
				String currentDirName = departmentNames.get(departmentNames.size()-1);
				// The current department is shown on its own, and the remaining ancestors form the
				// clickable trail. With [A, B, C] left, the trail reads 联系人>A>B>..., and only the
				// first two names can be clicked.
				currentDir.setText(">"+currentDirName);
				
				departmentNames.remove(departmentNames.size()-1);
				departmentIDs.remove(departmentIDs.size()-1);
			}
			else
			{
				currentDir.setText("");
			}
			
			String firstName = "";
			String secondName = "";
			if(departmentNames.size()>=1)
			{
				firstName = departmentNames.get(0);
				preDirectoryText += ">" + firstName;
			}
			if(departmentNames.size()>=2)
			{
				secondName = departmentNames.get(1);
				preDirectoryText += ">" + secondName;
			}
			if(departmentNames.size()>=3)
			{
				preDirectoryText += ">...";
			}
			final SpannableString preResult = new SpannableString(preDirectoryText);
			// Span 0 to 3 covers the three-character 联系人 prefix. Tapping it leaves the screen
			// through doCancel, keeping the current selection.
			preResult.setSpan(new TouchableSpan(getResources().getColor(R.color.activation_text_color), 0, 0) {

				@Override
				public void onClick(View widget) {
					doCancel();
				}
			}, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if(CommonUtil.isValid(firstName)) {
				// The first name follows the 4-character prefix 联系人>, and indexOf finds its first
				// occurrence in the text.
				int startIndex = preDirectoryText.indexOf(firstName);
				preResult.setSpan(new TouchableSpan(getResources().getColor(R.color.activation_text_color), 0, 0) {

					@Override
					public void onClick(View widget) {
						changeToDepartment(departmentIDs.get(0));
					}}, startIndex, startIndex + firstName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if(CommonUtil.isValid(secondName)) {
				// "联系人>" takes indexes 0 to 3 and firstName starts at 4, so secondName starts
				// right after firstName and its ">".
				int startIndex = 5 + firstName.length();
				preResult.setSpan(new TouchableSpan(getResources().getColor(R.color.activation_text_color), 0, 0) {

					@Override
					public void onClick(View widget) {
						changeToDepartment(departmentIDs.get(1));
						updateView();
					}}, startIndex,startIndex+secondName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			prevDir.setText(preResult);
			// Without LinkMovementMethod the TextView does not deliver taps to the TouchableSpan
			// click handlers.
			prevDir.setMovementMethod(LinkMovementMethod.getInstance());
			prevDir.setLinkTextColor(getResources().getColor(R.color.activation_text_color));
		}
	}

	/**
	 * 从服务器分页获取部门下的成员
	 * 
	 * @param page
	 * @param count
	 */
	private void updateFromServer(final int page, final int count) {
		// Captures the department at request time. onSuccess drops a response if the user has
		// moved to another department since, so late pages cannot mix into the new list.
		final long requestDepartmentID = departmentID;
		DepartmentManager.fetchSubDepartmentItems(OrgPool.getInstance().getCurrentOrgID(), requestDepartmentID, false, page, count, new AsyncCallback() {

			// Set per request when at least one unseen key arrives, and it decides between
			// refreshing the list and showing the no-more toast.
			boolean hasNew = false;

			@Override
			public void onSuccess(String strJsonData) {
				if (requestDepartmentID != departmentID) {
					return;
				}
				isFirstLoading = false;
				// The payload is a comma-separated list of contact keys, each resolved to a
				// Contact through DataStore.getContactByKey.
				String keys[] = strJsonData.split(",");
				// A page-1 response replaces the list rather than appending to it.
				if (page == 1) {
					subContacts.clear();
					subKeys.clear();
				}
				if (keys.length > 0) {
					for (String key : keys) {
						// Keys already held are skipped. Re-requesting a partly filled page
						// therefore adds only the new contacts, and if nothing is new the toast
						// says there is no more.
						if (CommonUtil.isValid(key) && !subKeys.contains(key)) {
							hasNew = true;
							subContacts.add(DataStore.getContactByKey(key));
							subKeys.add(key);
						}
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// When the list is still empty after a success, nothing is changed here,
						// and onFinish just hides the spinner.
						if (CommonUtil.isValid(subContacts)) {
							if(hasNew) {
								showDataLayout();
								singleSelectDepartmentAdapter.setContacts(subContacts);
								singleSelectDepartmentAdapter.notifyDataSetChanged();
							} else {
								showToast(getString(R.string.no_more));
							}
						}
					}
				});
			}

			@Override
			public void onFailure(final int errorCode) {
				// 显示错误界面
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(errorCode);
						// The full error view replaces the list only when nothing is loaded.
						// Otherwise the loaded contacts stay and only the toast appears.
						if(!CommonUtil.isValid(subContacts))
						{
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
						// Hides the spinner from updateView and closes any pull-to-refresh that
						// started this request.
						hideLoading();
						listView.onRefreshComplete();
					}
				});
			}
		});
	}

	private void showErrorLayout()
	{
		errorLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void showDataLayout()
	{
		errorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDepartmentSelect(Department department) {
		if(department!=null)
		{
			changeToDepartment(department.getId());
		}
	}
	
	public void changeToDepartment(long departmentID) {
		// Switching department rebuilds the breadcrumb and reloads from page 1 through updateView.
		this.departmentID = departmentID;
		
		updateView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.actionbar_left_icon) {
			// Same rule as onBackPressed: move up one level unless the current department is the
			// root or not yet resolved, in which case the screen closes as a cancel.
			if ((departmentID > 0) && (departmentID != DepartmentPool.getInstance().getRootDepartmentID())) {
				Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
				departmentID = department.getParentId();
				updateView();
			} else {
				doCancel();
			}
		} else if (id == R.id.actionbar_right_text) {
			clickOkay();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBackPressed() {
		if ((departmentID > 0) && (departmentID != DepartmentPool.getInstance().getRootDepartmentID())) {
			Department department = DepartmentPool.getInstance().getDepartmentById(departmentID);
			departmentID = department.getParentId();
			updateView();
		} else {
			doCancel();
		}
	}
	
	private void doCancel() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
		// A cancel still returns RESULT_OK with the current selection. Callers tell it apart from
		// confirmation by EXTRA_CLICK_CANCEL rather than by the result code.
		intent.putExtra(EXTRA_CLICK_CANCEL, true);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
	}

	private void clickOkay() {
		// 带回选中的成员
		Intent intent = new Intent();
		intent.putExtra(EXTRA_SELECTED_MEMBER, StringUtils.join(selectMemberIDs, ","));
		intent.putExtra(EXTRA_CLICK_OK, true);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
	}

	/**
	 * 更新右侧文字
	 */
	private void updateRightText() {
		String attendText = "";
		if (CommonUtil.isValid(selectMemberIDs)) {
			// Label suffix: 5 selected gives (5), 100 gives (99+), and an empty selection gives no
			// suffix.
			if (selectMemberIDs.size() > 99) {
				attendText = "(99+)";
			} else {
				attendText = "(" + selectMemberIDs.size() + ")";
			}
		}
		setRightTextContent(getString(R.string.determine) + attendText);
	}

	@Override
	public void onSelectChange(ArrayList<Long> selectMembers) {
		// Refreshes the label, list and select bar from the selectMemberIDs field.
		updateRightText();
		singleSelectDepartmentAdapter.notifyDataSetChanged();
		selectBar.updateView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK)
		{
			switch(requestCode)
			{
			case SEARCH_CONTACT_REQUEST:
				// The search screen's selection replaces the local one completely. A missing or
				// empty string leaves the selection empty.
				String memberIDs = data.getStringExtra(EXTRA_SELECTED_MEMBER);
				if(selectMemberIDs==null)
				{
					selectMemberIDs = new ArrayList<Long>();
				}
				selectMemberIDs.clear();
				if (CommonUtil.isValid(memberIDs)) {
					String[] tempItems = memberIDs.split(",");
					if(selectMemberIDs==null)
					{
						selectMemberIDs = new ArrayList<Long>();
					}
					selectMemberIDs.clear();
					for (String id : tempItems) {
						if (CommonUtil.isValid(id)) {
							selectMemberIDs.add(Long.parseLong(id));
						}
					}
				}
				onSelectChange(selectMemberIDs);
				if(data.getBooleanExtra(EXTRA_CLICK_OK, false))
				{
					// Confirming on the search screen also confirms here, returning the same
					// selection to this screen's caller.
					clickOkay();
				}
				else if(data.getBooleanExtra(EXTRA_CLICK_CANCEL, false))
				{
					// Clearing the text fires afterTextChanged, but empty text posts no launch, so
					// the search screen does not reopen.
					searchInput.setText("");
				}
				break;
			default://其他界面的
				Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode"+String.valueOf(requestCode));
				break;
			}
			Logger.v("OrgCreateActivity", "RESULT_OK");
		}
	}

	/**
	 * 处理是否在线状态通知
	 * <pre>
	 * 用户在线状态改变的时候会触发这个方法，并且更新界面
	 * </pre>
	 *
	 * @param event
	 */
	public void onEventMainThread(EventUserOnlineStatus event)
	{
		// The null checks let this run before initView has created the adapter and the select bar.
		if(singleSelectDepartmentAdapter!=null){
			singleSelectDepartmentAdapter.notifyDataSetChanged();
		}
		if(selectBar!=null) {
			selectBar.updateView();
		}
	}
}
