/*
 * Defines the shared base for every kind of contact (members, groups, external contacts,
 * departments, app accounts). Subclasses supply the id, name, pinyin, avatar paths and server
 * refresh, while the base holds an org id, a type tag and an avatar-updated flag. getContactKey
 * combines the type tag and id into a string key. Three static tables translate numeric source,
 * destination and peer type codes into the CONTACT_TYPE enum. parseContact builds the concrete
 * entity from a JSON object, stores it in the matching singleton pool and returns its id.
 */
package io.bravitra.starfish.logic.model.item;

import com.google.gson.Gson;

import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.ExternalContact;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.AppAccountPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.ExternalContactPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class Contact implements Serializable, PinyinUtil.PinyinComparatorInterface, SortUtil.OrderFieldInterface {

    /**
     * 用于区分联系人类型
     */

	public static enum CONTACT_TYPE {
		/**
		 * The ordinals of these constants are used directly as numeric type codes by getContactKey
		 * and parseContact, so reordering or inserting constants changes stored keys and the
		 * meaning of parseContact's type argument.
		 */
		CONTACT_MEMBER, CONTACT_GROUP, CONTACT_EXTERNAL, CONTACT_DEPARTMENT, CONTACT_ORG, CONTACT_APP_ACCOUNT, CONTACT_SYSTEM, CONTACT_UNKNOWN
	}

	/**
	 * Stays -1 until setOrgId is called.
	 */
	private long orgId = -1;
	private boolean isAvatarUpdate = false;
	/**
	 * Defaults to CONTACT_MEMBER, so a subclass that never calls setType is keyed as a member by
	 * getContactKey.
	 */
	private CONTACT_TYPE type = CONTACT_TYPE.CONTACT_MEMBER;

	public Contact() {}

    /**
     * 获取联系人ID
     *
     */
    public abstract long getId();

    /**
     * 获取联系人的用户名
     *
     */
    public abstract String getName();

    /**
     * 获取联系人的拼音
     *
     */
    @Override
    public abstract String getPinYin();

    public abstract String getAvatarPathSmall();

    public abstract String getAvatarPathLarge();

    public abstract String getAvatarPath();

    public abstract void updateFromServer(AsyncCallback callback);

    public abstract boolean isUpdate();
    
    public abstract boolean getIsDisbanded();
    
    public long getOrgId() {
        return orgId;
    }
    
    public void setOrgId(long orgId) {
    	this.orgId = orgId;
    }

	public void setType(CONTACT_TYPE type) {
		this.type = type;
	}

	public CONTACT_TYPE getType() {
		return type;
	}
    
	public boolean isAvatarUpdate() {
		return isAvatarUpdate;
	}
	
	public void setAvatarUpdate(boolean isAvatarUpdate) {
		this.isAvatarUpdate = isAvatarUpdate;
	}
	
	public String getContactKey() {
		// Uses the enum ordinal as the type part; for example, id 42 with CONTACT_GROUP (ordinal
		// 1) gives "42_1".
		return getContactKey(getId(), getType().ordinal());
	}
	
    public static String getContactKey(long peerId, int peerType) {
        return Long.toString(peerId) + "_" + Integer.toString(peerType);
    }

    /**
     * Source codes 2 and 4 both map to CONTACT_EXTERNAL, and 3 has no case, so it falls to
     * CONTACT_UNKNOWN like any other unlisted code.
     */
    public static CONTACT_TYPE getContactTypeBySrcType(int srcType){
        CONTACT_TYPE contactType = CONTACT_TYPE.CONTACT_MEMBER;
        switch (srcType){
            case 0:
                contactType = CONTACT_TYPE.CONTACT_SYSTEM;
                break;
            case 1:
                contactType = CONTACT_TYPE.CONTACT_MEMBER;
                break;
            case 2:
                contactType = CONTACT_TYPE.CONTACT_EXTERNAL;
                break;
            case 4:
                contactType = CONTACT_TYPE.CONTACT_EXTERNAL;
                break;
            case 5:
                contactType = CONTACT_TYPE.CONTACT_APP_ACCOUNT;
                break;
            default:
                contactType = CONTACT_TYPE.CONTACT_UNKNOWN;
                break;
        }
        return contactType;
    }

    /**
     * Destination codes use a different table from peer codes: here 2 means CONTACT_ORG, whereas
     * getContactTypeByPeerType maps 2 to CONTACT_EXTERNAL.
     */
    public static CONTACT_TYPE getContactTypeByDestType(int destType) {
        CONTACT_TYPE contactType = CONTACT_TYPE.CONTACT_MEMBER;
        switch (destType) {
            case 0:
                contactType = CONTACT_TYPE.CONTACT_MEMBER;
                break;
            case 1:
                contactType = CONTACT_TYPE.CONTACT_GROUP;
                break;
            case 2:
                contactType = CONTACT_TYPE.CONTACT_ORG;
                break;
            case 3:
                contactType = CONTACT_TYPE.CONTACT_DEPARTMENT;
                break;
            default:
                contactType = CONTACT_TYPE.CONTACT_UNKNOWN;
                break;
        }
        return contactType;
    }

    /**
     * Peer codes 2 and 4 both yield CONTACT_EXTERNAL; anything outside 0 to 5 yields
     * CONTACT_UNKNOWN.
     */
    public static CONTACT_TYPE getContactTypeByPeerType(int peerType) {
    	CONTACT_TYPE contactType = CONTACT_TYPE.CONTACT_MEMBER;
        switch (peerType) {
            case 0:
            	contactType = CONTACT_TYPE.CONTACT_MEMBER;
                break;
            case 1:
            	contactType = CONTACT_TYPE.CONTACT_GROUP;
                break;
            case 2:
            	contactType = CONTACT_TYPE.CONTACT_EXTERNAL;
                break;
            case 3:
            	contactType = CONTACT_TYPE.CONTACT_DEPARTMENT;
                break;
            case 4:
            	contactType = CONTACT_TYPE.CONTACT_EXTERNAL;
                break;
            case 5:
            	contactType = CONTACT_TYPE.CONTACT_APP_ACCOUNT;
                break;
            default:
            	contactType = CONTACT_TYPE.CONTACT_UNKNOWN;
                break;
        }
        return contactType;
    }
	
	/**
	 * The type argument is compared against CONTACT_TYPE ordinals, not against the numeric codes
	 * above. A null object, or a type with no branch here (org, system, unknown), returns -1 and
	 * stores nothing.
	 */
	public static long parseContact(JSONObject object, int type, long orgId){
		long id = -1;
		if(object == null)
			return id;
		
		if(type == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()){
			//member
			User user = User.getUserFromJson(object);
			// A member JSON object carries both user and member data, so the same object is parsed
			// twice: once into the user pool, which takes no org id, and once into the org-scoped
			// member pool.
			UserPool.getInstance().addUser(user);

			Member member = Member.getMemberFromJson(object, orgId);
			MemberPool.getInstance().addMember(orgId, member);
            id = member.getId();
		}
		else if(type == Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal()){
			//group
			DiscussionGroup group = DiscussionGroup.getGroupFromJson(object, orgId);
			GroupPool.getInstance().addGroup(orgId, group);
            id = group.getId();
		}
		else if(type == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal()){
			//department
			Department department = Department.getDepartmentFromJson(object, orgId);
			DepartmentPool.getInstance().addDepartment(orgId, department);
            id = department.getId();
		}
		else if(type == Contact.CONTACT_TYPE.CONTACT_EXTERNAL.ordinal()){
			// External contacts are mapped field by field by Gson from the JSON text, rather than
			// through a factory method as in the other branches.
			ExternalContact ec = new Gson().fromJson(object.toString(), ExternalContact.class);
			ExternalContactPool.getInstance().addExternalContact(orgId, ec);
            id = ec.getId();
		}
		else if(type == Contact.CONTACT_TYPE.CONTACT_APP_ACCOUNT.ordinal()){
			//app account
			AppAccount account = AppAccount.getAppAccountFromJson(object, orgId);
			AppAccountPool.getInstance().addAppAccount(orgId, account);
            id = account.getId();
		}
		return id;
	}
}
