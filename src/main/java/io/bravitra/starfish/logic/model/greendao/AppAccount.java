/*
 * AppAccount is a Contact subtype for a robot account, keyed by id, with a name and an avatar URL,
 * built from server JSON and stored per org through AppAccountPool. It has two merge modes: one
 * fills only empty fields, the other overwrites with any non-empty new value. The pinyin index
 * letter and full pinyin are computed lazily from the name and cleared on rename, and they drive
 * sorting through getOrderName. updateFromServer asks AppAccountManager for fresh data and only
 * relays the outcome to the caller's callback.
 */
package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.server.AppAccountManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.AppAccountPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAccount extends Contact {

    private static final String TAG = AppAccount.class.getSimpleName();

    /**
     * 机器人ID
     */
    private long id = -1;

    /**
     * 机器人名字
     */
    private String name = "";

    /**
     * app account头像取Url
     */
    private String avatarUrl = "";

    // pinyinName
    private String topName = "";

    // 机器人名字拼音
    private String pinYin = "";

    /**
     * Every constructor marks the contact as an app account, so type checks on Contact see it
     * correctly.
     */
    public AppAccount() {
        this.setType(CONTACT_TYPE.CONTACT_APP_ACCOUNT);
    }

    public AppAccount(long id) {
        this.setType(CONTACT_TYPE.CONTACT_APP_ACCOUNT);
        this.id = id;
    }

    public AppAccount(long id, String name, String avatarUrl) {
        this.setType(CONTACT_TYPE.CONTACT_APP_ACCOUNT);
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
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
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    /**
     * The org id is set before parsing, so it is present even when the keys are missing.
     * {"id":9,"name":"Helper"} gives id 9, name "Helper" and avatar "". A JSONException is logged
     * and yields null.
     */
    public static AppAccount getAppAccountFromJson(JSONObject data, long orgId) {

        if (data != null) {
            try {
                AppAccount resAppAcc = new AppAccount();
                resAppAcc.setOrgId(orgId);
                if (!data.isNull("id")) {
                    resAppAcc.setId(data.getLong("id"));
                }
                if (!data.isNull("name")) {
                    resAppAcc.setName(data.getString("name"));
                }
                if (!data.isNull("avatar_url")) {
                    resAppAcc.setAvatarUrl(data.getString("avatar_url"));
                }
                return resAppAcc;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    // 如果新的属性不为空，并且老的为空，才更新
    public void addFromAppAccount(AppAccount newOne) {
        // Fills only fields that are empty here: an old name "" takes the new one, while an old
        // name "A" is kept. The ids must match.
        if (newOne != null && newOne.getId() == getId()) {

            if (!CommonUtil.isValid(getName())) {
                setName(newOne.getName());
                // 同updateFromAppAccount, 名字变了需重置拼音
                topName = "";
                pinYin = "";
            }

            if (!CommonUtil.isValid(getAvatarUrl())) {
                setAvatarUrl(newOne.getAvatarUrl());
            }
        }
    }

    // 更新对象，不空的都赋值（保留老的空值）
    public void updateFromAppAccount(AppAccount newOne) {
        // Any non-empty new value wins, and an empty one leaves the old value in place; a rename
        // clears the pinyin caches so the sort letter follows the new name.
        if (newOne != null && newOne.getId() == getId()) {

            if (CommonUtil.isValid(newOne.getName())) {
                setName(newOne.getName());
                // 必须reset要不然就出现对不上的情况.
                topName = "";
                pinYin = "";
            }

            if (CommonUtil.isValid(newOne.getAvatarUrl())) {
                setAvatarUrl(newOne.getAvatarUrl());
            }
        }
    }

    @Override
    public void updateFromServer(AsyncCallback callback) {

        long orgID = OrgPool.getInstance().getCurrentOrgID();
        // With an id of 0 or below, no request is made and the callback is never called. Otherwise
        // the wrapper forwards success, failure and finish unchanged, and does not parse or save
        // the response itself.
        if (getId() > 0) {
            AppAccountManager.getAppAccountInfo(orgID, getId(), new AsyncCallback() {
                @Override
                public void onSuccess(String response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if (callback != null) {
                        callback.onFailure(errorCode);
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
    }

    /**
     * 保存机器人数据
     */
    public void saveToDB() {
        // Saves under the org current at call time; the overload below takes an explicit org for
        // accounts that belong elsewhere.
        AppAccountPool.getInstance().saveAppAccount(OrgPool.getInstance().getCurrentOrgID(), this);
    }

    /**
     * 根据orgID保存机器人数据
     */
    public void saveToDB(long orgId) {
        AppAccountPool.getInstance().saveAppAccount(orgId, this);
    }

    @Override
    public String getTopName() {
        // Computed again on each call while the cache is empty, which is every call when the name
        // is empty.
        if (!CommonUtil.isValid(topName)) {
            initPinYinName();
        }
        return topName;
    }

    @Override
    public String getPinYin() {
        if (!CommonUtil.isValid(pinYin)) {
            initPinYinName();
        }
        return pinYin;
    }


    /**
     * The index letter is the first character of the converted spelling, kept only if it is a
     * single uppercase A–Z and otherwise "#". pinYin is rebuilt from empty by converting and
     * uppercasing one character at a time. If anything throws, the name is logged and whatever was
     * set before the exception is kept.
     */
    private void initPinYinName() {
        if (CommonUtil.isValid(name) && name.length() > 0) {
            try {

                String pinyinTemp = PinyinUtil.converterToFirstSpell(name);
                String firstS = pinyinTemp.substring(0, 1);
                // The regex must match the whole one-character string, so a lowercase letter or a
                // digit becomes "#".
                if (firstS.matches("[A-Z]")) {
                    topName = firstS;
                } else {
                    topName = "#";
                }

                pinYin = "";
                for (int i = 0; i < name.length(); i++) {
                    pinYin += PinyinUtil.getPinyin(name.substring(i, i + 1)).toUpperCase();
                }
            } catch (Exception e) {
                Logger.v(TAG, "error name:" + name);
            }
        }
    }

    @Override
    public String getAvatarPathLarge() {
        // All three avatar sizes return the same URL; app accounts have no separate large or small
        // image.
        return getAvatarUrl();
    }

    @Override
    public String getAvatarPathSmall() {
        return getAvatarUrl();
    }

    @Override
    public String getAvatarPath() {
        return getAvatarUrl();
    }

    @Override
    public boolean isUpdate() {
        // 因为因为是从服务器获得，所以只要有头像，说明这人就一定是更新里面的
        return CommonUtil.isValid(getAvatarUrl());
    }

    @Override
    public boolean getIsDisbanded() {
        return false;
    }

    @Override
    public String getOrderName() {
        // Sorting uses the full pinyin, and getOrderField gives every app account the same value
        // of 1.
        return getPinYin();
    }

    @Override
    public Integer getOrderField() {
        return 1;
    }

    public boolean getIsFull() {
        // Uses the same test as isUpdate: having an avatar URL counts as complete.
        return CommonUtil.isValid(getAvatarUrl());
    }
}
