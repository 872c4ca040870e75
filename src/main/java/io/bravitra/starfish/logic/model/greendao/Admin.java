/*
 * Admin is a record of a user id, a role and an int expiry, built from server JSON, merged with a
 * newer copy of the same admin, and saved through AdministratorPool under the current org. The
 * defaults id -1, role "" and expiry -1 remain wherever the JSON leaves a key out.
 */
package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONObject;

public class Admin {

    private long id = -1;
    private String role = "";
    private int expiredAt = -1;

    public Admin() {
    }

    public Admin(long id) {
        this.id = id;
    }

    public Admin(long id, String role, int expiredAt) {
        this.id = id;
        this.role = role;
        this.expiredAt = expiredAt;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(int expiredAt) {
        this.expiredAt = expiredAt;
    }

    /**
     * Returns null both when CommonUtil rejects the string and when parsing throws; the exception
     * is only logged.
     */
    public static Admin getAdminFromStr(String jsonStr) {
        if (CommonUtil.isValid(jsonStr)) {
            try {
                JSONObject mappingResultObj = new JSONObject(jsonStr);
                return getAdminFromJson(mappingResultObj);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * Null data gives null. A key that is missing or JSON null keeps its default, so {"user_id":5}
     * yields id 5, role "" and expiry -1. Since the object exists before any field is read, a
     * failing getter still returns the partly filled Admin.
     */
    public static Admin getAdminFromJson(JSONObject data) {

        Admin resAdmin = null;
        if (data != null) {
            try {
                resAdmin = new Admin();

                if (!data.isNull("user_id")) {
                    resAdmin.setId(data.getLong("user_id"));
                }

                if (!data.isNull("role")) {
                    resAdmin.setRole(data.getString("role"));
                }

                if (!data.isNull("expires_at")) {
                    resAdmin.setExpiredAt(data.getInt("expires_at"));
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return resAdmin;
    }

    /**
     * 更新对象，不空的都赋值（保留老的空值）
     *
     * @param newOne 新的对象
     */
    public void updateFromAdmin(Admin newOne) {

        // Merges only when the ids match; otherwise the call does nothing. Values that CommonUtil
        // rejects do not overwrite the current ones.
        if (newOne != null && newOne.getId() == getId()) {

            if (CommonUtil.isValid(newOne.getRole())) {
                setRole(newOne.getRole());
            }

            if (CommonUtil.isValid(newOne.getExpiredAt())) {
                setExpiredAt(newOne.getExpiredAt());
            }
        }
    }

    public void saveToDB() {
        // The org id is read at call time, so the admin is stored under whichever org is current
        // then.
        AdministratorPool.getInstance().saveAdmin(OrgPool.getInstance().getCurrentOrgID(), this);
    }
}
