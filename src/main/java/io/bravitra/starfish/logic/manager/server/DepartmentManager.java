/*
 * Runs department operations for an organization through static calls that talk to the server with
 * RESTClient and keep the shared DepartmentPool, ConversationPool and ConversationMessagePool up
 * to date. Every public method first checks orgID with CommonUtil.isValid and, when it fails, only
 * calls the caller's onFinish. Writes (create, update, delete department, remove member) send
 * their request from the calling thread, and each has a wrapper callback that changes the pools
 * before it forwards to the caller. Reads run as a named Job on DataThreadPool and answer from
 * DepartmentPool when it has data; some of them request from the server when it has none. Results
 * usually reach the caller's onSuccess as comma-separated ID strings.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentDisBandedMessage;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentManager {
    /**
     * Log tag; used by the JSON debug line when a department is created.
     */
    private static final String TAG = DepartmentManager.class.getSimpleName();
    /**
     * Creates a department under parentID with an initial member list, then caches and persists it
     * once the server returns it. The caller's onSuccess gets only the new department's ID as a
     * string, not the JSON. If the response cannot be parsed into a Department, the caller's
     * onSuccess is not called and nothing is cached.
     */
    public static void addDepartment(final long orgID, final long parentID, final String departmentName, final ArrayList<Long> idList, final AsyncCallback callBack) {
        if (CommonUtil.isValid(orgID)) {
            try{
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // A null or empty idList still sends a "members" key, holding an empty array.
                if (CommonUtil.isValid(idList)) {
                    for (Long id : idList) {
                        jsonArray.put(id);
                    }
                }
                jsonObject.put("parent", parentID);
                jsonObject.put("name", departmentName);
                jsonObject.put("members", jsonArray);
                Logger.d(TAG, "create department, json:" + jsonObject);

                // The body is encoded as UTF-8; this constructor is what can throw the
                // UnsupportedEncodingException caught below.
                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                String strUrl = NetConfig.getCreateDepartmentUrl(orgID);
                AsyncCallback asyncHandler = new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        // The response is read as a single department object and bound to orgID.
                        Department newDepartment = Department.getDepartmentFromStr(strJsonData, orgID);
                        if (newDepartment != null) {
                            DepartmentPool.getInstance().addDepartment(newDepartment);
                            // The department is read back from the pool after adding it, so the
                            // instance that is saved and whose ID is returned is the one the pool
                            // holds.
                            newDepartment = DepartmentPool.getInstance().getDepartmentById(newDepartment.getId());
                            // Writes to the database right away, so the new department survives
                            // even if nothing else saves the pool.
                            newDepartment.saveToDBNow();

                            // Drops the cached child list of the parent, so the next
                            // fetchSubDepartmentItems call rebuilds it with the new department
                            // included.
                            DepartmentPool.getInstance().invalidSubItemCache(parentID);

                            if (callBack != null) {
                                callBack.onSuccess(Long.toString(newDepartment.getId()));
                            }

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
                };
                RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (JSONException | UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

        } else {
            // With an invalid orgID no request is made; the caller sees onFinish with no onSuccess
            // or onFailure before it.
            if (callBack != null) {
                callBack.onFinish();
            }
        }
    }

    /**
     * Renames a department and sets its disbanded state. isDisbanded is sent as an int, and only
     * the value 1 counts as disbanded locally. When it is 1, the department's conversation also
     * gets a disbanded notice and, for the current organization, the parent's child cache is
     * dropped.
     */
    public static void updateDepartment(final long orgID, final Long departmentID, final String departmentName, final int isDisbanded, final AsyncCallback callBack) {
        if (CommonUtil.isValid(orgID)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", departmentName);
                // Sent as the raw int, so the server receives exactly what the caller passed,
                // while the local flag below is only true for 1.
                jsonObject.put("is_disbanded", isDisbanded);

                StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                String strUrl = NetConfig.getUpdateDepartment(orgID, departmentID);
                AsyncCallback asyncHandler = new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        Department newDepartment = Department.getDepartmentFromStr(strJsonData, orgID);
                        // An unparseable response still counts as success for the caller, who gets
                        // the raw data; the pools are left untouched.
                        if (newDepartment == null) {
                            if (callBack != null) {
                                callBack.onSuccess(strJsonData);
                            }
                            return;
                        }
                        // The local flag comes from the request parameter, not from the response;
                        // e.g. 1 gives true, while 0 or 2 give false.
                        newDepartment.setIsDisbanded(isDisbanded == 1);
                        DepartmentPool.getInstance().updateDepartment(newDepartment);

                        // Later steps use the pool's instance, which can be a different object
                        // from the freshly parsed one.
                        Department department = DepartmentPool.getInstance().getDepartmentById(newDepartment.getId());

                        if (isDisbanded == 1) {
                            Conversation conversation = ConversationPool.getInstance().getConversationByKey(department.getContactKey());
                            // The conversation is looked up by the department's contact key; if
                            // none exists yet, one is created and pooled, so the disbanded notice
                            // always has somewhere to go.
                            if (conversation == null) {
                                conversation = Conversation.createBaseConversation(department);
                                ConversationPool.getInstance().addConversation(conversation);
                            }
                            // Guards against createBaseConversation returning null, in which case
                            // no notice is added.
                            if (conversation != null) {
                                // Times are stored as whole seconds since the epoch; e.g.
                                // 1,700,000,123,456 ms becomes 1,700,000,123.
                                conversation.setLastUpdatedAt((int)(System.currentTimeMillis()/1000));
                                // The notice is built with no payload, and its creation time uses
                                // the same seconds basis as the conversation's last-updated time.
                                DepartmentDisBandedMessage departmentDisBandedMessage = new DepartmentDisBandedMessage(null);
                                departmentDisBandedMessage.setCreateAt((int)(System.currentTimeMillis()/1000));
                                conversation.setLastMessage(departmentDisBandedMessage);
                                // The notice is added to the message pool under the conversation
                                // key, and is also set as the conversation's last message just
                                // above.
                                ConversationMessagePool.getInstance().addConversationMessage(conversation.getKey(),departmentDisBandedMessage,true);
                            }

                            // Only the current organization's child cache is cleared; a department
                            // disbanded in another organization leaves that cache as it is.
                            if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
                                // The parent ID comes from the parsed response, not from the
                                // pool's instance.
                                DepartmentPool.getInstance().invalidSubItemCache(newDepartment.getParentId());
                            }
                        }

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
                };
                RequestBody requestBody = new RequestBody(4, strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);

            } catch (JSONException | UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

        } else {
            if (callBack != null) {
                callBack.onFinish();
            }
        }
    }

    /**
     * Deletes a department on the server and marks it disbanded locally, with no request body.
     * Unlike updateDepartment, it does not read the response; it works from the department already
     * in the pool. A department missing from the pool still gives the caller onSuccess, but no
     * local change is made.
     */
    public static void deleteDepartment(final long orgID, final Long departmentID, final AsyncCallback callBack) {
        if (CommonUtil.isValid(orgID)) {
            try {
                String strUrl = NetConfig.getDeleteDepartment(orgID, departmentID);
                AsyncCallback asyncHandler = new AsyncCallback() {

                    @Override
                    public void onSuccess(String strJsonData) {
                        // Looked up by both orgID and departmentID, so only a department already
                        // known to the pool is changed.
                        Department newDepartment = DepartmentPool.getInstance().getDepartmentById(orgID, departmentID);
                        if (newDepartment == null) {
                            if (callBack != null) {
                                callBack.onSuccess(strJsonData);
                            }
                            return;
                        }

                        newDepartment.setIsDisbanded(true);
                        // The flagged pool object is added back so the pool records the new state
                        // before it is read back and saved.
                        DepartmentPool.getInstance().addDepartment(newDepartment);

                        Department department = DepartmentPool.getInstance().getDepartmentById(newDepartment.getId());
                        // Saved at once, so the disbanded flag is persisted without waiting for
                        // any later save.
                        department.saveToDBNow();

                        // Unlike updateDepartment, no conversation is created here; the notice is
                        // only added when one already exists for the department.
                        Conversation conversation = ConversationPool.getInstance().getConversationByKey(department.getContactKey());
                        if (conversation != null) {
                            conversation.setLastUpdatedAt((int)(System.currentTimeMillis()/1000));
                            DepartmentDisBandedMessage departmentDisBandedMessage = new DepartmentDisBandedMessage(null);
                            departmentDisBandedMessage.setCreateAt((int)(System.currentTimeMillis()/1000));
                            conversation.setLastMessage(departmentDisBandedMessage);
                            ConversationMessagePool.getInstance().addConversationMessage(conversation.getKey(),departmentDisBandedMessage,true);
                        }

                        // The parent's child cache is dropped only for the current organization,
                        // as in updateDepartment.
                        if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
                            DepartmentPool.getInstance().invalidSubItemCache(newDepartment.getParentId());
                        }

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
                        // error code 47 is reported to the caller as success
                        if (errorCode == 47) {
                            // The caller receives an empty string, and the pools are not changed
                            // on this path, unlike in onSuccess above.
                            if (callBack != null) {
                                callBack.onSuccess("");
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onFailure(errorCode);
                            }
                        }
                    }
                };
                RequestBody requestBody = new RequestBody(3, strUrl, null, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            if (callBack != null) {
                callBack.onFinish();
            }
        }
    }

    /**
     * Makes sure a department's full details are in DepartmentPool. The work runs as a Job on
     * DataThreadPool, so the pool read and any request happen off the calling thread.
     */
    public static void getDepartmentInfo(final long orgID, final long departmentID, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    Department department = DepartmentPool.getInstance().getDepartmentById(orgID,departmentID);
                    // A department counts as complete only when its full flag is set; a partial
                    // entry in the pool still triggers a server request.
                    if (department != null && department.getIsFull()) {
                        if (callback != null) {
                            // On a pool hit the caller gets an empty string, not JSON, and has to
                            // read the department from DepartmentPool; onFinish is called here
                            // because no request is made.
                            callback.onSuccess("");
                            callback.onFinish();
                        }
                    } else {
                        String strUrl = NetConfig.getGetDepartmentInfo(orgID,departmentID);
                        AsyncCallback asyncHandler = new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {
                                try {

                                    // The department is parsed and stored inside try, so a parse
                                    // failure (including a null result reaching setIsFull) is only
                                    // logged.
                                    Department department = Department.getDepartmentFromStr(strJsonData, orgID);
                                    // Marks the department as fully loaded, so later calls are
                                    // answered from the pool.
                                    department.setIsFull(true);
                                    DepartmentPool.getInstance().updateDepartment(department);

                                } catch (Exception e) {
                                    Logger.logException(e);
                                }

                                if (callback != null) {
                                    // The caller gets the raw response even if storing it in the
                                    // pool failed.
                                    callback.onSuccess(strJsonData);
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
            job.setName("getDepartmentInfo");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }


    /**
     * Returns one page of sub-department IDs under parentID as a comma-separated string. Pages
     * start at 1, and page p with count c covers indices from (p-1)*c up to but not including p*c.
     * E.g. page 2, count 10 over 15 departments gives indices 10 to 14. If the pool holds no
     * sub-departments, the whole list is fetched from the server and pooled before the page is cut
     * from it.
     */
    public static void fetchSubDepartmentList(final long orgID, final long parentID, final int page, final int count, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    // The cached list is paged in the order the pool returns it; only the network
                    // path below sorts it itself.
                    ArrayList<Department> departmentList = DepartmentPool.getInstance().getSubDepartment(orgID,parentID);
                    // A null or empty cached list sends the call to the server, so a parent with
                    // no sub-departments in the pool is fetched again on every call.
                    if (CommonUtil.isValid(departmentList)) {

                        int startIndex = (page - 1) * count;
                        int endIndex = page * count;

                        // page 0 or less would give a negative start; it is clamped to 0, but the
                        // end stays at or below 0, so the loop adds nothing and the result is "".
                        if (startIndex < 0) {
                            startIndex = 0;
                        }

                        StringBuilder result = new StringBuilder("");

                        // The loop stops at the list size, so a page past the end gives an empty
                        // string and a partial last page gives fewer IDs.
                        for (int i = startIndex; i < endIndex && i < departmentList.size(); i++) {
                            // The first ID is appended without a comma, so the result reads like
                            // "5,8,13". IDs are never empty text, so the builder is only empty
                            // before the first append.
                            if(result.toString().equalsIgnoreCase("")) {
                                result.append(departmentList.get(i).getId());
                            } else {
                                result.append(",").append(departmentList.get(i).getId());
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(result.toString());
                            // On this path no request is made, so the job calls onFinish itself
                            // right after onSuccess.
                            callback.onFinish();
                        }
                    } else {
                        String strUrl = NetConfig.getFetchSubDepartment(orgID,parentID);
                        AsyncCallback asyncHandler = new AsyncCallback() {
                            @Override
                            public void onSuccess(String strData) {

                                StringBuilder result = new StringBuilder("");
                                List<Department> departmentList = new ArrayList<>();

                                // A null response skips parsing and the caller gets an empty
                                // string.
                                if (strData != null) {
                                    try {
                                        JSONArray jsonDepartments = new JSONArray(strData);
                                        int i, arrayLen = jsonDepartments.length();
                                        for (i = 0; i < arrayLen; i++) {
                                            Department department = Department.getDepartmentFromJson(jsonDepartments.getJSONObject(i), orgID);
                                            // Each parsed department is given the requested
                                            // parentID before pooling, whatever parent the
                                            // response held.
                                            department.setParentId(parentID);
                                            // Every returned department is pooled, not just the
                                            // requested page, so later pages can be served from
                                            // the pool.
                                            DepartmentPool.getInstance().addDepartment(department);
                                            departmentList.add(department);
                                        }

                                        // Sorted with OrderFieldComparator after pooling, so the
                                        // page holds the sorted order, not the response order.
                                        Collections.sort(departmentList, new SortUtil.OrderFieldComparator());
                                        int startIndex = (page - 1) * count;
                                        int endIndex = page * count;

                                        if (startIndex < 0) {
                                            startIndex = 0;
                                        }

                                        for (i = startIndex; i < endIndex && i < departmentList.size(); i++) {
                                            if(result.toString().equalsIgnoreCase("")) {
                                                result.append(departmentList.get(i).getId());
                                            } else {
                                                result.append(",").append(departmentList.get(i).getId());
                                            }
                                        }

                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }

                                if (callback != null) {
                                    callback.onSuccess(result.toString());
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

            job.setName("fetchSubDepartmentList");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Returns one page of contact keys for the items under parentID, read only from
     * DepartmentPool, with no server fallback. isDepartFirst is passed through to the pool's
     * sub-item lookup. Paging follows the same 1-based rule as fetchSubDepartmentList.
     */
    public static void fetchSubDepartmentItems(final long orgID, final long parentID, final boolean isDepartFirst, final int page, final int count, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {

                    // This is the sub-item cache that the create, update, delete and
                    // member-removal paths clear, so it is rebuilt after those changes.
                    ArrayList<Contact> subContact = DepartmentPool.getInstance().getSubItem(orgID,parentID, isDepartFirst);
                    StringBuilder result = new StringBuilder("");
                    // A null or empty list leaves the builder empty, so the caller still gets
                    // onSuccess("") followed by onFinish.
                    if (CommonUtil.isValid(subContact)) {
                        int startIndex = (page - 1) * count;
                        int endIndex = page * count;

                        if (startIndex < 0) {
                            startIndex = 0;
                        }

                        for (int i = startIndex; i < endIndex && i < subContact.size(); i++) {

                            if (result.toString().equalsIgnoreCase("")) {
                                // Contact keys are joined rather than IDs, so the caller can
                                // resolve each entry with getContactKey-style lookups.
                                result.append(subContact.get(i).getContactKey());
                            } else {
                                result.append(",").append(subContact.get(i).getContactKey());
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(result.toString());
                        callback.onFinish();
                    }
                }
            };

            job.setName("fetchSubDepartmentItems");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Filters a department's pooled members by name and returns one page of their IDs. The match
     * uses String.contains, so it is case-sensitive, an empty searchText matches every member, and
     * a null searchText throws NullPointerException. The pool is never refreshed from the server
     * here.
     */
    public static void searchDepartmentDetailMemberList(final long orgID, final long departmentID, final String searchText, final int direct, final int page, final int pageCount, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    // direct is passed to the pool unchanged to choose which members of the
                    // department are included.
                    ArrayList<Member> pendingMemberList =  DepartmentPool.getInstance().getSubMembers(orgID,departmentID, direct);
                    ArrayList<Member> memberList = new ArrayList<>();
                    for (Member member:pendingMemberList) {
                        if (member.getName().contains(searchText)) {
                            memberList.add(member);
                        }
                    }

                    // When nothing matches, the caller gets onSuccess("") and onFinish without a
                    // server request.
                    if (CommonUtil.isValid(memberList)) {
                        // 1-based paging over the filtered list; e.g. page 1, pageCount 20 gives
                        // indices 0 to 19.
                        int startIndex = (page - 1) * pageCount;
                        int endIndex = page * pageCount;

                        if (startIndex < 0) {
                            startIndex = 0;
                        }

                        StringBuilder builder = new StringBuilder("");
                        for (int i = startIndex; i < endIndex && i < memberList.size(); i++) {
                            if (builder.toString().equals("")) {
                                builder.append(memberList.get(i).getId());
                            } else {
                                builder.append(",").append(memberList.get(i).getId());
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
            job.setName("fetchDepartmentDetailMemberList");
            DataThreadPool.submit(job);

        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Returns one page of member IDs for a department, using the pool when it has members. When it
     * has none, it fetches the member IDs from the server and stores them in the pool. The same
     * 1-based page rule applies to the cached list.
     */
    public static void fetchDepartmentDetailMemberList(final long orgID, final long departmentID, final int direct, final int page, final int pageCount, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    ArrayList<Member> memberList =  DepartmentPool.getInstance().getSubMembers(orgID,departmentID, direct);
                    if (CommonUtil.isValid(memberList)) {
                        int startIndex = (page - 1) * pageCount;
                        int endIndex = page * pageCount;

                        if (startIndex < 0) {
                            startIndex = 0;
                        }

                        StringBuilder builder = new StringBuilder("");
                        for (int i = startIndex; i < endIndex && i < memberList.size(); i++) {
                            if (builder.toString().equals("")) {
                                builder.append(memberList.get(i).getId());
                            } else {
                                builder.append(",").append(memberList.get(i).getId());
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(builder.toString());
                            callback.onFinish();
                        }
                    } else {
                        // departmentID is turned into a string for the URL and also used below as
                        // the key into the response object.
                        String strUrl = NetConfig.getGetDepartmentMember(orgID,""+departmentID, direct);
                        AsyncCallback asyncHandler = new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {
                                StringBuilder builder = new StringBuilder("");
                                try {
                                    JSONObject resultJson = new JSONObject(strJsonData);

                                    // The response is an object keyed by the department ID as a
                                    // string; a missing key or JSON null value leaves the result
                                    // empty and the pool unchanged.
                                    if (!resultJson.isNull("" + departmentID)) {
                                        JSONArray membersJson = resultJson.getJSONArray("" + departmentID);

                                        ArrayList<Long> memberIDs = new ArrayList<>();

                                        // Each ID in the array is joined into the result and also
                                        // collected, so the caller's string and the pooled list
                                        // come from the same values.
                                        for (int i = 0 ; i < membersJson.length(); i ++) {
                                            if (builder.toString().equals("")) {
                                                builder.append(membersJson.getLong(i));
                                            } else {
                                                builder.append(",").append(membersJson.getLong(i));
                                            }

                                            memberIDs.add(membersJson.getLong(i));
                                        }

                                        // Members are handed to the pool only after the whole
                                        // array is read, so a parse error partway leaves the pool
                                        // as it was.
                                        DepartmentPool.getInstance().addMembers(orgID,departmentID, memberIDs);

                                    }

                                } catch (Exception e) {
                                    Logger.logException(e);
                                }

                                if (callback != null) {
                                    // onSuccess runs even after a logged exception, carrying
                                    // whatever IDs were joined before it.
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
            job.setName("fetchDepartmentDetailMemberList");
            DataThreadPool.submit(job);

        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Removes a member from a department on the server, with no Job and no request body. On
     * success, it updates the pool and marks the department as left when the removed member is the
     * current user.
     */
    public static void deleteDepartmentMember(final long orgID, final long depID, final long memberId, final AsyncCallback callBack) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getDepartmentDeleteMember(orgID, depID, memberId);
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {

                    // The child cache is dropped before the member is removed from the pool, so
                    // the next sub-item fetch is rebuilt without that member.
                    DepartmentPool.getInstance().invalidSubItemCache(depID);

                    DepartmentPool.getInstance().deleteMember(orgID,depID, memberId);

                    // Looked up by ID alone, so a department not in the pool is simply skipped.
                    Department department = DepartmentPool.getInstance().getDepartmentById(depID);
                    if (department != null) {
                        // Only the removal of the signed-in Owner changes the department's left
                        // flag; removing anyone else leaves it as it is.
                        if (memberId == Owner.getInstance().getId()) {
                            department.setIsLeft(true);
                            department.saveToDB();
                        }
                    }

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
            };
            RequestBody requestBody = new RequestBody(3, strUrl, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (callBack != null) {
                callBack.onFinish();
            }
        }
    }


    /**
     * Returns the IDs of the departments a member belongs to, joined with commas and not paged. It
     * uses the pool first and the server when the pool has none. isDirect is passed to both
     * lookups.
     */
    public static void getUserDepartment(final long orgID, final long memberID, final boolean isDirect, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    // A member with no pooled departments goes to the server every time.
                    ArrayList<Department> departments =  DepartmentPool.getInstance().getUserDepartments(orgID, memberID, isDirect);

                    if (CommonUtil.isValid(departments)) {
                        StringBuilder result = new StringBuilder("");

                        for (Department department : departments) {
                            if (result.toString().equalsIgnoreCase("")) {
                                result.append(department.getId());
                            } else {
                                result.append(",").append(department.getId());
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(result.toString());
                            callback.onFinish();
                        }
                    } else {

                        // The boolean is sent as 1 for true and 0 for false.
                        String strUrl = NetConfig.getGetUserDepartment(orgID,memberID, isDirect ? 1 : 0);
                        AsyncCallback asyncHandler = new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {
                                StringBuilder result = new StringBuilder("");
                                try {
                                    ArrayList<Long> departmentIDs = new ArrayList<>();

                                    // The response is an array of full department objects; each
                                    // one is pooled so later lookups by ID succeed.
                                    JSONArray jsonArray = new JSONArray(strJsonData);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Department department = Department.getDepartmentFromJson(jsonObject, orgID);

                                        DepartmentPool.getInstance().addDepartment(department);

                                        if (result.toString().equalsIgnoreCase("")) {
                                            result.append(department.getId());
                                        } else {
                                            result.append(",").append(department.getId());
                                        }

                                        departmentIDs.add(department.getId());
                                    }

                                    // Runs only after the whole array parses and replaces the
                                    // member's department list with exactly these IDs; on a parse
                                    // error it is skipped, while departments already added stay
                                    // pooled.
                                    DepartmentPool.getInstance().resetMemberDepartments(orgID, memberID, departmentIDs);

                                } catch (Exception e) {
                                    Logger.logException(e);
                                }

                                if (callback != null) {
                                    // The caller gets the IDs in response order, possibly partial
                                    // if parsing failed.
                                    callback.onSuccess(result.toString());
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

                        RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
                        RESTClient.getInstance().sendRequest(requestBody);
                    }
                }
            };
            job.setName("getUserDepartment");
            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }
}
