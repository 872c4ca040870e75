/*
 * Holds one user's profile as a greenDAO entity that is filled either from server JSON or from a
 * database row built by UserDao. Server data enters through updateFromStr, which unwraps a JSON
 * object, or the first element of a JSON array, and passes it to updateFromJson. Only keys that
 * are present and non-null are written, so a partial payload changes just those fields. Two
 * records with the same id are merged by addFromUser, which fills only blank fields, or by
 * updateFromUser, which takes every non-blank incoming value. The pinyin derived from the name
 * drives grouping by initial and sort order.
 */
package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.common.util.SortUtil;
import io.bravitra.starfish.logic.manager.server.UserManager;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pinyin and order-field interfaces so that lists of users can be grouped by their
 * first pinyin letter and sorted by name.
 */
public class User implements PinyinUtil.PinyinComparatorInterface, SortUtil.OrderFieldInterface {

    private final static String JSON_KEY_USER_ID = "id";
    private final static String JSON_KEY_USER_FORMATTED_PHONE = "formatted_phone";
    private final static String JSON_KEY_USER_NAME = "name";
    private final static String JSON_KEY_USER_PHONE = "phone";
    private final static String JSON_KEY_USER_INTRO = "intro";
    private final static String JSON_KEY_USER_GENDER = "gender";
    private final static String JSON_KEY_USER_AVATAR = "avatar_url";
    private final static String JSON_KEY_USER_LOCATION = "location";
    private final static String JSON_KEY_USER_DISTANCE = "distance";
    private final static String JSON_KEY_USER_ONLINE = "online";

    private static final String TAG = User.class.getSimpleName();

    /**
     * Defaults mark a field as unset: -1 for the id, coordinates and timestamps, empty strings for
     * text, and 2 for gender. The merge methods treat blank text, an updatedAt of zero or less,
     * and unknown gender as missing data.
     */
    private long id = -1;
    private String phone = "";
    private String name = "";
    private String avatarUrl = "";
    private String introduction = "";
    private byte gender = 2;
    private double lastLatitude = -1;
    private double lastLongitude = -1;
    private int createdAt = -1;
    private int updatedAt = -1;
    /**
     * Null means the flag is not known. getIsFull reports it as false, while getInnerIsFull
     * exposes the null so that a merge can tell "unknown" apart from false.
     */
    private Boolean isFull = null;

    private String distance = "";
    private Boolean online = null;
    private String location = "";
    private String formattedPhone = "";

    private String topName = "";
    private String pinYin = "";

    /**
     * Kept in memory only, because UserDao has no column for it, so the list is not restored when
     * a user is read back from the database.
     */
    private ArrayList<AgentInfo> agentList = null;

    public User() {
    }

    public User(long id) {
        this.id = id;
    }

    /**
     * Used by UserDao.readEntity. Values are assigned directly without the null-to-empty
     * normalization the setters apply, which relies on the table's NOT NULL text columns.
     */
    public User(long id, String phone, String name, String pinYin, String avatarUrl,
                String introduction, byte gender, double lastLatitude, double lastLongitude,
                int createdAt, int updatedAt, boolean isFull, String distance, boolean online,
                String location, String formattedPhone) {
        this.id = id;
        this.phone = phone;
        this.name = name;
        this.pinYin = pinYin;
        this.avatarUrl = avatarUrl;
        this.introduction = introduction;
        this.gender = gender;
        this.lastLatitude = lastLatitude;
        this.lastLongitude = lastLongitude;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isFull = isFull;
        this.distance = distance;
        this.online = online;
        this.location = location;
        this.formattedPhone = formattedPhone;
    }

    /**
     * Starts from all defaults, so any key missing from the JSON keeps its default value.
     */
    public User(String jsonData) {
        updateFromStr(jsonData);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Like every other string setter here except setPinYin, this turns null into an empty string,
     * which the NOT NULL text columns need when UserDao binds them.
     */
    public void setPhone(String phone) {
        this.phone = (phone == null ? "" : phone);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name == null ? "" : name);
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = (avatarUrl == null ? "" : avatarUrl);
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = (introduction == null ? "" : introduction);
    }

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public double getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public double getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(double lastLongitude) {
        this.lastLongitude = lastLongitude;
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

    public boolean getIsFull() {
        return ((isFull == null) ? false : isFull.booleanValue());
    }

    public void setIsFull(boolean isFull) {
        this.isFull = isFull;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = (distance == null ? "" : distance);
    }

    public boolean getOnline() {
        return ((online == null) ? false : online.booleanValue());
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = (location == null ? "" : location);
    }

    public String getFormattedPhone() {
        return formattedPhone;
    }

    public void setFormattedPhone(String formattedPhone) {
        this.formattedPhone = (formattedPhone == null ? "" : formattedPhone);
    }

    /**
     * Returns the raw nullable flag so the merge methods copy it only when the other record
     * actually knows the value.
     */
    public Boolean getInnerIsFull() {
        return isFull;
    }

    public Boolean getInnerOnline() {
        return online;
    }

    @Override
    public String getTopName() {
        // Takes the first character of the pinyin as the group header, for example "zhangsan"
        // gives "z". It falls back to "#" when CommonUtil.isValid rejects the pinyin.
        return ((CommonUtil.isValid(pinYin)) ? pinYin.substring(0, 1) : "#");
    }

    @Override
    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    @Override
    public String getOrderName() {
        // Lowercased so that names differing only in letter case compare equal.
        return ((getPinYin() == null) ? "" : getPinYin().toLowerCase());
    }

    @Override
    public Integer getOrderField() {
        // Every user reports the same order field, 0.
        return 0;
    }

    /**
     * The large and small avatar paths both resolve to the single stored URL.
     */
    public String getAvatarPathLarge() {
        return getAvatarUrl();
    }

    public String getAvatarPathSmall() {
        return getAvatarUrl();
    }

    public ArrayList<AgentInfo> getAgentList() {
        return agentList;
    }

    public void setAgentList(ArrayList<AgentInfo> agentList) {
        this.agentList = agentList;
    }

    public void updateFromStr(String strJson) {
        if (CommonUtil.isValid(strJson)) {
            try {
                JSONObject jsonObj = null;

                // Only a leading "{" selects object parsing. Any other text is parsed as an array.
                if (strJson.startsWith("{")) {
                    //--- JSONObject
                    jsonObj = new JSONObject(strJson);
                } else {
                    //--- JSONArray
                    JSONArray jsonArr = new JSONArray(strJson);
                    // Only the first element of the array is used. An empty array makes this
                    // throw, and the catch below logs the exception, leaving the user unchanged.
                    jsonObj = jsonArr.getJSONObject(0);
                }

                if (CommonUtil.isValid(jsonObj)) {
                    updateFromJson(jsonObj);
                }

            } catch (JSONException e) {
                // A parse failure is logged and swallowed, so callers get no signal and the user
                // keeps its previous values.
                Logger.logException(e);
            }
        }
    }

    public void updateFromJson(JSONObject jsonObj) {
        if (jsonObj != null) {
            try {
                // Each key is applied only when it is present and not JSON null. If a later key
                // has the wrong type, the exception ends the method, and the fields already set
                // stay updated.
                if (!jsonObj.isNull(JSON_KEY_USER_ID)) {
                    setId(jsonObj.getLong(JSON_KEY_USER_ID));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_FORMATTED_PHONE)) {
                    setFormattedPhone(jsonObj.getString(JSON_KEY_USER_FORMATTED_PHONE));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_NAME)) {
                    setName(jsonObj.getString(JSON_KEY_USER_NAME));
                    // The pinyin is recomputed whenever the name changes so that grouping and
                    // sorting follow the new name.
                    setPinYin(PinyinUtil.getNamePinYin(name));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_PHONE)) {
                    setPhone(jsonObj.getString(JSON_KEY_USER_PHONE));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_INTRO)) {
                    setIntroduction(jsonObj.getString(JSON_KEY_USER_INTRO));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_GENDER)) {
                    // The integer is narrowed to a byte.
                    setGender((byte) jsonObj.getInt(JSON_KEY_USER_GENDER));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_AVATAR)) {
                    setAvatarUrl(jsonObj.getString(JSON_KEY_USER_AVATAR));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_LOCATION)) {
                    setLocation(jsonObj.getString(JSON_KEY_USER_LOCATION));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_DISTANCE)) {
                    setDistance(jsonObj.getString(JSON_KEY_USER_DISTANCE));
                }
                if (!jsonObj.isNull(JSON_KEY_USER_ONLINE)) {
                    // Only the value 1 means online. 0 or any other integer stores false, and in
                    // both cases the flag stops being null.
                    setOnline((jsonObj.getInt(JSON_KEY_USER_ONLINE) == 1));
                }

            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    public void addFromUser(final User newOne) {

        // Merges only when the ids match, otherwise the call does nothing. This variant keeps
        // existing values: if this name is "Li" and newOne's is "Wang", the name stays "Li", and
        // it becomes "Wang" only if this name was blank.
        if (this.id == newOne.getId()) {

            if (!CommonUtil.isValid(getName())) {
                this.setName(newOne.getName());
                this.setPinYin(PinyinUtil.getNamePinYin(name));
            }
            if (!CommonUtil.isValid(getDistance())) {
                this.setDistance(newOne.getDistance());
            }
            if (!CommonUtil.isValid(getLocation())) {
                this.setLocation(newOne.getLocation());
            }

            if (!CommonUtil.isValid(getIntroduction())) {
                this.setIntroduction(newOne.getIntroduction());
            }
            // 2 means the gender is unknown
            if (!CommonUtil.isValid(getGender()) || getGender() == UserManager.GENDER_UNKNOWN) {
                this.setGender(newOne.getGender());
            }

            if (!CommonUtil.isValid(getPhone())) {
                this.setPhone(newOne.getPhone());
            }
            if (!CommonUtil.isValid(getFormattedPhone())) {
                this.setFormattedPhone(newOne.getFormattedPhone());
            }

            if (!CommonUtil.isValid(getAvatarUrl())) {
                this.setAvatarUrl(newOne.getAvatarUrl());
            }

            // Unlike the text fields, the timestamp, agent list and both flags are taken from
            // newOne whenever it has a value, even in this fill-only merge.
            if (newOne.getUpdatedAt() > 0) {
                this.setUpdatedAt(newOne.getUpdatedAt());
            }

            if (CommonUtil.isValid(newOne.getAgentList())) {
                this.setAgentList(newOne.getAgentList());
            }

            if (CommonUtil.isValid(newOne.getInnerIsFull())) {
                this.setIsFull(newOne.getInnerIsFull());
            }

            if (CommonUtil.isValid(newOne.getInnerOnline())) {
                this.setOnline(newOne.getInnerOnline());
            }
        }
    }

    public void updateFromUser(final User newOne) {

        // Same id check as addFromUser, but newOne wins. If this name is "Li" and newOne's is
        // "Wang", the result is "Wang". A blank name in newOne leaves "Li" in place. Coordinates
        // and createdAt are never merged.
        if (this.id == newOne.getId()) {

            if (CommonUtil.isValid(newOne.getName())) {
                this.setName(newOne.getName());
                this.setPinYin(PinyinUtil.getNamePinYin(name));
            }
            if (CommonUtil.isValid(newOne.getDistance())) {
                this.setDistance(newOne.getDistance());
            }
            if (CommonUtil.isValid(newOne.getLocation())) {
                this.setLocation(newOne.getLocation());
            }

            if (CommonUtil.isValid(newOne.getIntroduction())) {
                this.setIntroduction(newOne.getIntroduction());
            }
            // An unknown gender in newOne never overwrites a known one here.
            if (CommonUtil.isValid(newOne.getGender()) && newOne.getGender() != UserManager.GENDER_UNKNOWN) {
                this.setGender(newOne.getGender());
            }

            if (CommonUtil.isValid(newOne.getPhone())) {
                this.setPhone(newOne.getPhone());
            }
            if (CommonUtil.isValid(newOne.getFormattedPhone())) {
                this.setFormattedPhone(newOne.getFormattedPhone());
            }

            if (CommonUtil.isValid(newOne.getAvatarUrl())) {
                this.setAvatarUrl(newOne.getAvatarUrl());
            }

            if (newOne.getUpdatedAt() > 0) {
                this.setUpdatedAt(newOne.getUpdatedAt());
            }

            if (CommonUtil.isValid(newOne.getAgentList())) {
                this.setAgentList(newOne.getAgentList());
            }

            if (CommonUtil.isValid(newOne.getInnerIsFull())) {
                this.setIsFull(newOne.getInnerIsFull());
            }

            if (CommonUtil.isValid(newOne.getInnerOnline())) {
                this.setOnline(newOne.getInnerOnline());
            }
        }
    }

    public void saveToDB() {
        // Persistence is delegated to the shared UserPool instance.
        UserPool.getInstance().saveUser(this);
    }

    /**
     * Returns null for a null object. Otherwise it returns a new user carrying whatever keys the
     * JSON held.
     */
    public static User getUserFromJson(JSONObject jsonObj) {
        User rtnUser = null;

        if (jsonObj != null) {
            rtnUser = new User();
            rtnUser.updateFromJson(jsonObj);
        }

        return rtnUser;
    }
}
