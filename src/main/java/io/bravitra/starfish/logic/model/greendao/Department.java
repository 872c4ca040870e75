/*
 * Represents one department of an organisation as a contact entry that greenDAO stores in the
 * department table and that can also be built from server JSON. Values arrive in three ways:
 * DepartmentDao reads rows through the full constructor, updateFromJson copies fields from a
 * server object, and addFromDepartment or updateFromDepartment merge in another instance with the
 * same id. Member lookups need daoSession, which checkDaoSession can fill in. Delete, update and
 * refresh need the DAO that only __setDaoSession installs, and they throw DaoException without it.
 * Every member query goes back to the database.
 */
package io.bravitra.starfish.logic.model.greendao;

import de.greenrobot.dao.DaoException;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.DepartmentManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Department extends Contact {
    private static final String TAG = Department.class.getSimpleName();
    private static final String JSON_KEY_DEPARTMENT_ID = "id";
    private static final String JSON_KEY_DEPARTMENT_PARENT_ID = "parent";
    private static final String JSON_KEY_DEPARTMENT_NAME = "name";
    private static final String JSON_KEY_DEPARTMENT_AVATAR = "avatar_url";
    private static final String JSON_KEY_DEPARTMENT_CREATOR = "creator";
    private static final String JSON_KEY_DEPARTMENT_WORK_EMAIL = "work_mail";
    private static final String JSON_KEY_DEPARTMENT_IS_DISBANDED = "is_disbanded";
    private static final String JSON_KEY_DEPARTMENT_IS_LEFT = "is_left";
    private static final String JSON_KEY_DEPARTMENT_ORDER = "order_field";

    /**
     * Transient, so Java serialization skips them. DepartmentDao sets both when it attaches the
     * entity; checkDaoSession can fill daoSession but never myDao.
     */
    private transient DaoSession daoSession;
    private transient DepartmentDao myDao;

    /**
     * -1 marks an id, parent, creator, timestamp or order that has not been filled in. The merge
     * methods copy a parentId only when it is not negative.
     */
    private long id = -1;
    private long parentId = -1;
    private String name = "";
    private String introduction = "";
    private String workMail = "";
    private String avatarUrl = "";
    private long creatorId = -1;
    private int createdAt = -1;
    private int updatedAt = -1;
    private int orderField = -1;
    /**
     * null means unknown, as distinct from false. The public getters turn null into false, while
     * the getInner getters return the raw value so merges copy only known flags.
     */
    private Boolean isFull = null;
    private Boolean isLeft = null;
    private Boolean isDisbanded = null;
    private String pinYin = "";
    /**
     * Every constructor marks this contact as a department.
     */
    public Department(){
        setType(CONTACT_TYPE.CONTACT_DEPARTMENT);
    }

    public Department(long id) {
        setType(CONTACT_TYPE.CONTACT_DEPARTMENT);
        this.id = id;
    }

    /**
     * Used by DepartmentDao.readEntity with values in column order. Unlike the setters, it stores
     * null strings as given.
     */
    public Department(long id, long parentId, String name,
                      String introduction, String workMail, String avatarUrl,
                      long creatorId, int createdAt, int updatedAt,
                      int orderField, String pinYin, Boolean isFull, Boolean isLeft, Boolean isDisbanded) {
        setType(CONTACT_TYPE.CONTACT_DEPARTMENT);
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.introduction = introduction;
        this.workMail = workMail;
        this.avatarUrl = avatarUrl;
        this.creatorId = creatorId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.orderField = orderField;
        this.pinYin = pinYin;
        this.isFull = isFull;
        this.isLeft = isLeft;
        this.isDisbanded = isDisbanded;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO is derived from the session so delete, update and refresh can use it directly;
        // passing null detaches both.
        myDao = daoSession != null ? daoSession.getDepartmentDao() : null;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null becomes an empty string, here and in the other string setters except setPinYin,
        // which matches the NOT NULL text columns.
        this.name = name == null ? "" : name;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction == null ? "" : introduction;
    }

    public String getWorkMail() {
        return workMail;
    }

    public void setWorkMail(String workMail) {
        this.workMail = workMail == null ? "" : workMail;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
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
        return orderField;
    }

    public void setOrderField(int orderField) {
        this.orderField = orderField;
    }

    public boolean getIsFull() {
        // An unknown value reads as false.
        return isFull == null ? false : isFull;
    }

    public void setIsFull(boolean isFull) {
        this.isFull = isFull;
    }

    public boolean getIsLeft() {
        return isLeft == null ? false : isLeft;
    }

    public void setIsLeft(boolean isLeft) {
        this.isLeft = isLeft;
    }

    @Override
    public boolean getIsDisbanded() {
        return isDisbanded == null ? false : isDisbanded;
    }

    public void setIsDisbanded(boolean isDisbanded) {
        this.isDisbanded = isDisbanded;
    }

    // KEEP METHODS - put your custom methods here
    private List<DepartmentMember> departmentMemberList;

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted,
     * make changes to the target entity.
     */
    public List<DepartmentMember> getDepartmentMemberList() {
        // The query runs outside the lock. If two threads race, the first list stored wins and the
        // other result is dropped.
        if (departmentMemberList == null) {
            if (daoSession == null) {
                // Happens when the entity was neither attached by DepartmentDao nor given a
                // session through checkDaoSession.
                throw new DaoException("Entity is detached from DAO context");
            }
            DepartmentMemberDao targetDao = daoSession.getDepartmentMemberDao();
            List<DepartmentMember> departmentMemberListNew = targetDao
                    ._queryDepartment_DepartmentMemberList(this.id);
            synchronized (this) {
                if (departmentMemberList == null) {
                    departmentMemberList = departmentMemberListNew;
                }
            }
        }
        return departmentMemberList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDepartmentMemberList() {
        departmentMemberList = null;
    }

	/**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        } 
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        } 
        myDao.update(this);
    }
    
    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        } 
        myDao.refresh(this);
    }

    // KEEP METHODS END

    @Override
    public String getOrderName() {
        // Contacts are ordered by the pinyin of the name rather than the name itself.
        return this.getPinYin();
    }


    public void saveToDB() {
        // Delegates to DepartmentPool under the org that OrgPool reports as current;
        // saveToDB(long) does the same for an explicit org.
        DepartmentPool.getInstance().saveDepartment(OrgPool.getInstance().getCurrentOrgID(), this);
    }

    public void saveToDBNow() {
        // Writes straight to the current org's database and replaces any row with the same id. If
        // no session is open, nothing is written.
        DaoSession daoSession = DatabaseManager.getUserOrgSession();
        if(daoSession!=null)
        {
            DepartmentDao dao = daoSession.getDepartmentDao();
            dao.insertOrReplace(this);
        }
    }

    public void saveToDB(long orgID) {
        DepartmentPool.getInstance().saveDepartment(orgID, this);
    }


    public boolean isCreator() {
        boolean iscr = false;
        long creid = this.getCreatorId();
        // True only when the stored creator id equals the id of the owner returned by DataStore.
        if (creid == DataStore.getCurrentOwner().getId()) {
            iscr = true;
        }
        return iscr;
    }

    @Override
    public String getAvatarPath() {
        // All three avatar sizes return the same single URL.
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
     * Raw flag values, where null is kept distinct from false, for the merge methods.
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

    public void checkDaoSession(){
        if(daoSession==null)
        {
            // Uses the department's own org session when orgId is positive and differs from the
            // current org, and otherwise the current org's session. Example: orgId 7 while the
            // current org is 3 opens org 7's database.
            if(this.getOrgId()>0 && this.getOrgId()!=OrgPool.getInstance().getCurrentOrgID())
                daoSession = DatabaseManager.getUserOrgSession(this.getOrgId());
            else
                daoSession = DatabaseManager.getUserOrgSession();
        }
    }


    /**
     * Synchronized so another caller on this object cannot interleave with the reset and reload of
     * departmentMemberList.
     */
    private synchronized HashSet<Long> getMemberIDs() {
        HashSet<Long> ids = new HashSet<Long>();
        // always re-query the local member list
        resetDepartmentMemberList();
        // Must run before the query, because getDepartmentMemberList throws DaoException when no
        // session is present.
        checkDaoSession();
        departmentMemberList=getDepartmentMemberList();
        if (CommonUtil.isValid(departmentMemberList)) {
            for (DepartmentMember dm : departmentMemberList) {
                try {
                    // A failure reading one member's id is logged with the count collected so far,
                    // and that member is skipped.
                    ids.add(dm.getMemberId());
                } catch (Exception e) {
                    Logger.e(TAG, "parse member ids error:" + ids.size());
                }
            }
        }

        // Callers receive a fresh set and can change it freely.
        return new HashSet<Long>(ids);
    }


    @Override
    public void updateFromServer(AsyncCallback callback) {
        // fetch department info from server
        long orgID = OrgPool.getInstance().getCurrentOrgID();
        // Uses the current org's id, not this department's orgId; the result is delivered to
        // callback.
        DepartmentManager.getDepartmentInfo(orgID, this.getId(), callback);
    }

    /**
     * Fills only gaps. Name, creator, mail, avatar and order are copied when CommonUtil.isValid
     * rejects this instance's value. Known disbanded, left and full flags and a non-negative
     * parent are always taken from newOne. Different ids change nothing.
     */
    public void addFromDepartment(Department newOne) {
        if (newOne.getId() == this.getId()) {
            if (!CommonUtil.isValid(this.getName())) {
                this.setName(newOne.getName());
                // Pinyin is recomputed with the name so sorting and getTopName stay consistent.
                this.setPinYin(PinyinUtil.getNamePinYin(newOne.getName()));
            }
            if (!CommonUtil.isValid(this.getCreatorId())) {
                this.setCreatorId(newOne.getCreatorId());
            }
            if (!CommonUtil.isValid(this.getWorkMail())) {
                this.setWorkMail(newOne.getWorkMail());
            }
            if (!CommonUtil.isValid(this.getAvatarPath())) {
                this.setAvatarUrl(newOne.getAvatarPath());
            }
            if (CommonUtil.isValid(newOne.getInnerIsDisbanded())) {
                this.setIsDisbanded(newOne.getInnerIsDisbanded());
            }
            if (CommonUtil.isValid(newOne.getInnerIsLeft())) {
                this.setIsLeft(newOne.getInnerIsLeft());
            }
            if (newOne.getParentId() >= 0) {
                this.setParentId(newOne.getParentId());
            }
            // After a merge with a matching id, the avatar flag is always true.
            if (!this.isAvatarUpdate()) {
                this.setAvatarUpdate(true);
            }
            if (!CommonUtil.isValid(this.orderField)) {
                this.setOrderField(newOne.getOrderField());
            }
            if (CommonUtil.isValid(newOne.getInnerIsFull())) {
                this.setIsFull(newOne.getInnerIsFull());
            }
        }
    }

    /**
     * Overwrites: each field of newOne that passes CommonUtil.isValid replaces this one, and the
     * rest stay. Example: newOne with a name and parentId -1 changes the name and pinyin but keeps
     * the parent.
     */
    public void updateFromDepartment(Department newOne) {
        if (newOne.getId() == this.getId()) {
            if (CommonUtil.isValid(newOne.getName())) {
                this.setName(newOne.getName());
                this.setPinYin(PinyinUtil.getNamePinYin(newOne.getName()));
            }
            if (CommonUtil.isValid(newOne.getCreatorId())) {
                this.setCreatorId(newOne.getCreatorId());
            }
            if (CommonUtil.isValid(newOne.getWorkMail())) {
                this.setWorkMail(newOne.getWorkMail());
            }
            if (CommonUtil.isValid(newOne.getAvatarPath())) {
                this.setAvatarUrl(newOne.getAvatarPath());
            }
            if (CommonUtil.isValid(newOne.getInnerIsDisbanded())) {
                this.setIsDisbanded(newOne.getInnerIsDisbanded());
            }
            if (CommonUtil.isValid(newOne.getInnerIsLeft())) {
                this.setIsLeft(newOne.getInnerIsLeft());
            }
            if (newOne.getParentId() >= 0) {
                this.setParentId(newOne.getParentId());
            }
            // This method only raises the avatar flag and never clears it.
            if (newOne.isAvatarUpdate()) {
                this.setAvatarUpdate(true);
            }
            if (CommonUtil.isValid(newOne.orderField)) {
                this.setOrderField(newOne.getOrderField());
            }
            if (CommonUtil.isValid(newOne.getInnerIsFull())) {
                this.setIsFull(newOne.getInnerIsFull());
            }
        }
    }

    public boolean isContainMember(long memberId) {
        // Each call re-queries the database through getMemberIDs.
        HashSet<Long> memberIds = getMemberIDs();
        return memberIds.contains(memberId);
    }

    /**
     * Returns null for null input or malformed JSON; the parse error is logged.
     */
    public static Department getDepartmentFromStr(String jsonData, long orgId) {
        Department department = null;
        if (jsonData != null) {
            try {
                final JSONObject obj = new JSONObject(jsonData);
                department = getDepartmentFromJson(obj, orgId);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return department;
    }

    public static Department getDepartmentFromJson(JSONObject jsonObject, long orgId) {
        Department department = null;
        if (jsonObject != null) {
            department = new Department();
            // orgId is set before parsing, so the result belongs to the given org even if parsing
            // stops early.
            department.setOrgId(orgId);
            department.updateFromJson(jsonObject);
        }
        return department;
    }

    /**
     * Applies only keys that are present and non-null, so other fields keep their values. A
     * JSONException stops at the failing key, and fields already set remain.
     */
    public void updateFromJson(JSONObject jsonObj){
        if (jsonObj != null) {
            try {
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_ID)) {
                    this.setId(jsonObj.getLong(JSON_KEY_DEPARTMENT_ID));
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_AVATAR)) {
                    this.setAvatarUrl(jsonObj.getString(JSON_KEY_DEPARTMENT_AVATAR));
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_CREATOR)) {
                    // The creator arrives as a nested object. It is parsed into a User and
                    // registered in UserPool, and only its id is kept here.
                    JSONObject jsonObject = jsonObj.getJSONObject(JSON_KEY_DEPARTMENT_CREATOR);
                    User creator = User.getUserFromJson(jsonObject);
                    UserPool.getInstance().addUser(creator);
                    this.setCreatorId(creator.getId());
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_NAME)) {
                    this.setName(jsonObj.getString(JSON_KEY_DEPARTMENT_NAME));
                    // Pinyin is taken from the stored name, after null has been turned into an
                    // empty string.
                    this.setPinYin(PinyinUtil.getNamePinYin(this.getName()));
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_IS_DISBANDED)) {
                    // The server sends integer flags: 1 gives true, and any other number gives
                    // false.
                    this.setIsDisbanded(jsonObj.getInt(JSON_KEY_DEPARTMENT_IS_DISBANDED) == 1);
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_IS_LEFT)) {
                    this.setIsLeft(jsonObj.getInt(JSON_KEY_DEPARTMENT_IS_LEFT) == 1);
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_WORK_EMAIL)) {
                    this.setWorkMail(jsonObj.getString(JSON_KEY_DEPARTMENT_WORK_EMAIL));
                }
                if (!jsonObj.isNull(JSON_KEY_DEPARTMENT_PARENT_ID)) {
                    this.setParentId(jsonObj.getLong(JSON_KEY_DEPARTMENT_PARENT_ID));
                }
                if(!jsonObj.isNull(JSON_KEY_DEPARTMENT_ORDER))
                {
                    this.setOrderField(jsonObj.getInt(JSON_KEY_DEPARTMENT_ORDER));
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }


    /**
     * Serializes member ids as a JSON array in HashSet iteration order. Example: members 4 and 9
     * give "[4,9]" or "[9,4]".
     */
    public String getMemberListIdsString() {
        JSONArray jsArray = new JSONArray();
        HashSet<Long> ids = getMemberIDs();
        for (Long id : ids) {
            jsArray.put(id);
        }
        return jsArray.toString();
    }

    public boolean isMemberInDepartment(long memberId) {
        // Same result as isContainMember; both hit the database on every call.
        final HashSet<Long> ids = getMemberIDs();
        return ids.contains(memberId);
    }

    @Override
    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    @Override
    public String getTopName() {
        // The first pinyin character serves as the index letter, so "zhangsan" gives "z". Pinyin
        // that fails CommonUtil.isValid gives "#".
        if(CommonUtil.isValid(this.pinYin)){
            return this.pinYin.substring(0,1);
        }
        else{
            return "#";
        }
    }

    @Override
    public boolean isUpdate() {
        // Reports the full flag, with unknown counting as false.
        return this.getIsFull();
    }
}
