/*
 * Handles a tip message saying a discussion group was disbanded. updatePayLoad runs the base
 * parse, builds a DiscussionGroup from "group", adds it to GroupPool and makes it the message's
 * destination. process runs in a job on MsgProcessThreadPool. The job runs the base
 * ConversationMessage processing only when a conversation for that group already exists. It then
 * marks the pooled group disbanded, saves it and clears its members from the pool. For the current
 * org it also posts a group-list refresh one second later.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDisbandedMessage extends ConversationMessage {

  public GroupDisbandedMessage(JSONObject jsonPayLoad) {
    updatePayLoad(jsonPayLoad);
  }

  @Override
  public String getContentForConversation() {
    // Fixed text used as this message's conversation content.
    return "该群组已解散";
  }

  @Override
  public Object updatePayLoad(JSONObject jsonPayLoad) {
    if (jsonPayLoad != null) {
      try {
        // Later parsing uses the object returned by the base parse rather than the argument.
        jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
        // A missing "group" object or "id" throws, is logged, and leaves the destination unset.
        JSONObject groupJson = jsonPayLoad.getJSONObject("group");
        long groupId = groupJson.getLong("id");
        DiscussionGroup newGroup = new DiscussionGroup(groupId);
        newGroup.setOrgId(getScopeOrgId());
        newGroup.updateFromJson(groupJson);
        GroupPool.getInstance().addGroup(getScopeOrgId(), newGroup);
        setDestContact(newGroup);
      } catch (JSONException e) {
        Logger.logException(e);
      }
    }
    return jsonPayLoad;
  }

  private void processGroupDisbanded() {
    // A pool miss skips the flag, the save, the member cleanup and the refresh.
    DiscussionGroup curGroup = GroupPool.getInstance().getGroupById(getScopeOrgId(), getDestId());
    if (curGroup != null) {
      curGroup.setIsDisbanded(true);
      curGroup.saveToDB(getScopeOrgId());
      // Runs after the disbanded flag is saved, so the stored group is marked before its pooled
      // members are dropped.
      GroupPool.getInstance().deleteGroupAllMembers(getScopeOrgId(), curGroup.getId());
      // Only the current org schedules a refresh; other orgs just keep the stored flag.
      if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()
          && getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
          // 延迟一秒后刷新群组列表
          TimerUtil.addTask(new TimerTask() {
            @Override
            public void run() {
              // Uses the org that is current when the timer fires.
              EventDelegate.sendEventMsg(new EventGroupUpdate(OrgPool.getInstance().getCurrentOrgID()));
            }
          }, 1000);
      }
    }
  }

  @Override
  public void process(final Context context) {
    Job job = new Job() {
      @Override
      protected void run() {
        // The key is the destination id, "_" and the destination type; without an existing
        // conversation, the message is not added to it.
        if (ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), getDestId() + "_" + getDestType()) != null) {
          GroupDisbandedMessage.super.process(context);
        }
        // Runs whether or not the conversation step happened.
        processGroupDisbanded();
      }
    };
    MsgProcessThreadPool.submit(job);
  }
}
