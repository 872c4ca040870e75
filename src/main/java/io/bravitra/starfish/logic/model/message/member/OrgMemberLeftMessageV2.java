/*
 * Handles a push saying several users left one organization, listed in a "users" array. process
 * runs on the message thread pool and applies the same four cases as the single-user handler to
 * each entry in turn. Because the owner's own entry can change the current organization partway
 * through the loop, each entry is compared against the current id as it stands at that moment. For
 * example, if the current organization is 5 and the users leaving 5 are the owner followed by
 * another user, the first entry switches the current id away from 5, so the second entry takes the
 * non-current branch and sends no events.
 */
package io.bravitra.starfish.logic.model.message.member;

import android.content.Context;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.JSONUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventDepartmentUpdate;
import io.bravitra.starfish.logic.eventbus.org.EventOrgMemberUpdate;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 多个成员退出企业，以组的形式推送过来
* */

public class OrgMemberLeftMessageV2 extends Message {


    private final String TAG = OrgMemberLeftMessageV2.class.getSimpleName();

    //为避免序列化问题。
    private transient JSONObject payloadJson = null;

    public OrgMemberLeftMessageV2(JSONObject jsonPayLoad)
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
                    //退出的企业ID
                    long leftOrgId = JSONUtil.getLong(payloadJson.getJSONObject("org"), "id");
                    //退出的用户
                    JSONArray jsonUsers = payloadJson.getJSONArray("users");
                    // An empty array changes nothing and sends no event. If an entry fails to
                    // parse, the entries before it stay applied, the later ones are skipped, and
                    // the JSONException is only logged.
                    if (jsonUsers != null) {
                        for (int i = 0; i < jsonUsers.length(); i++) {
                            JSONObject jsonUser = jsonUsers.getJSONObject(i);
                            User user = User.getUserFromJson(jsonUser);
                            //常见分支情况
                            //1. 当前企业，<1>自己退出当前企业；<2>被踢出当前企业。
                            //2. 非当前企业，<1>自己退出该企业；<2>被踢出该企业。
                            //******************************************************************************
                            //1. 当前企业
                            //<1>自己退出当前企业
                            if (leftOrgId == OrgPool.getInstance().getCurrentOrgID()) {
                                // A null user skips only this entry; the loop goes on with the
                                // next one.
                                if (null != user) {
                                    if (user.getId() == Owner.getInstance().getId()) {
                                        DaoSession daoSession = DatabaseManager.getUserOrgSession();
                                        // Clears the entities cached in this DAO session, so rows
                                        // of the organization being left are not served from the
                                        // cache.
                                        daoSession.clear();
                                        // Must run before setCurrentOrgID below, because it reads
                                        // the current id, which still equals leftOrgId at this
                                        // point.
                                        InitialLogic.unSetOrgInitial(Owner.getInstance().getId(), OrgPool.getInstance().getCurrentOrgID());
                                        //退出企业
                                        ArrayList<Organization> orgList = OrgPool.getInstance().getOrgList();
                                        // Stays -1 when the list is invalid or holds only the
                                        // organization being left. For example, with organizations
                                        // 5 and 9 and leftOrgId 5, it becomes 9.
                                        long nextOrgId = -1;
                                        if (CommonUtil.isValid(orgList)) {
                                            for (Organization org : orgList) {
                                                if (org.getId() != leftOrgId) {
                                                    nextOrgId = org.getId();
                                                    break;
                                                }
                                            }
                                        }
                                        // Both branches leave the current id equal to nextOrgId,
                                        // where -1 means no organization is selected.
                                        if (nextOrgId != -1) {
                                            OrgPool.getInstance().setCurrentOrgID(nextOrgId);    //默认设置第一个其他公司为当前企业
                                        } else {
                                            OrgPool.getInstance().setCurrentOrgID(-1);    //表示没有加入企业
                                        }
                                        // Removed only after the next organization has been
                                        // chosen, so the list scanned above could still contain
                                        // it.
                                        OrgPool.getInstance().removeOrganization(leftOrgId);
                                        // The sign-out follows the local reset, and the global
                                        // initial flag is unset after it.
                                        StarfishSDKApplication.getInstance().onSignOut(ErrorConfig.ErrorMessage.EC_CLIENT_KICK_OUT_ORG.getErrorCode());
                                        InitialLogic.unSetGlobalInitial(Owner.getInstance().getId());
                                    } else {
                                        //<2>被踢出当前企业。
                                        Member curMember = MemberPool.getInstance().getMemberByID(user.getId());
                                        // The member is looked up by user id alone here, whereas
                                        // the non-current branch also passes the organization id.
                                        if (curMember != null) {
                                            // The record is kept and marked disbanded rather than
                                            // deleted, and the change is written to the database.
                                            curMember.setIsDisbanded(true);
                                            curMember.saveToDB();
                                        }
                                        // Department and group removal here use the message's
                                        // scope organization id, while the non-current branch uses
                                        // leftOrgId.
                                        DepartmentPool.getInstance().deleteMember(getScopeOrgId(), user.getId());
                                        GroupPool.getInstance().deleteMember(getScopeOrgId(), user.getId());
                                    }

                                    // These two events are sent once per entry that takes this
                                    // branch with a parsed user. For example, three users removed
                                    // from the current organization produce six events.
                                    EventDelegate.sendEventMsg(new EventDepartmentUpdate(getScopeOrgId()));
                                    EventDelegate.sendEventMsg(new EventOrgMemberUpdate(leftOrgId));
                                }
                            }
                            //****************************************************************************
                            //2. 非当前企业
                            else {
                                if (null != user) {
                                    //2.1. <1>自己退出该企业；
                                    if (user.getId() == Owner.getInstance().getId()) {
                                        // Removed first here, because the current selection does
                                        // not depend on this organization.
                                        OrgPool.getInstance().removeOrganization(leftOrgId);
                                        DaoSession daoSession = DatabaseManager.getUserOrgSession(leftOrgId);
                                        // A null session for that organization just skips the
                                        // cache clear.
                                        if (daoSession != null) {
                                            daoSession.clear();
                                        }
                                        InitialLogic.unSetOrgInitial(Owner.getInstance().getId(), leftOrgId);
                                        // The global initial flag is unset without signing out,
                                        // and no event is sent in this branch.
                                        InitialLogic.unSetGlobalInitial(Owner.getInstance().getId());
                                        //2.2. <2>被踢出该企业。
                                    } else {
                                        // The member lookup and save use the scope organization
                                        // id, while the department and group removal below use
                                        // leftOrgId.
                                        Member curMember = MemberPool.getInstance().getMemberByID(getScopeOrgId(), user.getId());
                                        if (curMember != null) {
                                            curMember.setIsDisbanded(true);
                                            curMember.saveToDB(getScopeOrgId());
                                        }
                                        DepartmentPool.getInstance().deleteMember(leftOrgId, user.getId());
                                        GroupPool.getInstance().deleteMember(leftOrgId, user.getId());
                                    }
                                }
                            }
                        }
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
