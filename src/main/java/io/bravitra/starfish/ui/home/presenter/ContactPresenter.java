/*
 * Decides whether the contacts screen shows its data view or an empty "no organization" view,
 * using OrgPool. The constructor registers the presenter on the EventDelegate bus, and onDestroy
 * must be called to unregister it. Contact, group, department and member update events ask the
 * view to refresh, but only when they concern the current organization.
 */
package io.bravitra.starfish.ui.home.presenter;

import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.eventbus.org.EventOrgMemberUpdate;
import io.bravitra.starfish.logic.eventbus.user.EventContactUpdate;
import io.bravitra.starfish.logic.model.pool.OrgPool;

public class ContactPresenter {

    public interface IViewListener {

        public void showDataLayout();

        public void updateFragment();

        public void showEmptyOrgLayout();

        public void updateTab();
    }

    private IViewListener viewListener;

    public ContactPresenter(IViewListener listener) {
        viewListener = listener;
        EventDelegate.register(this);
    }

    /**
     * With an organization present, the data layout is shown and the tabs are refreshed; otherwise
     * only the empty-organization layout is shown. Nothing happens when there is no listener.
     */
    public void updateFragment() {
        if (null != viewListener) {
            if (OrgPool.getInstance().isHasOrg()) {
                viewListener.showDataLayout();
                viewListener.updateTab();
            } else {
                viewListener.showEmptyOrgLayout();
            }
        }
    }

    public void onDestroy() {
        EventDelegate.unregister(this);
    }

    /**
     * Calls the view's updateFragment, not this presenter's, so the view decides how to reload.
     * Events for other organizations are ignored. The other three handlers follow the same
     * pattern.
     */
    public void onEvent(EventContactUpdate event) {
        long orgID = event.orgID;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            if (null != viewListener) {
                viewListener.updateFragment();
            }
        }
    }

    public void onEvent(EventGroupUpdate event) {
        long orgID = event.orgID;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            if (null != viewListener) {
                viewListener.updateFragment();
            }
        }
    }

    public void onEvent(EventDepartmentUpdate event) {
        long orgID = event.orgID;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            if (null != viewListener) {
                viewListener.updateFragment();
            }
        }
    }

    public void onEvent(EventOrgMemberUpdate event) {
        long orgID = event.orgID;
        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
            if (null != viewListener) {
                viewListener.updateFragment();
            }
        }
    }
}
