/*
 * Lets the user choose one recipient to forward a stored conversation message to, then checks that
 * the recipient may receive it, asks for confirmation and sends it. The message is looked up once
 * on creation from the intent's message id. Each time the activity starts, the peers of recent
 * conversations are loaded in a Job and shown in a list. The list has a header with department,
 * group and org-hierarchy pickers, and typing in the search box opens a search screen. Every way
 * of picking a recipient ends in showSendMessageConfirmDialog, whose check posts either a confirm
 * dialog or a denial alert; confirming calls tryToSendMessage, which closes the activity whether
 * forwarding succeeds or fails.
 */
package com.privalio.ui.select.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CommonDialog;
import com.privalio.ui.customize.CustomSelectSearchBar;
import com.privalio.ui.home.activity.ShowMyDepartmentActivity;
import com.privalio.ui.organization.activity.ShowGroupActivity;
import com.privalio.ui.search.activity.SearchMemberToTransmitActivity;
import com.privalio.ui.select.adapter.ShowRecentConversationAdapter;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseContactActivity extends ParentActivity
		implements View.OnClickListener, CustomSelectSearchBar.ISelectChange {

	private static final String TAG = ChooseContactActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell which
	 * picker returned a result.
	 */
	public static final int SEARCH_CONTACT_REQUEST = 3333;
	public static final int GET_FROM_ORG_HIERARCHY = 2222;
	public static final int GET_DEPARTMENT_CONTACT_REQUEST = 4444;
	public static final int GET_GROUP_CONTACT_REQUEST = 5555;

	/**
	 * Intent extra keys the caller must supply; the message is loaded only when both values pass
	 * CommonUtil.isValid.
	 */
	public static final String EXTRA_MESSAGE_ID = "message_id";
	public static final String EXTRA_CONVERSATION_KEY = "conversation_key";

	private ShowRecentConversationAdapter showRecentConversationAdapter;
	private TextView recentConversationTip;
	private EditText searchInput;
	/**
	 * Set once in initOnCreateObject; it is the message that tryToSendMessage forwards.
	 */
	private ConversationMessage message;
	/**
	 * Time at which the last delayed search was scheduled, used by the debounce in the search
	 * box's TextWatcher.
	 */
	private long searchTimeStamp;
	private CustomSelectSearchBar selectBar;
	private ListView recentConversationList;

	@Override
	public void initOnCreateObject(Bundle savedInstanceState) {
		setContentView(R.layout.choose_contact_activity);
		String conversationKey = getIntent().getStringExtra(EXTRA_CONVERSATION_KEY);
		// -1 is the default when the extra is absent, and CommonUtil.isValid decides whether that
		// id is usable.
		long msgID = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
		if (CommonUtil.isValid(conversationKey) && CommonUtil.isValid(msgID)) {
			message = ConversationMessagePool.getInstance().getConversationMessageById(msgID);
		}
		if (message == null) {
			ToastUtil.showToast("消息不存在，请重试");
			// finish() only schedules the close, so initView below still runs before the activity
			// goes away.
			this.finish();
		}
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is reloaded on every start, so it is refreshed after returning from a picker or
		// the search screen.
		updateView();
	}

	private void initView() {
		setTitle(getString(R.string.conversation_select_contact));
		selectBar = (CustomSelectSearchBar) findViewById(R.id.search_layout);
		selectBar.initView(this);

		recentConversationList = (ListView) findViewById(R.id.recent_conversation_list);

		recentConversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					// A header added with addHeaderView(view) has null item data, so a tap on the
					// header gives null here and the null check ignores it; a failed cast is
					// logged rather than thrown.
					Contact contact = (Contact) parent.getItemAtPosition(position);
					if (contact != null) {
						showSendMessageConfirmDialog(contact);
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});

		// The header holds the recent-conversation tip and the three picker entries, whose clicks
		// are routed to onClick through this activity.
		final LinearLayout headView = (LinearLayout) getLayoutInflater().inflate(R.layout.choose_contact_header_item, null);
		recentConversationTip = (TextView) headView.findViewById(R.id.recent_conversation_tip_id);
		searchInput = (EditText) findViewById(R.id.search_input);

		showRecentConversationAdapter = new ShowRecentConversationAdapter(this);
		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		recentConversationList.addHeaderView(headView);
		recentConversationList.setAdapter(showRecentConversationAdapter);
		headView.findViewById(R.id.select_my_department).setOnClickListener(this);
		headView.findViewById(R.id.select_group).setOnClickListener(this);
		headView.findViewById(R.id.select_org_hierarchy).setOnClickListener(this);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (CommonUtil.isValid(searchInput.getText().toString())) {
					// debounce: restart the pending search while the user keeps typing
					if ((System.currentTimeMillis() - searchTimeStamp) < 1000) {
						searchInput.removeCallbacks(gotoSearchLayout);
					}
					searchInput.postDelayed(gotoSearchLayout, 1000);
					searchTimeStamp = System.currentTimeMillis();
				} else {
					searchInput.removeCallbacks(gotoSearchLayout);
				}
			}
		});
	}


	private void updateView() {
		getContactListFromRecentConversation();
	}

	/**
	 * Opens the search screen with the current text; the chosen member comes back as
	 * SEARCH_CONTACT_REQUEST.
	 */
	private Runnable gotoSearchLayout = new Runnable() {
		@Override
		public void run() {
			final Intent intentSearch = new Intent(ChooseContactActivity.this, SearchMemberToTransmitActivity.class);
			intentSearch.putExtra("extra_search_text", searchInput.getText().toString());
			startActivityForResult(intentSearch, SEARCH_CONTACT_REQUEST);
			overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
		}
	};

	/**
	 * Does nothing unless the message is valid; otherwise it shows a loading dialog that both
	 * callback paths dismiss before finishing the activity.
	 */
	private void tryToSendMessage(final ArrayList<Contact> contactList) {
		if (CommonUtil.isValid(message)) {
			DialogUtil.showLoadingDialog(this, R.string.TIP_IN_SEND);
			message.forwardToContact(contactList, new AsyncCallback() {
				@Override
				public void onSuccess(String strJsonData) {
					try {
						// The response is parsed into the forwarded message. The conversation for
						// its destination in the current org is updated with that message's time
						// and text, and the message is added under the conversation key. A JSON
						// error is only logged, and the success UI still runs.
						final JSONObject jsonObject = new JSONObject(strJsonData);
						final ConversationMessage conversationMsg = (ConversationMessage) MessageFactory.produceMessage(jsonObject);
						final Conversation conversation = ConversationPool.getInstance().getConversationNoEmpty(OrgPool.getInstance().getCurrentOrgID(), conversationMsg.getDestContact());
						conversation.setLastUpdatedAt(conversationMsg.getCreateAt());
						conversation.setLastMessage(conversationMsg);
						final String conversationKey = conversation.getKey();
						ConversationMessagePool.getInstance().addConversationMessage(conversationKey, conversationMsg, true);
					} catch (final JSONException e) {
						Logger.logException(e);
					}
					// UI work is posted with runOnUiThread because the callback is not guaranteed
					// to run on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtil.dismissLoadingDialog();
							ChooseContactActivity.this.finish();
							ToastUtil.showToast(getString(R.string.TIP_FORWARD_SUCCESS));
						}
					});
				}

				@Override
				public void onFailure(int errorCode) {
					// On failure the activity also closes, and only the toast differs from the
					// success path.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtil.dismissLoadingDialog();
							ChooseContactActivity.this.finish();
							ToastUtil.showToast(getString(R.string.TIP_FORWARD_ERROR));
						}
					});
				}
			});
		}
	}

	@Override
	public void onClick(final View v) {
		final int i = v.getId();
		// The group picker gets this activity's own extra_transmit_message extra passed through
		// unchanged.
		if (i == R.id.select_group) {// 从群聊选择
			final Intent intentTalkGroup = new Intent(this, ShowGroupActivity.class);
			intentTalkGroup.putExtra("extra_origin_activity", "come_form_group_mem_choose_activity");
			intentTalkGroup.putExtra("extra_transmit_message", getIntent().getSerializableExtra("extra_transmit_message"));
			startActivityForResult(intentTalkGroup, GET_GROUP_CONTACT_REQUEST);
		} else if (i == R.id.select_my_department) {// 从部门选择
			final Intent intentDepartment = new Intent(this, ShowMyDepartmentActivity.class);
			intentDepartment.putExtra("extra_get_department_contact", true);
			startActivityForResult(intentDepartment, GET_DEPARTMENT_CONTACT_REQUEST);
		} else if (i == R.id.select_org_hierarchy) {// 从组织架构选择
			final Intent intentSelectDepartment = new Intent(this, SendMsgToHierarchyMemberActivity.class);
			startActivityForResult(intentSelectDepartment, GET_FROM_ORG_HIERARCHY);
			overridePendingTransition(R.anim.stay_no_change, R.anim.stay_no_change);
		} else {
			Logger.w(TAG, "undefined value of switch/case,v.getId()" + v.getId());
			super.onClick(v);
		}
	}

	@Override
	public void onSelectChange(ArrayList<Long> selectMemberIDs) {

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only RESULT_OK is handled, so a picker that was cancelled changes nothing.
		switch (resultCode) {
			case RESULT_OK: {

				switch (requestCode) {
					case GET_GROUP_CONTACT_REQUEST: { //群聊结果

						// Group and department pickers return an id in extra_contact_id, which is
						// resolved to a Contact through the matching pool.
						long groupId = data.getLongExtra("extra_contact_id", -1);
						Contact contact = GroupPool.getInstance().getGroupById(groupId);
						showSendMessageConfirmDialog(contact);
					}
					break;
					case GET_DEPARTMENT_CONTACT_REQUEST: { //部门结果
						long departmentId = data.getLongExtra("extra_contact_id", -1);
						Contact contact = DepartmentPool.getInstance().getDepartmentById(departmentId);
						ArrayList<Contact> list = new ArrayList<>();
						list.add(contact);
						showSendMessageConfirmDialog(contact);
					}
					break;
					case GET_FROM_ORG_HIERARCHY: {//从组织架构选择结果
						long userId = data.getLongExtra("extra_selected_member", -1);
						// -1 means no member was selected, so no dialog is shown.
						if (userId != -1) {
							Contact contact = MemberPool.getInstance().getMemberByID(userId);
							showSendMessageConfirmDialog(contact);
						}
					}
					break;
					case SEARCH_CONTACT_REQUEST: {//从搜索界面
						long contactID = data.getLongExtra("extra_selected_member", -1);
						if (contactID != -1) {
							Contact contact = MemberPool.getInstance().getMemberByID(contactID);
							showSendMessageConfirmDialog(contact);
						}
					}
					break;
					default:
						Logger.w(TAG, "undefined value of switch/case,Activity.RESULT_OK:+requestCode" + String.valueOf(requestCode));
				}
				Logger.v("OrgCreateActivity", "RESULT_OK");
				break;
			}
		}

	}

	private void getContactListFromRecentConversation() {
		final Job job = new Job() {
			// Filled in run and read in onPostRun, so no other state is shared between the two
			// steps.
			ArrayList<Contact> contactList;

			@Override
			protected void run() {
				final ArrayList<Conversation> tempList = ConversationPool.getInstance().getConversationList();
				contactList = new ArrayList<>();
				// Conversations keep the pool's order, and null entries are skipped.
				for (int i = 0; i < tempList.size(); i++) {
					if (tempList.get(i) != null) {
						contactList.add(tempList.get(i).getPeerContact());
					}

				}
			}

			@Override
			protected void onPostRun() {
				// With an empty list the tip is not made visible and the adapter keeps its old
				// contents.
				if (CommonUtil.isValid(contactList)) {
					recentConversationTip.setVisibility(View.VISIBLE);
					showRecentConversationAdapter.setContactList(contactList);
					showRecentConversationAdapter.notifyDataSetChanged();
				}
			}
		};
		UIThreadPool.submit(job);
	}

	/**
	 * Every selection path funnels through here, so all recipients pass the same permission check
	 * before a dialog is shown.
	 */
	private void showSendMessageConfirmDialog(final Contact contact) {
		checkPermissionBeforeForward(contact);
	}

	private void checkPermissionBeforeForward(final Contact peerContact) {
		// This loading dialog is dismissed in the Job's onPostRun.
		DialogUtil.showLoadingDialog(ChooseContactActivity.this,R.string.TIP_PROCESSING);
		Job job = new Job() {
			@Override
			protected void run() {
				boolean denied = false;
				// for check the target is deleted or leave
				if ((peerContact.getIsDisbanded() || ((peerContact instanceof DiscussionGroup) && ((DiscussionGroup) peerContact).getIsLeft()) || (peerContact instanceof Department && ((Department) peerContact).getIsLeft())||
						peerContact instanceof AppAccount)) {
					denied =true;
				}
				if (!denied && peerContact instanceof Department) {

					// for check the target's member array contains owner
					ArrayList<Member> members = DepartmentPool.getInstance().getSubMembers(OrgPool.getInstance().getCurrentOrgID(), peerContact.getId(), 0);
					for (Member member : members) {
						if (member.getId() == Owner.getInstance().getId()) {
							showForwardConfirmDialog(peerContact);
							return;

						}
					}
					// Reached only when no member matched the owner, including when the member
					// list is empty.
					denied = true;
				}
				if (denied){
					showForwardFailedAlert();
				}else{
					showForwardConfirmDialog(peerContact);
				}
			}
			@Override
			protected void onPostRun() {
				DialogUtil.dismissLoadingDialog();
			}
		};
		UIThreadPool.submit(job);
	}

	private void showForwardConfirmDialog(final Contact contact) {
		// Posted to the UI thread, because this is called from the Job's run step.
		UiThreadUtil.post(new Runnable() {
			@Override
			public void run() {

				// The left button cancels; the right button confirms and forwards to this single
				// contact.
				CommonDialog commonDialog = new CommonDialog(ChooseContactActivity.this, -1, new CommonDialog.IDialogClickCallBack() {
					@Override
					public void onLeftClick(final Dialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onRightClick(final Dialog dialog) {
						ArrayList<Contact> list = new ArrayList<>();
						list.add(contact);
						// The dialog is dismissed before sending, so the loading dialog shown by
						// tryToSendMessage is the only one left on screen.
						dialog.dismiss();
						tryToSendMessage(list);
					}
				});
				commonDialog.setTitle(getString(R.string.choose_contact_dialog, contact.getName()));
				commonDialog.show();
			}
		});
	}

	private void showForwardFailedAlert() {
		UiThreadUtil.post(new Runnable() {
			@Override
			public void run() {
				// The alert cannot be cancelled and only the left button dismisses it, so the user
				// must acknowledge the denial.
				CommonDialog dialog = new CommonDialog(ChooseContactActivity.this, R.layout.update_dialog_body, new CommonDialog.IDialogClickCallBack() {
					@Override
					public void onRightClick(final Dialog dialog) {

					}

					@Override
					public void onLeftClick(final Dialog dialog) {
						dialog.dismiss();
					}
				});
				dialog.setTitle(R.string.TIP);
				dialog.singleBtnMode();
				dialog.setLeftBtnText(getString(R.string.call_tip_i_know));
				((TextView) dialog.findViewById(R.id.update_dialog_body_text)).setText(R.string.EC_PERMISSION_DENIED);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}
}
