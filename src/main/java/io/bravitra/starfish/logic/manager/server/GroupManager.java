/*
 * Runs the client-side operations on discussion groups within an organisation: creating, leaving,
 * disbanding, reading, listing, searching and changing members, and renaming. Write operations
 * build a JSON body and send it through RESTClient with a wrapping AsyncCallback. On success that
 * callback updates GroupPool and the database, then passes onSuccess, onFailure and onFinish on to
 * the caller's callback, which may be null. Read operations run as Jobs on DataThreadPool and
 * answer from GroupPool when it already holds data, going to the server only otherwise. Lists come
 * back as comma-separated ID strings. Every method that checks orgID calls only the caller's
 * onFinish when it is invalid.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.org.EventGroupUpdate;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.TimeStampHelper;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static and works through shared singletons such as
 * GroupPool, MemberPool, Owner and RESTClient.
 */
public class GroupManager {

    private static final String TAG = GroupManager.class.getSimpleName();

    /**
     * JSON keys for the group's name and introduction, shared by the create body and the
     * single-field update bodies so both send the same field names.
     */
    private static final String JSON_KEY_GROUP_NAME = "name";
    private static final String JSON_KEY_GROUP_INTRO = "intro";

    /**
     * Creates a group in orgID with the given member IDs. The name sent is the caller's, or a
     * default built from member names when groupName is not valid, and it is capped at 30
     * characters. On success the new group is stored in the pool and database and its members are
     * recorded. A group-update event is posted, and the caller gets the new group ID as a string.
     */
    public static void addGroup(final long orgID, final String groupName, final String groupIntroduction,
                                final ArrayList<Long> idList, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                String nameStr = groupName;

                // When no name is given, a default is built from the owner's name followed by
                // member names. Any ID equal to the owner's is skipped.
                if (!CommonUtil.isValid(nameStr)) {
                    StringBuffer buffer = new StringBuffer();
                    //设置默认群名
                    buffer.append(Owner.getInstance().getName()).append(",");
                    // getName() is called on each lookup result, so every non-owner ID in idList
                    // must resolve to a member in MemberPool. The owner is skipped because its
                    // name is already first.
                    for (int i = 0; i < idList.size(); i++) {
                        if (Owner.getInstance().getId() == idList.get(i)) {
                            continue;
                        }
                        buffer.append(MemberPool.getInstance().getMemberByID(idList.get(i)).getName());
                        // A comma follows every name except the last ID's. If the last ID is the
                        // owner's, the loop ends right after a comma, which the trailing-comma
                        // strip below removes. An empty idList leaves just the owner's name and a
                        // comma.
                        if (i != idList.size() - 1) {
                            buffer.append(",");
                        }
                    }
                    //默认群名超过12位，截取进行拼接
                    if (buffer.length() > 12) {
                        buffer = new StringBuffer(buffer.substring(0, 12));
                        if (buffer.lastIndexOf(",") == buffer.length() - 1) {
                            buffer = new StringBuffer(buffer.substring(0, 11));
                        }
                        buffer.append("...");
                    } else if (buffer.lastIndexOf(",") == buffer.length() - 1) {
                        buffer = new StringBuffer(buffer.substring(0, buffer.length() - 1));
                    }
                    nameStr = buffer.toString();
                }
                //群名过长，最大设定成30字符
                if (nameStr.length() > 30) {
                    nameStr = nameStr.substring(0, 30);
                }
                // The request carries every ID in idList, the owner's included if present, even
                // though the default name skipped it.
                JSONArray jsonArray = new JSONArray();
                for (Long id : idList) {
                    jsonArray.put(id);
                }
                Logger.d(TAG, "create group, ids:" + StringUtils.join(idList, ","));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_GROUP_NAME, nameStr);
                jsonObject.put(JSON_KEY_GROUP_INTRO, groupIntroduction);
                jsonObject.put("members", jsonArray);

                // The body is encoded as UTF-8 so non-ASCII names reach the server intact.
                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                String strUrl = NetConfig.getCreateGroupUrl(orgID);

                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // If the response does not parse into a group, nothing is stored, no event
                        // is sent and the caller's onSuccess is not called.
                        DiscussionGroup newGroup = DiscussionGroup.getGroupFromStr(strJsonData, orgID);
                        if (newGroup != null) {
                            newGroup.setIsDisbanded(false);
                            //1 设置orgID，取出存到本地，将群的信息存到内存
                            GroupPool.getInstance().addGroup(newGroup);
                            //用内存获取，是为了保存拼音，等拼音存到内存后，保存到数据库
                            newGroup = GroupPool.getInstance().getGroupById(newGroup.getId());
                            // The instance saved is the one read back from the pool, so the
                            // database row matches what the pool holds after addGroup.
                            newGroup.saveToDBNow();
                            //2 取出群成员ID  存到本地
                            GroupPool.getInstance().addMembers(orgID, newGroup.getId(), idList);
                            //通知更新
                            EventDelegate.sendEventMsg(new EventGroupUpdate(OrgPool.getInstance().getCurrentOrgID()));
                            if (callback != null) {
                                // The new ID is passed as a decimal string, for example "1024",
                                // rather than the raw response.
                                callback.onSuccess("" + newGroup.getId());
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }
                };

                RequestBody requestBody = new RequestBody(0, strUrl,
                        strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (JSONException | UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 退出群
     *
     * @param callBack
     */
    public static void exitFromGroup(final long orgID, final long groupID, final AsyncCallback callBack) {
        if (CommonUtil.isValid(orgID)) {
            long ownerId = Owner.getInstance().getId();
            final DiscussionGroup group = GroupPool.getInstance().getGroupById(groupID);
            if (group != null) {
                // group.getId() and groupID name the same group here, since the group was looked
                // up by groupID.
                deleteGroupMember(orgID, group.getId(), ownerId, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // The group is read from the pool again when the response arrives rather
                        // than reusing the earlier instance. deleteGroupMember's handler has
                        // already marked it left and cleared its members before calling this
                        // callback. This step repeats that work, saving with saveToDBNow.
                        DiscussionGroup group = GroupPool.getInstance().getGroupById(groupID);
                        group.setIsLeft(true);
                        group.saveToDBNow();
                        GroupPool.getInstance().deleteGroupAllMembers(orgID, groupID);
                        if (callBack != null) {
                            callBack.onSuccess(strJsonData);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callBack != null) {
                            callBack.onFinish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callBack != null) {
                            callBack.onFailure(errorCode);
                        }
                    }
                });
            }
        } else {
            if (callBack != null) {
                callBack.onFinish();
            }
        }
    }

    /**
     * 删除群成员
     *
     * @param orgID
     * @param groupID
     * @param memberId
     * @param callback
     */
    public static void deleteGroupMember(final long orgID, final long groupID, final long memberId, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getGroupDeleteMemberUrl(orgID, groupID, memberId);

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    // The group is looked up before the member is removed. A null result only
                    // skips the leave handling below; the member removal still runs.
                    DiscussionGroup group = GroupPool.getInstance().getGroupById(groupID);
                    //1 从本地删除 成员ID
                    GroupPool.getInstance().deleteMember(orgID, groupID, memberId);
                    //2 如果是退群的话
                    if (memberId == Owner.getInstance().getId() && group != null) {
                        group.setIsLeft(true);
                        group.saveToDB();
                        GroupPool.getInstance().deleteGroupAllMembers(orgID, groupID);
                    }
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
                public void onFailure(int errorCode) {
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                }
            };
            // No body is attached; the member ID travels in the URL built above.
            RequestBody requestBody = new RequestBody(3, strUrl, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 解散群
     *
     * @param orgID
     * @param groupID
     * @param callback
     */
    public static void deleteGroup(final long orgID, final long groupID, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getDeleteGroupUrl(orgID, groupID);
            JSONObject jsonObject = new JSONObject();
            try {
                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // The pooled group is not edited in place. A new instance is built from
                        // groupID and the response, so the fields it keeps depend on what the
                        // response contains and on what GroupPool.addGroup does with an existing
                        // entry.
                        DiscussionGroup newGroup = new DiscussionGroup(groupID);
                        newGroup.setOrgId(orgID);
                        newGroup.updateFromStr(strJsonData);
                        newGroup.setIsDisbanded(true);
                        GroupPool.getInstance().addGroup(newGroup);
                        DiscussionGroup group = GroupPool.getInstance().getGroupById(groupID);
                        group.saveToDBNow();
                        Conversation conversation = ConversationPool.getInstance().getConversationByKey(group.getContactKey());
                        if (conversation != null) {
                            // Milliseconds are divided down to whole seconds and narrowed to int;
                            // for example, 1,500,000 ms becomes 1500.
                            conversation.setLastUpdatedAt((int) (System.currentTimeMillis() / 1000L));
                        }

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
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }
                };

                RequestBody requestBody = new RequestBody(3, strUrl,
                        stringEntity, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 获取群组信息
     *
     * @param orgID
     * @param groupID
     * @param callback
     */
    public static void getGroupInfo(final long orgID, final long groupID, final AsyncCallback callback) {
        // Unlike the other methods, groupID must be valid too; if either ID is invalid the caller
        // gets only onFinish.
        if (CommonUtil.isValid(orgID) && CommonUtil.isValid(groupID)) {
            //先判断群的信息是否全，若全，直接回调
            Job job = new Job() {
                @Override
                protected void run() {
                    // Uses the lookup scoped to orgID, as the failure handler below also does.
                    DiscussionGroup group = GroupPool.getInstance().getGroupById(orgID, groupID);
                    if (group != null && group.getIsFull()) {
                        //如果群信息已经获取过，那么不需要重复获取
                        if(callback != null){
                            callback.onSuccess("");
                            callback.onFinish();
                        }
                    } else {
                        String strUrl = NetConfig.getGetGroupInfoUrl(orgID, groupID);
                        AsyncCallback asyncHandler = new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            DiscussionGroup group = DiscussionGroup.getGroupFromStr(strJsonData, orgID);
                            // A response that does not parse is reported as EC_UNKNOWN_ERROR
                            // through onFailure, and the handler returns before touching the pool.
                            if (group == null) {
                                if (callback != null) {
                                    callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                                }
                                return;
                            }
                            // Marking the group full makes the next call for it take the cached
                            // branch above instead of the network.
                            group.setIsFull(true);
                            group.setIsDisbanded(false);
                            GroupPool.getInstance().updateGroup(group);
                            if (callback != null) {
                                callback.onSuccess(strJsonData);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            //获取群信息失败，如果是群不存在，在数据库中置为不存在
                            if (errorCode == ErrorConfig.ErrorMessage.EC_NO_SUCH_GROUP.getErrorCode()) {
                                // Only the no-such-group error changes local state, and only when
                                // the group is already pooled. Every other error is just passed
                                // on.
                                DiscussionGroup group = GroupPool.getInstance().getGroupById(orgID, groupID);
                                if (group != null) {
                                    group.setIsDisbanded(true);
                                    // Uses the org-scoped updateGroup overload here, while the
                                    // success path uses the one-argument form.
                                    GroupPool.getInstance().updateGroup(orgID, group);
                                }
                            }

                            if (callback != null) {
                                callback.onFailure(errorCode);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }
                    };
                        RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
                        RESTClient.getInstance().sendRequest(requestBody);
                    }
                }
            };
            job.setName("getGroupInfo");
            // The lookup runs off the calling thread, so in the cached branch onSuccess and
            // onFinish are called on the DataThreadPool thread.
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }


    /**
     * 获取所有群组
     *
     * @param page     页数
     * @param count    分页个数
     * @param callback
     */
    public static void fetchGroupList(final long orgID, final int page, final int count, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    ArrayList<DiscussionGroup> groupList = GroupPool.getInstance().getGroupList(orgID);
                    if (CommonUtil.isValid(groupList)) {
                        //本地数据库存在 数据
                        Logger.v(TAG, "fetchGroupList from database");
                        // Pages are 1-based: page 2 with count 20 covers indexes 20 to 39, and
                        // with 25 groups it yields the IDs at 20 to 24. Page 0 or below clamps the
                        // start to 0 but leaves the end at 0 or less, giving an empty string, as
                        // does a page past the end.
                        int startIndex = (page - 1) * count;
                        int endIndex = page * count;
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        StringBuilder result = new StringBuilder("");
                        for (int i = startIndex; i < endIndex && i < groupList.size(); i++) {
                            // The first ID is appended without a comma, so IDs 7 then 9 produce
                            // "7,9".
                            if (result.toString().equalsIgnoreCase("")) {
                                result.append(groupList.get(i).getId());
                            } else {
                                result.append("," + groupList.get(i).getId());
                            }
                        }
                        if (callback != null) {
                            // No request is made in this branch, so onFinish is called here
                            // directly after onSuccess.
                            callback.onSuccess(result.toString());
                            callback.onFinish();
                        }
                    } else {
                        //本地数据库没有数据，访问网络
                        String strUrl;
                        // The URL is built from the owner's ID, so the server returns the groups
                        // the owner belongs to in orgID.
                        strUrl = NetConfig.getGetMemberGroupsUrl(orgID, Owner.getInstance().getId());
                        AsyncCallback asyncHandler = new AsyncCallback() {
                            @Override
                            public void onSuccess(String strData) {
                                Logger.v(TAG, "fetchGroupList onSuccess:" + orgID);
                                try {
                                    JSONArray jsonArray = new JSONArray(strData);
                                    int arrayLen = jsonArray.length();
                                    StringBuilder result = new StringBuilder("");
                                    List<DiscussionGroup> groupList = new ArrayList<DiscussionGroup>();
                                    for (int i = 0; i < arrayLen; i++) {
                                        // Each parsed group is marked not disbanded. A parse error
                                        // or a null group here throws into the catch below, which
                                        // reports EC_UNKNOWN_ERROR, and onSuccess is not called.
                                        DiscussionGroup group = DiscussionGroup.getGroupFromJson(jsonArray.getJSONObject(i), orgID);
                                        group.setIsDisbanded(false);
                                        groupList.add(group);
                                    }
                                    if (CommonUtil.isValid(groupList)) {
                                        DaoSession daoSession;
                                        daoSession = DatabaseManager.getUserOrgSession(orgID);
                                        // The groups go straight into the org's database in one
                                        // transaction, replacing rows with the same key, rather
                                        // than through GroupPool. With no session for the org,
                                        // storing is skipped but the IDs are still returned.
                                        if (daoSession != null) {
                                            daoSession.getDiscussionGroupDao().insertOrReplaceInTx(groupList);
                                        }
                                    }

                                    // Sorting happens after the insert, so only the order of the
                                    // returned IDs follows OrderFieldComparator.
                                    Collections.sort(groupList, new SortUtil.OrderFieldComparator());
                                    for (DiscussionGroup group : groupList) {
                                        if (result.toString().equalsIgnoreCase("")) {
                                            result.append(group.getId());
                                        } else {
                                            result.append("," + group.getId());
                                        }
                                    }
                                    //返回id list
                                    if (callback != null) {
                                        callback.onSuccess(result.toString());
                                    }
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    if (callback != null) {
                                        callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                if (callback != null) {
                                    callback.onFailure(errorCode);
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        };
                        RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
                        // This is the only request in the class sent with a timestamp, the one
                        // TimeStampHelper stores under the 'item_group_table' item name.
                        RESTClient.getInstance().sendRequest(requestBody, TimeStampHelper.getTimeStampByItemName("item_group_table"));
                    }
                }
            };
            job.setName("fetchGroupList");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 获取群成员
     *
     * @param groupID
     * @param page
     * @param count
     * @param callback
     */
    public static void searchGroupMemberList(final long orgID, final long groupID, final String searchText, final int page, final int count, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    ArrayList<Member> pendingMembers = GroupPool.getInstance().getGroupMember(orgID, groupID);
                    ArrayList<Member> members = new ArrayList<>();
                    for (Member member : pendingMembers) {
                        if (member.getName().contains(searchText)) {
                            members.add(member);
                        }
                    }
                    if (CommonUtil.isValid(members)) {
                        // Paging follows fetchGroupList: pages are 1-based and the start is
                        // clamped at 0, so page 1 with count 10 takes matches 0 to 9.
                        int startIndex = (page - 1) * count;
                        int endIndex = page * count;
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        StringBuilder builder = new StringBuilder("");
                        for (int i = startIndex; i < endIndex && i < members.size(); i++) {
                            if (builder.toString().equals("")) {
                                builder.append(members.get(i).getId());
                            } else {
                                builder.append("," + members.get(i).getId());
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(builder.toString());
                            callback.onFinish();
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess("");
                            callback.onFinish();
                        }
                    }
                }
            };
            job.setName("fetchGroupMemberList");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 获取群成员
     *
     * @param groupID
     * @param page
     * @param count
     * @param callback
     */
    public static void fetchGroupMemberList(final long orgID, final long groupID, final int page, final int count, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    ArrayList<Member> members = GroupPool.getInstance().getGroupMember(orgID, groupID);
                    if (CommonUtil.isValid(members)) {
                        int startIndex = (page - 1) * count;
                        int endIndex = page * count;
                        if (startIndex < 0) {
                            startIndex = 0;
                        }
                        StringBuilder builder = new StringBuilder("");
                        for (int i = startIndex; i < endIndex && i < members.size(); i++) {
                            if (builder.toString().equals("")) {
                                builder.append(members.get(i).getId());
                            } else {
                                builder.append("," + members.get(i).getId());
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(builder.toString());
                            callback.onFinish();
                        }
                    } else {
                        String strUrl = NetConfig.getGetGroupMembersUrl(orgID, "" + groupID);
                        AsyncCallback asyncHandler = new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {
                                StringBuilder builder = new StringBuilder("");
                                List<User> userList = new ArrayList<User>();
                                ArrayList<Long> memberIDs = new ArrayList<>();
                                try {
                                    JSONObject resultJson = new JSONObject(strJsonData);
                                    // A reply without this group's key is treated as an empty
                                    // roster: nothing is stored and onSuccess receives "".
                                    // Example: {"42":[5,8,9]} for group 42, with user 8 missing
                                    // from UserPool, stores 5, 8 and 9 but returns only 5 and 9,
                                    // in comparator order.
                                    if (!resultJson.isNull("" + groupID)) {
                                        JSONArray idsJson = resultJson.getJSONArray("" + groupID);
                                        for (int i = 0; i < idsJson.length(); i++) {
                                            long userID = idsJson.getLong(i);
                                            User user = UserPool.getInstance().getUserById(userID);
                                            if (user != null) {
                                                userList.add(user);
                                            }
                                            memberIDs.add(userID);
                                        }
                                        // Members are stored before the user list is sorted, so
                                        // the pool receives the IDs in the server's order.
                                        GroupPool.getInstance().addMembers(orgID, groupID, memberIDs);
                                        Collections.sort(userList, new SortUtil.OrderFieldComparator());
                                        for (User user : userList) {
                                            if (builder.toString().equals("")) {
                                                builder.append(user.getId());
                                            } else {
                                                builder.append("," + user.getId());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A malformed reply is logged and reported as
                                    // EC_UNKNOWN_ERROR, and the return keeps onSuccess from also
                                    // being called.
                                    Logger.logException(e);
                                    if (callback != null) {
                                        callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                                    }
                                    return;
                                }

                                if (callback != null) {
                                    callback.onSuccess(builder.toString());
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                if (callback != null) {
                                    callback.onFailure(errorCode);
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        };

                        RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
                        RESTClient.getInstance().sendRequest(requestBody);
                    }
                }
            };
            job.setName("fetchGroupMemberList");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 添加群成员
     *
     * @param groupID
     * @param idList
     * @param callback
     */
    public static void addGroupMembers(final long orgID, final long groupID, final ArrayList<Long> idList, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (Long id : idList) {
                    jsonArray.put(id);
                }
                jsonObject.put("members", jsonArray);

                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                String strUrl = NetConfig.getGroupAddMemberUrl(orgID, groupID);
                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        //success
                        GroupPool.getInstance().addMembers(orgID, groupID, idList);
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
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }
                };
                RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (UnsupportedEncodingException | JSONException e1) {
                Logger.logException(e1);
            }
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * 修改群名
     *
     * @param groupName 待修改的群名
     * @param callback  回调接口
     */
    public static void updateGroupName(long orgID, long groupID, String groupName, AsyncCallback callback) {
        if (groupName != null && !groupName.isEmpty()) {
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_GROUP_NAME, groupName);
                updateGroupInfo(orgID, groupID, jsonObject, callback);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * 修改群介绍
     *
     * @param intro    待修改的介绍
     * @param callback 回调接口
     */
    public static void updateGroupIntro(long orgID, long groupID, String intro, AsyncCallback callback) {
        if (intro != null) {
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_GROUP_INTRO, intro);
                updateGroupInfo(orgID, groupID, jsonObject, callback);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * 修改群基本信息
     *
     * @param orgID
     * @param groupID
     * @param jsonObj
     * @param callback
     */
    public static void updateGroupInfo(final long orgID, final long groupID, final JSONObject jsonObj, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                String strUrl = NetConfig.getUpdateGroupUrl(orgID, groupID);
                StringEntity strEt = new StringEntity(jsonObj.toString(), "UTF-8");
                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        DiscussionGroup group;
                        if (strJsonData != null && !strJsonData.isEmpty()) {
                            // The group is rebuilt from the response alone and handed to
                            // GroupPool.updateGroup, so what the pool keeps depends on which fields
                            // the server returns.
                            group = new DiscussionGroup(groupID);
                            group.setOrgId(orgID);
                            group.updateFromStr(strJsonData);
                            GroupPool.getInstance().updateGroup(group);
                            if (callback != null) {
                                callback.onSuccess(strJsonData);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }
                };
                RequestBody requestBody = new RequestBody(4,
                        strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }
}
