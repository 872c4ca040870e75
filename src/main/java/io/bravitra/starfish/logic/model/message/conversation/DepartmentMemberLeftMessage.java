/*
 * Handles a tip message saying members left or were removed from a department. updatePayLoad pools
 * the operator as the source contact and the department as the destination. It also resolves each
 * "users" id against MemberPool into deleteMembers and notes whether the owner is among them.
 * process, in a job on MsgProcessThreadPool, runs the base conversation processing only when the
 * owner was removed and the department's conversation exists. It then removes each member from the
 * department in DepartmentPool, marks the department as left when the owner is removed, and
 * refreshes the department list for the current org after one second.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentMemberLeftMessage extends ConversationMessage {

  private static final String JSON_KEY_TIP_OPERATOR = "operator";
  private static final String JSON_KEY_TIP_DEPARTMENT = "department";
  private static final String TAG = DepartmentMemberLeftMessage.class.getSimpleName();

  /**
   * Entries come from MemberPool lookups and can be null; both the content text and process check
   * for that.
   */
  private ArrayList<Member> deleteMembers = null;
  /**
   * Only ever set to true while parsing "users"; setDeleteMember leaves it unchanged.
   */
  private boolean isContainSelf = false;

  public DepartmentMemberLeftMessage(JSONObject jsonPayLoad) {
    updatePayLoad(jsonPayLoad);
  }

  /**
   * Replaces any parsed list with a single entry and does not update isContainSelf.
   */
  public void setDeleteMember(Member deleteMember) {
    deleteMembers = new ArrayList<>();
    deleteMembers.add(deleteMember);
  }

  @Override
  public String getContentForConversation() {
    String s = "";
    // Only the first removed member shapes the text. Operator 7 with users [7] reads as leaving
    // (the "我" form when 7 is the owner); operator 7 with users [9] names member 9 as removed.
    if (CommonUtil.isValid(deleteMembers)) {
      Member deleteMember = deleteMembers.get(0);
      if (deleteMember == null) {
        // A first entry that could not be resolved gives an empty string, even when later entries
        // exist.
        return s;
      }
      if (deleteMember.getId() == getSrcId()) {
        s = (Owner.getInstance().getId() == deleteMember.getId()) ? "我已退出该部门" :
                String.format("%s已退出该部门", getSrcContact().getName());
      } else {
        s = String.format("%s已被请出该部门", deleteMember.getName());
      }
    }
    return s;
  }

  @Override
  public Object updatePayLoad(JSONObject jsonPayLoad) {
    if (jsonPayLoad != null) {
      try {
        jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
        if (!jsonPayLoad.isNull(JSON_KEY_TIP_OPERATOR)) {
          Member operatorMember = Member.getMemberFromJson(
              jsonPayLoad.getJSONObject(JSON_KEY_TIP_OPERATOR), getScopeOrgId());
          // The source contact is read back from the pool, so it is the pooled instance, not the
          // freshly parsed one.
          MemberPool.getInstance().addMember(getScopeOrgId(), operatorMember);
          setSrcContact(MemberPool.getInstance().getMemberByID(getScopeOrgId(), operatorMember.getId()));
        }
        if (!jsonPayLoad.isNull(JSON_KEY_TIP_DEPARTMENT)) {
          JSONObject departJson = jsonPayLoad.getJSONObject(JSON_KEY_TIP_DEPARTMENT);
          long departmentId = departJson.getLong("id");
          Department newDepartment = new Department(departmentId);
          newDepartment.setOrgId(getScopeOrgId());
          newDepartment.updateFromJson(departJson);
          // Flags the parsed department's avatar as updated before it enters the pool.
          newDepartment.setAvatarUpdate(true);
          DepartmentPool.getInstance().addDepartment(getScopeOrgId(), newDepartment);
          setDestContact(DepartmentPool.getInstance().getDepartmentById(getScopeOrgId(), departmentId));
        }
        // Skipped when an earlier step throws, leaving deleteMembers null after construction, so
        // process then removes no one.
        deleteMembers = new ArrayList<>();
        if (!jsonPayLoad.isNull("users")) {
          JSONArray usersJson = jsonPayLoad.getJSONArray("users");
          for (int i = 0; i < usersJson.length(); i++) {
            long userID = usersJson.getLong(i);
            // Resolved after the operator is pooled, so an operator listed in "users" is found.
            deleteMembers.add(MemberPool.getInstance().getMemberByID(getScopeOrgId(), userID));
            if (userID == Owner.getInstance().getId()) {
              isContainSelf = true;
            }
          }
        }
      } catch (JSONException e) {
        Logger.logException(e);
      }
    }
    return jsonPayLoad;
  }

  @Override
  public void process(final Context context) {
    Job job = new Job() {
      @Override
      protected void run() {
        // 如果被移除的用户不包含自身则不生成会话
        if (isContainSelf && ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), getDestId() + "_" + getDestType()) != null) {
          DepartmentMemberLeftMessage.super.process(context);
        }
        // Null when updatePayLoad failed before the department was parsed, in which case no pool
        // change or refresh happens.
        final Department department = (Department) getDestContact();
        if (department != null) {
          if (CommonUtil.isValid(deleteMembers)) {
            for (Member deleteMember : deleteMembers) {
              if (deleteMember != null) {
                // Runs for every resolved member; unresolved entries are only logged.
                DepartmentPool.getInstance().deleteMember(getScopeOrgId(), department.getId(), deleteMember.getId());
                if (deleteMember.getId() == Owner.getInstance().getId()) {
                  // 自己退出时标记部门为已退出
                  department.setIsLeft(true);
                  department.saveToDB(getScopeOrgId());
                  // Re-adds the department so the pool holds the instance marked as left.
                  DepartmentPool.getInstance().addDepartment(getScopeOrgId(), department);
                }
              } else {
                Logger.e(TAG, String. format("deletemembers size:%d, deleteMember is null", deleteMembers.size()));
              }
            }
          }
          if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
            // 延迟一秒后刷新部门列表
            TimerUtil.addTask(new TimerTask() {
              @Override
              public void run() {
                // Clears this department's own child-item cache, unlike the disband case, which
                // clears the parent's.
                DepartmentPool.getInstance().invalidSubItemCache(department.getId());
                // Reads the current org when the timer fires, not when the job ran.
                EventDelegate.sendEventMsg(new EventDepartmentUpdate(OrgPool.getInstance().getCurrentOrgID()));
              }
            }, 1000);
          }
        }
      }
    };
    MsgProcessThreadPool.submit(job);
  }
}
