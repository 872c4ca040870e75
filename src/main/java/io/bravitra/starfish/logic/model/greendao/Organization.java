/*
 * Holds one organization's data, fills it from server JSON or from another instance, writes it
 * back out as JSON, and supplies pinyin-based sort keys. Unset values are "" for strings and -1
 * for numbers, and every string setter turns null into "". getOrganizationFromJson builds a new
 * instance from whichever keys are present, while updateFromJson and updateFromOrg overwrite only
 * the fields that have a usable new value. Changing the name clears the cached pinYin and topName,
 * which getPinYin and getTopName then rebuild on demand through initPinYinName. Creator objects
 * found in JSON are also added to UserPool as a side effect.
 */
package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java Bean for table organization
 */
public class Organization implements Serializable, SortUtil.OrderFieldInterface {
    /**
     * Keys read from and written to server JSON; getOrganizationJsonObject uses these too, except
     * that it writes the id under "orgId".
     */
    private static final String JSON_KEY_ORGANIZATION_APIURL = "api_url";
    private static final String JSON_KEY_ORGANIZATION_AVATAR = "avatar_url";
    private static final String JSON_KEY_ORGANIZATION_BFSURL = "bfs_host";
    private static final String JSON_KEY_ORGANIZATION_CREATOR = "creator";
    private static final String JSON_KEY_ORGANIZATION_DOMAIN = "domain";
    private static final String JSON_KEY_ORGANIZATION_ID = "id";
    private static final String JSON_KEY_ORGANIZATION_INTRO = "intro";
    private static final String JSON_KEY_ORGANIZATION_NAME = "name";
    private static final String JSON_KEY_ORGANIZATION_ORDER = "order_field";
    /**
     * Fixed version id, so serialized instances stay readable as long as the fields do not change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = Organization.class.getSimpleName();

    /**
     * -1 marks an id that has not been set, for example on an instance made with the no-argument
     * constructor before JSON fills it.
     */
    private long id = -1L;
    private String name = "";
    private String domain = "";
    private String introduction = "";
    private String avatarUrl = "";
    private String apiUrl = "";
    private String bfsUrl = "";
    private String workMail = "";
    private long creatorId = -1L;
    private int createdAt = -1;
    private int updatedAt = -1;
    private int orderField = -1;
    private String WXInvitationUrl = "";
    /**
     * Three states: null means unknown, and getHasUnRead reports that as false while
     * getInnerHasUnRead keeps the null.
     */
    private Boolean hasUnRead = null;
    /**
     * Cached sort initial, either one capital letter A to Z or "#"; "" means it has not been
     * worked out yet.
     */
    private String topName = "";
    /**
     * Cached uppercase pinyin spelling of name, used as the sort name; "" means it has not been
     * worked out yet.
     */
    private String pinYin = "";

    public Organization(long id) {
        this.id = id;
    }

    public Organization() {
    }

    /**
     * Assigns every argument directly without the setters' null-to-"" conversion, and leaves
     * pinYin and topName empty so they are built on first use.
     */
    public Organization(long id, String name, String domain, String introduction, String avatarUrl, String apiUrl, String bfsUrl, String workMail, long creatorId, int createdAt, int updatedAt, int orderField, String WXInvitationUrl, Boolean hasUnRead) {
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.introduction = introduction;
        this.avatarUrl = avatarUrl;
        this.apiUrl = apiUrl;
        this.bfsUrl = bfsUrl;
        this.workMail = workMail;
        this.creatorId = creatorId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.orderField = orderField;
        this.WXInvitationUrl = WXInvitationUrl;
        this.hasUnRead = hasUnRead;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("hiding")
    public void setName(String name) {
        // Assigning the field directly does not clear pinYin or topName; only updateFromOrg and
        // updateFromJson reset those caches after a name change.
        this.name = (name == null) ? "" : name;
    }

    public String getDomain() {
        return domain;
    }

    @SuppressWarnings("hiding")
    public void setDomain(String domain) {
        this.domain = (domain == null) ? "" : domain;
    }

    public String getIntroduction() {
        return introduction;
    }

    @SuppressWarnings("hiding")
    public void setIntroduction(String introduction) {
        this.introduction = (introduction == null) ? "" : introduction;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @SuppressWarnings("hiding")
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = (avatarUrl == null) ? "" : avatarUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    @SuppressWarnings("hiding")
    public void setApiUrl(String apiUrl) {
        this.apiUrl = (apiUrl == null) ? "" : apiUrl;
    }

    public String getBfsUrl() {
        return bfsUrl;
    }

    @SuppressWarnings("hiding")
    public void setBfsUrl(String bfsUrl) {
        this.bfsUrl = (bfsUrl == null) ? "" : bfsUrl;
    }

    public String getWorkMail() {
        return workMail;
    }

    @SuppressWarnings("hiding")
    public void setWorkMail(String workMail) {
        this.workMail = (workMail == null) ? "" : workMail;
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

    public String getWXInvitationUrl() {
        return WXInvitationUrl;
    }

    @SuppressWarnings("hiding")
    public void setWXInvitationUrl(String WXInvitationUrl) {
        this.WXInvitationUrl = (WXInvitationUrl == null) ? "" : WXInvitationUrl;
    }

    public boolean getHasUnRead() {
        // Gives false when the flag was never set, so callers get a plain boolean.
        return (hasUnRead == null) ? false : hasUnRead;
    }

    public void setHasUnRead(boolean hasUnRead) {
        this.hasUnRead = hasUnRead;
    }

    @Override
    public String getOrderName() {
        return getPinYin();
    }

    /**
     * Exposes the raw tri-state flag so updateFromOrg can tell an unset flag from a real false.
     */
    public Boolean getInnerHasUnRead() {
        return hasUnRead;
    }

    /**
     * 获取缩略头像路径
     */
    public String getAvatarPathSmall() {
        return avatarUrl;
    }

    /**
     * 保存到DB
     */
    public void saveToDB() {
        OrgPool.getInstance().saveOrg(this);
    }

    /**
     * 使用传入的新Org更新信息
     *
     * @param newOne
     */
    public void updateFromOrg(Organization newOne) {
        // Only merges data for the same organization id; anything else, including null, is
        // ignored.
        if (newOne == null || newOne.getId() != getId())
            return;
        // Each field is copied only when CommonUtil.isValid accepts the new value, so empty or
        // unset values in newOne do not wipe out existing data.
        if (CommonUtil.isValid(newOne.getCreatorId()))
            setCreatorId(newOne.getCreatorId());
        if (CommonUtil.isValid(newOne.getDomain()))
            setDomain(newOne.getDomain());
        if (CommonUtil.isValid(newOne.getIntroduction()))
            setIntroduction(newOne.getIntroduction());
        // A new name clears both pinyin caches so the next getPinYin or getTopName call derives
        // them from the new name.
        if (CommonUtil.isValid(newOne.getName())) {
            setName(newOne.getName());
            pinYin = "";
            topName = "";
        }
        if (CommonUtil.isValid(newOne.getAvatarUrl()))
            setAvatarUrl(newOne.getAvatarUrl());
        if (CommonUtil.isValid(newOne.getInnerHasUnRead()))
            setHasUnRead(newOne.getInnerHasUnRead());
        if (CommonUtil.isValid(newOne.getOrderField()))
            setOrderField(newOne.getOrderField());
        if (CommonUtil.isValid(newOne.getApiUrl()))
            setApiUrl(newOne.getApiUrl());
        if (CommonUtil.isValid(newOne.getBfsUrl()))
            setBfsUrl(newOne.getBfsUrl());
    }

    /**
     * 网络请求获取到的机构数据转换为Organization
     *
     * @param jsonOrg
     * @return 返回组织
     */
    public static Organization getOrganizationFromJson(JSONObject jsonOrg) {
        if (jsonOrg != null) {
            Organization org = new Organization();

            try {
                // The creator may arrive as a nested user object or as a bare id. The object form
                // is parsed into a User, added to UserPool, and its id is kept. If that fails, the
                // value is read as a number. If both fail, creatorId stays -1.
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_CREATOR)) {
                    try {
                        JSONObject jsonUser = jsonOrg
                                .getJSONObject(JSON_KEY_ORGANIZATION_CREATOR);
                        User newUser = User.getUserFromJson(jsonUser);
                        UserPool.getInstance().addUser(newUser);
                        org.setCreatorId(newUser.getId());
                    } catch (Exception e) {
                        try {
                            org.setCreatorId(jsonOrg.getLong(JSON_KEY_ORGANIZATION_CREATOR));
                        } catch (Exception e2) {

                        }
                    }
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_DOMAIN)) {
                    org.setDomain(jsonOrg
                            .getString(JSON_KEY_ORGANIZATION_DOMAIN));
                }
                // A JSON object without an id leaves id at -1.
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_ID)) {
                    org.setId(jsonOrg.getLong(JSON_KEY_ORGANIZATION_ID));
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_INTRO)) {
                    org.setIntroduction(jsonOrg
                            .getString(JSON_KEY_ORGANIZATION_INTRO));
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_NAME)) {
                    org.setName(jsonOrg.getString(JSON_KEY_ORGANIZATION_NAME));
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_AVATAR)) {
                    org.setAvatarUrl(jsonOrg
                            .getString(JSON_KEY_ORGANIZATION_AVATAR));
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_ORDER)) {
                    org.setOrderField(jsonOrg.getInt(JSON_KEY_ORGANIZATION_ORDER));
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_APIURL)) {
                    org.setApiUrl(jsonOrg.getString(JSON_KEY_ORGANIZATION_APIURL));
                }
                if (jsonOrg.has(JSON_KEY_ORGANIZATION_BFSURL)) {
                    org.setBfsUrl(jsonOrg.getString(JSON_KEY_ORGANIZATION_BFSURL));
                }
                // Reached only if every present key could be read as its expected type; a
                // JSONException from any of them skips this and returns null.
                return org;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * Parses the text and hands off to getOrganizationFromJson; null text or malformed JSON gives
     * null.
     */
    public static Organization getOrganizationFromStr(String strJsonOrg) {
        if (strJsonOrg != null) {
            try {
                return getOrganizationFromJson(new JSONObject(strJsonOrg));
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * Null or empty text is ignored, and malformed JSON is logged, so the instance is left
     * unchanged in both cases.
     */
    public void updateFromStr(String strJsonOrg) {
        try {
            if (strJsonOrg != null && !strJsonOrg.isEmpty()) {
                JSONObject jsonOrg = new JSONObject(strJsonOrg);
                updateFromJson(jsonOrg);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * 使用从网络获取的机构数据更新Organization里面的数据
     *
     * @param jsonOrg
     */
    public void updateFromJson(JSONObject jsonOrg) {

        // isNull is true for both a missing key and a JSON null, so keys that are absent or null
        // leave the field as it is.
        try {
            if (jsonOrg != null) {
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_CREATOR)) {
                    try {
                        JSONObject jsonUser = jsonOrg
                                .getJSONObject(JSON_KEY_ORGANIZATION_CREATOR);
                        User newUser = User.getUserFromJson(jsonUser);
                        UserPool.getInstance().addUser(newUser);
                        setCreatorId(newUser.getId());
                    } catch (Exception e) {
                        // Numeric creator fallback. If this getLong also throws, the JSONException
                        // leaves the whole method, so none of the later keys are applied.
                        setCreatorId(jsonOrg.getLong(JSON_KEY_ORGANIZATION_CREATOR));
                    }
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_DOMAIN)) {
                    setDomain(jsonOrg.getString(JSON_KEY_ORGANIZATION_DOMAIN));
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_ID)) {
                    setId(jsonOrg.getLong(JSON_KEY_ORGANIZATION_ID));
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_INTRO)) {
                    setIntroduction(jsonOrg
                            .getString(JSON_KEY_ORGANIZATION_INTRO));
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_NAME)) {
                    setName(jsonOrg.getString(JSON_KEY_ORGANIZATION_NAME));
                    // Cleared along with the name change so the cached sort keys are rebuilt from
                    // the new name.
                    pinYin = "";
                    topName = "";
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_AVATAR)) {
                    setAvatarUrl(jsonOrg
                            .getString(JSON_KEY_ORGANIZATION_AVATAR));
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_ORDER)) {
                    setOrderField(jsonOrg.getInt(JSON_KEY_ORGANIZATION_ORDER));
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_APIURL)) {
                    setApiUrl(jsonOrg.getString(JSON_KEY_ORGANIZATION_APIURL));
                }
                if (!jsonOrg.isNull(JSON_KEY_ORGANIZATION_BFSURL)) {
                    setBfsUrl(jsonOrg.getString(JSON_KEY_ORGANIZATION_BFSURL));
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Builds a JSON object describing this organization together with the
     * current owner's id and administrator flag.
     */
    public JSONObject getOrganizationJsonObject() throws JSONException {
        // Written to a fresh object, so the output reflects the current field values and the
        // current Owner at call time.
        JSONObject result = new JSONObject();
        result.put("orgId", id);
        result.put(JSON_KEY_ORGANIZATION_CREATOR, creatorId);
        result.put(JSON_KEY_ORGANIZATION_DOMAIN, domain);
        result.put(JSON_KEY_ORGANIZATION_APIURL, apiUrl);
        result.put(JSON_KEY_ORGANIZATION_INTRO, introduction);
        result.put(JSON_KEY_ORGANIZATION_NAME, name);
        result.put(JSON_KEY_ORGANIZATION_AVATAR, avatarUrl);
        result.put(JSON_KEY_ORGANIZATION_ORDER, orderField);
        result.put(JSON_KEY_ORGANIZATION_BFSURL, bfsUrl);
        // Adds the signed-in owner's id, and isAdmin as 1 or 0 according to whether
        // AdministratorPool lists that id.
        result.put("userId", Owner.getInstance().getId());
        if (AdministratorPool.getInstance().isAdministrator(Owner.getInstance().getId())) {
            result.put("isAdmin", 1);
        } else {
            result.put("isAdmin", 0);
        }
        return result;
    }

    public String getPinYin() {
        // Lazy cache: the pinyin is computed only when it is still invalid, for example "" after a
        // name change.
        if (!CommonUtil.isValid(pinYin))
            initPinYinName();
        return pinYin;
    }

    public String getTopName() {
        if (!CommonUtil.isValid(topName))
            initPinYinName();
        return topName;
    }

    /**
     * Builds both sort keys from name. topName is the first character of
     * PinyinUtil.converterToFirstSpell(name) if it is a capital A to Z, so "Z…" gives "Z" while
     * "3…" gives "#". pinYin joins the uppercased PinyinUtil.getPinyin of each character in turn.
     * An invalid name returns early and leaves both caches as they were.
     */
    private void initPinYinName() {
        if (!CommonUtil.isValid(name) || name.length() <= 0)
            return;
        try {
            String s = PinyinUtil.converterToFirstSpell(name)
                    .substring(0, 1);
            if (s.matches("[A-Z]")) {
                topName = s;
            } else {
                topName = "#";
            }

            // Reset before appending so repeated calls do not build on an earlier result.
            pinYin = "";
            for (int i = 0; i < name.length(); i++) {
                pinYin = pinYin
                        + PinyinUtil.getPinyin(
                        name.substring(i, i + 1)).toUpperCase();
            }
        } catch (Exception e) {
            // Any failure is only logged with the name. Fields already assigned keep their values,
            // so topName may be set while pinYin is partly built.
            Logger.v(TAG, "error name:" + name);
        }
    }

}
