/*
 * Applies a pushed conversation update to the in-memory ConversationPool and then notifies the UI
 * or marks the org. The constructor only keeps the base-parsed payload; all work happens in a job
 * on MsgProcessThreadPool. The job builds a Conversation from "conversation" and replaces the
 * pooled one with the same key. When it replaces an entry, it keeps the larger lastOldMessageId
 * and, for the current org, invalidates the unread count if that id moved forward. Finally it
 * posts EventConversationUpdate for the current org, or flags and saves the owning Organization
 * for any other org.
 */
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

public class ConversationUpdateMessage extends Message {

  /**
   * Set in updatePayLoad and read later by the background job in process.
   */
  private transient JSONObject payloadJson = null;

  public ConversationUpdateMessage(JSONObject jsonPayLoad) {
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
          // getJSONObject throws JSONException when "conversation" is missing or not an object;
          // the catch below logs it and the job ends with nothing changed.
          JSONObject jsonConversation = payloadJson.getJSONObject("conversation");
          if (jsonConversation != null) {
            Conversation newConversation = Conversation.getConversationFromJson(jsonConversation, getScopeOrgId());
            if (newConversation != null) {

              Conversation oldConversation = ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), newConversation.getKey());
              // A conversation not already in the pool is not added here; only the event or org
              // flag below follows.
              if (oldConversation != null) {
                // 保留较大的 lastOldMessageId
                long newLastMsgID = newConversation.getLastOldMessageId();
                long oldLastMsgID = oldConversation.getLastOldMessageId();
                // Example: new 100, old 120 makes the new conversation carry 120. New 130, old 120
                // keeps 130.
                if (newLastMsgID < oldLastMsgID) {
                  long lastMessageId = oldConversation.getLastOldMessageId();
                  newConversation.setLastOldMessageId(lastMessageId);
                }
                // Replaces the pooled entry only after lastOldMessageId has been reconciled, so
                // the pool never moves back to a smaller id.
                ConversationPool.getInstance().addConversation(getScopeOrgId(), newConversation);
                // 有新消息时使未读数失效
                if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID() && newLastMsgID > oldLastMsgID) {
                  // This single-argument lookup runs only after the scope org was checked to be
                  // the current org.
                  Conversation conversation = ConversationPool.getInstance().getConversationByKey(newConversation.getKey());
                  conversation.invalidUnreadCount();
                }
              }
              // Runs whether or not an older conversation was found, as long as the payload
              // produced a Conversation.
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
