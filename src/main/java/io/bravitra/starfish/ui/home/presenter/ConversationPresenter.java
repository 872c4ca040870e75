/*
 * Supplies the conversation list screen from ConversationPool and switches between the list view
 * and an empty view. It registers on the EventDelegate bus when built, and onDestroy must be
 * called to unregister. Most events are ignored while JMaxwellService reports
 * MAXWELL_STATE_SYNC_START; loading and login events always refresh. updateFragment checks for an
 * organization and a non-zero conversation count, then delegates to updateConversation.
 * updateConversation builds a filtered copy of the list in a Job and hands it to the view.
 */
package io.bravitra.starfish.ui.home.presenter;

import io.bravitra.maxwell.service.JMaxwellService;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.eventbus.common.EventLoginSuccess;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.maxwell.EventMaxwellOnLoading;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUnreadCountUpdate;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.eventbus.message.EventMessagePush;
import io.bravitra.starfish.logic.eventbus.message.EventMessageRevoke;
import io.bravitra.starfish.logic.eventbus.user.EventContactInfoChange;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

public class ConversationPresenter {

    public interface IViewListener {

        public void updateConversation(ArrayList<Conversation> chatClientList);

        public void showConversationEmptyLayout();

        public void conversationUnreadCountUpdate();

        public void showNoMoreConversation();

        public void loadingConversationComplete();
    }

    private IViewListener viewListener;

    public ConversationPresenter(IViewListener listener) {
        viewListener = listener;
        EventDelegate.register(this);
    }

    public void onDestroy(){
        EventDelegate.unregister(this);
    }

    /**
     * Always reports that there are no more conversations, then ends the loading state. The pool
     * is never queried.
     */
    public void getMoreConversation() {
        if (null != viewListener) {
            //模拟获取更多
            viewListener.showNoMoreConversation();
            viewListener.loadingConversationComplete();
        }
    }

    public void updateFragment() {
        if (null != viewListener) {
            // Both a flag saying an organization exists and a non-null current organization are
            // required. Either one missing shows the empty layout.
            if(OrgPool.getInstance().isHasOrg() && null != OrgPool.getInstance().getCurrentOrganization()) {
                long conversationNum = ConversationPool.getInstance().getConversationListNum();
                if (0 == conversationNum) {
                    viewListener.showConversationEmptyLayout();
                } else {
                    updateConversation();
                }
            } else {
                viewListener.showConversationEmptyLayout();
            }
        }
    }

    /**
     * Can be called directly and skips the organization checks in updateFragment. An empty result
     * still falls back to the empty layout in onPostRun.
     */
    public void updateConversation() {
        Job job = new Job() {
            // Filled by run and read by onPostRun. It stays null only if run never assigned it, in
            // which case onPostRun does nothing.
            ArrayList<Conversation> conversationList;

            @Override
            protected void run() {
                conversationList = new ArrayList<>();
                for (Conversation conversation : ConversationPool.getInstance().getConversationList()) {
                    if (conversation != null) {
                        // Conversations without a last message or a peer contact are left out and
                        // only logged, so the view never receives entries missing either one.
                        if(conversation.getLastMessage() != null &&  conversation.getPeerContact() != null) {
                            conversationList.add(conversation);
                        } else {
                            Logger.v("tracer"    ,"orgID:" + OrgPool.getInstance().getCurrentOrgID() + ", conversation key:" + conversation.getKey() + ", last message maybe null:" + conversation.getLastMessage() + ", contact maybe null:" + conversation.getPeerContact());
                        }
                    }
                }
            }

            @Override
            protected void onPostRun() {
                if (null != conversationList) {
                    // The key logging is wrapped so that an error while building the log string
                    // cannot stop the view update that follows.
                    try {
                        String peerKeys = "";
                        for (Conversation conversation : conversationList) {
                            peerKeys += conversation.getKey() + ",";
                        }
                        Logger.v("tracer"    ,"conversationFragment updateConversation size:" + conversationList.size() + ", peerKeys:" + peerKeys);
                    }catch (Exception e){
                        Logger.logException(e);
                    }
                    if (null != viewListener) {
                        // The fallback is taken when every conversation was filtered out, even
                        // though the pool count checked in updateFragment was not zero.
                        if (CommonUtil.isValid(conversationList)) {
                            viewListener.updateConversation(conversationList);
                        } else {
                            viewListener.showConversationEmptyLayout();
                        }
                    }
                }
            }
        };
        UIThreadPool.submit(job);
    }

    public void onEvent(EventConversationUnreadCountUpdate event) {
        // Unread counts are not pushed to the view while a sync is in its start state. The next
        // event after the sync is relied on to update them.
        if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
            if (null != viewListener) {
                viewListener.conversationUnreadCountUpdate();
            }
        }
    }

    public void onEvent(EventConversationUpdate event) {
        if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
            long orgID = OrgPool.getInstance().getCurrentOrgID();
            if (event.orgID == orgID) {
                updateFragment();
            }
        }
    }

    public void onEvent(EventMessagePush event) {
        if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
            long orgID = OrgPool.getInstance().getCurrentOrgID();
            if (event.orgID == orgID) {
                updateFragment();
            }
        }
    }

    /**
     * Refreshes without the sync-state or organization checks that the other update handlers
     * apply.
     */
    public void onEvent(EventMaxwellOnLoading event){
        updateFragment();
    }

    public void onEvent(EventMessageRevoke event) {
        if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
            long orgID = OrgPool.getInstance().getCurrentOrgID();
            if (event.orgID == orgID) {
                updateFragment();
            }
        }
    }

    /**
     * Rebuilds the list once if any changed contact key matches a conversation key. The break
     * prevents several identical jobs from being queued.
     */
    public void onEvent(EventContactInfoChange event) {
        if (JMaxwellService.getMaxwellState() != JMaxwellService.MAXWELL_STATE_SYNC_START) {
            ArrayList<Conversation> conversationList = ConversationPool.getInstance().getConversationList();
            if (CommonUtil.isValid(conversationList) && CommonUtil.isValid(event.contactKeys)) {
                for (Conversation conversation : ConversationPool.getInstance().getConversationList()) {
                    if(event.contactKeys.contains(conversation.getKey())){
                        updateConversation();
                        break;
                    }
                }
            }
        }
    }

    public void onEvent(EventLoginSuccess event) {
        updateFragment();
    }
}
