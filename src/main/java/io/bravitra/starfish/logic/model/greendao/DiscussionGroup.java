/*
 * Models a discussion group as a greenDAO entity that is also a Contact, and keeps it in step with
 * server JSON and the per-org database. Server data enters through getGroupFromStr,
 * getGroupFromJson or updateFromJson. Two copies of the same group combine through addFromGroup,
 * which only fills empty fields, or updateFromGroup, which overwrites with newOne's known values.
 * Saving goes either through GroupPool or straight into a DaoSession picked by the group's org id.
 * Member ids come from DiscussionGroupMember rows through the lazily loaded to-many list, which
 * needs an attached session; checkDaoSession supplies one before the list is read.
 */
package io.bravitra.starfish.logic.model.greendao;

import de.greenrobot.dao.DaoException;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.GroupManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discussion group, a Contact of type CONTACT_GROUP. String fields default to "" and their
 * setters turn null into "", because DiscussionGroupDao binds them into NOT NULL columns. The three
 * flags are Boolean so that "not known" (null) stays apart from false.
 */
public class DiscussionGroup extends Contact {
    private static final String TAG = DiscussionGroup.class.getSimpleName();
    /**
     * Keys of the server JSON read by updateFromJson; is_disbanded and is_left arrive as ints, and
     * only 1 means true.
     */
    private static final String JSON_KEY_GROUP_ID = "id";
    private static final String JSON_KEY_GROUP_NAME = "name";
    private static final String JSON_KEY_GROUP_INTRO = "intro";
    private static final String JSON_KEY_GROUP_AVATAR = "avatar_url";
    private static final String JSON_KEY_GROUP_CREATOR = "creator";
    private static final String JSON_KEY_GROUP_CREATED_AT = "created_at";
    private static final String JSON_KEY_GROUP_UPDATED_AT = "updated_at";
    private static final String JSON_KEY_GROUP_ORDER = "order_field";
    private static final String JSON_KEY_GROUP_IS_DISBANDED = "is_disbanded";
    private static final String JSON_KEY_GROUP_IS_LEFT = "is_left";
    private static final String JSON_KEY_GROUP_RELATED_PROJECT = "related_project_id";

    /**
     * Both are transient and set together by __setDaoSession; checkDaoSession can set daoSession
     * alone, which serves the member list but leaves myDao null for delete, update and refresh.
     */
    private transient DaoSession daoSession;
    private transient DiscussionGroupDao myDao;

    /**
     * The -1 defaults count as missing in the merges: createdAt, updatedAt and relatedProjectId
     * are only taken from another group when that group's value is above 0.
     */
    private long id = -1;
    private long creatorId = -1;
    private String name = "";
    private String introduction = "";
    private String avatarUrl = "";
    private int createdAt = -1;
    private int updatedAt = -1;
    private int orderField = -1;
    /**
     * Recomputed from name by PinyinUtil whenever updateFromJson or a merge sets the name; setName
     * alone leaves it unchanged.
     */
    private String pinYin = "";
    /**
     * For each of the three flags, null means unknown: the getIsX getters read null as false,
     * while the getInnerX getters return it raw so merges can skip unknown values.
     */
    private Boolean isFull = null;
    private long relatedProjectId = -1;
    private Boolean isLeft = null;
    private Boolean isDisbanded = null;

    /**
     * Cached member rows; null until the first getDiscussionGroupMemberList call and again after
     * resetDiscussionGroupMemberList.
     */
    private List<DiscussionGroupMember> discussionGroupMemberList;

    public DiscussionGroup() {
        setType(CONTACT_TYPE.CONTACT_GROUP);
    }

    public DiscussionGroup(long id) {
        setType(CONTACT_TYPE.CONTACT_GROUP);
        this.id = id;
    }

    /**
     * Unlike the setters, this constructor stores null strings as given.
     */
    public DiscussionGroup(long id, long creatorId, String name, String introduction, String avatarUrl,
                           int createdAt, int updatedAt, int orderField, String pinYin, Boolean isFull,
                           long relatedProjectId, Boolean isLeft, Boolean isDisbanded) {
        setType(CONTACT_TYPE.CONTACT_GROUP);
        this.id = id;
        this.creatorId = creatorId;
        this.name = name;
        this.introduction = introduction;
        this.avatarUrl = avatarUrl;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.orderField = orderField;
        this.pinYin = pinYin;
        this.isFull = isFull;
        this.relatedProjectId = relatedProjectId;
        this.isLeft = isLeft;
        this.isDisbanded = isDisbanded;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh throw afterwards.
        myDao = daoSession != null ? daoSession.getDiscussionGroupDao() : null;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction == null ? "" : introduction;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public int getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(int updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public Integer getOrderField() {
        // Boxed from the int field, so it is never null; it is -1 until an order is set.
        return orderField;
    }

    public void setOrderField(int orderField) {
        this.orderField = orderField;
    }

    @Override
    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin == null ? "" : pinYin;
    }

    /**
     * An unknown flag (null) reads as false, so callers cannot tell unknown from false here.
     */
    public boolean getIsFull() {
        return isFull == null ? false : isFull;
    }

    /** A null value keeps the flag unknown; DiscussionGroupDao reads a NULL column back as null. */
    public void setIsFull(Boolean isFull) {
        this.isFull = isFull;
    }

    public long getRelatedProjectId() {
        return relatedProjectId;
    }

    public void setRelatedProjectId(long relatedProjectId) {
        this.relatedProjectId = relatedProjectId;
    }

    public boolean getIsLeft() {
        return isLeft == null ? false : isLeft;
    }

    public void setIsLeft(Boolean isLeft) {
        this.isLeft = isLeft;
    }

    @Override
    public boolean getIsDisbanded() {
        return isDisbanded == null ? false : isDisbanded;
    }

    public void setIsDisbanded(Boolean isDisbanded) {
        this.isDisbanded = isDisbanded;
    }

    /**
     * Raw flag, null when unknown; addFromGroup and updateFromGroup pass these values on so that a
     * known value is not replaced by null.
     */
    public Boolean getInnerIsFull() {
        return isFull;
    }

    public Boolean getInnerIsLeft() {
        return isLeft;
    }

    public Boolean getInnerIsDisbanded() {
        return isDisbanded;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations
     * are not persisted, make changes to the target entity.
     */
    public List<DiscussionGroupMember> getDiscussionGroupMemberList() {
        if (discussionGroupMemberList == null) {
            if (daoSession == null) {
                // Thrown when no session is attached; getMemberIDs avoids it by calling
                // checkDaoSession first and returning an empty set if that finds no session.
                throw new DaoException("Entity is detached from DAO context");
            }
            DiscussionGroupMemberDao targetDao = daoSession.getDiscussionGroupMemberDao();
            List<DiscussionGroupMember> discussionGroupMemberListNew = targetDao
                    ._queryDiscussionGroup_DiscussionGroupMemberList(id);
            // The query runs outside the lock; if another thread filled the list in the meantime,
            // that list is kept and this result is dropped.
            synchronized (this) {
                if (discussionGroupMemberList == null) {
                    discussionGroupMemberList = discussionGroupMemberListNew;
                }
            }
        }
        return discussionGroupMemberList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDiscussionGroupMemberList() {
        discussionGroupMemberList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so a group that got its session through
        // checkDaoSession still throws here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public String getOrderName() {
        return getPinYin();
    }

    @Override
    public String getTopName() {
        // First character of the pinyin, for example "k" for "kaifa", or "#" when pinYin is empty.
        return CommonUtil.isValid(pinYin) ? pinYin.substring(0, 1) : "#";
    }

    @Override
    public String getAvatarPath() {
        // Groups hold one avatar URL, so all three avatar sizes return the same value.
        return avatarUrl;
    }

    @Override
    public String getAvatarPathLarge() {
        return avatarUrl;
    }

    @Override
    public String getAvatarPathSmall() {
        return avatarUrl;
    }

    /**
     * A group counts as up to date once its full info was fetched (see GroupManager.getGroupInfo).
     */
    @Override
    public boolean isUpdate() {
        return getIsFull();
    }

    public boolean isCreator() {
        // Compared with the current owner's id; a creatorId still at -1 matches only an owner
        // whose id is also -1.
        return creatorId == DataStore.getCurrentOwner().getId();
    }

    @Override
    public void updateFromServer(AsyncCallback callback) {
        // Prefers the group's own org and falls back to the current org when getOrgId is 0 or
        // below, for example orgId 0 with current org 3 asks org 3.
        long orgID = getOrgId() > 0 ? getOrgId() : OrgPool.getInstance().getCurrentOrgID();
        GroupManager.getGroupInfo(orgID, getId(), callback);
    }

    /** Batched save through GroupPool into the current org's database. */
    public void saveToDB() {
        // Always uses the current org, even when getOrgId names another one; use saveToDB(long)
        // for a group of another org.
        GroupPool.getInstance().saveGroup(OrgPool.getInstance().getCurrentOrgID(), this);
    }

    public void saveToDB(long orgID) {
        GroupPool.getInstance().saveGroup(orgID, this);
    }

    /** Writes the row at once, without the pool's one-second batch. */
    public void saveToDBNow() {
        // The org's own session is used only when getOrgId is positive and differs from the
        // current org, for example org 5 while 3 is current; org 3 or 0 uses the default user-org
        // session.
        DaoSession daoSession = (getOrgId() > 0 && getOrgId() != OrgPool.getInstance().getCurrentOrgID())
                ? DatabaseManager.getUserOrgSession(getOrgId()) : DatabaseManager.getUserOrgSession();
        // With no session the row is not written and nothing is reported to the caller.
        if (daoSession != null) {
            DiscussionGroupDao dao = daoSession.getDiscussionGroupDao();
            // insertOrReplace writes the row whether or not a row with this id already exists.
            dao.insertOrReplace(this);
        }
    }

    /** Attaches a session for the group's own org (or the current one) if none is attached yet. */
    public void checkDaoSession() {
        // An attached session is kept as is; the org choice matches saveToDBNow.
        if (daoSession == null) {
            if (getOrgId() > 0 && getOrgId() != OrgPool.getInstance().getCurrentOrgID()) {
                daoSession = DatabaseManager.getUserOrgSession(getOrgId());
            } else {
                daoSession = DatabaseManager.getUserOrgSession();
            }
        }
    }

    /** Member ids from the membership rows, always re-read from the database. */
    private synchronized HashSet<Long> getMemberIDs() {
        HashSet<Long> ids = new HashSet<Long>();
        // The reset comes first so that every call queries the rows again instead of reusing the
        // cached list; the HashSet keeps each member id once.
        resetDiscussionGroupMemberList();
        checkDaoSession();
        // No session means an empty set rather than the DaoException that
        // getDiscussionGroupMemberList would throw.
        if (daoSession == null) {
            return ids;
        }
        List<DiscussionGroupMember> members = getDiscussionGroupMemberList();
        if (CommonUtil.isValid(members)) {
            for (DiscussionGroupMember item : members) {
                ids.add(item.getMemberId());
            }
        }
        return ids;
    }

    /** The number of members, counted from the membership rows. */
    public int getMemberCount() {
        // Queries the database on every call.
        return getMemberIDs().size();
    }

    public boolean isContainMember(long memberId) {
        // Queries the database on every call as well.
        return getMemberIDs().contains(memberId);
    }

    /** The member ids as a JSON array text, for example "[3,15]". */
    public String getMemberListIdsString() {
        // Ids follow HashSet iteration order, not join order; no members gives "[]".
        JSONArray jsArray = new JSONArray();
        for (Long id : getMemberIDs()) {
            jsArray.put(id);
        }
        return jsArray.toString();
    }

    /**
     * Fill-in merge for the same id: empty fields take newOne's value, known flags of newOne are
     * taken over.
     */
    public void addFromGroup(DiscussionGroup newOne) {
        // A null newOne or a different id leaves this group untouched.
        if (newOne != null && newOne.getId() == this.getId()) {
            if (!CommonUtil.isValid(this.getName())) {
                this.setName(newOne.getName());
                // pinYin is rebuilt from the taken name so ordering and the section letter follow
                // it.
                this.setPinYin(PinyinUtil.getNamePinYin(newOne.getName()));
            }
            if (!CommonUtil.isValid(this.getIntroduction())) {
                this.setIntroduction(newOne.getIntroduction());
            }
            if (!CommonUtil.isValid(this.getCreatorId())) {
                this.setCreatorId(newOne.getCreatorId());
            }
            if (!CommonUtil.isValid(this.getAvatarUrl())) {
                this.setAvatarUrl(newOne.getAvatarUrl());
            }
            if (!CommonUtil.isValid(this.orderField)) {
                this.setOrderField(newOne.getOrderField());
            }
            // createdAt is filled only when this group has none (0 or below), while updatedAt and
            // relatedProjectId below take any positive value from newOne, for example updatedAt
            // 100 becomes 90 when newOne has 90.
            if (newOne.getCreatedAt() > 0 && this.getCreatedAt() <= 0) {
                this.setCreatedAt(newOne.getCreatedAt());
            }
            if (newOne.getUpdatedAt() > 0) {
                this.setUpdatedAt(newOne.getUpdatedAt());
            }
            if (newOne.getRelatedProjectId() > 0) {
                this.setRelatedProjectId(newOne.getRelatedProjectId());
            }
            if (CommonUtil.isValid(newOne.getInnerIsFull())) {
                this.setIsFull(newOne.getInnerIsFull());
            }
            if (CommonUtil.isValid(newOne.getInnerIsLeft())) {
                this.setIsLeft(newOne.getInnerIsLeft());
            }
            if (CommonUtil.isValid(newOne.getInnerIsDisbanded())) {
                this.setIsDisbanded(newOne.getInnerIsDisbanded());
            }
        }
    }

    /**
     * Overwrite merge for the same id: every non-empty value and every known flag of newOne
     * replaces this group's value.
     */
    public void updateFromGroup(DiscussionGroup newOne) {
        // Same guard as addFromGroup: a null newOne or a different id changes nothing.
        if (newOne != null && newOne.getId() == this.getId()) {
            if (CommonUtil.isValid(newOne.getName())) {
                this.setName(newOne.getName());
                this.setPinYin(PinyinUtil.getNamePinYin(newOne.getName()));
            }
            if (CommonUtil.isValid(newOne.getIntroduction())) {
                this.setIntroduction(newOne.getIntroduction());
            }
            if (CommonUtil.isValid(newOne.getCreatorId())) {
                this.setCreatorId(newOne.getCreatorId());
            }
            if (CommonUtil.isValid(newOne.getAvatarUrl())) {
                this.setAvatarUrl(newOne.getAvatarUrl());
            }
            if (CommonUtil.isValid(newOne.orderField)) {
                this.setOrderField(newOne.getOrderField());
            }
            // Unlike addFromGroup, a positive createdAt from newOne replaces an existing one.
            if (newOne.getCreatedAt() > 0) {
                this.setCreatedAt(newOne.getCreatedAt());
            }
            if (newOne.getUpdatedAt() > 0) {
                this.setUpdatedAt(newOne.getUpdatedAt());
            }
            if (newOne.getRelatedProjectId() > 0) {
                this.setRelatedProjectId(newOne.getRelatedProjectId());
            }
            if (CommonUtil.isValid(newOne.getInnerIsFull())) {
                this.setIsFull(newOne.getInnerIsFull());
            }
            if (CommonUtil.isValid(newOne.getInnerIsLeft())) {
                this.setIsLeft(newOne.getInnerIsLeft());
            }
            if (CommonUtil.isValid(newOne.getInnerIsDisbanded())) {
                this.setIsDisbanded(newOne.getInnerIsDisbanded());
            }
        }
    }

    /**
     * Returns null for null text and for text that fails to parse as a JSON object; the parse
     * error is logged.
     */
    public static DiscussionGroup getGroupFromStr(String jsonData, long orgId) {
        DiscussionGroup group = null;
        if (jsonData != null) {
            try {
                group = getGroupFromJson(new JSONObject(jsonData), orgId);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return group;
    }

    /** Returns null only for null input; absent keys keep the defaults. */
    public static DiscussionGroup getGroupFromJson(JSONObject jsonObject, long orgId) {
        DiscussionGroup group = null;
        if (jsonObject != null) {
            group = new DiscussionGroup();
            // The org id is set before parsing because the JSON carries no org key, and getOrgId
            // drives which database the group is saved to.
            group.setOrgId(orgId);
            group.updateFromJson(jsonObject);
        }
        return group;
    }

    public void updateFromStr(String jsonData) {
        // Text that CommonUtil.isValid rejects, or that fails to parse, leaves the group
        // unchanged.
        if (CommonUtil.isValid(jsonData)) {
            try {
                updateFromJson(new JSONObject(jsonData));
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Absent or JSON-null keys keep the current value. "creator" may be a user object, which also
     * goes into UserPool, or a bare id. A JSONException is logged and stops at the failing key.
     */
    public void updateFromJson(JSONObject jsonObj) {
        if (jsonObj != null) {
            try {
                // isNull is true both for an absent key and for a JSON null, so either case keeps
                // the current value.
                if (!jsonObj.isNull(JSON_KEY_GROUP_ID)) {
                    this.setId(jsonObj.getLong(JSON_KEY_GROUP_ID));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_NAME)) {
                    this.setName(jsonObj.getString(JSON_KEY_GROUP_NAME));
                    // Uses the stored name, which the setter has already turned from null into "".
                    this.setPinYin(PinyinUtil.getNamePinYin(this.getName()));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_INTRO)) {
                    this.setIntroduction(jsonObj.getString(JSON_KEY_GROUP_INTRO));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_AVATAR)) {
                    this.setAvatarUrl(jsonObj.getString(JSON_KEY_GROUP_AVATAR));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_CREATOR)) {
                    // optJSONObject returns null for a non-object value, so "creator": 42 sets
                    // creatorId to 42, while a user object is parsed, added to UserPool and its id
                    // taken.
                    JSONObject creatorJson = jsonObj.optJSONObject(JSON_KEY_GROUP_CREATOR);
                    if (creatorJson != null) {
                        User creator = User.getUserFromJson(creatorJson);
                        UserPool.getInstance().addUser(creator);
                        this.setCreatorId(creator.getId());
                    } else {
                        this.setCreatorId(jsonObj.getLong(JSON_KEY_GROUP_CREATOR));
                    }
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_CREATED_AT)) {
                    this.setCreatedAt(jsonObj.getInt(JSON_KEY_GROUP_CREATED_AT));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_UPDATED_AT)) {
                    this.setUpdatedAt(jsonObj.getInt(JSON_KEY_GROUP_UPDATED_AT));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_ORDER)) {
                    this.setOrderField(jsonObj.getInt(JSON_KEY_GROUP_ORDER));
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_IS_DISBANDED)) {
                    // 1 means true and any other int, such as 0 or 2, means false.
                    this.setIsDisbanded(jsonObj.getInt(JSON_KEY_GROUP_IS_DISBANDED) == 1);
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_IS_LEFT)) {
                    this.setIsLeft(jsonObj.getInt(JSON_KEY_GROUP_IS_LEFT) == 1);
                }
                if (!jsonObj.isNull(JSON_KEY_GROUP_RELATED_PROJECT)) {
                    this.setRelatedProjectId(jsonObj.getLong(JSON_KEY_GROUP_RELATED_PROJECT));
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }
}
