/*
 * Parses a payload about members leaving or being removed from a discussion group, and applies the
 * change to the in-memory pools off the calling thread. The constructor runs updatePayLoad, which
 * puts the operator and the group into the member and group pools and resolves each listed user id
 * against MemberPool. process then relies on that state: it removes each resolved member from the
 * group, marks the group as left when the owner is among them, and re-adds the group to GroupPool.
 * When the message belongs to the current org, it then sends a group-update event after a
 * one-second delay.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.TimerUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberLeftMessage extends ConversationMessage {
    private static final String JSON_KEY_TIP_OPERATOR = "operator";
    private static final String JSON_KEY_TIP_GROUP = "group";
    /**
     * Entries are MemberPool lookups, so an id that is not pooled yields a null entry; process
     * skips nulls and getContentForConversation returns an empty string if the first entry is
     * null.
     */
    private ArrayList<Member> deleteMembers = null;
    /**
     * Set from the raw user ids, so it turns true even when the owner's pool lookup returned null;
     * updatePayLoad only ever sets it to true, never back to false.
     */
    private boolean isContainSelf = false;


    public GroupMemberLeftMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }


    /**
     * Replaces the whole list with this single member and leaves isContainSelf untouched.
     */
    public void setDeleteMember(Member deleteMember) {
        deleteMembers = new ArrayList<>();
        deleteMembers.add(deleteMember);
    }


    @Override
    public String getContentForConversation() {
        String str = "";
        // Only the first removed member drives the text, even when several users were removed.
        if (CommonUtil.isValid(deleteMembers)) {
            Member member = deleteMembers.get(0);
            if (member == null) {
                return str;
            }
            // A removed member equal to the source (operator) means a voluntary exit; otherwise
            // they were removed by someone else. For example, operator 5 removing user 5 gives the
            // "left" text, and operator 5 removing user 9 gives the "removed" text, in first
            // person when that member is the owner.
            if (member.getId() == getSrcId()) {
                str = Owner.getInstance().getId() == member.getId() ? "您已退出该群组" :
                        String.format("%s已退出该群组", getSrcContact().getName());
            } else {
                str = Owner.getInstance().getId() == member.getId() ? "您已被请出该群组" :
                        String.format("%s已被请出该群组", member.getName());
            }
        }

        return str;
    }


    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        if (null != jsonPayLoad) {
            try {
                jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
                if (!jsonPayLoad.isNull(JSON_KEY_TIP_OPERATOR)) {
                    Member operatorMember = Member.getMemberFromJson(jsonPayLoad.getJSONObject(JSON_KEY_TIP_OPERATOR), getScopeOrgId());
                    // The operator is added to the pool before the lookup, so getMemberByID can
                    // resolve it and the pooled instance becomes the source contact.
                    MemberPool.getInstance().addMember(getScopeOrgId(), operatorMember);
                    setSrcContact(MemberPool.getInstance().getMemberByID(getScopeOrgId(), operatorMember.getId()));
                }

                if (!jsonPayLoad.isNull(JSON_KEY_TIP_GROUP)) {
                    JSONObject groupJson = jsonPayLoad.getJSONObject(JSON_KEY_TIP_GROUP);
                    DiscussionGroup newGroup = DiscussionGroup.getGroupFromJson(groupJson, getScopeOrgId());
                    newGroup.setAvatarUpdate(true);
                    // The parsed group is pooled and becomes the destination, which process later
                    // casts to DiscussionGroup.
                    GroupPool.getInstance().addGroup(getScopeOrgId(), newGroup);
                    setDestContact(newGroup);
                }

                // The list is rebuilt even when "users" is absent, so it is then empty rather than
                // holding an earlier message's members.
                deleteMembers = new ArrayList<>();
                if (!jsonPayLoad.isNull("users")) {
                    JSONArray usersJson = jsonPayLoad.getJSONArray("users");
                    for (int i = 0; i < usersJson.length(); i++) {
                        long userID = usersJson.getLong(i);
                        deleteMembers.add(MemberPool.getInstance().getMemberByID(getScopeOrgId(), userID));
                        // For example, users [5, 9] with owner id 9 gives two lookups and sets
                        // isContainSelf.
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
                // 首先处理自己触发的会话
                if (isContainSelf && (ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), getDestId() + "_" + getDestType()) != null)) {
                    GroupMemberLeftMessage.super.process(context);
                }

                Contact destContact = getDestContact();
                if (destContact != null) {
                    if (CommonUtil.isValid(deleteMembers)) {
                        for (Member deleteMember : deleteMembers) {
                            if (deleteMember == null) {
                                continue;
                            }
                            GroupPool.getInstance().deleteMember(getScopeOrgId(), destContact.getId(), deleteMember.getId());
                            if (deleteMember.getId() == Owner.getInstance().getId()) {
                                ((DiscussionGroup) destContact).setIsLeft(true);
                                ((DiscussionGroup) destContact).saveToDB(getScopeOrgId());

                                // Once the owner has left, every member of the group is dropped
                                // from the pool, not just the listed ones.
                                GroupPool.getInstance().deleteGroupAllMembers(getScopeOrgId(), destContact.getId());
                            }
                        }
                    }
                    // The group is re-added after the member changes, whether or not anyone was
                    // removed.
                    GroupPool.getInstance().addGroup(getScopeOrgId(), (DiscussionGroup) destContact);
                }

                // Messages for other orgs update the pools silently; only the current org's UI
                // gets the event, delayed by 1000 ms through TimerUtil.
                if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                    TimerUtil.addTask(new TimerTask() {
                        @Override
                        public void run() {
                            EventDelegate.sendEventMsg(new EventGroupUpdate(getScopeOrgId()));
                        }
                    }, 1000L);
                }

            }
        };

        MsgProcessThreadPool.submit(job);
    }
}
