package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a pushed conversation update, like ConversationUpdateMessage, but only when the
 * payload's "conversation" object has a non-null peer_id, which is copied onto the new
 * Conversation. The constructor keeps the base-parsed payload; process does everything in a job on
 * MsgProcessThreadPool. If the pool already holds a conversation with the same key, it is replaced
 * by the new one, which keeps the larger lastOldMessageId, and the unread count is invalidated
 * when the id advanced in the current org. The job then posts EventConversationUpdate for the
 * current org, or marks and saves the owning Organization otherwise.
 */
public class ConversationUpdateMessageV2 extends Message {

  /**
   * Set in updatePayLoad and read later by the background job in process.
   */
  private transient JSONObject payloadJson = null;

  public ConversationUpdateMessageV2(JSONObject jsonPayLoad) {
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
        try {
          // A missing or non-object "conversation" throws JSONException, which the catch logs and
          // the job ends.
          JSONObject jsonConversation = payloadJson.getJSONObject("conversation");
          if (jsonConversation != null) {
            Conversation newConversation = Conversation.getConversationFromJson(jsonConversation, getScopeOrgId());
            // A null or absent peer_id skips the whole update, including the event and the org
            // flag below.
            if (newConversation != null && !jsonConversation.isNull("peer_id")) {
              newConversation.setPeerId(jsonConversation.getLong("peer_id"));

              Conversation oldConversation = ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), newConversation.getKey());
              // With no pooled conversation for this key, nothing is added to the pool; only the
              // notification step below runs.
              if (oldConversation != null) {
                // 保留较大的 lastOldMessageId
                long newLastMsgID = newConversation.getLastOldMessageId();
                long oldLastMsgID = oldConversation.getLastOldMessageId();
                // Example: new 100, old 120 stores 120 on the new conversation; new 130, old 120
                // keeps 130.
                if (newLastMsgID < oldLastMsgID) {
                  long lastMessageId = oldConversation.getLastOldMessageId();
                  newConversation.setLastOldMessageId(lastMessageId);
                }
                ConversationPool.getInstance().addConversation(getScopeOrgId(), newConversation);
                // 有新消息时使未读数失效
                if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID() && newLastMsgID > oldLastMsgID) {
                  Conversation conversation = ConversationPool.getInstance().getConversationByKey(newConversation.getKey());
                  conversation.invalidUnreadCount();
                }
              }
              // Reached for every accepted payload, whether or not a pooled conversation was
              // replaced.
              if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                EventDelegate.sendEventMsg(new EventConversationUpdate(getScopeOrgId(), 1));
              } else {
                Organization curOrganization = OrgPool.getInstance().getOrgById(getScopeOrgId());
                if (curOrganization != null) {
                  curOrganization.setHasUnRead(true);
                  curOrganization.saveToDB();
                }
              }
            }
          }
        } catch (JSONException e) {
          Logger.logException(e);
        }
      }
    };
    MsgProcessThreadPool.submit(job);
  }
}
