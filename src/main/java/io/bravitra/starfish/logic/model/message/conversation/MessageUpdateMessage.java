package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventMessageRevoke;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Revokes the conversation message whose id equals this message's getId().
 */
public class MessageUpdateMessage extends Message {
    private final String TAG = MessageUpdateMessage.class.getSimpleName();

    private transient JSONObject payloadJson = null;

    public MessageUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(final Context context) {
        Job job = new Job() {
            @Override
            protected void run() {
                // Only the presence of a non-null "is_deleted" is checked; its value is never
                // read.
                if (null == payloadJson || payloadJson.isNull("is_deleted")) {
                    return;
                }
                ConversationMessage message = ConversationMessagePool.getInstance().getConversationMessageById(getScopeOrgId(), getId());
                if (null != message) {
                    message.setIsRevoked(true);
                    message.saveToDBNow(getScopeOrgId());
                }

                // For other orgs only the stored revoke flag changes; the in-memory conversation
                // and the event are skipped.
                if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID() && null != message) {
                    // 标记会话最后一条消息为已撤回并更新未读数
                    Conversation conversation = ConversationPool.getInstance().getConversationByKey(message.getPeerKey());
                    if (null != conversation&& conversation.getLastMessage() != null && conversation.getLastMessage().getId() == getId()) {
                        conversation.getLastMessage().setIsRevoked(true);
                    }
                    // The unread count is lowered only when the revoked id is above the
                    // conversation's last old message id.
                    if (conversation != null && getId() > conversation.getLastOldMessageId()) {
                        conversation.subUnreadCount();
                    }

                    EventMessageRevoke eventVO = new EventMessageRevoke(getScopeOrgId(), message.getPeerKey(), getId(), 0);
                    EventDelegate.sendEventMsg(eventVO);
                }

            }
        };
        MsgProcessThreadPool.submit(job);
    }

}
