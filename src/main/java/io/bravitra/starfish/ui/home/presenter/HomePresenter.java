/*
 * Drives the home screen's title, organization area, user info, new-version tip and bottom unread
 * badge from bus events. The constructor makes sure a current organization ID is set before it
 * registers on EventDelegate, and onDestroy unregisters it. The unread count is read from
 * ConversationPool inside a Job and passed to the view in onPostRun. Message and conversation
 * events are skipped while JMaxwellService reports MAXWELL_STATE_SYNC_START.
 */
package io.bravitra.starfish.ui.home.presenter;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.common.EventNetStatusChange;
import io.bravitra.starfish.logic.eventbus.common.EventNewVersionInform;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnLoading;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.eventbus.message.EventInviteMsgUnreadCountUpdate;
import io.bravitra.starfish.logic.eventbus.message.EventMessagePush;
import io.bravitra.starfish.logic.eventbus.message.EventMessageRevoke;
import io.bravitra.starfish.logic.eventbus.org.EventOrgCreate;
import io.bravitra.starfish.logic.eventbus.org.EventOrgUpdate;
import io.bravitra.starfish.logic.eventbus.user.EventAccountInfoChange;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.manager.server.UserManager;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

public class HomePresenter {

	public interface IViewListener {

		public void updateBottomUnreadNum(long num);

		public void updateTitle();

		public void updateOrgLayout();

		public void updateUserInfo(User user);

		public void showNewVersionTip();
	}

	private IViewListener viewListener;

	public HomePresenter(IViewListener _viewListener) {
		// A current ID of zero or below counts as unset and is reset before any event can arrive.
		if (OrgPool.getInstance().getCurrentOrgID() <= 0) {
			OrgPool.getInstance().resetCurrentOrgID();
		}
		this.viewListener = _viewListener;
		EventDelegate.register(this);
	}

	public void onDestroy() {
		EventDelegate.unregister(this);
	}

	public void markUnreadMessage() {
		Job job = new Job() {
			@Override
			protected void run() {
				MessageManager.markUnreadMessage();
			}
		};
		UIThreadPool.submit(job);
	}

	/**
	 * The view is updated from UserPool only on success. No other callback is overridden here, so
	 * a failure leaves the view unchanged.
	 */
	public void updateUserInfo() {
		UserManager.updateUserInfo(Owner.getInstance().getId(),
				new AsyncCallback() {

					@Override
					public void onSuccess(String strData) {
						if (null != viewListener) {
							viewListener.updateUserInfo(UserPool.getInstance()
									.getCurrentUser());
						}
					}
				});
	}

	public void updateBottomUnreadNum() {
		Job job = new Job() {
			// Written in run and read in onPostRun. It stays 0 if run does not complete.
			long unreadCount = 0;

			@Override
			protected void run() {
				// The pool count is cast to int and then widened back to long for the view.
				unreadCount = (int) ConversationPool.getInstance()
						.getUnReadMessageCount();
			}

			@Override
			protected void onPostRun() {
				if (null != viewListener) {
					viewListener.updateBottomUnreadNum(unreadCount);
				}
			}
		};
		UIThreadPool.submit(job);
	}

	/**
	 * Marks unread messages as soon as either mobile data or Wi-Fi reports connected. It calls
	 * MessageManager directly on the event thread rather than through a Job like
	 * markUnreadMessage.
	 */
	public void onEvent(EventNetStatusChange event) {
		if (StarfishSDKApplication.getIsGPRSConnected()
				|| StarfishSDKApplication.getIsWifiConnected()) {
			MessageManager.markUnreadMessage();
		}
	}

	public void onEvent(EventConversationUpdate event) {
		if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
			if (null != viewListener) {
				long orgID = event.orgID;
				Organization currentOrg = OrgPool.getInstance()
						.getCurrentOrganization();
				// Compares with the current Organization's id and treats a missing organization as
				// another organization. An event for another organization refreshes the
				// organization layout instead of the badge, and the title is refreshed in both
				// cases.
				if (null != currentOrg && orgID == currentOrg.getId()) {
					updateBottomUnreadNum();
				} else {
					viewListener.updateOrgLayout();
				}
				viewListener.updateTitle();
			}
		}
	}

	public void onEvent(EventMessagePush event) {
		if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
			if (null != viewListener) {
				long orgID = event.orgID;
				// Unlike the conversation handler, this compares with getCurrentOrgID, so it does
				// not depend on the Organization object being loaded.
				if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
					updateBottomUnreadNum();
				} else {
					viewListener.updateOrgLayout();
				}
				viewListener.updateTitle();
			}
		}
	}

	public void onEvent(EventMessageRevoke event) {
		if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
			if (null != viewListener) {
				updateBottomUnreadNum();
			}
		}
	}

	public void onEvent(EventOrgUpdate event) {
		if (null != viewListener) {
			viewListener.updateOrgLayout();
		}
	}

	/**
	 * A new organization can change the title, the organization list and the unread total, so all
	 * three are refreshed.
	 */
	public void onEvent(EventOrgCreate event) {
		if (null != viewListener) {
			viewListener.updateTitle();
			viewListener.updateOrgLayout();
			updateBottomUnreadNum();
		}
	}

	public void onEvent(EventInviteMsgUnreadCountUpdate event) {
		if (null != viewListener) {
			viewListener.updateTitle();
		}
	}

	public void onEvent(EventAccountInfoChange event) {
		if (null != viewListener) {
			viewListener.updateUserInfo(UserPool.getInstance().getCurrentUser());
		}
	}

	public void onEvent(EventNewVersionInform event) {
		if (null != viewListener) {
			viewListener.showNewVersionTip();
		}
	}

	public void onEvent(EventMaxwellOnLoading event) {
		// Refreshes only when the connection is up and no sync is starting. Loading events outside
		// those states change nothing on this screen.
		if (JMaxwellService.getConnectState() == JMaxwellService.CONNECT_CONNECTED
				&& JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
			if (null != viewListener) {
				updateBottomUnreadNum();
				viewListener.updateOrgLayout();
				viewListener.updateTitle();
			}
		}
	}
}
