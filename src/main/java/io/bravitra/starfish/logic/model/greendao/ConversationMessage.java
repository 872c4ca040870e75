/*
 * A chat message that greenDAO stores, that is filled from a server JSON payload, and that is
 * routed into a conversation. updatePayLoad reads the dest, src, type, timestamp and body fields.
 * process then runs on the message-processing pool, uses those fields to pick the peer contact
 * key, finds or creates the Conversation for it, and passes the message to
 * ConversationMessagePool. So updatePayLoad (or the setters) must run before process. saveToDB and
 * saveToDBNow persist the message. fetchMessageStatus pages per-status report users from the
 * server into reportUserSparseArray, which is shared, mutable state on each instance.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.JSONUtil;
import io.bravitra.starfish.common.util.task.DBThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.ReportUser;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConversationMessage Entity for greenDAO
 */
public class ConversationMessage extends Message {

    private static final String TAG = ConversationMessage.class.getSimpleName();

    private long id;  // broker's messageID
    private String peerKey;  // conversation.key
    /**
     * Defaults to an empty string, but setPrivacyData and the full constructor store null as
     * given; only the name, avatar and content setters turn null into "".
     */
    private String privacyData = "";

    // from the body in payload
    private int messageType;
    private long destId;
    private String destName = "";
    private String destAvatarUrl = "";
    /**
     * Holds an ordinal of Contact.CONTACT_TYPE, as updatePayLoad and setDestContact store it.
     * Together with destId it forms contact keys such as "42_3" for id 42 and ordinal 3.
     */
    private int destType;
    private long srcId;
    private String srcName = "";
    private String srcAvatarUrl = "";
    /**
     * Same ordinal encoding as destType; srcId and srcType form the sender's contact key in the
     * same "id_type" form.
     */
    private int srcType;
    private int contentType;
    /**
     * Has no default, so it stays null until setContent or a constructor sets it. setContent maps
     * null to "", while the full constructor assigns it directly.
     */
    private String content;

    /**
     * Kept as a plain int; nothing in this class converts it to or from ConversationMessageState.
     */
    private int messageState;
    private int createAt;  // broker's created_at

    public enum ConversationMessageState {
        NORMAL,
        IS_SENDING,
        SEND_FAILED,
        UNREAD;
    }

    // ---------------- keys of the payload ----------------
    public static final String JSON_KEY_MESSAGE_BODY = "body";
    /**
     * Copied from the payload into the stored content JSON next to the body, not kept in a field
     * of its own.
     */
    public static final String JSON_KEY_MESSAGE_ORG_ID = "scope_org_id";
    /**
     * A single payload value that updatePayLoad writes to both contentType and messageType.
     */
    public static final String JSON_KEY_CHAT_TYPE = "type";

    public static final String JSON_KEY_CHAT_DEST = "dest";
    public static final String JSON_KEY_CHAT_DEST_TYPE = "dest_type";
    public static final String JSON_KEY_CHAT_SRC = "src";
    public static final String JSON_KEY_CHAT_SRC_TYPE = "src_type";
    public static final String JSON_KEY_CHAT_AVATAR_URL = "avatar_url";
    /**
     * Shares the literal "id" with JSON_KEY_CHAT_SRC_ID and with the message's own top-level id.
     * There is no clash because each is read from a different object: dest, src or the payload
     * root.
     */
    public static final String JSON_KEY_CHAT_DEST_ID = "id";
    public static final String JSON_KEY_CHAT_NAME = "name";
    public static final String JSON_KEY_CHAT_SRC_ID = "id";

    /**
     * Boxed so that null can mean "not set". getIsRead and its siblings report null as false,
     * while getInnerIsRead and its siblings return the raw value, null included.
     */
    private Boolean isRead;
    private Boolean isIgnored;
    private Boolean isRevoked;

    {
        isRead = null;
        isIgnored = null;
        isRevoked = null;
    }

    // report users per status index (0, 1, 2)
    public SparseArray<ArrayList<ReportUser>> reportUserSparseArray = new SparseArray<ArrayList<ReportUser>>();
    {
        // Pre-fills indexes 0, 1 and 2 so that fetchMessageStatus always finds a list for those
        // status types. get on any other index returns null, and the addAll that follows would
        // then throw inside that method's try block.
        reportUserSparseArray.put(0, new ArrayList<ReportUser>());
        reportUserSparseArray.put(1, new ArrayList<ReportUser>());
        reportUserSparseArray.put(2, new ArrayList<ReportUser>());
    }

    /**
     * Callback for the status fetch. The wrapper in fetchMessageStatus parses the server JSON
     * itself and passes only "ok" on to the caller's onSuccess.
     */
    public static interface MessageReportInterface {
        void onSuccess(String strJsonData);
        void onFailure(int responseCode);
        void onFinish();
    }

    public ConversationMessage() {

    }

    public ConversationMessage(long id) {
        this.id = id;
    }

    /**
     * Assigns every stored column exactly as given, without the null-to-empty normalisation that
     * the string setters apply.
     */
    public ConversationMessage(long id, String peerKey, int messageType,
            long destId, String destName, String destAvatarUrl, int destType,
            long srcId, String srcName, String srcAvatarUrl, int srcType,
        int contentType, String content, Boolean isRead, Boolean isIgnored,
            Boolean isRevoked, int messageState, int createAt, String privacyData) {

        this.id = id;
        this.peerKey = peerKey;
        this.messageType = messageType;
        this.destId = destId;
        this.destName = destName;
        this.destAvatarUrl = destAvatarUrl;
        this.destType = destType;
        this.srcId = srcId;
        this.srcName = srcName;
        this.srcAvatarUrl = srcAvatarUrl;
        this.srcType = srcType;
        this.contentType = contentType;
        this.content = content;
        this.isRead = isRead;
        this.isIgnored = isIgnored;
        this.isRevoked = isRevoked;
        this.messageState = messageState;
        this.createAt = createAt;
        this.privacyData = privacyData;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getPeerKey() {
        return peerKey;
    }

    public void setPeerKey(String peerKey) {
        this.peerKey = peerKey;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public long getDestId() {
        return destId;
    }

    public void setDestId(long destId) {
        this.destId = destId;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        // Null becomes "", so the dest and src names and avatar URLs read back as non-null strings
        // once set through a setter.
        this.destName = destName==null? "" : destName;
    }

    public String getDestAvatarUrl() {
        return destAvatarUrl;
    }

    public void setDestAvatarUrl(String destAvatarUrl) {
        this.destAvatarUrl = destAvatarUrl==null? "" : destAvatarUrl;
    }

    public int getDestType() {
        return destType;
    }

    public void setDestType(int destType) {
        this.destType = destType;
    }

    public long getSrcId() {
        return srcId;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public String getSrcName() {
        return srcName;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName==null? "" : srcName;
    }

    public String getSrcAvatarUrl() {
        return srcAvatarUrl;
    }

    public void setSrcAvatarUrl(String srcAvatarUrl) {
        this.srcAvatarUrl = srcAvatarUrl==null? "" : srcAvatarUrl;
    }

    public int getSrcType() {
        return srcType;
    }

    public void setSrcType(int srcType) {
        this.srcType = srcType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content==null? "" : content;
    }

    public Boolean getIsRead() {
        // A null flag reads as false here; use getInnerIsRead to tell "never set" apart from an
        // explicit false.
        return isRead == null ? false : isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Boolean getIsIgnored() {
        return isIgnored == null ? false : isIgnored;
    }

    public void setIsIgnored(Boolean isIgnored) {
        this.isIgnored = isIgnored;
    }

    public Boolean getIsRevoked() {
        return isRevoked == null ? false : isRevoked;
    }

    public void setIsRevoked(Boolean isRevoked) {
        this.isRevoked = isRevoked;
    }

    public int getMessageState() {
        return messageState;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }

    @Override
    public int getCreateAt() {
        return createAt;
    }

    @Override
    public void setCreateAt(int createAt) {
        this.createAt = createAt;
    }

    public String getPrivacyData() {
        return this.privacyData;
    }

    public void setPrivacyData(String privacyData) {
        this.privacyData = privacyData;
    }

    /**
     * Raw value with no null mapping; updateFromConversationMessage depends on it so that an unset
     * flag is passed as null rather than false.
     */
    public Boolean getInnerIsRead() {
        return this.isRead;
    }

    public Boolean getInnerIsIgnored() {
        return this.isIgnored;
    }

    public Boolean getInnerIsRevoked() {
        return this.isRevoked;
    }

    /**
     * @return the Resource Id for the icon of the message, -1 if none
     */
    public long getResourceId() {
        // This class always returns -1, meaning no icon.
        return -1;
    }

    private ArrayList<Contact> destinationContactList;

    /**
     * Maps each contact in destinationContactList to its id, e.g. contacts with ids 4 and 9 give
     * [4,9]. It returns null when the list itself is null and an empty array when the list is
     * empty.
     */
    public JSONArray getDestinationContactJsonArray() {
        JSONArray jsonArray = null;
        if(destinationContactList != null) {
            ArrayList<Long> contactIDList = new ArrayList<Long>();
            for(Contact contact: destinationContactList) {
                contactIDList.add(contact.getId());
            }
            jsonArray = new JSONArray(contactIDList);
        }
        return jsonArray;
    }

    /**
     * save ConversationMessage into DB through ConversationMessagePool
     *
     * @param orgID
     */
    public void saveToDB(long orgID) {
        // Hands this message to the pool along with the org id; the pool decides when and how the
        // write happens.
        ConversationMessagePool.getInstance().saveMessages(orgID, this);
    }

    /**
     * insert or replace this message in the org's DB on the DB thread
     *
     * @param orgID
     */
    public void saveToDBNow(long orgID) {
        // The write runs as a Job on DBThreadPool, so it finishes after this method returns. The
        // DAO session is looked up per org each time.
        Job job = new Job() {
            @Override
            protected void run() {
                DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
                // With no session for the org, nothing is written and no error is reported.
                if (daoSession != null) {
                    ConversationMessageDao messageDao = daoSession.getConversationMessageDao();
                    // insertOrReplace keys on the message's id, so saving again with the same id
                    // overwrites the stored row instead of adding one.
                    messageDao.insertOrReplace(ConversationMessage.this);
                }
            }
        };
        DBThreadPool.submit(job);

    }

    /**
     * Does nothing; getContentForConversation always derives the text from the current fields
     * instead.
     */
    public void setContentForConversation(String contentForConversation) {

    }

    public String getContentForConversation() {
        // For department, group or member destinations, the sender's name goes in front: sender
        // name N and content "hi" give "N:hi". Any other destType returns the bare content.
        if (Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal() == destType
                || Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal() == destType
                || Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal() == destType) {
            // Builds the sender key as srcId + "_" + srcType, e.g. "9_3", using the DataStore
            // lookup that takes no org id.
            Contact srcContact = DataStore.getContactByKey(srcId +"_" + srcType);
            if(srcContact != null) {
                return srcContact.getName() +":" +getContent();
            }
            // With no sender contact found, it logs an error and falls through to return the
            // content without a prefix.
            Logger.e(TAG, "getContentForConversation srcContact=null");
        }
        return getContent();
    }

    public Contact getSrcContact() {
        return DataStore.getContactByKey(srcId +"_" + srcType);
    }

    public void setSrcContact(Contact srcContact) {
        if(srcContact != null) {
            // Stores the ordinal so that the "id_type" keys built elsewhere in this class match
            // the contact. A null contact leaves both fields unchanged.
            this.srcId = srcContact.getId();
            this.srcType = srcContact.getType().ordinal();
        }
    }

    public Contact getDestContact() {
        return DataStore.getContactByKey(destId +"_" + destType);
    }

    public void setDestContact(Contact destContact) {
        if(destContact != null) {
            this.destId = destContact.getId();
            this.destType = destContact.getType().ordinal();
        }
    }

    /**
     * fetch message status from server
     * @param type status index in reportUserSparseArray
     * @param skip
     * @param callback
     * @param ableToast
     */
    public void fetchMessageStatus(final long type, long skip, final MessageReportInterface callback, final boolean ableToast) {
        ConversationMessagePool msgPool = ConversationMessagePool.getInstance();
        // Page size of 15. skip is passed through as the offset, so a caller fetching page n of
        // one status passes n * 15.
        long limit = 15L;

        msgPool.fetchMessageStatus(getId(), type, skip, limit, new MessageReportInterface() {
            @Override
            public void onSuccess(String strJsonData) {
                try {
                    // Only fields marked with Gson's @Expose annotation are read from the JSON
                    // into ReportUser.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    ArrayList<ReportUser> reportUserArrayList = gson.fromJson(strJsonData, new TypeToken<List<ReportUser>>(){}.getType());
                    // add reportUser into UserPool first
                    for (ReportUser reportUser: reportUserArrayList) {
                        User user = new User(reportUser.user.id);
                        user.setAvatarUrl(reportUser.user.avatar);
                        user.setName(reportUser.user.name);

                        // add user into UserPool
                        UserPool.getInstance().addUser(user);

                        // remove owner from the reportUserArrayList
                        if (reportUser.getUserId() == Owner.getInstance().getId()) {
                            // Removing from the list while a for-each loop walks it would make the
                            // next iteration throw ConcurrentModificationException. The break
                            // right after the remove avoids this, and it also means only the first
                            // entry matching the owner is dropped.
                            reportUserArrayList.remove(reportUser);
                            break;
                        }
                    }
                    if (reportUserArrayList.size() == 0 && ableToast == true) {
                    }
                    // add all new reportUserArraylist into reportUserSparseArray
                    ArrayList<ReportUser> reportUserArrayListTmp = reportUserSparseArray.get((int) type);
                    reportUserArrayListTmp.addAll(reportUserArrayList);
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // Runs even when parsing or the list update threw, since the catch only logs;
                // callers see success whenever the server call succeeded.
                if (callback != null) {
                    callback.onSuccess("ok");
                }
            }

            @Override
            public void onFailure(int responseCode) {
                if (callback != null) {
                    callback.onFailure(responseCode);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public void forwardToContact(List<Contact> contactList, final AsyncCallback callback) {
        MessageManager.forwardToContact(this, contactList, callback);
    }

    @Override
    public Object updatePayLoad(JSONObject payLoad) throws JSONException {
        // The superclass turns the payload into the body object and returns it. It is then wrapped
        // so that the stored content is, for example, {"body":"hi","scope_org_id":7} for body "hi"
        // and org 7.
        Object bodyPayload = super.updatePayLoad(payLoad);
        JSONObject contentJSON = new JSONObject();
        contentJSON.put(ConversationMessage.JSON_KEY_MESSAGE_BODY, bodyPayload);
        // The org id is added only when the key is present and not JSON null; otherwise the
        // content holds the body alone.
        if (payLoad.isNull(ConversationMessage.JSON_KEY_MESSAGE_ORG_ID) == false) {
            contentJSON.put(ConversationMessage.JSON_KEY_MESSAGE_ORG_ID, payLoad.getLong(ConversationMessage.JSON_KEY_MESSAGE_ORG_ID));
        }
        setContent(contentJSON.toString());

        if (payLoad.has("created_at")) {
            // Each top-level field is read only when present, so a partial payload keeps the
            // values this object already had.
            setCreateAt(payLoad.getInt("created_at"));
        }

        if (payLoad.has("id")) {
            setId(payLoad.getLong("id"));
        }

        int destTypeInt = JSONUtil.getInt(payLoad, JSON_KEY_CHAT_DEST_TYPE);
        // The raw server dest_type is mapped to a Contact.CONTACT_TYPE and stored as its ordinal.
        // This happens before the dest object is read because parseContact receives the mapped
        // value.
        destTypeInt = Contact.getContactTypeByDestType(destTypeInt).ordinal();
        setDestType(destTypeInt);

        if (payLoad.isNull(JSON_KEY_CHAT_TYPE) == false) {
            setContentType(payLoad.getInt(JSON_KEY_CHAT_TYPE));
            setMessageType(payLoad.getInt(JSON_KEY_CHAT_TYPE));
        }

        if (payLoad.has(JSON_KEY_CHAT_DEST)) {
            JSONObject destJSON = payLoad.getJSONObject(JSON_KEY_CHAT_DEST);
            // The dest object goes to Contact.parseContact with the mapped type and this message's
            // scope org id; its return value is not used here.
            Contact.parseContact(destJSON, destTypeInt, this.getScopeOrgId());
            if (destJSON.has(JSON_KEY_CHAT_DEST_ID)) {
                setDestId(destJSON.getLong(JSON_KEY_CHAT_DEST_ID));
            }
            if (destJSON.has(JSON_KEY_CHAT_AVATAR_URL)) {
                setDestAvatarUrl(destJSON.getString(JSON_KEY_CHAT_AVATAR_URL));
            }
            if (destJSON.has(JSON_KEY_CHAT_NAME)) {
                setDestName(destJSON.getString(JSON_KEY_CHAT_NAME));
            }
        }

        // Same mapping as for the destination, but through getContactTypeBySrcType, since source
        // and destination type codes are converted by separate methods.
        int srcTypeInt = JSONUtil.getInt(payLoad, JSON_KEY_CHAT_SRC_TYPE);
        srcTypeInt = Contact.getContactTypeBySrcType(srcTypeInt).ordinal();
        setSrcType(srcTypeInt);

        if (payLoad.has(JSON_KEY_CHAT_SRC)) {
            JSONObject srcJSON = payLoad.getJSONObject(JSON_KEY_CHAT_SRC);
            Contact.parseContact(srcJSON, srcTypeInt, this.getScopeOrgId());
            if (srcJSON.has(JSON_KEY_CHAT_SRC_ID)) {
                setSrcId(srcJSON.getLong(JSON_KEY_CHAT_SRC_ID));
            }
            if (srcJSON.has(JSON_KEY_CHAT_NAME)) {
                setSrcName(srcJSON.getString(JSON_KEY_CHAT_NAME));
            }
            if (srcJSON.has(JSON_KEY_CHAT_AVATAR_URL)) {
                setSrcAvatarUrl(srcJSON.getString(JSON_KEY_CHAT_AVATAR_URL));
            }
        }
        // A true is_deleted marks the message revoked. false, null or a missing key leave
        // isRevoked unchanged, so a revoke already set is never cleared here.
        if (payLoad.isNull("is_deleted") == false
                && payLoad.getBoolean("is_deleted") == true) {
            setIsRevoked(true);
        }
        // Returns the unwrapped body, not the wrapped content JSON, so callers get the same value
        // the superclass produced.
        return bodyPayload;
    }

    @Override
    public void process(Context context) {

        // Routing runs as a Job on MsgProcessThreadPool, so the conversation and pool updates
        // happen after process returns.
        Job job = new Job() {
            @Override
            protected void run() {
                String peerContactKey;
                // When the message is addressed to the owner as a member, the conversation is
                // keyed by the sender; otherwise it is keyed by the destination. With owner id 5,
                // destId 5 of member type, srcId 9 and srcType 2, the key is "9_2".
                if(destType == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()
                        && destId == Owner.getInstance().getId()) {
                    peerContactKey = srcId +"_" +srcType;
                } else {
                    peerContactKey = destId +"_" +destType;
                }
                String finalPeerKey = peerContactKey;
                // Messages for the current org add a new conversation only when none exists,
                // leaving an existing conversation's lastUpdatedAt untouched. Other orgs always
                // re-add the conversation and raise its lastUpdatedAt when this message is newer.
                if(getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                    Contact messagePeerContact;
                    Conversation conv = ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), peerContactKey);
                    Logger.d(TAG, "process conversation msg, peer contact key:" + peerContactKey
                            + ", orgID:" + getScopeOrgId() + ", conversation:" + conv);
                    if(conv == null) {
                        messagePeerContact = DataStore.getContactByKey(getScopeOrgId(), finalPeerKey);
                        conv = Conversation.createBaseConversation(messagePeerContact);

                        // A createAt of 0 or less is not used as the new conversation's timestamp.
                        if(ConversationMessage.this.getCreateAt() > 0) {
                            conv.setLastUpdatedAt(ConversationMessage.this.getCreateAt());
                        }
                        ConversationPool.getInstance().addConversation(getScopeOrgId(), conv);
                    }

                    // peerKey is set from the conversation's own key, which need not equal
                    // peerContactKey, so later pool lookups use the conversation's form.
                    ConversationMessage.this.setPeerKey(conv.getKey());
                    Logger.d(TAG, "process conversation msg, conversation id:" + conv.getId());
                    ConversationMessagePool.getInstance().addConversationMessage(conv.getKey(), ConversationMessage.this, false);
                } else {
                    Conversation orgConv = ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), peerContactKey);
                    Logger.d(TAG, "process conversation msg, peer contact key:" + peerContactKey
                            + ", orgID:" + getScopeOrgId() + ", conversation:" + orgConv);
                    if(orgConv == null) {
                        Contact messagePeerContact = DataStore.getContactByKey(getScopeOrgId(), peerContactKey);
                        orgConv = Conversation.createBaseConversation(messagePeerContact);

                        if(ConversationMessage.this.getCreateAt() > 0) {
                            orgConv.setLastUpdatedAt(ConversationMessage.this.getCreateAt());
                        }
                    }
                    // Only moves lastUpdatedAt forward. For example, createAt 200 against a stored
                    // 150 sets 200, while createAt 100 leaves 150.
                    if(ConversationMessage.this.getCreateAt() > orgConv.getLastUpdatedAt()) {
                        orgConv.setLastUpdatedAt(ConversationMessage.this.getCreateAt());
                    }

                    ConversationPool.getInstance().addConversation(getScopeOrgId(), orgConv);
                    ConversationMessage.this.setPeerKey(orgConv.getKey());
                    Logger.d(TAG, "process conversation msg, conversation id:" + orgConv.getId());
                    ConversationMessagePool.getInstance().addConversationMessage(orgConv.getKey(), ConversationMessage.this, false);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }

    /**
     * Merges another message into this one field by field. Each value is copied only when
     * CommonUtil.isValid accepts it, and any field it rejects keeps this object's current value. A
     * null argument changes nothing.
     */
    public void updateFromConversationMessage(ConversationMessage newConversationMessage) {
        if (newConversationMessage != null) {
            if(CommonUtil.isValid(newConversationMessage.getId())) {
                this.setId(newConversationMessage.getId());
            }
            if(CommonUtil.isValid(newConversationMessage.getScopeOrgId())) {
                this.setScopeOrgId(newConversationMessage.getScopeOrgId());
            }
            if(CommonUtil.isValid(newConversationMessage.getPeerKey())) {
                this.setPeerKey(newConversationMessage.getPeerKey());
            }
            if(CommonUtil.isValid(newConversationMessage.getMessageType())) {
                this.setMessageType(newConversationMessage.getMessageType());
            }
            if(CommonUtil.isValid(newConversationMessage.getDestId())) {
                this.setDestId(newConversationMessage.getDestId());
            }
            if(CommonUtil.isValid(newConversationMessage.getDestName())) {
                this.setDestName(newConversationMessage.getDestName());
            }
            if(CommonUtil.isValid(newConversationMessage.getDestAvatarUrl())) {
                this.setDestAvatarUrl(newConversationMessage.getDestAvatarUrl());
            }
            if(CommonUtil.isValid(newConversationMessage.getDestType())) {
                this.setDestType(newConversationMessage.getDestType());
            }
            if(CommonUtil.isValid(newConversationMessage.getSrcId())) {
                this.setSrcId(newConversationMessage.getSrcId());
            }
            if(CommonUtil.isValid(newConversationMessage.getSrcName())) {
                this.setSrcName(newConversationMessage.getSrcName());
            }
            if(CommonUtil.isValid(newConversationMessage.getSrcAvatarUrl())) {
                this.setSrcAvatarUrl(newConversationMessage.getSrcAvatarUrl());
            }
            if(CommonUtil.isValid(newConversationMessage.getSrcType())) {
                this.setSrcType(newConversationMessage.getSrcType());
            }
            if(CommonUtil.isValid(newConversationMessage.getContentType())) {
                this.setContentType(newConversationMessage.getContentType());
            }
            if(CommonUtil.isValid(newConversationMessage.getContent())) {
                this.setContent(newConversationMessage.getContent());
            }
            if(CommonUtil.isValid(newConversationMessage.getMessageState())) {
                this.setMessageState(newConversationMessage.getMessageState());
            }
            if(CommonUtil.isValid(newConversationMessage.getCreateAt())) {
                this.setCreateAt(newConversationMessage.getCreateAt());
            }
            if(CommonUtil.isValid(newConversationMessage.getPrivacyData())) {
                this.setPrivacyData(newConversationMessage.getPrivacyData());
            }
            // Passes the raw Boolean from getInnerIsRead rather than getIsRead, so the check sees
            // null for an unset flag instead of false.
            if(CommonUtil.isValid(newConversationMessage.getInnerIsRead())) {
                this.setIsRead(newConversationMessage.getInnerIsRead());
            }
            if(CommonUtil.isValid(newConversationMessage.getInnerIsIgnored())) {
                this.setIsIgnored(newConversationMessage.getInnerIsIgnored());
            }
            if(CommonUtil.isValid(newConversationMessage.getInnerIsRevoked())) {
                this.setIsRevoked(newConversationMessage.getInnerIsRevoked());
            }
        }
    }
}
