/*
 * Serves in-app web pages: getWebURL picks a base URL for a page type, two helpers build
 * mail-detail and file-share links, and the instance methods turn the member, user, org,
 * department and group pools into JSON for the page to read. The string constants name each kind
 * of request a page can send, and the WEB_VIEW_TYPE values are the page types getWebURL
 * understands. The single instance holds two pieces of mutable state, webViewType and fromType,
 * which callers set and read later. Member lists are either sent flat or grouped into sections of
 * {"topname", "data"}, and the grouping only merges members that sit next to each other in the
 * pool's list.
 */
package io.bravitra.starfish.logic.manager.web;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppManager {

    private static final String TAG = WebAppManager.class.getSimpleName();

    // 点击应用从项目应用列表 新增
    public static final String FROM_TYPE_APP = "app";
    // 点击群聊跟编辑群聊信息 新增
    public static final String FROM_TYPE_CHAT_CREATE = "create";
    // 点击群聊跟编辑群聊信息 从聊天详情里面点击后的跳转
    public static final String FROM_TYPE_CHAT_DETAIL = "detail";

    // 获取用户数据JS 通信 标记
    public static final String TYPE_FROM_JS_GET_USER_INFO = "user";
    // 获取成员列表JS 标记
    public static final String TYPE_FROM_JS_GET_MEMBER_LIST = "peopleList";
    // 获取部门列表JS 标记
    public static final String TYPE_FROM_JS_GET_DEPARTMENT_LIST = "departmentList";
    // 获取群聊列表JS 标记
    public static final String TYPE_FROM_JS_GET_GROUP_LIST = "groupList";
    // 获取 unsid 过期 标记
    public static final String TYPE_FROM_JS_SID_INVALID = "1";
    // 获取 sid 更新 标记
    public static final String TYPE_FROM_JS_SID_UPDATE = "2";
    // 控制顶部窗口 标记
    public static final String TYPE_FROM_JS_GET_FROM = "from";
    // 获取当前orgID 标记
    public static final String TYPE_FROM_JS_GET_ORG_ID = "orgId";

    // single member is delete
    public static final String TYPE_FROM_JS_GET_LEAVE_MEMBERS = "leftList";

    // get member list by seq
    public static final String TYPE_FROM_JS_GET_MEMBER_LIST_SEQ = "peopleListSeq";

    // close upload file dialog
    public static final String TYPE_FROM_JS_HIDE_LOADING = "7";

    // show project page error dialog
    public static final String TYPE_FROM_JS_ERROR_ACTIVITY = "8";

    // go to project page
    public static final String TYPE_FROM_JS_GO_TO_PROJECT_HOME_PAGE= "9";

    // use by flag
    public static final String TITLE = "title";
    public static final String FLAG_FROM_CHAT_URL = "web_view_url";
    public static final String FLAG_IS_FROM_CHAT = "is_from_chat";

    public static final String UPLOAD = "upload";

    public static final int WEB_VIEW_TYPE_PROJECT = 0;
    public static final int WEB_VIEW_TYPE_EMAIL = 1;
    public static final int WEB_VIEW_TYPE_FILE = 2;

    /**
     * Plain public field with no checks; getWebURL is what gives meaning to the WEB_VIEW_TYPE
     * values it may hold.
     */
    public int webViewType;


    /**
     * Any type outside the three constants falls back to the project URL, so getWebURL(5) returns
     * the same as getWebURL(WEB_VIEW_TYPE_PROJECT).
     */
    public static String getWebURL(int type) {
        String result;
        switch (type) {
            case WEB_VIEW_TYPE_PROJECT:
                result = NetConfig.PROJECT_URL;
                break;
            case WEB_VIEW_TYPE_EMAIL:
                result = NetConfig.EMAIL_URL;
                break;
            case WEB_VIEW_TYPE_FILE:
                result = NetConfig.FILE_URL;
                break;
            default:
                result = NetConfig.PROJECT_URL;
                break;
        }
        return result;
    }

    /**
     * The id is appended as a decimal query value, so id 42 gives a link ending in "?id=42".
     */
    public static String getEmailDetailURL(long id) {
        return "https://mail-app-mobile.example/pages/detail/index.html?id=" + id;
    }

    /**
     * The ids go after the hash fragment, joined with commas: {3, 7} yields "...&ids=3,7".
     */
    public static String getFileShareUrl(long[] id) {
        String ids = StringUtils.join(id, ',');
        return "https://fs-app-mobile.example/pages/send/index.html#share?type=root&ids=" + ids;
    }

    // app应用列表从那里点进去
    private String fromType = FROM_TYPE_APP;
    public String getFromType() { return fromType; }
    public void setFromType(String _fromType) { fromType = _fromType; }

    private static WebAppManager instance = null;
    /**
     * Lazily created on first call; this is a separate instance from ProjectWebAppManager's.
     */
    public static WebAppManager getInstance() {
        if (instance == null) {
            instance = new WebAppManager();
        }
        return instance;
    }

    private WebAppManager() {}

    /**
     * 登陆
     */
    public static void signIn(AsyncCallback callback) {
        // Passes false as the first argument to the REST client; the outcome reaches the caller
        // only through the callback.
        RESTClient.getInstance().signIn(false, callback);
    }

    /**
     * 获取最近的members  json
     */
    public JSONArray getNormalMembersJson() throws JSONException {
        // Groups the pool's member list into topname sections, each holding full member JSON
        // objects.
        return memberListToJson(MemberPool.getInstance().getMemberList(true));
    }

    /**
     * 获取最近的members  json
     */
    public JSONArray getNormalMemberJsonWithOutTopName() throws JSONException {
        // Same source list as getNormalMembersJson, but sent as one flat array with no sections.
        return memberListToJsonWithOutTopNameJson(MemberPool.getInstance().getMemberList(true));
    }

    public JSONArray getNormalMemberJsonPeopleListSeq() throws JSONException {
        // Same sectioning as getNormalMembersJson, but each section's data holds member ids
        // instead of objects.
        return memberListToJsonPeopleListSeq(MemberPool.getInstance().getMemberList(true));
    }

    /**
     * 获取最近删除的members  json
     */
    public JSONArray getDeletedMembersJson() throws JSONException {
        // Deleted members go through the same sectioning as the normal list.
        return memberListToJson(MemberPool.getInstance().getDeletedMemberList(true));
    }
    /**
     * 获取用户信息
     */
    public JSONObject getUserInfo() throws JSONException {
        // Stays null when there is no current user, so callers must handle a null result.
        JSONObject result = null;
        if (UserPool.getInstance().getCurrentUser() != null) {
            // Only fields marked with Gson's @Expose are serialized, and that JSON text is then
            // reparsed into an org.json object for the page.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String userJSon = gson.toJson(UserPool.getInstance().getCurrentUser());
            result = new JSONObject(userJSon);
        }
        return result;
    }

    public long getCurOrgId() {
        return OrgPool.getInstance().getCurrentOrgID();
    }

    /**
     * 获取部门信息
     */
    public JSONArray getDepartmentList() {
        return DepartmentPool.getInstance().getDepartmentListJSONArray();
    }

    /**
     * 获取群聊信息
     */
    public JSONArray getGroupList() {
        return GroupPool.getInstance().getGroupListJSONArray();
    }


    /**
     * Walks the list once and opens a new section whenever a member's top name differs from the
     * previous member's. Top names A, A, B give
     * [{"topname":"A","data":[m1,m2]},{"topname":"B","data":[m3]}]; an order of A, B, A gives two
     * separate A sections. An empty list logs an error and returns an empty array.
     */
    public JSONArray memberListToJson(ArrayList<Member> memberList) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject nowTopObject = new JSONObject();
        JSONArray nowArrayTemp = new JSONArray();

        int memberSize = memberList.size();
        if (memberSize > 0) {
            for (int i = 0; i < memberSize; i++) {
                Member member = memberList.get(i);
                String nowTopNameTemp = member.getTopName();

                if (i == 0) {
                    // The section is added to the result before it is filled; later puts still
                    // appear because the array holds the same object, not a copy of it.
                    array.put(nowTopObject);
                    nowTopObject.put("topname", member.getTopName());
                    nowTopObject.put("data", nowArrayTemp);
                    nowArrayTemp.put(member.getMemberJsonObject());
                } else {
                    // The comparison is with the previous member, not with the open section, which
                    // is why grouping relies on the list's order.
                    Member memberBef = memberList.get(i - 1);
                    String nameBef = memberBef.getTopName();

                    // 与之前的相同
                    if (nowTopNameTemp.equals(nameBef)) {
                        nowArrayTemp.put(member.getMemberJsonObject());
                    }
                    // 新的
                    else {
                        // Fresh objects replace both references, so the following members land in
                        // the new section while the finished one stays in the array.
                        nowTopObject = new JSONObject();
                        nowArrayTemp = new JSONArray();

                        array.put(nowTopObject);
                        nowTopObject.put("topname", member.getTopName());
                        nowTopObject.put("data", nowArrayTemp);

                        nowArrayTemp.put(member.getMemberJsonObject());
                    }
                }
            }
        } else {
            Logger.e(TAG, "member集合数量为0");
        }
        return array;
    }

    /**
     * Mirrors memberListToJson step for step but puts member ids in data, e.g. ids 11 and 12 under
     * A give [{"topname":"A","data":[11,12]}].
     */
    public JSONArray memberListToJsonPeopleListSeq(ArrayList<Member> memberList) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject nowTopObject = new JSONObject();
        JSONArray nowArrayTemp = new JSONArray();

        int memberSize = memberList.size();
        if (memberSize > 0) {
            for (int i = 0; i < memberSize; i++) {
                Member member = memberList.get(i);
                String nowTopNameTemp = member.getTopName();

                if (i == 0) {
                    array.put(nowTopObject);
                    nowTopObject.put("topname", member.getTopName());
                    nowTopObject.put("data", nowArrayTemp);
                    nowArrayTemp.put(member.getId());
                } else {
                    Member memberBef = memberList.get(i - 1);
                    String nameBef = memberBef.getTopName();

                    // 与之前的相同
                    if (nowTopNameTemp.equals(nameBef)) {
                        nowArrayTemp.put(member.getId());
                    }
                    // 新的
                    else {
                        nowTopObject = new JSONObject();
                        nowArrayTemp = new JSONArray();

                        array.put(nowTopObject);
                        nowTopObject.put("topname", member.getTopName());
                        nowTopObject.put("data", nowArrayTemp);

                        nowArrayTemp.put(member.getId());
                    }
                }
            }
        } else {
            Logger.e(TAG, "member集合数量为0");
        }
        return array;
    }

    /**
     * No grouping and no empty-list log; an empty list just returns an empty array. The whole
     * result is written to the info log.
     */
    public JSONArray memberListToJsonWithOutTopNameJson(ArrayList<Member> memberList) throws JSONException {
        JSONArray array = new JSONArray();

        for (Member member : memberList) {
            array.put(member.getMemberJsonObject());
        }
        Log.i(TAG, "memberList:" + array);
        return array;
    }
}
