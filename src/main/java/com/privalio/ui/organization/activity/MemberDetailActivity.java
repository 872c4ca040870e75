/*
 * Shows one organization member's profile and lets the viewer chat with, call, edit, promote,
 * demote or delete that member. initView builds curMember from the member pool, or as an empty
 * Member for the requested id, and onStart shows it. When only a uuid is known, onStart asks the
 * server for the id first. refresh then requests server data and calls updateView, which fills the
 * item rows and sets which sections and admin controls are visible. Every handler reads and
 * replaces the shared curMember field. onScrollChanged fades the header and colours the action bar
 * as the page scrolls.
 */
package com.privalio.ui.organization.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.ImageUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.account.activity.AgentInfoActivity;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.CircleImageView;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.CommonItemView;
import com.privalio.ui.customize.CustomErrorView;
import com.privalio.ui.customize.CustomScrollView;
import com.privalio.ui.customize.RightMenuItem;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventContactInfoChange;
import io.bravitra.starfish.logic.eventbus.user.EventContactUpdate;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.manager.server.AdminManager;
import io.bravitra.starfish.logic.manager.server.MemberManager;
import io.bravitra.starfish.logic.manager.server.UserManager;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives scroll callbacks from the CustomScrollView so the header can fade. Network callbacks
 * may run off the main thread, so each one goes back through runOnUiThread or UiThreadUtil.post
 * before it touches a view.
 */
public class MemberDetailActivity extends ParentActivity implements CustomScrollView.OnScrollInterface
{

	private RelativeLayout sendChatButton = null;
	private RelativeLayout dataLayout = null;
	private CustomErrorView errorLayout = null;
	private ImageView loadingView = null;
	private Animation loadingAnimation = null;
	private Organization curOrganization = null;
	private Member curMember = null;
	private CircleImageView avatarImage = null;
	private TextView nameTextView = null;
	private TextView localTextView = null;
	private CommonItemView nameItem;
	private CommonItemView genderItem;
	private CommonItemView phoneItem;
	private CommonItemView emailItem;
	private CommonItemView introItem;
	private CommonItemView departmentItem;
	private CommonItemView positionItem;
	private View firstSort;
	private View secondSort;
	private View thirdSort;
	private View fourthSort;
	private final String TAG = MemberDetailActivity.class.getSimpleName();
	private String contactUuid;
	private Long contactId;
	private RelativeLayout headLayout;
	private RelativeLayout locationLayout;
	private ImageView imgUserOnlineStatus;
	/**
	 * The same key is used for the incoming intent extra and for the saved instance state. This
	 * lets the uuid survive a restore as well as a first launch.
	 */
	private static final String EXTRA_UUID = "extra_uuid";
	private RelativeLayout relAdHeadBackground;
	private boolean isFromChat;
	private View agentBtn;
	private ArrayList<RightMenuItem> rightMenuItems = new ArrayList<>();

	/**
	 * Holds the header mode from the last scroll callback: 0, 1 or 2. The action bar background
	 * and menu are reset only when this changes, not on every pixel of scrolling.
	 */
	private int state = 0;

	@Override
	public void initOnCreateObject(Bundle savedInstanceState)
	{
		setContentView(R.layout.member_detail);
		if (getActionBar() != null) getActionBar().setBackgroundDrawable(null);

		showCustomTitle(false);
		setActionBarLeftIcon(R.drawable.lecai_title_bar_back_icon_normal_my);

		if (getActionBar().getCustomView() != null)
		{
			getActionBar().getCustomView().findViewById(R.id.actionbar_title_bottom_line).setVisibility(View.GONE);
		}

		contactUuid = getIntent().getStringExtra(EXTRA_UUID);
		// With no id extra, contactId is -1. initView then builds Member(-1), and onStart resolves
		// the real id from the uuid because getId() is not above zero.
		contactId = getIntent().getLongExtra("extra_contact_id", -1l);
		isFromChat = getIntent().getBooleanExtra("is_from_chat", false);
		// Saved values override the intent extras, but only for keys that were actually stored.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(EXTRA_UUID))
			{
				contactUuid = savedInstanceState.getString(EXTRA_UUID);
			}
			if (savedInstanceState.containsKey("extra_contact_id"))
			{
				contactId = savedInstanceState.getLong("extra_contact_id");
			}
			if (savedInstanceState.containsKey("is_from_chat"))
			{
				isFromChat = savedInstanceState.getBoolean("is_from_chat");
			}
		}
		// initView must run before onStart. It binds every view and sets curMember, and the later
		// methods use both without checking.
		initView();
		// Stays registered until onDestroy, so the two event handlers below can redraw this screen
		// while it exists.
		EventDelegate.register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(EXTRA_UUID, contactUuid);
		outState.putLong("extra_contact_id", contactId);
		outState.putBoolean("is_from_chat", isFromChat);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Matches the register call in initOnCreateObject.
		EventDelegate.unregister(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Redraws the header from whatever curMember already holds before the network refresh
		// starts. Cached data appears at once on each return to the screen.
		if (curMember != null)
		{
			nameTextView.setText(curMember.getName());
			ImageLoaderUtil.displayContactAvatar(curMember, avatarImage, R.drawable.member_info_default_icon);
			avatarImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MemberDetailActivity.this, SpaceImageDetailActivity.class);
					intent.putExtra("extra_image_url", curMember.getAvatarPathSmall());
					int[] location = new int[2];
					avatarImage.getLocationOnScreen(location);
					intent.putExtra("extra_location_x", location[0]);
					intent.putExtra("extra_location_y", location[1]);
					intent.putExtra("extra_width", avatarImage.getWidth());
					intent.putExtra("extra_height", avatarImage.getHeight());
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});

			refresh();
		}

		// Looks up the id only when a uuid was given and the member has no usable id yet. For
		// example, uuid "u1" with contactId -1 triggers the lookup, while any id above zero skips
		// it.
		if (CommonUtil.isValid(contactUuid) && (curMember == null || curMember.getId() <= 0))
		{
			DialogUtil.showLoadingDialog(this, R.string.loading);
			UserManager.getUserIDByUuid(contactUuid, new AsyncCallback()
			{
				@Override
				public void onSuccess(String strJsonData)
				{
					try
					{
						JSONObject userJson = new JSONObject(strJsonData);
						Logger.v(TAG, "getUserIDByUuid, result:" + strJsonData);
						// If the response has no id, curMember is left unchanged, but refresh
						// still runs on the UI thread below.
						if (!userJson.isNull("id"))
						{
							contactId = userJson.getLong("id");
							curMember = MemberPool.getInstance().getMemberByID(contactId);
							if (curMember == null)
							{
								// Falls back to an empty Member with the new id so the later code
								// always has an object to fill.
								curMember = new Member(contactId);
							}
						}
						// refresh changes view visibility, so it is posted to the UI thread
						// instead of running inside the network callback.
						UiThreadUtil.post(new Runnable()
						{
							@Override
							public void run()
							{
								refresh();
							}
						});
					}
					catch (Exception e)
					{
						Logger.logException(e);
					}
				}

				@Override
				public void onFinish()
				{
					// Closes the loading dialog from onFinish, so the path through onSuccess does
					// not need to close it.
					UiThreadUtil.post(new Runnable()
					{
						@Override
						public void run()
						{
							DialogUtil.dismissLoadingDialog();
						}
					});
				}
			});
		}
	}

	/**
	 * Sets the loading state, starts the agent request, shows the cached data if the member
	 * reports itself updated, and then starts a two-step server fetch. The retry button on the
	 * error view also calls this.
	 */
	private void refresh()
	{
		showLoading();
		getAgentInfo();

		// When the cached member is already up to date, updateView hides the spinner right away
		// instead of waiting for the server.
		if ( curMember != null && curMember.isUpdate()  )
		{
			updateView();
		}
		// Step one loads this member's entry for the current organization. Only when that succeeds
		// does step two fetch the user info. A failure at either step goes to
		// showErrorWhileLoading.
		MemberManager.getMemberListInfoFromServer(OrgPool.getInstance().getCurrentOrgID(), curMember.getId() + "", new AsyncCallback()
				{
					@Override
					public void onSuccess(String strJsonData)
					{
						MemberManager.fetchUserInfoListFromNet(curMember.getId() + "", new AsyncCallback()
						{
							@Override
							public void onSuccess(String strJsonData)
							{
								// Takes the member pool's entry for the same id as the new
								// curMember, so updateView draws the freshly fetched data.
								curMember = MemberPool.getInstance().getMemberByID(curMember.getId());
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										updateView();
									}
								});
							}

							@Override
							public void onFailure(int errorCode)
							{
								showErrorWhileLoading();
							}
						});
					}

					@Override
					public void onFailure(int errorCode)
					{
						showErrorWhileLoading();
					}
				}
		);
	}

	/**
	 * A failed request shows the error view only in place of the spinner; member data already
	 * shown from the cache stays.
	 */
	private void showErrorWhileLoading()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (dataLayout.getVisibility() == View.VISIBLE)
				{
					showErrorLayout();
				}
			}
		});
	}

	/**
	 * Shows the agent count from the cached list at once, then shows it again after the server
	 * replies. Only onSuccess is handled, so a failed request leaves the first count on screen.
	 */
	private void getAgentInfo()
	{
		showAgentInfo();

		MemberManager.getAgentInfo(curMember.getId() + "", new AsyncCallback()
		{
			@Override
			public void onSuccess(String strJsonData)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showAgentInfo();
					}
				});
			}
		});
	}

	/**
	 * Counts the agents whose isOnline() equals 1. For example, three agents with flags 1, 0 and 1
	 * give "2". The count is written only when the agent list is not null.
	 */
	private void showAgentInfo()
	{
		int activeNum = 0;
		if (CommonUtil.isValid(curMember.getAgentList()))
		{
			for (AgentInfo agentInfo : curMember.getAgentList())
			{
				if (agentInfo.isOnline() == 1)
				{
					activeNum++;
				}
			}
		}
		agentBtn.setVisibility(View.GONE);
		if (curMember.getAgentList() != null)
		{
			((TextView) findViewById(R.id.device_count)).setText(activeNum + "");
		}
		// The listener passes only the member id to AgentInfoActivity.
		agentBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MemberDetailActivity.this, AgentInfoActivity.class);
				intent.putExtra("extra_member", curMember.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set. The overlay mode lets
		// the page draw under the action bar, and the scroll fade depends on that.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
	}

	/**
	 * These request codes go to startActivityForResult and are matched again in onActivityResult.
	 */
	private static final int USER_POSITION_ACTION = 0x01;
	private static final int USER_DEPARTMENT_ACTION = 0x02;

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled. A cancelled edit screen leaves the rows as they were.
		switch (resultCode)
		{
			case Activity.RESULT_OK:
				switch (requestCode)
				{
					case USER_POSITION_ACTION:
					{
						// The new position is shown right away, before the server confirms it.
						// Success redraws from curMember, and failure switches to the error
						// layout.
						final String userPosition = data.getStringExtra("extra_edit_content");
						positionItem.setValueText(userPosition);
						MemberManager.updateMemberPosition(
								OrgPool.getInstance().getCurrentOrgID(),
								userPosition,
								curMember.getId(),
								new AsyncCallback()
								{
									@Override public void onSuccess(String strJsonData)
									{
										runOnUiThread(new Runnable()
										{
											@Override public void run()
											{
												updateView();
											}
										});
									}
									@Override public void onFailure(int errorCode)
									{
										runOnUiThread(new Runnable()
										{
											@Override public void run()
											{
												showErrorLayout();
											}
										});
									}
								}
						);
						break;
					}
					case USER_DEPARTMENT_ACTION:
					{
						// Only redraws the row from curMember. No request is sent from here for
						// the department.
						departmentItem.setText(getString(R.string.department), curMember.getDepartment());
						break;
					}
				}
				break;
		}
	}

	/**
	 * Opens the chat for this member's contact key in the current organization.
	 */
	private final class OnSendButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Logger.v(TAG, "goChatActivity, conversationKey:" + curMember.getContactKey() + ", orgId:" + curOrganization.getId());
			Intent intent = new Intent(MemberDetailActivity.this, ChatActivity.class);
			intent.putExtra("extra_conversation_key", curMember.getContactKey());
			intent.putExtra("extra_org_id", curOrganization.getId());
			// CLEAR_TOP brings an existing chat screen in the task to the front and closes the
			// screens above it, instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Rebuilds the right-hand menu from scratch. It holds an admin toggle (id 2), chosen by
	 * whether AdministratorPool lists the member, and a delete entry (id 1).
	 */
	private void setRightBtn()
	{
		rightMenuItems.clear();
		RightMenuItem adminItem;
		// The toggle branches differ only in the request sent, the icon, the label and the success
		// toast.
		if (AdministratorPool.getInstance().isAdministrator(curMember.getId()))
		{
			adminItem = new RightMenuItem(2, R.drawable.selector_delete_administrator, getString(R.string.TIP_CANCEL_ADMINISTRATOR));
			adminItem.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					DialogUtil.showLoadingDialog(MemberDetailActivity.this, R.string.TIP_PROCESSING);
					AdminManager.deleteAdministrator(OrgPool.getInstance().getCurrentOrgID(), curMember.getId(), new AsyncCallback()
					{
						@Override
						public void onSuccess(String strJsonData)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastUtil.showToast(getString(R.string.adminstrator_delete_successfully));
									// After success the menu is built again, so the toggle matches
									// what AdministratorPool now reports.
									setRightBtn();
								}
							});
						}

						@Override
						public void onFinish()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									DialogUtil.dismissLoadingDialog();
								}
							});
						}

						@Override
						public void onFailure(final int errorCode)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastUtil.showToast(errorCode);
								}
							});
						}
					});
				}
			});
		}
		else
		{
			adminItem = new RightMenuItem(2, R.drawable.selector_add_administrator, getString(R.string.TIP_SET_ADMINISTRATOR));
			adminItem.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					DialogUtil.showLoadingDialog(MemberDetailActivity.this, R.string.TIP_PROCESSING);
					AdminManager.addAdministrator(OrgPool.getInstance().getCurrentOrgID(), curMember.getId(), new AsyncCallback()
					{
						@Override
						public void onSuccess(String strJsonData)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastUtil.showToast(getString(R.string.adminstrator_set_successfully));
									setRightBtn();
								}
							});
						}

						@Override
						public void onFinish()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									DialogUtil.dismissLoadingDialog();
								}
							});
						}

						@Override
						public void onFailure(final int errorCode)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastUtil.showToast(errorCode);
								}
							});
						}
					});
				}
			});
		}
		rightMenuItems.add(adminItem);

		RightMenuItem deleteItem = new RightMenuItem(1, R.drawable.seletor_delete_icon, getString(R.string.TIP_DELETE_CONACT));
		deleteItem.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				deleteBtnAction();
			}
		});
		rightMenuItems.add(deleteItem);
		setRightMenuItems(rightMenuItems);
	}

	/**
	 * delete current contact
	 */
	private void deleteBtnAction()
	{
		CommonDialog dialog = new CommonDialog(this, -1,
				new CommonDialog.IDialogClickCallBack()
				{
					@Override
					public void onRightClick(Dialog dialog)
					{
						dialog.dismiss();
						// The loading dialog stays up until onFinish, whatever the outcome.
						DialogUtil.showLoadingDialog(MemberDetailActivity.this, R.string.TIP_MEMBER_DELETING);
						MemberManager.deleteMember(OrgPool.getInstance().getCurrentOrgID(), curMember, new AsyncCallback()
						{
							@Override
							public void onSuccess(String strJsonData)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										showToast(getString(R.string.TIP_MEMBER_DELETE_SUCCESS));
										// Closes this screen and then posts EventContactUpdate for
										// the current organization, so listeners can reload their
										// member lists.
										finish();
										EventDelegate.sendEventMsg(new EventContactUpdate(OrgPool.getInstance().getCurrentOrgID()));
									}
								});
							}

							@Override
							public void onFinish()
							{
								MemberDetailActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										DialogUtil.dismissLoadingDialog();
									}
								});
							}

							@Override
							public void onFailure(final int errorCode)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										showToast(errorCode);
									}
								});
							}
						});
					}

					@Override
					public void onLeftClick(Dialog dialog)
					{
						dialog.dismiss();
					}
				}
		);
		dialog.doubleBtnMode();
		dialog.setTitle(R.string.TIP_GROUP_MEMBER_DELETE_TITLE);
		dialog.show();

	}


	/**
	 * Binds all views, sets up the error view's retry, and sets the initial curMember from
	 * MemberPool or as a new Member(contactId). The item rows are set to read-only text mode here.
	 * Click handlers for phone, position and department are attached later in updateView.
	 */
	private void initView()
	{
		CustomScrollView customScrollView = (CustomScrollView) findViewById(R.id.member_detail_scorllview);
		relAdHeadBackground = (RelativeLayout) findViewById(R.id.member_detail_top_ad);
		sendChatButton = (RelativeLayout) findViewById(R.id.member_detail_send_message);
		avatarImage = (CircleImageView) findViewById(R.id.member_detail_head_image);
		headLayout = (RelativeLayout) findViewById(R.id.member_detail_head_layout);
		nameTextView = (TextView) findViewById(R.id.member_detail_text_name);
		localTextView = (TextView) findViewById(R.id.member_detail_location);
		locationLayout = (RelativeLayout) findViewById(R.id.member_detail_loaction_layout);
		imgUserOnlineStatus = (ImageView) findViewById(R.id.member_detail_text_online_status);
		agentBtn = findViewById(R.id.agent_btn);

		nameItem = (CommonItemView) findViewById(R.id.member_item_name);
		genderItem = (CommonItemView) findViewById(R.id.member_item_sex);
		phoneItem = (CommonItemView) findViewById(R.id.member_item_phone);
		emailItem = (CommonItemView) findViewById(R.id.member_item_email);
		departmentItem = (CommonItemView) findViewById(R.id.member_item_department);
		positionItem = (CommonItemView) findViewById(R.id.member_item_position);
		introItem = (CommonItemView) findViewById(R.id.member_item_introduction);

		loadingView = (ImageView) findViewById(R.id.loading_icon);
		loadingAnimation = AnimationUtils.loadAnimation(MemberDetailActivity.this, R.anim.loading_anim);

		firstSort = findViewById(R.id.first_sort);
		secondSort = findViewById(R.id.second_sort);
		thirdSort = findViewById(R.id.third_sort);
		fourthSort = findViewById(R.id.fourth_sort);

		// The field named dataLayout holds the loading panel (page_loading_layout). It starts
		// hidden, and showLoading is what shows it.
		dataLayout = (RelativeLayout) findViewById(R.id.page_loading_layout);
		dataLayout.setVisibility(View.GONE);
		errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
		errorLayout.init();
		errorLayout.setViewListener(new CustomErrorView.IViewListener()
		{
			@Override
			public void onRetry()
			{
				refresh();
			}
		});
		customScrollView.setOnScrollViewListener(this);

		// The current organization is read once here and later used for the chat intent.
		curOrganization = OrgPool.getInstance().getCurrentOrganization();
		curMember = MemberPool.getInstance().getMemberByID(contactId);
		if (curMember == null)
		{
			curMember = new Member(contactId);
		}

		nameItem.textViewMode();
		genderItem.textViewMode();
		phoneItem.textViewMode();
		emailItem.textViewMode();
		departmentItem.textViewMode();
		positionItem.textViewMode();
		introItem.textViewMode();

		nameItem.setSingleLine(true);
		genderItem.setSingleLine(true);
		phoneItem.setSingleLine(true);
		emailItem.setSingleLine(true);
		departmentItem.setSingleLine(true);
		positionItem.setSingleLine(true);


		phoneItem.setValueColor(getResources().getColor(R.color.color_3d9ddb));

		nameItem.disableClickAndFocus();
		genderItem.disableClickAndFocus();
		// The phone row is not disabled like the others, so the dial listener set in updateView
		// can still receive clicks.
		phoneItem.textViewMode();
		emailItem.disableClickAndFocus();
		introItem.disableClickAndFocus();
		// The introduction row is limited to 300 characters.
		introItem.setMaxLength(300);
	}

	/**
	 * Redraws the whole page from curMember. showDataLayout first makes the four sections visible,
	 * then each row and section is hidden when its fields are empty. Viewers who are
	 * administrators then get editable position and department rows.
	 */
	private void updateView()
	{
		showDataLayout();
		if (curMember != null)
		{
			nameTextView.setText(curMember.getName());
			ImageLoaderUtil.displayContactAvatar(curMember, avatarImage, R.drawable.member_info_default_icon);
			avatarImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MemberDetailActivity.this, SpaceImageDetailActivity.class);
					intent.putExtra("extra_image_url", curMember.getAvatarPathSmall());
					int[] location = new int[2];
					avatarImage.getLocationOnScreen(location);
					intent.putExtra("extra_location_x", location[0]);
					intent.putExtra("extra_location_y", location[1]);
					intent.putExtra("extra_width", avatarImage.getWidth());
					intent.putExtra("extra_height", avatarImage.getHeight());
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});

			nameItem.setText(getString(R.string.name), curMember.getName());
			genderItem.setText(getString(R.string.gender), CommonUtil.getGenderString(this, curMember.getGender()));
			phoneItem.setText(getString(R.string.member_general_phone), curMember.getPhone());
			emailItem.setText(getString(R.string.general_email), curMember.getWorkMail());
			positionItem.setText(getString(R.string.org_general_position), curMember.getPosition());
			departmentItem.setText(getString(R.string.department), curMember.getDepartment());
			introItem.setText(getString(R.string.general_introduction), curMember.getIntro());

			if (!StringUtils.isNotEmpty(curMember.getName()))
			{
				nameItem.setVisibility(View.GONE);
			}
			// Gender is shown only when its text is not empty and the value differs from
			// UserManager.GENDER_UNKNOWN.
			if (StringUtils.isNotEmpty(curMember.getGender() + "") && UserManager.GENDER_UNKNOWN !=curMember.getGender())
			{
				genderItem.setVisibility(View.VISIBLE);
			}
			else
			{
				genderItem.setVisibility(View.GONE);
			}
			if (!StringUtils.isNotEmpty(curMember.getPhone()))
			{
				phoneItem.setVisibility(View.GONE);
			}
			else
			{
				phoneItem.setVisibility(View.VISIBLE);
			}
			if (!CommonUtil.isValid(curMember.getWorkMail()))
			{
				emailItem.setVisibility(View.GONE);
			}
			else
			{
				emailItem.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isNotEmpty(curMember.getPosition()))
			{
				positionItem.setVisibility(View.GONE);
			}
			else
			{
				positionItem.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isNotEmpty(curMember.getDepartment()))
			{
				departmentItem.setVisibility(View.GONE);
			}
			else
			{
				departmentItem.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isNotEmpty(curMember.getIntro()))
			{
				introItem.setVisibility(View.GONE);
			}
			else
			{
				introItem.setVisibility(View.VISIBLE);
			}

			// The first section is hidden only when both name and gender would be hidden, which
			// matches the two row rules above.
			if (!StringUtils.isNotEmpty(curMember.getName())
					&& (!StringUtils.isNotEmpty(curMember.getGender() + "") || UserManager.GENDER_UNKNOWN == curMember.getGender()))
			{
				firstSort.setVisibility(View.GONE);
			}
			else
			{
				firstSort.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isNotEmpty(curMember.getPhone()) && !StringUtils.isNotEmpty(curMember.getEmail()))
			{
				secondSort.setVisibility(View.GONE);
			}
			else
			{
				secondSort.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isNotEmpty(curMember.getPosition()) && !StringUtils.isNotEmpty(curMember.getDepartment()))
			{
				thirdSort.setVisibility(View.GONE);
			}
			else
			{
				thirdSort.setVisibility(View.VISIBLE);
			}
			if (!StringUtils.isNotEmpty(curMember.getIntro()))
			{
				fourthSort.setVisibility(View.GONE);
			}
			else
			{
				fourthSort.setVisibility(View.VISIBLE);
			}

			// Dials only when the phone value is not null and the SIM state is READY. Otherwise
			// the user gets a toast saying dialling is not supported.
			phoneItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String phone = curMember.getPhone();
					Logger.v(TAG,"MemberDetailActivity callPhone" + phone);
					if (phone != null)
					{
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if(tm != null && TelephonyManager.SIM_STATE_READY == tm.getSimState())
						{
							// ACTION_DIAL opens the dialler with the number filled in. It does not
							// place the call.
							Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
							startActivity(intent);
							overridePendingTransition(R.anim.bottom_come_in, 0);
						}
						else
						{
							showToast(getString(R.string.TIP_CLIENT_DIAL_NOT_SUPPORT));
						}


					}
				}
			});


			// The admin menu appears only when the viewer is an administrator and is looking at
			// someone other than themselves.
			if (AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId()) && curMember.getId() != Owner.getInstance().getId())
			{
				setActionBarRightIcon(R.drawable.title_bar_icon);
				setRightBtn();
			}
			else
			{
				showRightButton(false);
			}
			updateOnlineState();
		}

		// Runs even when curMember is null, because setLocationInfo checks for null itself.
		setLocationInfo();

		sendChatButton.setOnClickListener(new MemberDetailActivity.OnSendButtonClickListener());

		// For administrator viewers, this block overrides the hide rules above. Position and
		// department stay visible even when empty, show hints, and open editors. The second
		// section is then recomputed from the phone and email rows.
		if (AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId()))
		{
			thirdSort.setVisibility(View.VISIBLE);
			positionItem.setVisibility(View.VISIBLE);
			positionItem.showArrow();
			positionItem.setHint(R.string.org_general_set_position);
			secondSort.setVisibility(phoneItem.getVisibility() == View.VISIBLE || emailItem.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
			positionItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the single-line editor with the current text, a 30-character limit,
					// and empty input allowed. The result comes back under USER_POSITION_ACTION.
					gotoEditContentActivity(USER_POSITION_ACTION,
							positionItem.getValueText(),
							getString(R.string.org_general_position),
							false, 30, true
					);
				}
			});

			departmentItem.showArrow();
			departmentItem.setVisibility(View.VISIBLE);
			departmentItem.setHint(R.string.org_general_set_department);
			departmentItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MemberDetailActivity.this, SetMemberDepartmentActivity.class);
					intent.putExtra("member_id", curMember.getId());
					startActivityForResult(intent, USER_DEPARTMENT_ACTION);
				}
			});
		}
		else
		{
			positionItem.disableClickAndFocus();
			departmentItem.disableClickAndFocus();
		}

	}

	/**
	 * Packs the editor options into extras read by EditContentActivity. The edited text comes back
	 * in "extra_edit_content".
	 */
	private void gotoEditContentActivity(
			int requestCode, String content, String title, boolean isMultLine,
			int maxLength, boolean canBeNull)
	{
		Intent intent = new Intent(this, EditContentActivity.class);
		intent.putExtra("extra_edit_content", content);
		intent.putExtra("extra_edit_title", title);
		intent.putExtra("extra_edit_isMultiLine", isMultLine);
		intent.putExtra("extra_edit_maxLength", maxLength);
		intent.putExtra("extra_can_submit_with_null", canBeNull);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Shows the online indicator for the member id. Both the scroll handler and the status event
	 * reach this method.
	 */
	private void updateOnlineState()
	{
		if (curMember != null && imgUserOnlineStatus != null)
		{
			ImageUtil.displayUserOnline(curMember.getId(), imgUserOnlineStatus);
		}
	}

	/**
	 * Builds the location line: the location text plus a formatted distance. Nothing is written
	 * unless UserPool holds a valid user for this id.
	 */
	private void setLocationInfo()
	{
		if (curMember != null)
		{
			if (CommonUtil.isValid(UserPool.getInstance().getUserById(curMember.getId())))
			{
				String location = curMember.getLocation();
				// An empty location is replaced with a fixed placeholder text, and no distance is
				// added.
				if (!CommonUtil.isValid(location))
				{
					location = "未定位";
				}
				else
				{
					try
					{
						// A distance that cannot be parsed is caught below, and the location is
						// shown without a distance.
						double distance = Double.parseDouble(curMember.getDistance());
						// Worked example: 2.37 becomes (int)(23.7) = 23, then 2.3, followed by the
						// kilometre suffix.
						if (distance >= 1)
						{
							// kilometres, truncated to one decimal place
							location = location + " " + (((int) (distance * 10)) / 10.0) + getString(R.string.kilometre);
						}
						else if (distance >= 0.01 && distance < 1)
						{
							// For example, 0.456 becomes (int)(456.0), so the line shows "456"
							// followed by the metre suffix.
							location = location + " " + ((int) (distance * 1000)) + getString(R.string.metre);
						}
						else if (distance >= 0 && distance < 0.01)
						{
							// Values from 0 up to, but not including, 0.01 show a fixed "within
							// 10" text instead of a number.
							location = location + " " + getString(R.string.distance_within_10);
						}
						else
						{
							// A negative distance drops the distance part and shows the location
							// alone.
							location = curMember.getLocation();
						}
					}
					catch (Exception e)
					{
						location = curMember.getLocation();
					}
				}

				localTextView.setText(location);
			}
		}
	}

	/**
	 * Reacts only when the event's id list contains this member's id. This handler already runs on
	 * the main thread.
	 */
	public void onEventMainThread(EventUserOnlineStatus event)
	{
		if (curMember != null && CommonUtil.isValid(event.ids) && event.ids.contains(curMember.getId()))
		{
			updateOnlineState();
		}
	}

	/**
	 * Matches on contact key rather than id. The redraw is posted to the UI thread before
	 * updateView touches any view.
	 */
	public void onEvent(EventContactInfoChange event)
	{
		if (curMember != null && CommonUtil.isValid(event.contactKeys) && event.contactKeys.contains(curMember.getContactKey()))
		{
			UiThreadUtil.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateView();
				}
			});
		}
	}

	/**
	 * Works from on-screen positions of the avatar and the top background rather than scroll
	 * offsets. The header mode therefore depends only on where the avatar currently sits.
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		int locationHeader[] = new int[2];
		avatarImage.getLocationOnScreen(locationHeader);

		int locationTop[] = new int[2];
		relAdHeadBackground.getLocationOnScreen(locationTop);

		// state 0: header fully shown, 1: header fading out, 2: header hidden and action bar coloured
		int viewToTop = locationHeader[1];

		// Once the avatar is fully below the action bar and status bar, the header returns to full
		// opacity with a clear action bar.
		if (viewToTop >= actionbarAndStatusHeight)
		{
			if (state != 0)
			{
				if (getActionBar() != null) getActionBar().setBackgroundDrawable(null);
				invalidateOptionsMenu();
				headLayout.setAlpha(1);
				locationLayout.setAlpha(1);
			}
			state = 0;
		}
		else if (viewToTop < actionbarAndStatusHeight && viewToTop > statusHeight - avatarImage.getHeight())
		{
			// On entering the fade band, the action bar is cleared only once. The alpha below is
			// then updated on every callback.
			if (state != 1)
			{
				if (getActionBar() != null) getActionBar().setBackgroundDrawable(null);
				invalidateOptionsMenu();
			}
			state = 1;
			// The numerator is zero at the lower edge of the band. The denominator spans the
			// action bar height plus the avatar height.
			float alpha = (viewToTop - statusHeight + avatarImage.getHeight()) / (actionbarHeight + avatarImage.getHeight());
			headLayout.setAlpha(alpha);
			locationLayout.setAlpha(alpha);
		}
		else
		{
			avatarImage.getLocationOnScreen(locationHeader);
			// On reaching mode 2, the header is hidden and the action bar is filled with the blue
			// colour, once.
			if (state != 2)
			{
				headLayout.setAlpha(0);
				locationLayout.setAlpha(0);
				ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.starfish_blue_normol));
				if (getActionBar() != null) getActionBar().setBackgroundDrawable(colorDrawable);
				invalidateOptionsMenu();
			}
			state = 2;
		}

		// This second fade is separate from the header mode. It is based on the top background's
		// position.
		int tempY = locationTop[1];
		if (tempY <= statusHeight && tempY >= -(relAdHeadBackground.getHeight() - statusHeight))
		{
			// Worked example with a height of 300 and statusHeight 50: at tempY 50 the alpha is
			// 300/300 = 1. At tempY -250 it is 0/300 = 0. Between those values it scales linearly.
			relAdHeadBackground.setAlpha((relAdHeadBackground.getHeight() - statusHeight + tempY) / (float) relAdHeadBackground.getHeight());
			// Near the bottom of that range, within actionbarHeight + 10 of it, the action bar is
			// coloured. Above it, the bar is cleared.
			if (tempY <= -(relAdHeadBackground.getHeight() - statusHeight) + actionbarHeight + 10)
			{
				ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.starfish_blue_normol));
				getActionBar().setBackgroundDrawable(colorDrawable);
			}
			else
			{
				getActionBar().setBackgroundDrawable(null);
			}
		}
		// The menu is invalidated on every scroll callback, in addition to the invalidations on
		// mode changes above.
		invalidateOptionsMenu();
	}

	/**
	 * This is one of three exclusive page modes. It shows the four sections and the chat button,
	 * and hides both the loading panel and the error view. updateView then hides any empty
	 * sections.
	 */
	private void showDataLayout()
	{
		firstSort.setVisibility(View.VISIBLE);
		secondSort.setVisibility(View.VISIBLE);
		thirdSort.setVisibility(View.VISIBLE);
		fourthSort.setVisibility(View.VISIBLE);
		dataLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		sendChatButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The error mode hides every section and the chat button and shows only the retry view.
	 */
	private void showErrorLayout()
	{
		firstSort.setVisibility(View.GONE);
		secondSort.setVisibility(View.GONE);
		thirdSort.setVisibility(View.GONE);
		fourthSort.setVisibility(View.GONE);
		dataLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		sendChatButton.setVisibility(View.GONE);
	}

	/**
	 * The loading mode shows the loading panel with its spinner animation and hides the data
	 * sections, the error view and the chat button.
	 */
	private void showLoading()
	{
		firstSort.setVisibility(View.GONE);
		secondSort.setVisibility(View.GONE);
		thirdSort.setVisibility(View.GONE);
		fourthSort.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
		loadingView.startAnimation(loadingAnimation);
		errorLayout.setVisibility(View.GONE);
		sendChatButton.setVisibility(View.GONE);
	}
}
