/*
 * Abstract base for pushed messages: integer type codes, JSON key names and the common envelope
 * fields (id, type, created_at, scope org). Subclass constructors call updatePayLoad, which copies
 * those envelope fields into this object and returns the body for the subclass to keep. The
 * subclass's process then acts on the parsed message. Until parsing sets them, the numeric fields
 * hold -1.
 */
package io.bravitra.starfish.logic.model.message.base;

import android.content.Context;

import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Message implements Serializable {
    /**
     * MessageFactory switches on these codes to choose a subclass. The values are not contiguous
     * (for example 40–46, 62–67, 100, 201–206 and 211), so each new code needs a value that no
     * constant here already uses.
     */
    public static final int MESSAGE_TYPE_INVITATION_CREATED = 0;
    public static final int MESSAGE_TYPE_INVITATION_UPDATED = 1;
    public static final int MESSAGE_TYPE_TEXT_CHAT_CREATED = 2;
    public static final int MESSAGE_TYPE_MULTIMEDIA_CHAT_CREATED = 3;
    public static final int MESSAGE_TYPE_APP_ACCOUNT_CHAT_MESSAGE = 4;
    public static final int MESSAGE_TYPE_APP_ACCOUNT_CHAT_MESSAGE_V2 = 5;
    public static final int MESSAGE_TYPE_USER_UPDATED = 8;
    public static final int MESSAGE_TYPE_CONVERSATION_CREATED = 9;
    public static final int MESSAGE_TYPE_ORG_CREATED = 10;
    public static final int MESSAGE_TYPE_ORG_UPDATED = 11;
    public static final int MESSAGE_TYPE_GROUP_CREATED = 12;
    public static final int MESSAGE_TYPE_GROUP_UPDATED = 13;
    public static final int MESSAGE_TYPE_ORG_MEMBER_JOINED = 14;
    public static final int MESSAGE_TYPE_ORG_MEMBER_LEFT = 15;
    public static final int MESSAGE_TYPE_GROUP_MEMBER_JOINED = 16;
    public static final int MESSAGE_TYPE_GROUP_MEMBER_LEFT = 17;
    public static final int MESSAGE_TYPE_CONVERSATION_UPDATED = 18;
    public static final int MESSAGE_TYPE_GROUP_DISBANDED = 20;
    public static final int MESSAGE_TYPE_CONVERSATION_DELETE = 21;
    public static final int MESSAGE_TYPE_CONVERSATION_DELETE_V2 = 22;
    public static final int MESSAGE_TYPE_CONVERSATION_UPDATED_V2 = 23;
    public static final int MESSAGE_TYPE_USER_ONLINE = 45;
    /**
     * 用户断线，离线
     */
    public static final int MESSAGE_TYPE_USER_OFFLINE = 46;
    /**
     * 自己修改了密码
     */
    public static final int MESSAGE_TYPE_USER_SELF_PASSWORD_CHANGED = 49;

    /**
     * 断线通知
     */
    public static final int MESSAGE_TYPE_OFFLINE = 50;

    /**
     * 组织成员更新
     */
    public static final int MESSAGE_TYPE_ORG_MEMBER_UPDATED = 51;

    /**
     * 组织应用更新了
     */
    public static final int MESSAGE_TYPE_ORG_APP_UPDATED = 52;

    //成员所在部门更新
    public static final int MESSAGE_TYPE_MEMBER_DEPARTMENT_UPDATE = 55;

    //语音消息更新
    public static final int MESSAGE_TYPE_VOICE_MESSAGE_UPDATE = 56;

    //所有部门修改
    public static final int MESSAGE_TYPE_MEMBER_DEPARTMENT_UPDATE_V2 = 100;
    //部门创建
    public static final int TYPE_DEPARTMENT_CREATED = 40;

    public static final int MESSAGE_TYPE_APP_ACCOUNT_JOINED_V2 = 201;
    public static final int MESSAGE_TYPE_ORG_MEMBER_JOINED_V2 = 202;
    public static final int MESSAGE_TYPE_ORG_MEMBER_LEFT_V2 = 203;
    public static final int MESSAGE_TYPE_ORG_MEMBER_UPDATED_V2 = 204;
    public static final int MESSAGE_TYPE_DEPARTMENT_CREATED_V2 = 205;
    public static final int MESSAGE_TYPE_USER_UPDATED_V2 = 206;
    //部门更新
    public static final int TYPE_DEPARTMENT_UPDATED = 41;
    //部门解散
    public static final int TYPE_DEPARTMENT_DISBANDED = 42;
    //部门新成员
    public static final int TYPE_DEPARTMENT_MEMBER_JOINED = 43;
    //部门成员退出
    public static final int TYPE_DEPARTMENT_MEMBER_LEFT = 44;




    public static final int MESSAGE_TYPE_CONVERSATION_MESSAGES_READ = 62;
    //app内容更新
    public static final int MESSAGE_APP_CONTENT_UPDATED = 63;
    public static final int MESSAGE_TYPE_SYSTEM_MESSAGE_UPDATED = 64;
    public static final int MESSAGE_TYPE_MESSAGE_UPDATE = 65;


    //组织成员成为组织管理员
    public static final int MESSAGE_TYPE_ADMIN_CREATED = 66;
    //组织管理员转变为普通的组织成员
    public static final int MESSAGE_TYPE_ADMIN_DELETED = 67;

    //通知客户端重新获取一次数据
    public static final int MESSAGE_TYPE_CLIENT_REFRESH_DATA = 211;


    /**
     * Set from the JSON "type" during parsing and then overwritten by MessageFactory with the code
     * it dispatched on.
     */
    private int messageType;

    private long messageId;

    /**
     * Read with getInt, so the created_at value is held as a 32-bit int.
     */
    private int createAt;

    /**
     * Stays -1 when the envelope has no scope_org_id. Subclasses pass it as the org key when
     * updating pools.
     */
    private long scopeOrgId;

    /**
     * id
     */
    public static final String JSON_KEY_MESSAGE_ID = "id";

    /**
     * body
     */
    public static final String JSON_KEY_MESSAGE_BODY = "body";

    /**
     * type
     */
    public static final String JSON_KEY_TYPE = "type";

    /**
     * scope_org_id
     */
    public static final String JSON_KEY_SCOPE_ORG_ID = "scope_org_id";

    /**
     * created_at
     */
    public static final String JSON_KEY_CREATE_AT = "created_at";

    /**
     * Fixed so that serialized messages keep matching this class as long as its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Looked up from OrgPool only when scope_org_id is present, and otherwise left null. It is not
     * transient, so it is included when a message is serialized.
     */
    private Organization scopeOrg;

    /**
     * -1 marks each envelope field as not yet parsed. A field whose key is absent from the JSON
     * keeps this value.
     */
    public Message() {
        this.messageId = -1;
        this.messageType = -1;
        this.createAt = -1;
        this.scopeOrgId = -1;
    }

    public long getId() {
        return messageId;
    }

    public void setId(long messageId) {
        this.messageId = messageId;
    }

    public int getType() {
        return messageType;
    }

    public void setType(int messageType) {
        this.messageType = messageType;
    }

    public long getScopeOrgId() {
        return scopeOrgId;
    }

    public void setScopeOrgId(long scopeOrgId) {
        this.scopeOrgId = scopeOrgId;
    }

    public int getCreateAt() {
        return createAt;
    }

    public void setCreateAt(int createAt) {
        this.createAt = createAt;
    }

    public Organization getScopeOrg() {
        return this.scopeOrg;
    }

    /**
     * Each subclass supplies its own handling. The shown subclass hands the work to a background
     * job.
     */
    public abstract void process(Context context);

    /**
     * Returns the body as a JSONObject when possible and otherwise as a JSONArray, so callers must
     * cast to the shape they expect. If the body is neither, the JSONException from getJSONArray
     * propagates and none of the envelope fields are set.
     */
    public Object updatePayLoad(JSONObject jsonPayLoad) throws JSONException {

        Object objPayLoad;
        try {

            // Any failure here falls back to reading the body as an array. For example, a body of
            // [1,2] makes getJSONObject throw, and the array is returned instead.
            objPayLoad = jsonPayLoad.getJSONObject(JSON_KEY_MESSAGE_BODY);
        } catch (Exception e) {

            objPayLoad = jsonPayLoad.getJSONArray(JSON_KEY_MESSAGE_BODY);

        }
        // Each field is copied only when its key is present, so repeated calls keep earlier values
        // for keys that are missing.
        if (jsonPayLoad.has(JSON_KEY_CREATE_AT)) {
            this.setCreateAt(jsonPayLoad.getInt(JSON_KEY_CREATE_AT));
        }
        if (jsonPayLoad.has(JSON_KEY_MESSAGE_ID)) {
            this.setId(jsonPayLoad.getLong(JSON_KEY_MESSAGE_ID));
        }
        if (jsonPayLoad.has(JSON_KEY_SCOPE_ORG_ID)) {
            this.setScopeOrgId(jsonPayLoad.getLong(JSON_KEY_SCOPE_ORG_ID));
            // The org lookup comes after setScopeOrgId because it uses the field that was just
            // assigned.
            this.scopeOrg = OrgPool.getInstance().getOrgById(scopeOrgId);
        }
        if (jsonPayLoad.has(JSON_KEY_TYPE)) {
            this.setType(jsonPayLoad.getInt(JSON_KEY_TYPE));
        }
        return objPayLoad;
    }
}
