package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.item.Contact;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. Besides the user profile it holds the remember token sent as the
 * "remember_token" cookie and the maxwell session key. One row per owner is kept in the user's own
 * database (table "owner"), so the owner survives a restart through DataStore.getCurrentOwner.
 * Token and session key default to "" because JMaxwellService compares them with equals.
 */
public class Owner extends User {

    private static final String TAG = Owner.class.getSimpleName();
    private static final String JSON_KEY_OWNER_REMEMBER_TOKEN = "remember_token";

    private String token = "";
    private String sessionKey = "";

    public Owner() {
    }

    public Owner(long id) {
        super(id);
    }

    public Owner(long id, String name, String phone, String avatarUrl, String token, String sessionKey) {
        super(id);
        setName(name);
        setPhone(phone);
        setAvatarUrl(avatarUrl);
        setToken(token);
        setSessionKey(sessionKey);
    }

    /** The owner held by DataStore, rebuilt from the stored id on first use. */
    public static Owner getInstance() {
        return DataStore.getCurrentOwner();
    }

    /** Drops the held owner; the next getInstance rebuilds it from "last_owern_id". */
    public static void clear() {
        DataStore.setCurrentOwner(null);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = (token == null ? "" : token);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = (sessionKey == null ? "" : sessionKey);
    }

    /** A message is the owner's own when its source is the owner as a member. */
    public boolean isOwnerMsg(ConversationMessage msg) {
        return msg != null && msg.getSrcId() == getId()
                && msg.getSrcType() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal();
    }

    /** Reads the user fields and, when present, the remember token of a sign-in answer. */
    @Override
    public void updateFromJson(JSONObject jsonObj) {
        super.updateFromJson(jsonObj);
        if (jsonObj != null) {
            try {
                if (!jsonObj.isNull(JSON_KEY_OWNER_REMEMBER_TOKEN)) {
                    setToken(jsonObj.getString(JSON_KEY_OWNER_REMEMBER_TOKEN));
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Fills this owner from its row in the user database. Without a session or a row the owner
     * keeps only its id.
     */
    public void initialFromDB(long ownerId) {
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession == null) {
            Logger.w(TAG, "initialFromDB, no user session, owner id:" + ownerId);
            return;
        }
        Owner stored = daoSession.getOwnerDao().load(ownerId);
        if (stored != null) {
            setId(stored.getId());
            setName(stored.getName());
            setPhone(stored.getPhone());
            setAvatarUrl(stored.getAvatarUrl());
            setToken(stored.getToken());
            setSessionKey(stored.getSessionKey());
        }
    }

    /** Writes the owner row at once; the user database must already be open for this id. */
    @Override
    public void saveToDB() {
        if (!CommonUtil.isValid(getId())) {
            return;
        }
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null) {
            daoSession.getOwnerDao().insertOrReplace(this);
        }
    }
}
