/*
 * Handles the organization data this client keeps, against the server and local storage. On a
 * background job it downloads an org snapshot archive, unzips it and copies the snapshot's user,
 * department, membership and app-account tables into local greenDAO sessions. It also fetches the
 * user's org list into OrgPool and preferences, and sends create and update requests for org
 * fields, avatar and invitation status through RESTClient. Most network methods wrap the caller's
 * AsyncCallback in an inner one that first updates OrgPool or AppPool, then forwards onSuccess,
 * onFailure and onFinish. fetchOrgHierarchy calls parseOrgSnapDb only after the archive is
 * unzipped and the database file is confirmed present.
 */
package io.bravitra.starfish.logic.manager.server;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.bravitra.maxwell.swig.OrgmanManager;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.PinyinUtil;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.downloader.DownLoadManager;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.greendao.AppAccountDao;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DepartmentDao;
import io.bravitra.starfish.logic.model.greendao.DepartmentMember;
import io.bravitra.starfish.logic.model.greendao.DepartmentMemberDao;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.greendao.UserDao;
import io.bravitra.starfish.logic.model.json.AppInfo;
import io.bravitra.starfish.logic.model.pool.AppPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state of its own; shared results land in OrgPool,
 * AppPool, PrefConfig and the sessions from DatabaseManager.
 */
public class OrgManager {
    private static final String TAG = OrgManager.class.getSimpleName();

    /**
     * These JSON and multipart field keys are shared by createOrg and the updateOrg* methods, so
     * create and update requests name the fields the same way.
     */
    private static final String JSON_KEY_ORGANIZATION_NAME = "name";
    private static final String JSON_KEY_ORGANIZATION_INTRO = "intro";
    private static final String JSON_KEY_ORGANIZATION_DOMAIN = "domain";
    private static final String JSON_KEY_INVITATION_STATUS = "status";

    /**
     * Runs on a DataThreadPool worker, so the callback fires on that thread, not the caller's.
     * Every path ends in exactly one pair: onSuccess("") then onFinish, or onFailure with an error
     * code then onFinish. A null callback is allowed and only silences these.
     */
    public static void fetchOrgHierarchy(final long orgID, final long userID, final AsyncCallback callback) {
        Job job = new Job() {
            @Override
            protected void run() {
                try {
                    // The archive is downloaded to the snapshot path plus "_temp", next to the
                    // snapshot directory. Any earlier file there is deleted first, so the
                    // existence check after the download can only pass for this download.
                    String orgSnapShotZipDesPathTemp = FileSystem.getOrgSnapShotPath(orgID, userID) + "_temp";
                    String orgSnapShotDir = FileSystem.getOrgSnapShotPath(orgID, userID);
                    // forceMkdir creates missing parent directories too; if it cannot, its
                    // IOException reaches the catch below and the caller gets EC_UNKNOWN_ERROR.
                    FileUtils.forceMkdir(new File(orgSnapShotDir));
                    String dbFilePath = orgSnapShotDir + "/starfish_org.db";
                    if (FileUtil.isFileExist(orgSnapShotZipDesPathTemp)) {
                        FileUtil.deleteFile(orgSnapShotZipDesPathTemp);
                    }
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "*/*");

                    // The download runs synchronously on this worker thread, which is why the
                    // whole method is wrapped in a Job.
                    boolean isSuccess = DownLoadManager.getInstance().syncLoadingHttpFile(
                            NetConfig.getGetOrgSnapshotUrl(orgID), orgSnapShotZipDesPathTemp, headers);
                    Logger.v(TAG, "load org snap:" + orgID + ", isSuccess:" + isSuccess);
                    if (!isSuccess) {
                        Logger.e(TAG, "download snapshot failed!");
                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_NETWORK_ERROR.getErrorCode());
                            callback.onFinish();
                        }
                        return;
                    }
                    // A reported success is not trusted alone; a missing file gets its own code,
                    // EC_NO_SUCH_FILE, distinct from the network error above.
                    if (!FileUtil.isFileExist(orgSnapShotZipDesPathTemp)) {
                        Logger.e(TAG, orgSnapShotZipDesPathTemp + " file not exist");
                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_NO_SUCH_FILE.getErrorCode());
                            callback.onFinish();
                        }
                        return;
                    }
                    OrgmanManager orgmanManager = new OrgmanManager();
                    // An old starfish_org.db is removed before unzipping, so the check after the
                    // unzip proves this archive contained the database rather than finding a stale
                    // copy.
                    if (FileUtil.isFileExist(dbFilePath)) {
                        FileUtil.deleteFile(dbFilePath);
                    }
                    // The unzip is judged only by whether starfish_org.db exists afterwards.
                    orgmanManager.unzip(orgSnapShotZipDesPathTemp, orgSnapShotDir);
                    if (!FileUtil.isFileExist(dbFilePath)) {
                        Logger.e(TAG, dbFilePath + " file not exist");
                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_NO_SUCH_FILE.getErrorCode());
                            callback.onFinish();
                        }
                        return;
                    }
                    // A false result from parsing is reported as EC_UNKNOWN_ERROR, the same code
                    // used for exceptions thrown here.
                    boolean isParseSuccess = parseOrgSnapDb(dbFilePath, orgID);
                    if (isParseSuccess) {
                        if (callback != null) {
                            callback.onSuccess("");
                            callback.onFinish();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                            callback.onFinish();
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    if (callback != null) {
                        callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                        callback.onFinish();
                    }
                }
            }
        };
        DataThreadPool.submit(job);
    }

    /**
     * Reads four tables from the snapshot in a fixed order: user, department, user_department,
     * app_account. Each table is read fully into a list before anything is written. Users go to
     * the default session, which is not tied to one org; members, departments, memberships and app
     * accounts go to the session for orgID. An exception in any of the first three passes closes
     * the database and returns false, leaving earlier passes' writes in place. If
     * getUserOrgSession returns null, the org-level writes are skipped and the parse still reports
     * success.
     */
    public static boolean parseOrgSnapDb(String dbPath, long orgID) {
        boolean isParseSuccess = false;
        SQLiteDatabase db = null;
        // The open sits outside every try block, so an open failure propagates out of this method;
        // fetchOrgHierarchy catches it as EC_UNKNOWN_ERROR.
        db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        if (db == null) {
            return false;
        }
        Logger.v(TAG, "begin parse snap db");
        String sqlStr;
        Cursor cursor;
        sqlStr = "select * from user";
        try {
            cursor = db.rawQuery(sqlStr, null);
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex("id");
                int nameIndex = cursor.getColumnIndex("name");

                ArrayList<User> userArrayList = new ArrayList<>();
                ArrayList<Member> memberArrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    String name = cursor.getString(nameIndex);
                    // Pinyin is computed once per row and shared by the User and the Member built
                    // from it.
                    String pinYin = PinyinUtil.getNamePinYin(name);

                    // User and Member share the snapshot's user id, so an org member row and the
                    // global user row describe the same person by key.
                    User user = new User(id);
                    user.setName(name);
                    user.setPinYin(pinYin);
                    userArrayList.add(user);

                    Member member = new Member(id);
                    member.setName(name);
                    member.setPinYin(pinYin);
                    // Every member loaded from a snapshot starts as not disbanded, whatever the
                    // local row held before.
                    member.setIsDisbanded(false);
                    memberArrayList.add(member);
                }
                cursor.close();
                UserDao userDao = DatabaseManager.getDefaultSession().getUserDao();
                // insertOrReplaceInTx writes all rows in one transaction and overwrites rows with
                // the same id. Users missing from this snapshot are not deleted from the default
                // session.
                userDao.insertOrReplaceInTx(userArrayList);
                Logger.v(TAG, "orgId:" + orgID + ", user size:" + userArrayList.size());
                // Members are upserted without deleteAll, unlike the department, membership and
                // app-account tables below, so existing member rows whose ids are absent from the
                // snapshot stay.
                DaoSession userOrgSession = DatabaseManager.getUserOrgSession(orgID);
                if (null != userOrgSession) {
                    userOrgSession.getMemberDao().insertOrReplaceInTx(memberArrayList);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            db.close();
            return false;
        }
        Logger.v(TAG, "end user");

        sqlStr = "select * from department";
        try {
            cursor = db.rawQuery(sqlStr, null);
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex("id");
                int nameIndex = cursor.getColumnIndex("name");
                int parentIdIndex = cursor.getColumnIndex("parent_id");

                ArrayList<Department> departmentArrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    String name = cursor.getString(nameIndex);
                    String pinYin = PinyinUtil.getNamePinYin(name);
                    long parentId = cursor.getLong(parentIdIndex);
                    Department department = new Department(id);
                    department.setName(name);
                    department.setPinYin(pinYin);
                    department.setParentId(parentId);
                    departmentArrayList.add(department);
                }
                cursor.close();
                Logger.v(TAG, "orgId:" + orgID + ", department size:" + departmentArrayList.size());
                DaoSession userOrgSession = DatabaseManager.getUserOrgSession(orgID);
                if (null != userOrgSession) {
                    DepartmentDao departmentDao = userOrgSession.getDepartmentDao();
                    // The org's department table is emptied and then refilled, so departments
                    // removed on the server disappear locally.
                    departmentDao.deleteAll();
                    departmentDao.insertOrReplaceInTx(departmentArrayList);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            db.close();
            return false;
        }
        Logger.v(TAG, "end department");

        sqlStr = "select * from user_department";
        try {
            cursor = db.rawQuery(sqlStr, null);
            if (cursor != null) {
                int departmentIdIndex = cursor.getColumnIndex("department_id");
                int UserIdIndex = cursor.getColumnIndex("user_id");

                ArrayList<DepartmentMember> departmentMemberArrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long departmentId = cursor.getLong(departmentIdIndex);
                    long userId = cursor.getLong(UserIdIndex);
                    // The key joins both ids with an underscore. For example, department 12 and
                    // user 345 give "12_345", so a duplicated pair in the snapshot collapses into
                    // one row on insertOrReplace.
                    DepartmentMember departmentMember = new DepartmentMember(departmentId + "_" + userId);
                    departmentMember.setDepartmentId(departmentId);
                    departmentMember.setMemberId(userId);
                    departmentMemberArrayList.add(departmentMember);
                }
                cursor.close();
                Logger.v(TAG, "orgId:" + orgID + ", department member size:" + departmentMemberArrayList.size());
                DaoSession userOrgSession = DatabaseManager.getUserOrgSession(orgID);
                if (null != userOrgSession) {
                    DepartmentMemberDao departmentMemberDao = userOrgSession.getDepartmentMemberDao();
                    // As with departments, the org's membership table is cleared first, so the
                    // local table mirrors the snapshot exactly.
                    departmentMemberDao.deleteAll();
                    departmentMemberDao.insertOrReplaceInTx(departmentMemberArrayList);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            db.close();
            return false;
        }
        Logger.v(TAG, "end department_user");

        // App accounts are handled like departments: read id and name, then clear the org's table
        // and refill it.
        sqlStr = "select * from app_account";
        try {
            cursor = db.rawQuery(sqlStr, null);
            if (cursor != null) {
                int appAccountIdIndex = cursor.getColumnIndex("id");
                int appAccountNameIndex = cursor.getColumnIndex("name");

                ArrayList<AppAccount> appAccountArrayList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long appAccountId = cursor.getLong(appAccountIdIndex);
                    String appAccountName = cursor.getString(appAccountNameIndex);
                    AppAccount appAccount = new AppAccount(appAccountId);
                    appAccount.setName(appAccountName);
                    appAccountArrayList.add(appAccount);
                }
                cursor.close();
                Logger.v(TAG, "orgId:" + orgID + ", appAccount size:" + appAccountArrayList.size());
                DaoSession userOrgSession = DatabaseManager.getUserOrgSession(orgID);
                if (null != userOrgSession) {
                    AppAccountDao appAccountDao = userOrgSession.getAppAccountDao();
                    appAccountDao.deleteAll();
                    appAccountDao.insertOrReplaceInTx(appAccountArrayList);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            // app accounts are optional; the rest of the snapshot is already stored
            db.close();
            return true;
        }
        Logger.v(TAG, "end app_account");
        // Reached only when all four passes completed without an exception.
        isParseSuccess = true;
        db.close();
        return isParseSuccess;
    }

    /**
     * A negative id returns at once without calling the callback. Otherwise the body is a one-key
     * JSON object; for example, status 2 gives {"status":2}. If building the body fails, the error
     * is only logged and the callback is never invoked.
     */
    public static void updateInvitationStatus(final Long invitationId, final int invitationStatus, final AsyncCallback callback) {
        if(invitationId < 0) return;
        try {
            RequestBody requestBody;
            String strUrl = NetConfig.getUpdateInviteStatusUrl(invitationId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_INVITATION_STATUS, invitationStatus);
            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            requestBody = new RequestBody(4, strUrl, strEt, callback);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * For an invalid userID the callback receives only onFinish, with no success or failure. The
     * request's result passes straight through to the caller.
     */
    public static void fetchOrgList(final long userID, final AsyncCallback callback) {
        if (CommonUtil.isValid(userID)) {
            String strUrl = NetConfig.getGetUserOrgInfoUrl(userID);
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String jsonStr) {
                    try {
                        // The org list is parsed into shared state only when the request is for
                        // the current Owner, so fetching another user's orgs leaves OrgPool and
                        // the preferences untouched. Parse errors are logged and the caller still
                        // gets onSuccess with the raw JSON.
                        if (Owner.getInstance().getId() == userID) {
                            parseOrgsInfo(jsonStr);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    if (callback != null) {
                        callback.onSuccess(jsonStr);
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
            };
            RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Builds a fresh map and always installs it in OrgPool, even after a JSON error or when no
     * entry parses; in those cases the map is empty. Only a null string returns early and leaves
     * OrgPool as it was. With more than one entry, the current org id and URL preferences change
     * only if the entry's API URL contains "exampleorg"; with a single entry they are set
     * unconditionally. For example, in a three-entry array whose first entry parses but whose URL
     * lacks that text, the map gets that one org and the current org id is unchanged.
     */
    private static void parseOrgsInfo(String strJsonData) {
        if (strJsonData == null) return;
        HashMap<Long, Organization> newOrgMap = new HashMap<>();
        try {
            JSONArray jsonOrgListArray = new JSONArray(strJsonData);
            int arrayLen = jsonOrgListArray.length();
            for (int i = 0; i < arrayLen; i++) {
                Organization organization = Organization.getOrganizationFromJson(jsonOrgListArray.getJSONObject(i));
                if (organization != null) {
                    if (arrayLen > 1) {
                        if (organization.getApiUrl() != null && organization.getApiUrl().contains("exampleorg")) {
                            OrgPool.getInstance().setCurrentOrgID(organization.getId());

                            // Preference keys are prefixed with the owner id so each account keeps
                            // its own value. A trailing "/" is appended to the stored API URL.
                            PrefConfig.setString(Owner.getInstance().getId() + "_http_root_about_organization",
                                    organization.getApiUrl() + "/");
                            // The storage URL is written only when valid; otherwise any value
                            // saved earlier under the same key stays.
                            if (CommonUtil.isValid(organization.getBfsUrl())) {
                                PrefConfig.setString(Owner.getInstance().getId() + "_bfs_url_about_organization",
                                        organization.getBfsUrl());
                            }
                        }
                    } else {
                        OrgPool.getInstance().setCurrentOrgID(organization.getId());
                        PrefConfig.setString(Owner.getInstance().getId() + "_http_root_about_organization",
                                organization.getApiUrl() + "/");
                        if (CommonUtil.isValid(organization.getBfsUrl())) {
                            PrefConfig.setString(Owner.getInstance().getId() + "_bfs_url_about_organization",
                                    organization.getBfsUrl());
                        }
                    }
                    // The org is stored under its id, so the resulting map holds at most one
                    // entry.
                    newOrgMap.put(organization.getId(), organization);
                    // only the first parsable organization is kept
                    break;
                } else {
                    Logger.e(TAG, "parse Org Info null");
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        OrgPool.getInstance().setOrgMap(newOrgMap);
    }

    /**
     * An invalid name returns without sending anything and without calling the callback. A valid
     * avatar path selects a multipart upload; otherwise a JSON body carries the same fields. For
     * example, a name and an invite code with no intro give {"name":..., "invitation_code":...}.
     */
    public static void createOrg(final String orgName, final String orgIntro, final String orgInviteCode,
                                 final String orgAvatarFilePath, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgName)) {
            if (CommonUtil.isValid(orgAvatarFilePath)) {
                try {
                    String strUrl = NetConfig.getCreateOrgUrl();
                    RequestBody requestBody;
                    FileBody avatarImage = new FileBody(new File(orgAvatarFilePath));
                    MultipartEntity reqEntity = new MultipartEntity();
                    // The Content-Type, which for a multipart entity includes its boundary, is
                    // read from the entity and passed to RequestBody separately so the request
                    // header matches the body.
                    Header header = reqEntity.getContentType();
                    String strHeader = header.getValue();
                    reqEntity.addPart("avatar", avatarImage);
                    // Text parts are encoded as UTF-8 explicitly so non-ASCII names and intros are
                    // sent intact.
                    reqEntity.addPart(JSON_KEY_ORGANIZATION_NAME, new StringBody(orgName, Charset.forName("UTF-8")));
                    if (CommonUtil.isValid(orgIntro)) {
                        reqEntity.addPart(JSON_KEY_ORGANIZATION_INTRO, new StringBody(orgIntro, Charset.forName("UTF-8")));
                    }
                    if (CommonUtil.isValid(orgInviteCode)) {
                        reqEntity.addPart("invitation_code", new StringBody(orgInviteCode, Charset.forName("UTF-8")));
                    }
                    // Encoding errors are only logged; in that case the callback is never invoked.
                    requestBody = new RequestBody(0, strUrl, reqEntity, strHeader, callback);
                    RESTClient.getInstance().sendRequest(requestBody);
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }

            } else {
                try {
                    RequestBody requestBody;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(JSON_KEY_ORGANIZATION_NAME, orgName);

                    if (CommonUtil.isValid(orgIntro)) {
                        jsonObject.put(JSON_KEY_ORGANIZATION_INTRO, orgIntro);
                    }
                    if (CommonUtil.isValid(orgInviteCode)) {
                        jsonObject.put("invitation_code", orgInviteCode);
                    }
                    StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
                    String strUrl = NetConfig.getCreateOrgUrl();

                    requestBody = new RequestBody(0, strUrl, strEt, callback);
                    RESTClient.getInstance().sendRequest(requestBody);
                } catch (JSONException | UnsupportedEncodingException e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * A null or empty name is ignored with no callback. By contrast, the intro and domain setters
     * below accept an empty string and ignore only null.
     */
    public static void updateOrgName(long orgID, String orgName, AsyncCallback callback) {
        if (orgName != null && !orgName.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_ORGANIZATION_NAME, orgName);
                // All three field setters funnel into updateOrgInfo, which handles the id check,
                // the request and the OrgPool refresh.
                updateOrgInfo(orgID, jsonObject, callback);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    public static void updateOrgIntro(long orgID, String orgIntro, AsyncCallback callback) {
        if (orgIntro != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_ORGANIZATION_INTRO, orgIntro);
                updateOrgInfo(orgID, jsonObject, callback);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    public static void updateOrgDomain(long orgID, String orgDomain, AsyncCallback callback) {
        if (orgDomain != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JSON_KEY_ORGANIZATION_DOMAIN, orgDomain);
                updateOrgInfo(orgID, jsonObject, callback);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Uploads a single "avatar" part to the same update URL as updateOrgInfo. An invalid orgID
     * yields only onFinish.
     */
    public static void updateOrgAvatar(final long orgID, final String filePath, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getUpdateOrgUrl(orgID);
            RequestBody requestBody;
            FileBody avatarImage = new FileBody(new File(filePath));
            MultipartEntity reqEntity = new MultipartEntity();
            Logger.d(TAG, "update org avatar: file path:" + filePath);
            Header header = reqEntity.getContentType();
            String strHeader = header.getValue();
            reqEntity.addPart("avatar", avatarImage);
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String jsonStr) {
                    try {
                        // The response's avatar_url is stored on the cached org, and the uploaded
                        // local file is copied into the avatar directory under the file name taken
                        // from that URL. If the JSON cannot be read, the error is logged and the
                        // caller's onSuccess is skipped.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        Organization org = OrgPool.getInstance().getOrgById(orgID);
                        org.setAvatarUrl(jsonObj.getString("avatar_url"));
                        String toAvatarPath = FileSystem.getAvatarPath() + File.separator + FileSystem.getFileNameFromUrl(org.getAvatarUrl());
                        FileUtil.copyFile(filePath, toAvatarPath);
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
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
            };
            requestBody = new RequestBody(4, strUrl, reqEntity, strHeader, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Sends the given JSON as the update body and, on success, builds a new Organization holding
     * orgID plus whatever the response contains, then hands it to OrgPool. An invalid orgID yields
     * only onFinish, and an encoding error is only logged.
     */
    public static void updateOrgInfo(final long orgID, JSONObject jsonObj, final AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            try {
                RequestBody requestBody;
                String strUrl = NetConfig.getUpdateOrgUrl(orgID);
                StringEntity strEt = new StringEntity(jsonObj.toString(), "UTF-8");

                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String jsonStr) {
                        Organization org = new Organization();
                        org.setId(orgID);
                        org.updateFromStr(jsonStr);
                        OrgPool.getInstance().addOrganization(org);
                        if (callback != null) {
                            callback.onSuccess(jsonStr);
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
                };
                requestBody = new RequestBody(4, strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Fetches the org's app list and records the available app ids in AppPool. The pool's update
     * state is set to 2 after a successful parse, and to 3 after a parse exception or a request
     * failure. The caller gets onSuccess with the raw JSON even when parsing failed.
     */
    public static void getAppList(long orgId, final AsyncCallback outerCallback) {
        if (CommonUtil.isValid(orgId)) {
            String strUrl = NetConfig.getOrgAppUrl(orgId);
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String jsonStr) {
                    try {
                        // excludeFieldsWithoutExposeAnnotation means only AppInfo fields marked
                        // @Expose are read from the response.
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        Type type = new TypeToken<List<AppInfo>>() {
                        }.getType();
                        List<AppInfo> appinfoList = gson.fromJson(jsonStr, type);
                        // The id set in AppPool is replaced only when the parsed list passes
                        // isValid; otherwise the previous ids stay, while the state is still set
                        // to 2.
                        if (CommonUtil.isValid(appinfoList)) {
                            // A HashSet drops repeated ids; for example, apps 3, 5 and 3 give {3,
                            // 5}.
                            HashSet<Integer> availableAppIds = new HashSet<>();
                            for (AppInfo appInfo : appinfoList) {
                                availableAppIds.add(appInfo.app);
                            }
                            AppPool.getInstance().setAppIds(availableAppIds);
                        }
                        AppPool.getInstance().setUpdateState(2);
                    } catch (Exception e) {
                        AppPool.getInstance().setUpdateState(3);
                        Logger.logException(e);
                    }
                    if (outerCallback != null) {
                        outerCallback.onSuccess(jsonStr);
                    }
                }

                @Override
                public void onFinish() {
                    if (outerCallback != null) {
                        outerCallback.onFinish();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    AppPool.getInstance().setUpdateState(3);
                    if (outerCallback != null) {
                        outerCallback.onFailure(errorCode);
                    }
                }
            };
            RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (outerCallback != null) {
                outerCallback.onFinish();
            }
        }
    }
}
