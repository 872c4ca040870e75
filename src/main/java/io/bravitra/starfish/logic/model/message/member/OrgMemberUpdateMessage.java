/*
 * Turns a pushed org-member update into one Member and, when processed, merges it into the member
 * pool and database on the message thread pool. The constructor runs updatePayLoad, which sets
 * userOrgID from "org_id" or falls back to the scope org, builds the Member against that org, and
 * records whether the payload carried a position that parsed as invalid. process then works by
 * scope org: it adds the member, merges it into the pooled copy or hands it to updateMember, and
 * posts a contact-change event when the scope org is the current one.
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

import org.json.JSONException;
import org.json.JSONObject;

public class OrgMemberUpdateMessage extends Message {

    private long userOrgID;//用户所在的Org的ID

    private Member member;//成员数据

    /**
     * Set only while parsing a "member" object: true when the payload has a non-null "position"
     * key but the parsed member's position fails CommonUtil.isValid, so process writes an explicit
     * empty position after the merge; an absent or null key leaves it false.
     */
    private boolean isPositionEmpty = false;

    public OrgMemberUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    public long getUserOrgID() {
        return userOrgID;
    }

    public void setUserOrgID(long userOrgID) {
        this.userOrgID = userOrgID;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        try {
            if (jsonPayLoad != null) {
                // The payload returned by the base class is what every following read uses.
                jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
                if (!jsonPayLoad.isNull("org_id")) {
                    this.setUserOrgID(jsonPayLoad.getLong("org_id"));
                } else {
                    // Without "org_id" the member is tied to the message's own scope org.
                    this.setUserOrgID(this.getScopeOrgId());
                }

                if (!jsonPayLoad.isNull("member")) {
                    JSONObject memberJson = jsonPayLoad.getJSONObject("member");
                    Member mem = Member.getMemberFromJson(memberJson, this.getUserOrgID());
                    this.setMember(mem);

                    // The key must be present and the parsed value invalid; a payload that simply
                    // leaves out "position" does not count as a clear.
                    if (!memberJson.isNull("position")
                            && !CommonUtil.isValid(this.getMember().getPosition())) {
                        this.isPositionEmpty = true;
                    } else {
                        this.isPositionEmpty = false;
                    }
                }

            }
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            // JSON errors are logged and swallowed, so parsing stops at the failing field and
            // fields set before it keep their values.
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {

        // The work runs as a Job on MsgProcessThreadPool, so process returns before the pool or
        // database is touched.
        Job job = new Job() {
            @Override
            protected void run() {
                // 更新Org的成员数据
                MemberPool.getInstance().addMember(OrgMemberUpdateMessage.this.getScopeOrgId(), OrgMemberUpdateMessage.this.member);

                // 更新Member表中的相关属性
                Member lMember = MemberPool.getInstance().getMemberByID(OrgMemberUpdateMessage.this.getScopeOrgId(), OrgMemberUpdateMessage.this.member.getId());
                // The pooled copy is looked up again after addMember; when one exists it takes the
                // merged values, the position clear if flagged, and is saved, otherwise
                // updateMember receives the parsed member as is.
                if (lMember != null) {
                    lMember.updateFromMember(OrgMemberUpdateMessage.this.member);
                    if (OrgMemberUpdateMessage.this.isPositionEmpty) {
                        lMember.setPosition("");
                    }
                    lMember.saveToDB();
                } else {
                    MemberPool.getInstance().updateMember(OrgMemberUpdateMessage.this.getScopeOrgId(), OrgMemberUpdateMessage.this.member);
                }

                // 如果当前org与传入的org是同一个则：通知数据刷新
                if (OrgMemberUpdateMessage.this.getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                    // The event carries the member's contact key, and is sent only for the org
                    // currently shown.
                    EventDelegate.sendEventMsg(new EventContactInfoChange(OrgMemberUpdateMessage.this.member.getContactKey()));
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}
