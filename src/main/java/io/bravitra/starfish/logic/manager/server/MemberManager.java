/*
 * Sends organization-member, user and agent requests to the server through RESTClient and folds
 * the replies into the in-memory pools and the local database. Every public method is static and
 * asynchronous. Each one either builds a RequestBody with an inner AsyncCallback, or first runs a
 * Job on DataThreadPool that checks MemberPool or UserPool and goes to the network only for IDs
 * whose cached copy is missing or stale. Inner callbacks update local state first and then forward
 * onSuccess, onFailure and onFinish to the caller's callback, which may be null. When an org ID
 * fails CommonUtil.isValid, only onFinish is called, so callers should put their cleanup there.
 */
package io.bravitra.starfish.logic.manager.server;

import com.google.gson.Gson;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.user.EventUserOnlineStatus;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.TimeStampHelper;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the log tag it keeps no state of its own; the state it changes lives in the pools, the
 * saved model objects and any lists callers pass in.
 */
public class MemberManager {
    /**
     * Log tag used when the outgoing department list is logged in updateMemberDepartment.
     */
    private final static String TAG = MemberManager.class.getSimpleName();

    /**
     * Requests a WeChat invitation order for the organization and stores the resulting invitation
     * link on the cached Organization. No caller callback is taken and the handler overrides only
     * onSuccess, so callers see the result only by reading the organization again.
     */
    public static void inviteWXMember(final long orgID) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("org_id", orgID);
            jsonObject.put("limit", 0);
            jsonObject.put("type", "wechat");

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getOrgInvitationOrderNum(orgID);
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    try {
                        // The organization is looked up when the reply arrives, not when the
                        // request is sent, so it has to be in OrgPool at that time.
                        Organization organization = OrgPool.getInstance().getOrgById(orgID);
                        JSONObject tmpObject = new JSONObject(strJsonData);
                        // The reply's id field is the order number; together with the org ID it
                        // builds the invitation site URL.
                        long orderID = tmpObject.getLong("id");
                        organization.setWXInvitationUrl(NetConfig.getInviteWebsite(orderID, orgID));
                        // Saving persists the new URL beyond the in-memory pool.
                        organization.saveToDB();
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            };

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invites one user, sending user_id and org_id. The caller's callback goes straight to
     * RESTClient, so no local state changes on success.
     */
    public static void inviteMember(final long orgID, final Long userId, AsyncCallback asyncCallback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userId);
                jsonObject.put("org_id", orgID);

                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                String strUrl = NetConfig.getInviteMemberUrl();
                RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncCallback);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (asyncCallback != null) {
            asyncCallback.onFinish();
        }
    }

    /**
     * Same as the single-user overload, but the whole invitee array is sent unchanged under the to
     * key.
     */
    public static void inviteMember(final long orgID, final JSONArray jsonArray, AsyncCallback asyncCallback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("to", jsonArray);
                jsonObject.put("org_id", orgID);

                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                String strUrl = NetConfig.getInviteMemberUrl();
                RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncCallback);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (asyncCallback != null) {
            asyncCallback.onFinish();
        }
    }

    /**
     * Makes sure the listed members are cached before reporting success. memberIDs is a
     * comma-separated string, and a worker Job checks each ID in MemberPool. Only IDs with no
     * entry, or with isUpdate false, are fetched. For example, with "4,9,12" where only 9 is
     * cached and up to date, the server is asked for "4,12".
     */
    public static void getMemberListInfo(final long orgID, final String memberIDs, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    ArrayList<Long> ids = StringUtils.getLongArrayFromSplit(memberIDs, ",");
                    ArrayList<Long> targetIDs = new ArrayList<Long>();
                    // Starts true and is cleared by the first ID that needs a fetch. If the parsed
                    // list fails CommonUtil.isValid, no ID is checked and the callback succeeds at
                    // once.
                    boolean isFull = true;

                    if (CommonUtil.isValid(ids)) {
                        for (long id : ids) {
                            Member member = MemberPool.getInstance().getMemberByID(id);
                            if (null != member && member.isUpdate()) {
                                // cached member is up to date, no need to fetch
                            } else {
                                isFull = false;
                                targetIDs.add(id);
                            }
                        }
                    }

                    // When everything is cached, the callback gets success with an empty string
                    // and then onFinish, both called from the Job.
                    if (isFull) {
                        if (null != callback) {
                            callback.onSuccess("");
                            callback.onFinish();
                        }
                    } else {
                        // Only the missing or stale IDs are joined back into a comma list for the
                        // server call.
                        String targetIDStrings = StringUtils.join(targetIDs, ",");
                        MemberManager.getMemberListInfoFromServer(orgID, targetIDStrings, callback);
                    }
                }
            };

            job.setName("getMemberListInfo");
            DataThreadPool.submit(job);
        } else if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Fetches member details for the comma-separated IDs and stores each one in MemberPool. Unlike
     * getMemberListInfo, it skips the cache check and always sends the request when the org ID is
     * valid.
     */
    public static void getMemberListInfoFromServer(final long orgID, String memberIDs, final AsyncCallback asyncCallback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getGetOrgMembersInfoUrl(orgID, memberIDs);

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    try {
                        JSONObject jsonObject = new JSONObject(strJsonData);
                        // The reply is a JSON object with one entry per member. Only each entry's
                        // value is used, parsed with this org ID attached.
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next().toString();
                            Member member = Member.getMemberFromJson(jsonObject.getJSONObject(key), orgID);
                            MemberPool.getInstance().updateMember(member);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                    if (asyncCallback != null) {
                        // The caller gets an empty string, not the raw reply, so results have to
                        // be read from MemberPool.
                        asyncCallback.onSuccess("");
                    }
                }

                @Override
                public void onFailure(int errorcode) {
                    if (asyncCallback != null) {
                        asyncCallback.onFailure(errorcode);
                    }
                }

                @Override
                public void onFinish() {
                    if (asyncCallback != null) {
                        asyncCallback.onFinish();
                    }
                }
            };

            RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else if (asyncCallback != null) {
            asyncCallback.onFinish();
        }
    }

    /**
     * Makes sure each listed user is fully loaded in UserPool. Zero and negative IDs are dropped
     * first, so "0,5,-3,7" leaves 5 and 7. Users missing from the pool or with isFull false are
     * then fetched in one request. If none need fetching, the callback succeeds at once.
     */
    public static void fetchUserInfoList(final String idList, final AsyncCallback asyncCallback) {
        Job job = new Job() {
            @Override
            protected void run() {
                ArrayList<Long> oldIDs = StringUtils.getLongArrayFromSplit(idList, ",");
                ArrayList<Long> newIDs = new ArrayList<Long>();
                for (long id : oldIDs) {
                    if (id > 0) {
                        newIDs.add(id);
                    }
                }

                // The lists are reused: oldIDs now holds only positive IDs, and newIDs is emptied
                // to collect the IDs to fetch. If every ID was dropped, the loop below does
                // nothing and the call counts as fully cached.
                oldIDs.clear();
                oldIDs.addAll(newIDs);
                newIDs.clear();

                boolean isFull = true;
                for (long id : oldIDs) {
                    User user = UserPool.getInstance().getUserById(id);
                    if (user == null || !user.getIsFull()) {
                        isFull = false;
                        newIDs.add(id);
                    }
                }

                if (isFull) {
                    if (null != asyncCallback) {
                        asyncCallback.onSuccess("");
                        asyncCallback.onFinish();
                    }
                } else {
                    String newIDList = StringUtils.join(newIDs, ",");
                    MemberManager.fetchUserInfoListFromNet(newIDList, asyncCallback);
                }
            }
        };

        job.setName("fetchUserInfoList");
        DataThreadPool.submit(job);
    }

    /**
     * Fetches user records for the comma-separated IDs without consulting the cache. The
     * positive-ID filter is repeated here because this public method can receive unfiltered input
     * directly.
     */
    public static void fetchUserInfoListFromNet(final String idList, final AsyncCallback asyncCallback) {
        ArrayList<Long> oldIDs = StringUtils.getLongArrayFromSplit(idList, ",");
        ArrayList<Long> newIDs = new ArrayList<Long>();
        for (long id : oldIDs) {
            if (id > 0) {
                newIDs.add(id);
            }
        }

        String newIDList = StringUtils.join(newIDs, ",");

        String strUrl = NetConfig.getUserInfoUrl(newIDList);

        AsyncCallback asyncHandler = new AsyncCallback() {
            @Override
            public void onSuccess(String jsonData) {

                try {
                    // The reply is a JSON array of user objects. Each parsed user is marked full,
                    // so fetchUserInfoList will not fetch it again, and is then merged into
                    // UserPool.
                    JSONArray jsonArray = new JSONArray(jsonData);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        User newUser = User.getUserFromJson(jsonObject);
                        newUser.setIsFull(true);
                        UserPool.getInstance().updateUser(newUser);
                    }
                } catch (JSONException e) {
                    Logger.logException(e);
                }

                if (null != asyncCallback) {
                    asyncCallback.onSuccess("");
                }
            }

            @Override
            public void onFailure(int statusCode) {
                // A not-modified status is turned into success with "ok", so the cached users
                // stand and callers do not treat it as an error.
                if (statusCode == ErrorConfig.ErrorMessage.EC_HTTP_NO_MODIFIED.getErrorCode()) {
                    if (null != asyncCallback) {
                        asyncCallback.onSuccess("ok");
                    }

                } else if (null != asyncCallback) {
                    asyncCallback.onFailure(statusCode);
                }
            }

            @Override
            public void onFinish() {
                if (null != asyncCallback) {
                    asyncCallback.onFinish();
                }
            }
        };

        RequestBody requestBody = new RequestBody(1,
                strUrl, asyncHandler);
        // The stored timestamp for the item_user_table item is sent with the request; a matching
        // not-modified reply is handled by the branch above.
        RESTClient.getInstance().sendRequest(requestBody, TimeStampHelper.getTimeStampByItemName("item_user_table"));
    }

    /**
     * Removes a member from the organization on the server. Only after the server succeeds does it
     * mark the member disbanded, save it, and drop it from the department and group pools. The
     * member must be non-null whenever the org ID is valid, since its ID builds the URL.
     */
    public static void deleteMember(final long orgID, final Member member, final AsyncCallback asyncCallback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getDeleteOrgMemberInfoUrl(orgID, member.getId());

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    // The record is flagged and saved rather than deleted, so it stays in the
                    // database with isDisbanded set.
                    member.setIsDisbanded(true);
                    member.saveToDB();

                    // This local removal runs only on success, so a failed request leaves the
                    // member in both the department and group pools.
                    DepartmentPool.getInstance().deleteMember(orgID, member.getId());

                    GroupPool.getInstance().deleteMember(orgID, member.getId());

                    if (asyncCallback != null) {
                        asyncCallback.onSuccess(strJsonData);
                    }

                }

                @Override
                public void onFinish() {
                    if (asyncCallback != null) {
                        asyncCallback.onFinish();
                    }
                }

                @Override
                public void onFailure(int errorcode) {
                    if (asyncCallback != null) {
                        asyncCallback.onFailure(errorcode);
                    }
                }
            };

            RequestBody requestBody = new RequestBody(3, strUrl, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else if (asyncCallback != null) {
            asyncCallback.onFinish();
        }
    }

    /**
     * Sets a member's position on the server, then copies the same string into the pooled Member
     * and saves it.
     */
    public static void updateMemberPosition(final long orgID, final String position, final long memID, final AsyncCallback asyncCallback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                String strUrl = NetConfig.getUpdateOrgMemberInfoUrl(orgID, memID);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("position", position);
                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");

                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // The member is read from MemberPool when the reply arrives, so it has to
                        // be cached by then.
                        Member member = MemberPool.getInstance().getMemberByID(memID);
                        member.setPosition(position);
                        member.saveToDB();

                        if (asyncCallback != null) {
                            asyncCallback.onSuccess(strJsonData);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (asyncCallback != null) {
                            asyncCallback.onFinish();
                        }
                    }

                    @Override
                    public void onFailure(int errorcode) {
                        if (asyncCallback != null) {
                            asyncCallback.onFailure(errorcode);
                        }
                    }
                };

                RequestBody requestBody = new RequestBody(4, strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else if (asyncCallback != null) {
            asyncCallback.onFinish();
        }
    }

    /**
     * Replaces the set of departments a user belongs to. departmentsJson is sent as the whole
     * request body. It has to hold department IDs, because the success handler reads each entry
     * with getLong.
     */
    public static void updateMemberDepartment(final long orgID, final long userID, final JSONArray departmentsJson, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            StringEntity entry;

            try {
                entry = new StringEntity(departmentsJson.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
                return;
            }

            Logger.d(TAG, "update member department:" + departmentsJson.toString());

            RequestBody request = new RequestBody(4,
                    NetConfig.getUpdateMemberDepartmentsUrl(orgID, userID),
                    entry,
                    new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            // The set removes repeated IDs, so [3, 5, 3] gives {3, 5}. Entries
                            // that are not numbers are logged and skipped.
                            HashSet<Long> newDepIDs = new HashSet<>();
                            if (CommonUtil.isValid(departmentsJson)) {
                                for (int i = 0; i < departmentsJson.length(); i++) {
                                    try {
                                        newDepIDs.add(departmentsJson.getLong(i));
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }
                            }

                            // Only departments in the new list have their sub-item cache
                            // invalidated, and this happens before the membership is reset.
                            for (long depID : newDepIDs) {
                                DepartmentPool.getInstance().invalidSubItemCache(depID);
                            }

                            // resetMemberDepartments takes a list, so the deduplicated set is
                            // copied into one. Its order follows HashSet iteration, not the
                            // request order.
                            ArrayList<Long> departmentIDs = new ArrayList<>();
                            for (Long depID : newDepIDs) {
                                departmentIDs.add(depID);
                            }

                            DepartmentPool.getInstance().resetMemberDepartments(orgID, userID, departmentIDs);


                            if (callback != null) {
                                callback.onSuccess(strJsonData);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }

                        @Override
                        public void onFailure(int errorcode) {
                            if (callback != null) {
                                callback.onFailure(errorcode);
                            }
                        }
                    });

            RESTClient.getInstance().sendRequest(request);
        } else if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Loads the agent list and online state for the given users, reusing cached data only when it
     * is fresh. A user counts as fresh when three things hold: its updatedAt, in seconds, is not
     * earlier than the application start time; it is at most 15 seconds old; and its agent list is
     * non-null. Every other ID is fetched.
     */
    public static void getAgentInfo(final String idList, final AsyncCallback callback) {
        Job job = new Job() {
            @Override
            protected void run() {
                ArrayList<Long> ids = StringUtils.getLongArrayFromSplit(idList, ",");
                ArrayList<Long> targetIDs = new ArrayList<>();
                boolean isFull = true;

                if (CommonUtil.isValid(ids)) {
                    for (long id : ids) {
                        User user = UserPool.getInstance().getUserById(id);
                        // With updatedAt 1000 and now 1010, the difference is 10, within 15, so
                        // cached agents are reused. At now 1020 the difference is 20 and the ID is
                        // fetched again. An updatedAt before StarfishSDKApplication.getStartTime
                        // is always refetched.
                        if (null != user && user.getUpdatedAt() >= StarfishSDKApplication.getStartTime() && (System.currentTimeMillis() / 1000) - user.getUpdatedAt() <=15) {
                            if (user.getAgentList() != null) {
                                continue;
                            }
                        }

                        // Missing users, stale users and fresh users without an agent list all
                        // reach this point.
                        isFull = false;
                        targetIDs.add(id);
                    }
                }

                if (isFull) {
                    if (null != callback) {
                        callback.onSuccess("");
                        callback.onFinish();
                    }
                } else {
                    String targetStrings = StringUtils.join(targetIDs, ",");
                    String url = NetConfig.getGetAgentInfoUrl(targetStrings);

                    RequestBody body = new RequestBody(1, url, new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            try {
                                JSONObject resultJson = new JSONObject(strJsonData);
                                // The reply is applied to every ID in the original idList, not
                                // only the fetched ones. Users not in UserPool, or whose ID is
                                // absent or null in the reply, are left unchanged.
                                ArrayList<Long> ids = StringUtils.getLongArrayFromSplit(idList, ",");
                                for (long id : ids) {
                                    User user = UserPool.getInstance().getUserById(id);
                                    if (null != user && !resultJson.isNull(id + "")) {
                                        JSONArray agentJson = resultJson.getJSONArray(id + "");

                                        if (agentJson != null) {
                                            ArrayList<AgentInfo> agentList = new ArrayList<>();
                                            AgentInfo[] agentInfoArray = new Gson().fromJson(agentJson.toString(), AgentInfo[].class);
                                            // Online starts false and turns true once any agent
                                            // has isOnline equal to 1, and only those agents are
                                            // kept. Agents with isOnline 1 and 0 give a one-item
                                            // list and online true; all 0 gives an empty list and
                                            // offline.
                                            user.setOnline(false);
                                            for (AgentInfo agentInfo : agentInfoArray) {
                                                if (agentInfo != null && agentInfo.isOnline() == 1) {
                                                    agentList.add(agentInfo);
                                                    user.setOnline(true);
                                                }
                                            }
                                            user.setAgentList(agentList);
                                            // Stamping the current time in seconds, cast to int,
                                            // lets the freshness check above reuse this data for
                                            // the next 15 seconds.
                                            user.setUpdatedAt((int) (System.currentTimeMillis() / 1000));
                                            UserPool.getInstance().addUser(user);
                                        }
                                    }
                                }

                                // The online-status event carries the whole idList and is posted
                                // once, after all users are updated. An exception earlier in the
                                // block skips the event, but the caller still gets onSuccess with
                                // the raw reply.
                                EventDelegate.sendEventMsg(new EventUserOnlineStatus(idList));
                            } catch (Exception e) {
                                Logger.logException(e);
                            }

                            if (null != callback) {
                                callback.onSuccess(strJsonData);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (null != callback) {
                                callback.onFinish();
                            }
                        }

                        @Override
                        public void onFailure(int errorcode) {
                            if (null != callback) {
                                callback.onFailure(errorcode);
                            }
                        }
                    });

                    RESTClient.getInstance().sendRequest(body);
                }
            }
        };

        job.setName("getAgentInfo");
        DataThreadPool.submit(job);
    }

    /**
     * Marks one agent of a member offline on the server with the body {"online": false}. On
     * success the agent is flagged offline and removed from the caller's list.
     */
    public static void offlineAgent(final Member member, final ArrayList<AgentInfo> agentInfoArrayList, final AgentInfo agentInfo, final AsyncCallback callback) {

        String url = NetConfig.getOfflineAgentUrl(member.getId(), agentInfo.getKey());

        JSONObject obj = new JSONObject();

        StringEntity entry = null;

        try {
            obj.put("online", false);

            entry = new StringEntity(obj.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | JSONException e) {
            Logger.logException(e);
        }

        RequestBody body = new RequestBody(3, url, entry, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                agentInfo.setOnline(0);
                // The caller's list is changed in place through ArrayList.remove, which matches by
                // equals and removes at most the first match.
                agentInfoArrayList.remove(agentInfo);
                if (null != callback) {
                    callback.onSuccess(strJsonData);
                }
            }

            @Override
            public void onFinish() {
                if (null != callback) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailure(int errorcode) {
                if (null != callback) {
                    callback.onFailure(errorcode);
                }

            }

        });

        RESTClient.getInstance().sendRequest(body);
    }

    /**
     * Deletes one agent of a member on the server. It uses the same URL builder as offlineAgent
     * but sends no body, and on success removes that agent from the member's own agent list.
     */
    public static void deleteAgent(final Member member, final AgentInfo agentInfo, final AsyncCallback callback) {

        String url = NetConfig.getOfflineAgentUrl(member.getId(), agentInfo.getKey());

        RequestBody body = new RequestBody(3, url, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                if (CommonUtil.isValid(member.getAgentList())) {
                    for (Iterator<AgentInfo> iterator = member.getAgentList().iterator(); iterator.hasNext(); ) {

                        AgentInfo agentItem = iterator.next();

                        // Keys are compared ignoring case, and the loop stops at the first match,
                        // so only one entry is removed even if keys repeat. Removing through the
                        // iterator keeps the loop free of ConcurrentModificationException.
                        if (agentItem.getKey().equalsIgnoreCase(agentInfo.getKey())) {
                            iterator.remove();
                            break;
                        }

                    }
                }

                if (null != callback) {
                    callback.onSuccess(strJsonData);
                }
            }

            @Override
            public void onFinish() {
                if (null != callback) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailure(int errorcode) {
                if (null != callback) {
                    callback.onFailure(errorcode);
                }
            }
        });

        RESTClient.getInstance().sendRequest(body);
    }
}
