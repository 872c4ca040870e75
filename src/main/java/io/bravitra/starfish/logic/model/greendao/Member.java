/*
 * Represents an organisation member as a Contact of type CONTACT_MEMBER. Fields come from server
 * JSON through getMemberFromJson, are written back to JSON by getMemberJsonObject, and are
 * persisted through MemberDao and MemberPool. Department and discussion-group links are loaded
 * lazily through the DaoSession set by __setDaoSession or checkDaoSession, and cached until reset.
 * Phone, gender, avatar and other profile data are not stored here; each call reads them from the
 * User with the same id in UserPool, with a default when none exists. addFromMember fills only
 * this member's empty fields from another record with the same id, while updateFromMember
 * overwrites them with the other record's valid values.
 */
package io.bravitra.starfish.logic.model.greendao;

import de.greenrobot.dao.DaoException;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.server.MemberManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor fixes the contact type to CONTACT_MEMBER.
 */
public class Member extends Contact {

	public Member() {
		super();
        setType(CONTACT_TYPE.CONTACT_MEMBER);
	}

    public Member(long memberId) {
        super();
        setType(CONTACT_TYPE.CONTACT_MEMBER);
        // All other fields keep their defaults (-1, empty strings, null disbanded state).
        this.id = memberId;
    }


	/**
	 * Assigns fields directly, bypassing the setters, so null strings passed here stay null
	 * instead of becoming "".
	 */
	public Member(long id, String position, String workMail, int orderField,
			int joinedAt, String name, String pinYin, Boolean isDisbanded) {
		super();
        setType(CONTACT_TYPE.CONTACT_MEMBER);
		this.id = id;
		this.position = position;
		this.workMail = workMail;
		this.orderField = orderField;
		this.joinedAt = joinedAt;
		this.name = name;
		this.pinYin = pinYin;
		this.isDisbanded = isDisbanded;
	}

    private static final String JSON_KEY_MEMBER_IS_LEFT = "is_left";
    private static final String JSON_KEY_MEMBER_WORK_EMAIL = "work_mail";
    private static final String JSON_KEY_MEMBER_ID = "id";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_MEMBER_POSITION = "position";
    private static final String JSON_KEY_MEMBER_ORDER = "order_field";
    
    /**
     * Returns null when jsonData is null or when a present key has a value of the wrong type (the
     * JSONException is logged). Keys that are missing or JSON null leave their defaults in place;
     * orgID is always set.
     */
    public static Member getMemberFromJson(JSONObject jsonData, long orgID) {
        if (jsonData != null) {
            try {
                Member contact = new Member();
                contact.setOrgId(orgID);
                if (!jsonData.isNull(JSON_KEY_MEMBER_IS_LEFT)) {
                    // An is_left of 1 maps to true, and any other integer maps to false.
                    contact.setIsDisbanded(jsonData.getInt(JSON_KEY_MEMBER_IS_LEFT) == 1 ? true : false);
                }
                if (!jsonData.isNull(JSON_KEY_MEMBER_WORK_EMAIL)) {
                    contact.setWorkMail(jsonData.getString(JSON_KEY_MEMBER_WORK_EMAIL));
                }
                if (!jsonData.isNull(JSON_KEY_MEMBER_ID)) {
                    contact.setId(jsonData.getLong(JSON_KEY_MEMBER_ID));
                }
                if (!jsonData.isNull(JSON_KEY_NAME)) {
                    contact.setName(jsonData.getString(JSON_KEY_NAME));
                    // Pinyin is derived from the name so that sorting and getTopName follow the
                    // new name.
                    contact.setPinYin(PinyinUtil.getNamePinYin(contact.getName()));
                }
                if (!jsonData.isNull(JSON_KEY_MEMBER_POSITION)) {
                    contact.setPosition(jsonData.getString(JSON_KEY_MEMBER_POSITION));
                }
                if (!jsonData.isNull(JSON_KEY_MEMBER_ORDER)) {
                    contact.setOrderField(jsonData.getInt(JSON_KEY_MEMBER_ORDER));
                }
                return contact;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }
    
    /**
     * Reuses the parse keys for id, mail, position, name and order, but adds derived fields.
     * getDepartment runs a database query, so a session must be obtainable. is_left is not
     * written; org.json drops a key whose value is null.
     */
    public JSONObject getMemberJsonObject() throws JSONException {
        JSONObject member = new JSONObject();
        member.put(JSON_KEY_MEMBER_ID,getId());
        member.put(JSON_KEY_MEMBER_WORK_EMAIL,getWorkMail());
        member.put(JSON_KEY_MEMBER_POSITION,getPosition());
        member.put("department",getDepartment());
        member.put("phone",getPhone());
        member.put("gender",getGender());
        member.put("location",getLocation());
        member.put("avatar",getAvatarPath());
        member.put(JSON_KEY_NAME,getName());
        member.put(JSON_KEY_MEMBER_ORDER,getOrderField());
        return member;
    }

	/**
     * 检查是否需要更新信息
	 * @return 是否需要更新
	 */
	@Override
	public boolean isUpdate() {
		// True as soon as any one of position, work mail or phone passes CommonUtil.isValid; phone
		// is fetched from UserPool.
		return CommonUtil.isValid(this.getPosition())
				|| CommonUtil.isValid(this.getWorkMail())
				|| CommonUtil.isValid(this.getPhone());
	}

    /**
     * Transient, so session state is excluded from Java serialisation.
     */
    private transient DaoSession daoSession;
    private transient MemberDao myDao;

    /**
     * -1 marks an unset id; updateFromServer does nothing unless the id is positive.
     */
    private long id = -1L;
    private String position = "";
    private String workMail = "";
    private int orderField = -1;
    private int joinedAt = -1;
    private String name = "";
    private String pinYin = "";
    /**
     * null means unknown: getIsDisbanded reports false, while getInnerIsDisbanded exposes the null
     * so the merge methods can tell "unset" from false.
     */
    private Boolean isDisbanded = null;

    private List<DepartmentMember> departmentMemberList;
    private List<DiscussionGroupMember> discussionGroupMemberList;

    /** Used to resolve relations */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getMemberDao() : null;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        // Setters turn null into "", so these getters return null only after the full constructor
        // was given null.
        this.position = position == null?"":position;
    }

    public String getWorkMail() {
        return workMail;
    }

    public void setWorkMail(String workMail) {
        this.workMail = workMail == null?"":workMail;
    }

    @Override
    public Integer getOrderField() {
        return orderField;
    }

    public void setOrderField(int orderField) {
        this.orderField = orderField;
    }

    public int getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(int joinedAt) {
        this.joinedAt = joinedAt;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null?"":name;
    }

    @Override
    public boolean getIsDisbanded() {
        return isDisbanded==null?false:isDisbanded;
    }

    public void setIsDisbanded(boolean isDisbanded) {
        this.isDisbanded = isDisbanded;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DepartmentMember> getDepartmentMemberList() {
        // The query runs outside the lock; if two threads race, the first assignment wins and the
        // other result is discarded. The member's id is the foreign-key value searched for.
        if (departmentMemberList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DepartmentMemberDao targetDao = daoSession.getDepartmentMemberDao();
            List<DepartmentMember> departmentMemberListNew = targetDao._queryMember_DepartmentMemberList(id);
            synchronized (this) {
                if(departmentMemberList == null) {
                    departmentMemberList = departmentMemberListNew;
                }
            }
        }
        return departmentMemberList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDepartmentMemberList() {
        // Synchronized to match the check-and-set in the getter, so a reset cannot interleave with
        // that assignment.
        departmentMemberList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DiscussionGroupMember> getDiscussionGroupMemberList() {
        if (discussionGroupMemberList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DiscussionGroupMemberDao targetDao = daoSession.getDiscussionGroupMemberDao();
            List<DiscussionGroupMember> discussionGroupMemberListNew = targetDao._queryMember_DiscussionGroupMemberList(id);
            synchronized (this) {
                if(discussionGroupMemberList == null) {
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
        // myDao is set only by __setDaoSession; checkDaoSession fills daoSession alone, so these
        // three methods still throw after it.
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
		// Contacts are ordered by pinyin, not by the display name.
		return getPinYin();
	}
    
    public Boolean getInnerIsDisbanded() {
        return isDisbanded;
    }
    
    /**
     *根据成员ID获得秘书列表
     * @return 秘书列表
     */
    public ArrayList<AgentInfo> getAgentList()
    {
        User user=getUser();
        // Returns an empty list when no User with this id is loaded.
        return user != null?user.getAgentList():(new ArrayList<AgentInfo>());
    }

	/**
     * 保存部门成员到数据库
	 */
	public void saveToDB() {
		// Saves under the currently selected organisation regardless of this member's own orgId;
		// use the overload to target another organisation.
		MemberPool.getInstance().saveMember(OrgPool.getInstance().getCurrentOrgID(), this);
	}
    
    public void saveToDB(long orgId) {
        MemberPool.getInstance().saveMember(orgId, this);
    }
    
    public void checkDaoSession() {
        if (daoSession == null) {
            // An orgId of 0 or less, or one equal to the current organisation, uses the current
            // session; any other orgId opens that organisation's session.
            if (getOrgId() <= 0 || getOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                daoSession = DatabaseManager.getUserOrgSession();
            } else {
                daoSession = DatabaseManager.getUserOrgSession(getOrgId());
            }
        }
    }
    
    /**
     * 获取部门列表
     */
    public String getDepartment() {
        Contact contact;
        StringBuilder sb = new StringBuilder();
        // Resetting forces a fresh query on every call, and checkDaoSession runs first so that
        // getDepartmentMemberList does not throw for a detached member.
        resetDepartmentMemberList();
        checkDaoSession();
        departmentMemberList = getDepartmentMemberList();
        for (DepartmentMember departmentMember : departmentMemberList) {
            contact = DepartmentPool.getInstance().getDepartmentById(departmentMember.getDepartmentId());
            sb.append(contact.getName()).append(",");
        }
        // Strips the trailing comma, so departments A and B give "A,B,"→"A,B"; with no departments
        // the result is "".
        return sb.toString().endsWith(",")?sb.substring(0,sb.length()-1):"";
    }
    
    @Override
    public void updateFromServer(final AsyncCallback callback) {
        // The organisation is captured at call time, not when the response arrives.
        final long orgID = OrgPool.getInstance().getCurrentOrgID();
        // With an id of 0 or less no request is made and the callback is never called.
        if (getId() > 0) {
            MemberManager.getMemberListInfo(orgID, "" + getId(), new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    // The first response body is not used; success only triggers a second request
                    // whose results go to the caller's callback.
                    MemberManager.fetchUserInfoList("" + Member.this.getId(), callback);
                }
                
                @Override
                public void onFailure(int errorCode) {
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                }
                
                @Override
                public void onFinish() {
                    // onFinish is forwarded from the first request, so the caller may receive it
                    // before the second request reports.
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            });
        }
    }

    /**
     * 添加兼职的DepartMember
     * @param newOne
     */
    public void addFromMember(Member newOne) {
        // Ignores null and records with another id, leaving this member unchanged.
        if (newOne == null || newOne.getId() != getId()) {
            return;
        }
        // Fields are copied only where this member's value fails CommonUtil.isValid; the disbanded
        // state below is taken from newOne whenever it passes.
        if (!CommonUtil.isValid(this.getWorkMail())) {
            setWorkMail(newOne.getWorkMail());
        }
        if (!CommonUtil.isValid(this.getName())) {
            setName(newOne.getName());
            setPinYin(PinyinUtil.getNamePinYin(name));
        }
        if (!CommonUtil.isValid(this.getPosition())) {
            setPosition(newOne.getPosition());
        }
        if (CommonUtil.isValid(newOne.getIsDisbanded())) {
            setIsDisbanded(newOne.getIsDisbanded());
        }
        if (!CommonUtil.isValid(this.getOrderField())) {
            setOrderField(newOne.getOrderField());
        }
        if (CommonUtil.isValid(newOne.getInnerIsDisbanded())) {
            setIsDisbanded(newOne.getInnerIsDisbanded());
        }
    }
    
    /**
     * 用新成员的有效信息更新当前成员
     * @param newOne
     */
    public void updateFromMember(Member newOne) {
        // Same id guard as addFromMember, but here each valid field of newOne overwrites this
        // member's value.
        if (newOne == null || newOne.getId() != getId()) {
            return;
        }
        if (CommonUtil.isValid(newOne.getWorkMail())) {
            setWorkMail(newOne.getWorkMail());
        }
        if (CommonUtil.isValid(newOne.getName())) {
            setName(newOne.getName());
            // Recomputes pinyin from the name just set so that sorting stays consistent.
            setPinYin(PinyinUtil.getNamePinYin(name));
        }
        if (CommonUtil.isValid(newOne.getPosition())) {
            setPosition(newOne.getPosition());
        }
        if (CommonUtil.isValid(newOne.getIsDisbanded())) {
            setIsDisbanded(newOne.getIsDisbanded());
        }
        if (CommonUtil.isValid(newOne.getOrderField())) {
            setOrderField(newOne.getOrderField());
        }
        if (CommonUtil.isValid(newOne.getInnerIsDisbanded())) {
            setIsDisbanded(newOne.getInnerIsDisbanded());
        }
    }
    
    private User getUser() {
        // Looked up by this member's id on every call; none of the profile getters cache the
        // result.
        return UserPool.getInstance().getUserById(this.id);
    }

    @Override
    public String getTopName() {
        // Uses the first pinyin character as the index letter (for "zhang" this gives "z"), and
        // "#" when the pinyin is not valid.
        if (CommonUtil.isValid(pinYin)) {
            return pinYin.substring(0, 1);
        } else {
            return "#";
        }
    }

    @Override
    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }
    
    public int getGender() {
        User user=getUser();
        // Falls back to 2 when no User is found; otherwise casts the User's gender to int.
        return user!=null?(int) user.getGender():2;
    }
    public String getIntro() {
        User user=getUser();
        return user != null ? user.getIntroduction() : "";
    }
    public String getEmail() {
        return getWorkMail();
    }
    public String getPhone() {
        User user=getUser();
        return user != null ? user.getPhone() : "";
    }
    public String getLocation() {
        User user=getUser();
        return user != null ? user.getLocation() : "";
    }
    public String getDistance() {
        User user=getUser();
        return user != null ? user.getDistance() : "";
    }
    @Override
    public String getAvatarPath() {
        User user=getUser();
        return user!=null? user.getAvatarUrl():"";
    }
    @Override
    public String getAvatarPathLarge() {
        // Both avatar sizes return the same single URL.
        return getAvatarPath();
    }
    @Override
    public String getAvatarPathSmall() {
        return getAvatarPath();
    }
}
