/*
 * Batch form of the org-member update: parses a "members" array into Members and, when processed,
 * merges each into the member pool and database on the message thread pool. updatePayLoad resolves
 * userOrgID from "org_id" or the scope org, builds every Member against it, and collects in
 * positionEmptyUIDs the IDs whose payload had a position that parsed as invalid. process walks the
 * list in order, merging each member into its pooled copy or passing it to updateMember, blanking
 * flagged positions, and posting one contact-change event per member when the scope org is the
 * current org.
 */
package io.bravitra.starfish.logic.model.message.member;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventContactInfoChange;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgMemberUpdateMessageV2 extends Message {
    private long userOrgID;//用户所在的Org的ID

    private ArrayList<Member> members;//成员数据

    /**
     * Created lazily, so it stays null when no member qualifies; process checks for null before
     * using it.
     */
    private HashSet<Long> positionEmptyUIDs;


    public long getUserOrgID() {
        return userOrgID;
    }

    public void setUserOrgID(long userOrgID) {
        this.userOrgID = userOrgID;
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    /**
     * The list is also created lazily and stays null when no member is parsed, which process
     * guards against with CommonUtil.isValid.
     */
    public void addMember(Member members) {
        if (this.members == null)
            this.members = new ArrayList<>();
        this.members.add(members);
    }


    public OrgMemberUpdateMessageV2(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            if (jsonPayLoad != null) {
                // Every read below uses the payload returned by the base class.
                jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
                if (!jsonPayLoad.isNull("org_id")) {
                    this.setUserOrgID(jsonPayLoad.getLong("org_id"));
                } else {
                    // Without "org_id" the members are tied to the message's own scope org.
                    this.setUserOrgID(this.getScopeOrgId());
                }

                // members
                if (!jsonPayLoad.isNull("members")) {
                    JSONArray membersJsonArray = jsonPayLoad.getJSONArray("members");
                    // Each element becomes a Member tied to userOrgID; if an element fails to
                    // parse, the exception ends the loop at that point and the members added
                    // before it are kept.
                    for (int i = 0; i < membersJsonArray.length(); i++) {
                        JSONObject member_json = membersJsonArray.getJSONObject(i);
                        Member mem = Member.getMemberFromJson(member_json,this.getUserOrgID());
                        this.addMember(mem);

                        // Example: members [{id 5, position present but invalid}, {id 6, no
                        // position key}] give positionEmptyUIDs {5}, so only member 5 gets an
                        // explicit empty position in process.
                        if (!member_json.isNull("position")
                                && !CommonUtil.isValid(mem.getPosition())) {

                            if (positionEmptyUIDs == null) {
                                positionEmptyUIDs = new HashSet<>();
                            }
                            positionEmptyUIDs.add(mem.getId());
                        }
                    }
                }
            }
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {

        Job job = new Job() {
            @Override
            protected void run() {
                // Nothing runs when no members were parsed.
                if (CommonUtil.isValid(members)) {
                    // Unlike the single-member message, no addMember call comes first: each member
                    // is either merged into the existing pooled copy or given to updateMember.
                    for (Member member : members) {
                        // 更新Member表中的相关属性
                        Member lMember = MemberPool.getInstance()
                                .getMemberByID(getScopeOrgId(), member.getId());
                        if (lMember != null) {
                            lMember.updateFromMember(member);
                            // The flag is looked up by member ID, so two entries with the same ID
                            // share one flag.
                            if (positionEmptyUIDs != null && positionEmptyUIDs.contains(member.getId())) {
                                lMember.setPosition("");
                            }
                            lMember.saveToDB();
                        } else {
                            MemberPool.getInstance().updateMember(getScopeOrgId(), member);
                        }

                        Logger.v("devlog", "orgMemberUpdateMessageV2, memID:" + member.getId()
                                + ", position:" + member.getPosition());

                        // 如果当前org与传入的org是同一个则：通知数据刷新
                        if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                            EventDelegate.sendEventMsg(new EventContactInfoChange(member.getContactKey()));
                        }
                    }
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}
