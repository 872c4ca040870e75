/*
 * Fetches app-account details and app-helper push messages for an organisation over REST.
 * getAppAccountInfo runs inside a Job on DataThreadPool and first looks in AppAccountPool. A
 * cached record marked full skips the network, while any other case fetches the account, parses
 * it, stores it in the pool and forwards the reply. getPushAppHelperMessages fetches and forwards
 * the raw JSON and stores nothing. For an org id that fails validation, both methods report
 * EC_UNKNOWN_ERROR through onFailure followed by onFinish.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.model.greendao.AppAccount;
import io.bravitra.starfish.logic.model.pool.AppAccountPool;

import org.json.JSONObject;

public class AppAccountManager {

    /**
     * Returns at once; the lookup and the request are started from inside the submitted job, so on
     * a cache hit the callback runs there too, not on the caller's thread.
     */
    public static void getAppAccountInfo(final long orgID, final long appAccountID, final AsyncCallback callback) {

        if (CommonUtil.isValid(orgID)) {
            Job job = new Job() {
                @Override
                protected void run() {
                    AppAccount appAccount = AppAccountPool.getInstance().getAppAccountByID(orgID, appAccountID);
                    // Only a record whose full flag is set counts as a hit, and a partial record
                    // is fetched again. A hit reports onSuccess with an empty string instead of
                    // JSON, then onFinish.
                    if (appAccount != null && appAccount.getIsFull()) {
                        if (callback != null) {
                            callback.onSuccess("");
                            callback.onFinish();
                        }
                        return;
                    }

                    String url = NetConfig.getAppAccountInfo(orgID, appAccountID);
                    // request type 1: GET
                    RequestBody body = new RequestBody(1, url, new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            // Parse and pool-update errors are logged and swallowed, and the
                            // caller still gets onSuccess with the raw data, so success does not
                            // guarantee the pool was updated.
                            try {
                                JSONObject appAccountJson = new JSONObject(strJsonData);
                                // orgID is passed along so that the parsed account is tied to the
                                // organisation it was requested for.
                                AppAccount appAccount = AppAccount.getAppAccountFromJson(appAccountJson, orgID);
                                AppAccountPool.getInstance().updateAppAccount(appAccount);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }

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
            };

            DataThreadPool.submit(job);
        } else {
            // For an invalid org nothing is queued; failure and then finish are reported right
            // away on the caller's thread.
            if (callback != null) {
                callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                callback.onFinish();
            }
        }
    }

    public static void getPushAppHelperMessages(final long orgID, final AsyncCallback callback) {
        if (!CommonUtil.isValid(orgID)) {
            if (callback != null) {
                callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                callback.onFinish();
            }
            return;
        }
        // No pool lookup or caching takes place here; each call hits the server, and the reply
        // goes to the caller untouched.
        String url = NetConfig.getPushAppHelperMessages(orgID);
        // request type 1: GET
        RequestBody body = new RequestBody(1, url, new AsyncCallback() {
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
        });

        RESTClient.getInstance().sendRequest(body);
    }
}
