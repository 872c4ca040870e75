/*
 * Handles account flows against a REST backend: signing in by password, by an already encrypted
 * password or by a remember token, plus sign-up, verification codes, password changes, logout and
 * a local password check. Each sign-in sends a JSON body to the sign-in URL, loads the reply into
 * the shared Owner singleton, then calls getUserService. Only when that second request succeeds
 * does it record the login time, open the per-user database, store prefs, mark the RESTClient
 * token valid and start the session. signIn keeps a salted PBKDF2 hash of the password in
 * PrefConfig, which verifyPwd later checks on a worker thread.
 */
package io.bravitra.starfish.logic.manager.server;

import android.util.Base64;
import android.util.Log;

import io.bravitra.maxwell.manager.JMaxwellManager;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly and any state lives in the Owner
 * singleton, PrefConfig and RESTClient.
 */
public class LoginManager {
    /**
     * Public so other classes can use the same key; each sign-in body puts the phone name under
     * it.
     */
    public static final String JSON_KEY_OWNER_AGENT_DESC = "agent_desc";
    private static final String TAG = LoginManager.class.getSimpleName();

    /**
     * JSON field names shared by request bodies, reply parsing and PrefConfig keys, so a renamed
     * field must change here and nowhere else.
     */
    private static final String  JSON_KEY_ORIGINAL_PASSWORD = "original_password";
    private static final String JSON_KEY_OWNER_DEVICE_ID = "device_id";
    private static final String JSON_KEY_OWNER_DOMAIN = "domain";
    private static final String JSON_KEY_OWNER_ENCRYPT_PASSWORD = "encrypted_password";
    private static final String JSON_KEY_OWNER_PASSWORD = "password";
    private static final String JSON_KEY_OWNER_REMEMBER_TOKEN = "remember_token";

    /**
     * The stored password record has the form prefix, Base64 salt, "$", Base64 hash. With a
     * 16-byte salt (24 Base64 chars) and a 256-bit hash (32 bytes, 44 chars) it is 7 + 24 + 1 + 44
     * = 76 characters long.
     */
    private static final String PWD_HASH_PREFIX = "pbkdf2$";
    private static final int PWD_HASH_ITERATIONS = 10000;
    private static final int PWD_HASH_BITS = 256;

    /**
     * Returns PWD_HASH_BITS / 8 = 32 bytes. The same password and salt always give the same bytes,
     * which is what lets matchesCurrentPwd recompute and compare.
     */
    private static byte[] derivePwdHash(String pwd, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, PWD_HASH_ITERATIONS, PWD_HASH_BITS);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    /**
     * Replaces the "current_pwd" pref with a freshly salted hash, so storing the same password
     * twice gives two different strings that still both verify.
     */
    private static void storeCurrentPwd(String pwd) {
        try {
            // A new random salt on every call. The salt is kept in the record because verification
            // needs it.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // NO_WRAP keeps the Base64 free of line breaks, so the record stays one string that
            // splits cleanly on "$".
            PrefConfig.setString("current_pwd", PWD_HASH_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP)
                    + "$" + Base64.encodeToString(derivePwdHash(pwd, salt), Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // If hashing fails, the previous pref value is left untouched.
            Logger.logException(e);
        }
    }

    /**
     * Returns true if pwd matches the stored record. A missing pref defaults to "", which never
     * matches, so verifyPwd fails before any password has been stored.
     */
    private static boolean matchesCurrentPwd(String pwd) {
        String stored = PrefConfig.getString("current_pwd", "");
        // A value without the prefix is treated as a plain stored password.
        if (!stored.startsWith(PWD_HASH_PREFIX)) {
            // On a plain match the value is rewritten in the hashed format, so later checks take
            // the PBKDF2 path. An empty stored value is never matched.
            if (!stored.isEmpty() && pwd.equals(stored)) {
                if (!stored.isEmpty()) {
                    storeCurrentPwd(pwd);
                }
                return true;
            }
            return false;
        }
        // Base64 decoding throws IllegalArgumentException on malformed text; the catch turns that
        // into a mismatch.
        try {
            // The Base64 alphabet has no "$", so a well-formed record always splits into exactly
            // salt and hash.
            String[] parts = stored.substring(PWD_HASH_PREFIX.length()).split("\\$");
            // Any other count means the record cannot be read, and it is reported as a mismatch
            // rather than an error.
            if (parts.length != 2) {
                return false;
            }
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
            // isEqual compares the whole arrays, so a length difference or any differing byte
            // gives false.
            return MessageDigest.isEqual(expected, derivePwdHash(pwd, salt));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * 利用加密密码登录
     *
     * @param domain
     * @param userName
     * @param encryptPwd
     * @param callback
     */
    public static void signInWithEncryptPwd(final String domain, String userName, String encryptPwd, final AsyncCallback callback) {

        // Builds the same body as signIn, except the already encrypted password goes under
        // encrypted_password instead of a plain password.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", userName);
            jsonObject.put(JSON_KEY_OWNER_DOMAIN, domain);
            jsonObject.put(JSON_KEY_OWNER_ENCRYPT_PASSWORD, encryptPwd);

            // Device id and phone name go with every sign-in, so the server can identify the
            // device and agent.
            jsonObject.put(JSON_KEY_OWNER_DEVICE_ID, CommonUtil.getDeviceId());
            jsonObject.put(JSON_KEY_OWNER_AGENT_DESC, CommonUtil.getPhoneName());


            Logger.d(TAG, "login domain:" + domain + ", user:" + userName);
            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getSignInUrl();
            // First stage of the sign-in; its success starts the second stage, the user-service
            // request.
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strData) {
                    // A success with a null body is turned into EC_CLIENT_UNKNOWN, so the caller
                    // still gets onFailure and onFinish.
                    if (strData != null) {
                        Owner.getInstance().updateFromStr(strData);
                        InitialLogic.setCurrentLoginDomain(Owner.getInstance().getId(), domain);
                        RESTClient.getInstance().saveWebCookies();
                        ConversationPool.getInstance().reset();
                        // The owner id used here comes from the reply just parsed by
                        // updateFromStr, so the order of these two calls matters.
                        getUserService(Owner.getInstance().getId(), new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {

                                // Runs only after the user service answered, so the database and
                                // session are not set up for a half-finished login.
                                InitialLogic.setCurrentLoginTime(Owner.getInstance().getId());
                                //      初始化数据库
                                DatabaseManager.initSQLDbWithUserId(Owner.getInstance().getId());

                                //保存owner数据到db
                                Owner.getInstance().saveToDB();
                                // The key is spelled "last_owern_id"; readers must use exactly
                                // this spelling.
                                PrefConfig.setLong("last_owern_id", Owner.getInstance().getId());

                                try {
                                    JSONObject jsonObj = new JSONObject(strData);

                                    // The encrypted password is kept only when the reply carries a
                                    // non-null value, so a reply without it leaves the older pref
                                    // in place. A parse error is logged and the sign-in still
                                    // completes.
                                    if (!jsonObj.isNull(JSON_KEY_OWNER_ENCRYPT_PASSWORD)) {
                                        PrefConfig.setString("encrypt_passwd", jsonObj.getString(JSON_KEY_OWNER_ENCRYPT_PASSWORD));
                                    }
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                                // The token is marked valid only on this full-success path. Every
                                // failure path sets it to false.
                                RESTClient.getInstance().setTokenValid(true);
                                StarfishSDKApplication.getInstance().startJMaxwellService();
                                StarfishSDKApplication.getInstance().onSignIn();
                                if (callback != null) {
                                    callback.onSuccess(strData);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                // Only onFailure is forwarded here. The caller's onFinish comes
                                // through the inner onFinish below, so it is not called twice.
                                RESTClient.getInstance().setTokenValid(false);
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
                    } else {
                        // With a null body the Owner, cookies and conversation pool stay as they
                        // were before the request.
                        RESTClient.getInstance().setTokenValid(false);
                        Logger.w(TAG, "Although sign in success, but receive data is null");
                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                            callback.onFinish();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    // A first-stage failure reports onFailure and then onFinish itself, because no
                    // inner request follows.
                    RESTClient.getInstance().setTokenValid(false);
                    if (callback != null) {
                        callback.onFailure(errorCode);
                        callback.onFinish();
                    }
                }
            };

            // The first argument is a request kind understood by RESTClient; all three sign-ins
            // use the same value.
            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);

        } catch (UnsupportedEncodingException | JSONException e) {
            // If building the body fails, the request is never sent and the callback gets no call.
            e.printStackTrace();
        }
    }

    /**
     * 登录
     *
     * @param account
     * @param strPwd
     * @param callBack
     */
    public static void signIn(final String domain, final String account, final String strPwd, final AsyncCallback callBack) {

        // Same two-stage flow as signInWithEncryptPwd, with the plain password sent under
        // "password".
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", account);
            jsonObject.put(JSON_KEY_OWNER_DOMAIN, domain);
            jsonObject.put(JSON_KEY_OWNER_PASSWORD, strPwd);

            jsonObject.put(JSON_KEY_OWNER_DEVICE_ID, CommonUtil.getDeviceId());
            jsonObject.put(JSON_KEY_OWNER_AGENT_DESC, CommonUtil.getPhoneName());

            Logger.i(TAG, "signIn domain:" + domain + ", account:" + account);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getSignInUrl();

            AsyncCallback asyncHandler = new AsyncCallback() {
                // Every first-stage success stores the password hash before the body is checked,
                // so even a null-body reply replaces the hash that verifyPwd checks.
                @Override
                public void onSuccess(String strData) {
                    // 将密码存入prefer
                    storeCurrentPwd(strPwd);

                    if (strData != null) {
                        Owner.getInstance().updateFromStr(strData);
                        InitialLogic.setCurrentLoginDomain(Owner.getInstance().getId(), domain);
                        RESTClient.getInstance().saveWebCookies();
                        ConversationPool.getInstance().reset();
                        // From here on the steps match signInWithEncryptPwd; a change to one flow
                        // usually needs the same change in the others.
                        getUserService(Owner.getInstance().getId(), new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {

                                InitialLogic.setCurrentLoginTime(Owner.getInstance().getId());
                                //      初始化数据库
                                DatabaseManager.initSQLDbWithUserId(Owner.getInstance().getId());
                                //保存owner数据到db
                                Owner.getInstance().saveToDB();
                                PrefConfig.setLong("last_owern_id", Owner.getInstance().getId());

                                try {
                                    JSONObject jsonObj = new JSONObject(strData);

                                    // Keeps the server's encrypted password, so a later sign-in
                                    // can use signInWithEncryptPwd without the plain password.
                                    if (!jsonObj.isNull(JSON_KEY_OWNER_ENCRYPT_PASSWORD)) {
                                        PrefConfig.setString("encrypt_passwd", jsonObj.getString(JSON_KEY_OWNER_ENCRYPT_PASSWORD));
                                    }
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                                RESTClient.getInstance().setTokenValid(true);
                                StarfishSDKApplication.getInstance().startJMaxwellService();
                                StarfishSDKApplication.getInstance().onSignIn();
                                if (callBack != null) {
                                    callBack.onSuccess(strData);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                RESTClient.getInstance().setTokenValid(false);
                                if (callBack != null) {
                                    callBack.onFailure(errorCode);
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (callBack != null) {
                                    callBack.onFinish();
                                }
                            }
                        });
                    } else {
                        RESTClient.getInstance().setTokenValid(false);
                        Logger.w(TAG, "Although sign in success, but receive data is null");
                        if (callBack != null) {
                            callBack.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                            callBack.onFinish();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    // A rejected password leaves the stored hash unchanged, because
                    // storeCurrentPwd only runs on success.
                    RESTClient.getInstance().setTokenValid(false);
                    if (callBack != null) {
                        callBack.onFailure(errorCode);
                        callBack.onFinish();
                    }
                }
            };

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * use for remember_token sign in
     *
     * @param domain
     * @param token
     * @param callBack
     */
    public static void signInWithToken(final String domain, final String token, final AsyncCallback callBack) {
        // The token is saved before the request is sent, so it is stored even if this sign-in
        // fails.
        PrefConfig.setString(JSON_KEY_OWNER_REMEMBER_TOKEN, token);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put(JSON_KEY_OWNER_DOMAIN, domain);
            jsonObject.put(JSON_KEY_OWNER_DEVICE_ID, CommonUtil.getDeviceId());
            jsonObject.put(JSON_KEY_OWNER_AGENT_DESC, CommonUtil.getPhoneName());

            Logger.i(TAG, "signInWithToken domain:" + domain);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getSignInUrl();

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strData) {
                    // Same steps as the password flows once the server accepts the token.
                    if (strData != null) {
                        Owner.getInstance().updateFromStr(strData);
                        InitialLogic.setCurrentLoginDomain(Owner.getInstance().getId(), domain);
                        RESTClient.getInstance().saveWebCookies();
                        ConversationPool.getInstance().reset();
                        getUserService(Owner.getInstance().getId(), new AsyncCallback() {
                            @Override
                            public void onSuccess(String strJsonData) {

                                InitialLogic.setCurrentLoginTime(Owner.getInstance().getId());
                                //      初始化数据库
                                DatabaseManager.initSQLDbWithUserId(Owner.getInstance().getId());
                                //保存owner数据到db
                                Owner.getInstance().saveToDB();
                                PrefConfig.setLong("last_owern_id", Owner.getInstance().getId());

                                // jsonObj is a separate parse of strData, so removing a field
                                // below does not change what the caller receives.
                                try {
                                    JSONObject jsonObj = new JSONObject(strData);

                                    if (!jsonObj.isNull(JSON_KEY_OWNER_ENCRYPT_PASSWORD)) {
                                        PrefConfig.setString("encrypt_passwd", jsonObj.getString(JSON_KEY_OWNER_ENCRYPT_PASSWORD));
                                    }
                                    // keep the encrypted password out of the log
                                    jsonObj.remove(JSON_KEY_OWNER_ENCRYPT_PASSWORD);
                                    // Indent 4 pretty-prints the reply for verbose logging, after
                                    // the encrypted password was removed.
                                    Logger.v(TAG, "json:" + jsonObj.toString(4));
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                                RESTClient.getInstance().setTokenValid(true);
                                StarfishSDKApplication.getInstance().startJMaxwellService();
                                StarfishSDKApplication.getInstance().onSignIn();
                                if (callBack != null) {
                                    callBack.onSuccess(strData);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                RESTClient.getInstance().setTokenValid(false);
                                if (callBack != null) {
                                    callBack.onFailure(errorCode);
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (callBack != null) {
                                    callBack.onFinish();
                                }
                            }
                        });
                    } else {
                        RESTClient.getInstance().setTokenValid(false);
                        Logger.w(TAG, "Although sign in success, but receive data is null");
                        if (callBack != null) {
                            callBack.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                            callBack.onFinish();
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    // Logs the error code before forwarding, so a token that has stopped working
                    // shows up in the log.
                    Logger.i(TAG, "signInWithToken onFailure errorCode:" + errorCode);
                    RESTClient.getInstance().setTokenValid(false);
                    if (callBack != null) {
                        callBack.onFailure(errorCode);
                        callBack.onFinish();
                    }
                }
            };

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * 发送验证码
     *
     * @param account
     * @param callback
     */
    public static void sendVerificationCode(String account, int type, final AsyncCallback callback) {

        // A null or empty account returns with no request and no callback, so the caller must not
        // wait for onFinish in that case.
        if (null == account || null != account && account.isEmpty()) {
            return;
        }

        try {
            String accountType = "email";
            // Types 0 and 1 send the account under "phone", and any other type sends it under
            // "email"; "type" itself is sent unchanged. For example, type 2 gives
            // {"type":2,"email":account}.
            if (type == 1 || type == 0) {
                accountType = "phone";
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            jsonObject.put(accountType, account);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getCreateTokenUrl();

            Log.i("AppContext", "params: " + jsonObject.toString());

            // Passes the three callback calls straight through and only guards against a null
            // callback.
            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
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
            };

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * The account always goes under "phone", and the verification code is wrapped in a token
     * object with type 0. The caller's callback goes straight to RESTClient.
     */
    public static void signUp(String account, String name, String strPwd, String token, AsyncCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", account);
            jsonObject.put("password", strPwd);
            jsonObject.put("name", name);
            //verification_code
            JSONObject tokenObject = new JSONObject();
            // Type 0 here matches the token object that changePwd builds with type 1; the server
            // tells the two apart by this value.
            tokenObject.put("type", 0);
            tokenObject.put("value", token);
            jsonObject.put("token", tokenObject);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getSignUpUrl();
            RequestBody requestBody = new RequestBody(0, strUrl, strEt, callback);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * Sets a new password using a verification code (token type 1) instead of the old password;
     * resetPwd is the old-password variant. Both target the current owner's update URL.
     */
    public static void changePwd(String newPwd, String token, AsyncCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_OWNER_PASSWORD, newPwd);
            JSONObject tokenObject = new JSONObject();
            tokenObject.put("type", 1);
            tokenObject.put("value", token);
            jsonObject.put("token", tokenObject);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getUpdateUserInfoUrl(Owner.getInstance().getId());
            RequestBody requestBody = new RequestBody(4, strUrl, strEt, callback);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * 检验验证码
     * @param type
     * @param account
     * @param token
     * @param callback
     */
    public static void verifyToken(final int type,String account, String token, final AsyncCallback callback) {

        // Both account and token must be non-empty; otherwise it returns without a request or a
        // callback.
        if (null == account || null != account && account.isEmpty()) {
            return;
        }

        if (null == token || null != token && token.isEmpty()) {
            return;
        }

        // The type, account and token all go into the URL, so this request has no body.
        String strUrl = NetConfig.getVerifyTokenUrl(type, account, token);
        RequestBody requestBody = new RequestBody(1, strUrl, callback);
        RESTClient.getInstance().sendRequest(requestBody);
    }

    /**
     * 退出登录
     *
     * @param callback
     */
    public static void logout(final AsyncCallback callback) {
        // The session key is read before the local pools are reset, and the sign-out URL is built
        // from "ownerId:sessionKey".
        String sessionKey = Owner.getInstance().getSessionKey();
        // Local data is cleared before the server answers, so it is gone whether or not the
        // sign-out request succeeds.
        DataStore.reset();
        OrgPool.getInstance().reset();

        String strUrl = NetConfig.getSignOutUrl(Owner.getInstance().getId() + ":" + sessionKey);
        RequestBody requestBody = new RequestBody(3, strUrl, callback);
        RESTClient.getInstance().sendRequest(requestBody);
    }

    /**
     * Sends the current password under original_password with the new one. The local "current_pwd"
     * record is not updated here.
     */
    public static void resetPwd(String oldPwd, String newPwd, AsyncCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_ORIGINAL_PASSWORD, oldPwd);
            jsonObject.put(JSON_KEY_OWNER_PASSWORD, newPwd);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getUpdateUserInfoUrl(Owner.getInstance().getId());
            RequestBody requestBody = new RequestBody(4, strUrl, strEt, callback);
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    /**
     * 验证密码是否正确
     *
     * @param pwd
     * @param callback
     */
    public static void verifyPwd(final String pwd, final AsyncCallback callback) {
        // The PBKDF2 check runs as a Job on DataThreadPool, so the callback is called on that
        // pool's thread, not the caller's.
        Job job = new Job() {

            @Override
            protected void run() {
                // A mismatch is reported as EC_NO_SUCH_USER; success passes an empty string.
                if (matchesCurrentPwd(pwd)) {
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(ErrorConfig.ErrorMessage.EC_NO_SUCH_USER.getErrorCode());
                    }
                }

                // onFinish follows both outcomes, so the caller always gets exactly one result
                // call and then onFinish.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        // Returns at once; the result arrives only through the callback.
        DataThreadPool.submit(job);
    }

    /**
     * Second stage of every sign-in. It can also be called on its own to refresh the service
     * config for a given user id.
     */
    public static void getUserService(final long userId, final AsyncCallback callback) {

        try {
            String strUrl = NetConfig.getUserServiceUrl(userId);
            RequestBody requestBody = new RequestBody(1, strUrl, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    // The service config is applied to JMaxwellManager before the caller is told,
                    // so startJMaxwellService in the sign-in flows runs after it is configured.
                    JMaxwellManager.configMaxwellInfo(strJsonData);
                    if (callback != null) {
                        callback.onSuccess(strJsonData);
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
            RESTClient.getInstance().sendRequest(requestBody);
        } catch (Exception e) {
            // A failure to build or send the request is only logged, and the callback gets no
            // call, so a sign-in waiting on this stage would not finish.
            Logger.logException(e);
        }
    }
}
