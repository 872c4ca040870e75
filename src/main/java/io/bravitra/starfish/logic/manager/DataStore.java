/*
 * Static access point for the signed-in owner and for looking up contacts across the in-memory
 * pools. The owner is created lazily: on first access it is rebuilt from the ID stored in
 * preferences and the database, or left as a fresh Owner when that ID is not valid. Contact
 * lookups parse a key into an ID and a type ordinal with Conversation.getInfoFromKey, then send
 * the request to the pool for that type. reset clears the database manager and ten pools, leaving
 * OrgPool alone. hasUnReadCount combines each organization's own unread flag with
 * conversation-level counts.
 */
package io.bravitra.starfish.logic.manager;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.AppAccountPool;
import io.bravitra.starfish.logic.model.pool.AppPool;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.ExternalContactPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.ProjectPool;

import java.util.AbstractMap;

public class DataStore {
    private static final String TAG = DataStore.class.getSimpleName();
    /**
     * Null until the first getCurrentOwner call, or again after setCurrentOwner(null).
     */
    private static Owner currentOwner = null;

    public static Owner getCurrentOwner() {
        if (null == currentOwner) {
            currentOwner = new Owner();
            // When no ID was ever stored, the default is -1, and the Owner is returned without an
            // ID set or any load from the database.
            long lastOwnerId = PrefConfig.getLong("last_owern_id", -1L);
            if (CommonUtil.isValid(lastOwnerId)) {
                Logger.d(TAG, "recreate from preference and db, owner id:" + lastOwnerId);
                currentOwner.setId(lastOwnerId);
                currentOwner.initialFromDB(lastOwnerId);
            } else {
                Logger.d(TAG, "current owner is new");
            }
        }

        return currentOwner;
    }

    /**
     * Replaces the cached owner directly; passing null makes the next getCurrentOwner rebuild it
     * from preferences.
     */
    public static void setCurrentOwner(Owner value) {
        currentOwner = value;
    }

    public static Contact getContactByKey(String contactKey) {
        Contact contact = null;
        int type = -1;

        // Only the parsed type is used here, because each pool resolves the full key itself. When
        // getInfoFromKey returns null, type stays -1, no branch matches and null is returned.
        AbstractMap.SimpleEntry<Long, Integer> temp = Conversation.getInfoFromKey(contactKey);
        if (temp != null) {
            type = (temp.getValue()).intValue();
        }

        // Types are compared with CONTACT_TYPE ordinals, so reordering that enum changes which
        // pool a given key maps to.
        if (type == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()) {
            contact = MemberPool.getInstance().getMemberByKey(contactKey);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_EXTERNAL.ordinal()) {
            contact = ExternalContactPool.getInstance().getExternalContactByKey(contactKey);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal()) {
            contact = GroupPool.getInstance().getGroupByKey(contactKey);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal()) {
            contact = DepartmentPool.getInstance().getDepartmentByKey(contactKey);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_APP_ACCOUNT.ordinal()) {
            contact = AppAccountPool.getInstance().getAppAccountByKey(contactKey);
        }

        return contact;
    }

    public static Contact getContactByKey(long orgId, String contactKey) {
        Contact contact = null;
        long id = -1;
        int type = -1;
        // Unlike the one-argument form, the organization comes from the caller, and only the ID
        // and type come from the key. An unparsable key leaves type at -1 and returns null.
        AbstractMap.SimpleEntry<Long, Integer> temp = Conversation.getInfoFromKey(contactKey);
        if (temp != null) {
            id = temp.getKey();
            type = (temp.getValue()).intValue();
        }

        if (type == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal()) {
            contact = MemberPool.getInstance().getMemberByID(orgId, id);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_EXTERNAL.ordinal()) {
            contact = ExternalContactPool.getInstance().getExternalContactById(orgId, id);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_GROUP.ordinal()) {
            contact = GroupPool.getInstance().getGroupById(orgId, id);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_DEPARTMENT.ordinal()) {
            contact = DepartmentPool.getInstance().getDepartmentById(orgId, id);
        } else if (type == Contact.CONTACT_TYPE.CONTACT_APP_ACCOUNT.ordinal()) {
            contact = AppAccountPool.getInstance().getAppAccountByID(orgId, id);
        }

        return contact;
    }

    /**
     * The cached owner and OrgPool are not touched, so the current owner and organization list
     * survive a reset.
     */
    public static void reset() {
        DatabaseManager.reset();
        ConversationMessagePool.getInstance().reset();
        MemberPool.getInstance().reset();
        ConversationPool.getInstance().reset();
        GroupPool.getInstance().reset();
        DepartmentPool.getInstance().reset();
        ExternalContactPool.getInstance().reset();
        AdministratorPool.getInstance().reset();
        ProjectPool.getInstance().reset();
        AppPool.getInstance().reset();
        AppAccountPool.getInstance().reset();
    }

    /**
     * An unknown orgID yields false. For the current org, either a positive unread count in
     * ConversationPool or the org's own flag is enough. For any other org, only the org's flag is
     * checked.
     */
    public static boolean hasUnReadCount(long orgID) {
        Organization organization = OrgPool.getInstance().getOrgById(orgID);
        if (organization != null) {
            if (orgID == OrgPool.getInstance().getCurrentOrgID()) {
                if (ConversationPool.getInstance().getUnReadMessageCount() > 0 || organization.getHasUnRead()) {
                    return true;
                }
            } else {
                return organization.getHasUnRead();
            }
        }

        return false;
    }

}
