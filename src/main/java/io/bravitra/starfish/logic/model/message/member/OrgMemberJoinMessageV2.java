/*
 * Handles a push saying several users joined one organization, listed in a "users" array. process
 * runs on the message thread pool: it stores the organization, then adds each entry as a member of
 * that organization and as a global user, switching the current organization when an entry is the
 * owner and none is selected. A single organization-member update event follows the whole batch. A
 * JSON error stops the loop and suppresses the event.
 */
package io.bravitra.starfish.logic.model.message.member;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventOrgMemberUpdate;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员加入企业
 */

public class OrgMemberJoinMessageV2 extends Message {
    private final String TAG = OrgMemberJoinMessageV2.class.getSimpleName();

    //为避免序列化问题。
    private transient JSONObject payloadJson = null;

    public OrgMemberJoinMessageV2(JSONObject jsonPayLoad)
    {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad)
    {
        try
        {
            // If the base parse throws, the exception is only logged and payloadJson stays null.
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        }
        catch (JSONException | ArrayIndexOutOfBoundsException e)
        {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(Context context)
    {
        Job job = new Job() {
            @Override
            protected void run() {
                try
                {
                    //保存企业
                    JSONObject jsonOrg = payloadJson.getJSONObject("org");
                    Organization newOrganization = Organization.getOrganizationFromJson(jsonOrg);
                    // When the organization cannot be built, this is only logged; no users are
                    // stored and no event is sent.
                    if (null == newOrganization)
                    {
                        Logger.e(TAG, "null == newOrganization");
                    }
                    else
                    {
                        // The organization is stored before any user, so it stays added even if
                        // the "users" array or one of its entries is malformed.
                        OrgPool.getInstance().addOrganization(newOrganization);
                        //保存用户
                        JSONArray jsonUsers = payloadJson.getJSONArray("users");
                        if (jsonUsers != null) {
                            // An empty array stores only the organization and still sends the
                            // event. If an entry fails to parse, the entries before it stay
                            // stored, the later ones are skipped, and no event is sent. For
                            // example, with three users where the second is malformed, only the
                            // first is stored.
                            for (int i = 0; i < jsonUsers.length(); i++) {
                                JSONObject jsonUser = jsonUsers.getJSONObject(i);
                                // Each member is built for this organization and marked not
                                // disbanded, so a user who had been marked disbanded shows as
                                // active again.
                                Member member = Member.getMemberFromJson(jsonUser, newOrganization.getId());
                                member.setIsDisbanded(false);

                                //成员池中添加成员
                                MemberPool.getInstance().addMember(newOrganization.getId(), member);
                                // The same entry is parsed a second time as a global User for
                                // UserPool.
                                User user = User.getUserFromJson(jsonUser);

                                //添加用户到账号池
                                UserPool.getInstance().addUser(user);

                                //加入企业后，如果当前企业为空，自动切换当前企业
                                if (member.getId() == Owner.getInstance().getId() && OrgPool.getInstance().getCurrentOrgID() <= 0)
                                {
                                    // Runs for the first entry that is the owner while the current
                                    // id is 0 or less. After that the current id is positive, so
                                    // later entries leave it unchanged.
                                    OrgPool.getInstance().setCurrentOrgID(newOrganization.getId());
                                }
                            }
                        }
                        // One event is sent for the whole batch, not one per user.
                        EventDelegate.sendEventMsg(new EventOrgMemberUpdate(newOrganization.getId()));
                    }
                }
                catch (JSONException e)
                {
                    Logger.logException(e);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }
}
