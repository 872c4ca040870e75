/*
 * Handles a conversation tip message saying a department has been removed. updatePayLoad runs the
 * base parse, builds a Department from "department", puts it in DepartmentPool and makes it the
 * message's destination. process runs in a job on MsgProcessThreadPool. The job runs the base
 * ConversationMessage processing only when a conversation with that department already exists. It
 * then marks the pooled department disbanded, saves it, and, for the current org, refreshes the
 * department list after a one-second delay.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentDisBandedMessage extends ConversationMessage {

  public DepartmentDisBandedMessage(JSONObject jsonPayLoad) {
    updatePayLoad(jsonPayLoad);
  }

  @Override
  public String getContentForConversation() {
    // Fixed text shown as this message's conversation content, whatever the payload holds.
    return "该部门已删除";
  }

  @Override
  public Object updatePayLoad(JSONObject jsonPayLoad) {
    if (jsonPayLoad != null) {
      try {
        // Later steps use the object returned by the base parse, not the argument.
        jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
        // A missing "department" object or "id" throws, is logged, and leaves the destination
        // contact unset.
        JSONObject departJson = jsonPayLoad.getJSONObject("department");
        long departId = departJson.getLong("id");
        Department newDepart = new Department(departId);
        newDepart.setOrgId(getScopeOrgId());
        newDepart.updateFromJson(departJson);
        DepartmentPool.getInstance().addDepartment(getScopeOrgId(), newDepart);
        setDestContact(newDepart);
      } catch (JSONException e) {
        Logger.logException(e);
      }
    }
    return jsonPayLoad;
  }

  private void processDepartmentDisbanded() {
    // Reads the pooled department, so a lookup miss skips the flag, the save and the refresh.
    final Department curDepartment = DepartmentPool.getInstance().getDepartmentById(getScopeOrgId(), getDestId());
    if (curDepartment != null) {
      curDepartment.setIsDisbanded(true);
      curDepartment.saveToDB(getScopeOrgId());
    if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
        // 延迟一秒后刷新部门列表
        TimerUtil.addTask(new TimerTask() {
          @Override
          public void run() {
            DepartmentPool.getInstance().invalidSubItemCache(curDepartment.getParentId());
            EventDelegate.sendEventMsg(new EventDepartmentUpdate(getScopeOrgId()));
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
        // The conversation key is the destination id, "_" and the destination type, so the message
        // is not added to the conversation unless one already exists.
        if (ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), getDestId() + "_" + getDestType()) != null) {
          DepartmentDisBandedMessage.super.process(context);
        }
        // Runs even when the conversation step was skipped.
        processDepartmentDisbanded();
      }
    };
    MsgProcessThreadPool.submit(job);
  }
}
