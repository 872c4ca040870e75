/*
 * Calls the server's administrator endpoints for an organisation to list, add and remove
 * administrators, and keeps AdministratorPool in line with the replies. Each method first checks
 * the org id. If it fails the check, only onFinish reaches the caller, with no success or failure.
 * Otherwise the method builds a RequestBody from a NetConfig URL and an anonymous callback that
 * updates the pool before forwarding, then hands it to the RESTClient singleton. Listing also
 * sends invitations through MemberManager when the current owner turns out to be an administrator
 * of that organisation.
 */
package io.bravitra.starfish.logic.manager.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.model.greendao.Admin;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.json.AdministratorInfo;
import io.bravitra.starfish.logic.model.pool.AdministratorPool;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminManager {
    /**
     * Replaces the pool's administrator list for orgID with the server's list, then forwards the
     * raw JSON to the caller.
     */
    public static void getAdministrators(final long orgID, final AsyncCallback callback) {
        if (!CommonUtil.isValid(orgID)) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        String url = NetConfig.getAdministratorsUrl(orgID);
        // request type 1: GET
        RequestBody body = new RequestBody(1, url, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {

                JSONArray array = null;
                // The reply is parsed as a JSONArray only to confirm it is a non-empty array; on a
                // parse error array stays null, the pool is left alone, and the owner check and
                // onSuccess below still run.
                try {
                    array = new JSONArray(strJsonData);
                } catch (Exception e) {
                    Logger.logException(e);
                }

                if (array != null && array.length() > 0) {
                    // Only fields marked with Gson's @Expose annotation are filled in
                    // AdministratorInfo; other JSON keys are ignored.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    Type listType = new TypeToken<List<AdministratorInfo>>() {
                    }.getType();
                    List<AdministratorInfo> adminInfoList = gson.fromJson(strJsonData, listType);
                    if (CommonUtil.isValid(adminInfoList)) {
                        // An empty array never reaches here, so a reply of "[]" keeps whatever
                        // list was stored for this org before.
                        AdministratorPool.getInstance().setAdminList(orgID, adminInfoList);
                    }
                }

                // administrators also invite WX members
                if (AdministratorPool.getInstance().isAdministrator(orgID, Owner.getInstance().getId())) {
                    // The membership test reads the pool as it now stands, so after an empty or
                    // unparsable reply it reflects the list stored by an earlier fetch.
                    MemberManager.inviteWXMember(orgID);
                }

                if (callback != null) {
                    callback.onSuccess(strJsonData);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // A permission-denied reply is turned into success: the org's list is cleared and
                // the caller gets onSuccess with an empty string instead of JSON, so callers must
                // accept "". Any other error code is forwarded as a failure.
                if (errorCode == ErrorConfig.ErrorMessage.EC_PERMISSION_DENIED.getErrorCode()) {//permission denied
                    AdministratorPool.getInstance().setAdminList(orgID, new ArrayList<>());
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                }

            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });

        RESTClient.getInstance().sendRequest(body);

    }

    /**
     * Posts {"user_id": userId} as UTF-8 to the org's add-administrator endpoint and, on success,
     * adds the returned admin to the pool.
     */
    public static void addAdministrator(final long orgID, final long userId, final AsyncCallback callback) {
        if (!CommonUtil.isValid(orgID)) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        String url = NetConfig.getAddAdministratorsUrl(orgID);
        JSONObject object = new JSONObject();
        StringEntity httpEntity = null;
        // If building the JSON or the entity throws, the exception is only logged, httpEntity
        // stays null, and the request is still built and sent with it.
        try {
            object.put("user_id", userId);
            httpEntity = new StringEntity(object.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | JSONException e1) {
            Logger.logException(e1);
        }

        // request type 0: POST
        RequestBody body = new RequestBody(0, url, httpEntity, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                // The admin is parsed from the reply and added to the pool before the caller is
                // notified, so the caller's onSuccess already sees the new entry.
                Admin admin = Admin.getAdminFromStr(strJsonData);
                AdministratorPool.getInstance().add(admin);

                if (callback != null) {
                    callback.onSuccess(strJsonData);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });

        RESTClient.getInstance().sendRequest(body);
    }

    /**
     * userId is used twice: it is put into the DELETE URL, and on success it is used to remove the
     * entry from the pool.
     */
    public static void deleteAdministrator(final long orgID, final long userId, final AsyncCallback callback) {
        if (!CommonUtil.isValid(orgID)) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        String url = NetConfig.getDeleteAdministratorsUrl(orgID, userId);
        // request type 3: DELETE
        RequestBody body = new RequestBody(3, url, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                // Removal is keyed by userId alone; orgID is not passed to the pool here.
                AdministratorPool.getInstance().remove(userId);

                if (callback != null) {
                    callback.onSuccess(strJsonData);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });

        RESTClient.getInstance().sendRequest(body);
    }

}
