/*
 * Models an external contact as a Contact that is read from server JSON and stored through
 * ExternalContactPool. Name, avatar and pinYin getters never return null, even when the full
 * constructor stored a null. setName clears pinYin, and getPinYin rebuilds and caches it from the
 * name on the next read; getTopName and getOrderName both read it through getPinYin.
 * addFromExternalContact only fills empty fields, and saving goes to the current org or to a given
 * one.
 */
package io.bravitra.starfish.logic.model.greendao;

import com.google.gson.annotations.SerializedName;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.ExternalContactPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

/**
 * A contact outside the organisation, a Contact of type CONTACT_EXTERNAL. Contact.parseContact
 * builds it with Gson straight from the server JSON ("id", "name", "avatar_url"). pinYin is
 * derived from name on first use.
 */
public class ExternalContact extends Contact {

    private long id = -1;
    private String name = "";
    /**
     * Maps the JSON key "avatar_url" onto this field; the other field names match their JSON keys
     * as they are.
     */
    @SerializedName("avatar_url")
    private String avatar = "";
    private String pinYin = "";

    public ExternalContact() {
        setType(CONTACT_TYPE.CONTACT_EXTERNAL);
    }

    public ExternalContact(long id) {
        setType(CONTACT_TYPE.CONTACT_EXTERNAL);
        this.id = id;
    }

    public ExternalContact(long id, String name, String avatar, String pinYin) {
        setType(CONTACT_TYPE.CONTACT_EXTERNAL);
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.pinYin = pinYin;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = (name == null ? "" : name);
        // Cleared so the next getPinYin rebuilds it from the new name.
        this.pinYin = "";
    }

    /** Not-null value. */
    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = (avatar == null ? "" : avatar);
    }

    @Override
    public String getPinYin() {
        // Computed only when pinYin is empty and a name exists, then cached in the field; with no
        // name the result is "".
        if (!CommonUtil.isValid(pinYin) && CommonUtil.isValid(getName())) {
            pinYin = PinyinUtil.getNamePinYin(getName());
        }
        return pinYin == null ? "" : pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = (pinYin == null ? "" : pinYin);
    }

    @Override
    public String getTopName() {
        String value = getPinYin();
        // "#" when there is no pinyin, for example for a contact without a name.
        return CommonUtil.isValid(value) ? value.substring(0, 1) : "#";
    }

    @Override
    public String getOrderName() {
        return getPinYin();
    }

    @Override
    public Integer getOrderField() {
        // Every external contact returns the same order value, 0.
        return 0;
    }

    @Override
    public String getAvatarPathSmall() {
        return getAvatar();
    }

    @Override
    public String getAvatarPathLarge() {
        return getAvatar();
    }

    @Override
    public String getAvatarPath() {
        return getAvatar();
    }

    /** There is no request for a single external contact, so the callback only finishes. */
    @Override
    public void updateFromServer(AsyncCallback callback) {
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Override
    public boolean isUpdate() {
        // Counts as up to date once it has a name, because there is no server request to fetch
        // one.
        return CommonUtil.isValid(getName());
    }

    @Override
    public boolean getIsDisbanded() {
        return false;
    }

    /** Fills empty fields of this contact from newOne with the same id. */
    public void addFromExternalContact(ExternalContact newOne) {
        if (newOne != null && newOne.getId() == getId()) {
            if (!CommonUtil.isValid(getName())) {
                // setName also clears pinYin, so the merged name gets its own pinyin on the next
                // read.
                setName(newOne.getName());
            }
            if (!CommonUtil.isValid(getAvatar())) {
                setAvatar(newOne.getAvatar());
            }
        }
    }

    public void saveToDB() {
        // Always uses the current org; saveToDB(long) stores into a given org.
        ExternalContactPool.getInstance().saveExternalContact(OrgPool.getInstance().getCurrentOrgID(), this);
    }

    public void saveToDB(long orgId) {
        ExternalContactPool.getInstance().saveExternalContact(orgId, this);
    }
}
