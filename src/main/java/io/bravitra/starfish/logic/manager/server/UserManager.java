/*
 * Wraps the user-related REST calls: profile field updates, avatar upload, phone and password
 * change, WeChat sign-up, lookups, feedback and the update check. Each method builds a JSON,
 * plain-string or multipart body, wraps the caller's AsyncCallback in its own handler, and passes
 * a RequestBody to the RESTClient singleton, so every result arrives later through the callback.
 * Most field updates go through updateUserInfo(long, JSONObject, AsyncCallback), which refreshes
 * the current user in UserPool from the server reply and then reports success with an empty
 * string. Several setters wrap that call again to write the changed field onto the cached user as
 * well. Sign-up replies are stored in the Owner singleton and saved to the database, and bad input
 * usually makes a method return without invoking the callback at all.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Values sent under the "gender" key by updateGender and stored as a byte on User.
     */
    public static final int GENDER_MAN = 0; // 男
    public static final int GENDER_WOMAN = 1; // 女
    public static final int GENDER_UNKNOWN = 2; // 未知

    /**
     * Keys of the JSON bodies sent to the server; the feedback key is used only by feedBack.
     */
    private static final String JSON_KEY_OWNER_NAME = "name";
    private static final String JSON_KEY_OWNER_GENDER = "gender";
    private static final String JSON_KEY_OWNER_PHONE = "phone";
    private static final String JSON_KEY_OWNER_PASSWORD = "password";
    private static final String JSON_KEY_OWNER_LATITUDE = "latitude";
    private static final String JSON_KEY_OWNER_LONGITUDE = "longitude";
    private static final String JSON_KEY_OWNER_INTRO = "intro";
    private static final String JSON_KEY_OWNER_WE_CHAT = "wechat";
    private static final String JSON_KEY_OWNER_FEEDBACK_CONTENT = "content";

    public static void updateName(long userID, final String name, final AsyncCallback callback) {
        // A blank name or a non-positive id returns immediately, and the caller's callback is
        // never invoked, so a caller waiting on onFinish would wait forever.
        if (!CommonUtil.isValid(name) || userID <= 0) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_OWNER_NAME, name);

            // The inner updateUserInfo handler has already refreshed the current user from the
            // reply and passes an empty string here, so strJsonData in this wrapper is always "".
            updateUserInfo(userID, jsonObject, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    User user = UserPool.getInstance().getCurrentUser();
                    if (user != null) {
                        // The name is written onto the current user, not onto the user identified
                        // by userID. Re-adding it keeps the pool entry in sync with the value just
                        // sent.
                        user.setName(name);
                        UserPool.getInstance().addUser(user);
                    }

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
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static void updateWeChat(long userID, String weChat, AsyncCallback callback) {
        // Same guard as updateName: invalid input means no request and no callback.
        if (!CommonUtil.isValid(weChat) || userID <= 0) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_OWNER_WE_CHAT, weChat);

            // The caller's callback is passed straight through, so the only local update is the
            // refresh from the server reply inside updateUserInfo.
            updateUserInfo(userID, jsonObject, callback);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * There is no range check on gender here; a non-positive userID is rejected silently inside
     * updateUserInfo.
     */
    public static void updateGender(long userID, final int gender, final AsyncCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_OWNER_GENDER, gender);

            updateUserInfo(userID, jsonObject, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    User user = UserPool.getInstance().getCurrentUser();
                    if (user != null) {
                        // The cast keeps only the low byte, which is exact for the 0 to 2 gender
                        // constants.
                        user.setGender((byte) gender);
                        UserPool.getInstance().addUser(user);
                    }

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
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static void updateIntroduction(long userID, final String introduction, final AsyncCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // Only null skips the request; an empty introduction is still sent, unlike name and
        // WeChat, which must pass CommonUtil.isValid.
        if(introduction != null) {
            try {
                jsonObject.put(JSON_KEY_OWNER_INTRO, introduction);
                updateUserInfo(userID, jsonObject, new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        User user = UserPool.getInstance().getCurrentUser();
                        if (user != null) {
                            // As in updateName, the change lands on the current user, whatever
                            // userID was passed.
                            user.setIntroduction(introduction);
                            UserPool.getInstance().addUser(user);
                        }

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
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Coordinates are sent as strings exactly as given, with no validation; the callback is
     * forwarded unchanged.
     */
    public static void updateLocation(long userID, String latitude, String longitude, AsyncCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_KEY_OWNER_LATITUDE, latitude);
            jsonObject.put(JSON_KEY_OWNER_LONGITUDE, longitude);
            updateUserInfo(userID, jsonObject, callback);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static void updateAccount(final long userID, final String newAccount, String password, String newToken, final AsyncCallback callback) {
        // Any null argument ends the call without a request or a callback.
        if (newAccount == null || password == null || newToken == null) return;
        try {
            JSONObject jsonObject = new JSONObject();
            // The phone and its token are added only when newAccount looks like a phone number;
            // the password is always sent. If newAccount is not a phone, the request changes the
            // password alone.
            if (CommonUtil.isPhone(newAccount)) {
                jsonObject.put(JSON_KEY_OWNER_PHONE, newAccount);

                // 令牌
                JSONObject tokenObject = new JSONObject();
                tokenObject.put("type", 1);
                tokenObject.put("value", newToken);
                jsonObject.put("token", tokenObject);
            }
            jsonObject.put(JSON_KEY_OWNER_PASSWORD, password);
            updateUserInfo(userID, jsonObject, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    // Unlike the other setters, this looks the user up by userID and persists the
                    // change with saveToDB instead of re-adding it to the pool. The phone is set
                    // to newAccount even when it was not sent.
                    User user = UserPool.getInstance().getUserById(userID);
                    user.setPhone(newAccount);
                    user.saveToDB();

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
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public static void updateAvatar(long userID, final String filePath, final AsyncCallback callBack) {
        // A non-positive id only logs an error; no request is made and the callback is not
        // invoked.
        if(userID > 0) {
            String strUrl = NetConfig.getUpdateUserInfoUrl(userID);

            FileBody avatarImage = new FileBody(new File(filePath));
            MultipartEntity reqEntity = new MultipartEntity();
            // The content-type value, which carries the multipart boundary, is read from the
            // entity and passed separately so the request is sent with the entity's own multipart
            // type.
            Header header = reqEntity.getContentType();
            String strHeader = header.getValue();
            // The server reads the image from the part named "avatar"; the file is streamed from
            // filePath when the request is sent.
            reqEntity.addPart("avatar", avatarImage);

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String jsonData) {
                    User user = UserPool.getInstance().getCurrentUser();
                    // When no user is cached yet, one is built from the reply and added to the
                    // pool, then updated from the same reply again on the next line.
                    if (user == null) {
                        user = new User(jsonData);
                        UserPool.getInstance().addUser(user);
                    }
                    user.updateFromStr(jsonData);
                    // The local cache name is derived from the new avatar URL in the reply, so
                    // updateFromStr must run first to set that URL.
                    String avatarPath = FileSystem.getAvatarPath() + File.separator + FileSystem.getFileNameFromUrl(user.getAvatarUrl());

                    // Copying the uploaded file into the avatar directory makes the local copy
                    // match the server's copy without downloading it again.
                    FileUtil.copyFile(filePath, avatarPath);

                    if(callBack != null) {
                        // Callers receive an empty string, not the server reply; the new data is
                        // read from UserPool instead.
                        callBack.onSuccess("");
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Logger.e(TAG, "updateAvatar onFailure:" + Integer.toString(errorCode));
                    if(callBack != null) {
                        callBack.onFailure(errorCode);
                    }
                }

                @Override
                public void onFinish() {
                    Logger.d(TAG, "updateAvatar onFinish:");
                    if(callBack != null) {
                        callBack.onFinish();
                    }
                }
            };

            // Unlike the JSON updates, this body uses the constructor that also takes the
            // content-type header string.
            RequestBody requestBody = new RequestBody(
                    4,
                    strUrl,
                    reqEntity,
                    strHeader,
                    asyncHandler);

            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            Logger.e(TAG, "update avatar error, user id:" + userID);
        }
    }

    /**
     * update user node info (modify user profile)
     * */
    public static void updateUserInfo(long userID, JSONObject jsonObj, final AsyncCallback callback) {
        // A null body or a non-positive id returns without a request and without a callback.
        if(jsonObj != null && userID > 0) {
            try {
                String strUrl = NetConfig.getUpdateUserInfoUrl(userID);
                // The JSON text is encoded as UTF-8 so names and introductions in any script reach
                // the server intact.
                StringEntity strEt = new StringEntity(jsonObj.toString(), "UTF-8");

                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String jsonData) {
                        // The reply is merged into the current user, not into a pool entry looked
                        // up by userID.
                        User user = UserPool.getInstance().getCurrentUser();
                        if (user == null) {
                            user = new User(jsonData);
                            UserPool.getInstance().addUser(user);
                        }

                        user.updateFromStr(jsonData);

                        if(callback != null) {
                            // The reply is consumed here; callers always get "" and must read the
                            // updated fields from UserPool.
                            callback.onSuccess("");
                        }
                    }

                    @Override
                    public void onFinish() {
                        if(callback != null) {
                            callback.onFinish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if(callback != null) {
                            callback.onFailure(errorCode);
                        }
                    }
                };

                RequestBody requestBody = new RequestBody(
                        4,
                        strUrl,
                        strEt,
                        asyncHandler);

                RESTClient.getInstance().sendRequest(requestBody);
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
        }
    }

    public static void isWechatAccountExist(String openId, final AsyncCallback callBack) {
        // The open id is placed into the lookup URL as given; no body is sent.
        String strUrl = NetConfig.getSearchUserByOpenIdUrl(openId);

        AsyncCallback asyncHandler = new AsyncCallback() {
            @Override
            public void onSuccess(String strData) {
                // A null reply is turned into the generic unknown-error code, so callers see
                // onSuccess only with a non-null payload.
                if(strData != null) {
                    if(callBack != null) {
                        callBack.onSuccess(strData);
                    }
                } else {
                    if(callBack != null) {
                        callBack.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if(callBack != null) {
                    callBack.onFailure(errorCode);
                }
            }

            @Override
            public void onFinish() {
                if(callBack != null) {
                    callBack.onFinish();
                }
            }
        };

        RequestBody requestBody = new RequestBody(1, strUrl, null, asyncHandler);

        RESTClient.getInstance().sendRequest(requestBody);
    }

    public static void getTokenWithWeChatAccount(String content, final AsyncCallback callBack) {
        try {
            // Only the length is logged, so the sign-up payload itself never reaches the log; null
            // logs as 0.
            Logger.e("getTokenWithWeChatAccount", "getTokenWithWeChatAccount content length = " + (content == null ? 0 : content.length()));
            // content is expected to be ready-made JSON; it is posted as UTF-8 text without
            // parsing.
            StringEntity strEt = new StringEntity(content, "UTF-8");
            String strUrl = NetConfig.getSignUpUrl();

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strData) {
                    // The reply is stored in the Owner singleton and saved before the caller hears
                    // of success, so the caller can read Owner right away. A null reply skips the
                    // store but is still passed on.
                    if(strData != null) {
                        Owner.getInstance().updateFromStr(strData);
                        Owner.getInstance().saveToDB();
                    }

                    if(callBack != null) {
                        callBack.onSuccess(strData);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if(callBack != null) {
                        callBack.onFailure(errorCode);
                    }
                }

                @Override
                public void onFinish() {
                    if(callBack != null) {
                        callBack.onFinish();
                    }
                }
            };

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);

            RESTClient.getInstance().sendRequest(requestBody);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static void getTokenWithWeChatAccount(String content, String phone, String token, final AsyncCallback callBack) {
        try {
            // content must be valid JSON; otherwise a JSONException is logged and the callback is
            // never invoked.
            JSONObject jsonObject = new JSONObject(content);
            // The phone and a token object are merged into the caller's JSON before it is posted
            // to the same sign-up URL as the overload above.
            jsonObject.put(JSON_KEY_OWNER_PHONE, phone);

            // 令牌
            JSONObject tokenObject = new JSONObject();
            tokenObject.put("type", 0);
            tokenObject.put("value", token);
            jsonObject.put("token", tokenObject);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getSignUpUrl();

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strData) {
                    if(strData != null) {
                        Owner.getInstance().updateFromStr(strData);
                        Owner.getInstance().saveToDB();
                    }

                    if(callBack != null) {
                        callBack.onSuccess(strData);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if(callBack != null) {
                        callBack.onFailure(errorCode);
                    }
                }

                @Override
                public void onFinish() {
                    if(callBack != null) {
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
     * fetch the user info from the server and put it into the user pool
     * */
    public static void updateUserInfo(long userID, final AsyncCallback callBack) {
        // Non-positive ids are only logged; the callback is not invoked.
        if(userID > 0) {
            // The same user URL as the update calls is used, but with no body, to fetch the
            // record.
            String strUrl = NetConfig.getUpdateUserInfoUrl(userID);

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String jsonData) {
                    // A fresh User built from the reply is added to the pool, whereas the update
                    // path merges into the current user.
                    User user = new User(jsonData);
                    UserPool.getInstance().addUser(user);

                    if(callBack != null) {
                        // As elsewhere, the caller receives "" and reads the fetched user from
                        // UserPool.
                        callBack.onSuccess("");
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if(callBack != null) {
                        callBack.onFailure(errorCode);
                    }
                }

                @Override
                public void onFinish() {
                    if(callBack != null) {
                        callBack.onFinish();
                    }
                }
            };

            RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);

            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            Logger.e(TAG, "update User Info failed, userID:" + userID);
        }
    }

    public static void searchUserByAccount(String account,final AsyncCallback callBack) {
        // Only phone numbers are searched; any other account string sends nothing and never calls
        // back.
        if(CommonUtil.isPhone(account)) {
            String strUrl = NetConfig.getSearchUserByPhoneUrl(account);

            // The caller's callback is handed to the client directly, so it receives the raw
            // server reply.
            RequestBody requestBody = new RequestBody(1, strUrl, callBack);

            RESTClient.getInstance().sendRequest(requestBody);
        }
    }

    public static void feedBack(String content, final AsyncCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The text is wrapped as {"content": ...} and posted as UTF-8; the raw reply goes
            // straight to the caller.
            jsonObject.put(JSON_KEY_OWNER_FEEDBACK_CONTENT, content);

            StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
            String strUrl = NetConfig.getFeedBackUrl();

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, callback);

            RESTClient.getInstance().sendRequest(requestBody);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logException(e);
        }
    }

    public static void checkUpdate(final AsyncCallback callback) {
        // A bodiless request whose raw reply is passed unchanged to the callback.
        String strUrl = NetConfig.getCheckUpdateUrl();
        RequestBody requestBody = new RequestBody(1, strUrl, callback);
        RESTClient.getInstance().sendRequest(requestBody);
    }

    public static void getUserIDByUuid(String uuid, final AsyncCallback callBack) {
        // An invalid uuid is reported synchronously as the unknown-error code, followed by
        // onFinish, matching the order the asynchronous path uses. Nothing is called when callBack
        // is null.
        if(!CommonUtil.isValid(uuid)) {
            if(callBack != null) {
                callBack.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                callBack.onFinish();
            }
        } else {
            String strUrl = NetConfig.getUuidToUidUrl(uuid);

            // The reply is passed untouched, so the caller must parse the user id from it.
            RequestBody requestBody = new RequestBody(1, strUrl, callBack);
            RESTClient.getInstance().sendRequest(requestBody);
        }
    }
}
