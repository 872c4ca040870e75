/*
 * Handles a push saying one user joined an organization. The constructor keeps the parsed body.
 * process runs on the message thread pool and, in order, stores the organization, adds the user as
 * a member of it and to the global user pool, switches the current organization when the joiner is
 * the owner and none is selected, and then posts an organization-member update event. If any step
 * before the event throws, the event is not sent.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员加入企业
 * 
 */
public class OrgMemberJoinMessage extends Message
{
    private final String TAG = OrgMemberJoinMessage.class.getSimpleName();

    //为避免序列化问题。
    private transient JSONObject payloadJson = null;

    public OrgMemberJoinMessage(JSONObject jsonPayLoad)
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
                    // When the organization cannot be built, this is only logged; no user is
                    // stored and no event is sent.
                    Organization newOrganization = Organization.getOrganizationFromJson(jsonOrg);
                    if (null == newOrganization)
                    {
                        Logger.e(TAG, "null == newOrganization");
                    }
                    else
                    {
                        // The organization is stored before the user is read, so if the "user" key
                        // is missing or malformed, the organization stays added, the JSONException
                        // is logged below, and no event is sent.
                        OrgPool.getInstance().addOrganization(newOrganization);
                        //保存用户
                        JSONObject jsonUser = payloadJson.getJSONObject("user");
                        if (jsonUser != null)
                        {
                            // The member is built for this organization and marked not disbanded,
                            // so a user who had been marked disbanded shows as active again.
                            Member member = Member.getMemberFromJson(jsonUser, newOrganization.getId());
                            member.setIsDisbanded(false);

                            //成员池中添加成员
                            MemberPool.getInstance().addMember(newOrganization.getId(), member);
                            // The same user JSON is parsed twice: once as an organization-scoped
                            // Member and once as a global User.
                            User user = User.getUserFromJson(jsonUser);

                            //添加用户到账号池
                            UserPool.getInstance().addUser(user);

                            //加入企业后，如果当前企业为空，自动切换当前企业
                            if (member.getId() == Owner.getInstance().getId() && OrgPool.getInstance().getCurrentOrgID() <= 0)
                            {
                                // Runs only when the joiner is the owner and the current id is 0
                                // or less. For example, a current id of -1 becomes the new
                                // organization's id. An existing positive selection is never
                                // replaced.
                                OrgPool.getInstance().setCurrentOrgID(newOrganization.getId());
                            }
                        }

                        // Sent only after both the organization and the user were read without
                        // error.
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
