/*
 * Loads and tracks per-user system (invitation) messages, working with the shared
 * SystemMessagePool, the user database and the server. getLastSystemMessageID fills the pool's
 * last-message id from the server unless the pool already holds a positive one.
 * fetchSystemMessages checks the pool and the initial-load state first, and otherwise downloads
 * messages and stores the parsable ones in the SystemMessage table. markReadInvitationMessage
 * clears the unread count, copies the newest pooled invitation's id into the pool's last id and
 * sends that id to the server. Because markReadInvitationMessage writes the pool id, a later
 * getLastSystemMessageID call can return without a request.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.initial.InitialLogic;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.SystemMessage;
import io.bravitra.starfish.logic.model.greendao.SystemMessageDao;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.message.invite.InvitationMessage;
import io.bravitra.starfish.logic.model.pool.SystemMessagePool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageManager {

    private static final String TAG = SystemMessageManager.class.getSimpleName();

    /**
     * Makes sure the pool knows the last system message id for uid, and goes to the server only
     * when it does not.
     */
    public static void getLastSystemMessageID(long uid, AsyncCallback callback){
        // Only an id greater than zero counts as known; the caller then gets an empty onSuccess
        // payload and onFinish without any network call.
        if( SystemMessagePool.getInstance().getLastSystemMsgID(uid) > 0L ){
            if(callback != null){
                callback.onSuccess("");
                callback.onFinish();
            }
            return;
        }

        String strUrl = NetConfig.getLastSystemMessageIdUrl(uid);

        final long userId = uid;
        // This wrapper stores the server's answer in the pool before passing each event on to the
        // caller's callback, which may be null.
        AsyncCallback asyncHandler = new AsyncCallback(){
            @Override
            public void onSuccess(String strData) {
                Logger.d(TAG, "getLastSystemMessageIdUrl onSuccess:" + strData);
                try {
                    // The response body is expected to be the bare id, such as "42"; if it does
                    // not parse, the exception is logged and the pool stays unchanged.
                    long lastMsgID = Long.parseLong(strData);
                    SystemMessagePool.getInstance().setLastSystemMsgID(userId, lastMsgID);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // The caller receives the raw body whether or not parsing succeeded.
                if (callback != null) {
                    callback.onSuccess(strData);
                }
            }

            public void onFailure(int errorCode) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }

            public void onFinish(){
                if (callback != null) {
                    callback.onFinish();
                }
            }

        };

        RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
        RESTClient.getInstance().sendRequest(requestBody);
    }



    /**
     * Runs on DataThreadPool, so the pool and database checks and the request are made off the
     * calling thread; callbacks arrive on the job thread or on RESTClient's thread.
     */
    public static void fetchSystemMessages(long uid, final long startMessageId, AsyncCallback callback){
        Job job = new Job() {
            @Override
            protected void run() {
                //如果SystemMessagePool里面已经有
                ArrayList<InvitationMessage> invitationMessages = SystemMessagePool.getInstance().getInvitationMessageList(startMessageId);
                // If the pool already holds invitations for this start id, the caller gets "[1]",
                // a non-empty array meaning messages exist, and no request is made.
                if (CommonUtil.isValid(invitationMessages)) {
                   if ( callback != null){
                        callback.onSuccess("[1]");
                        callback.onFinish();
                    }
                    return;
                }
                // A start id of -1 asks for the initial page; once the owner's global initial load
                // is done, the caller gets "[]" instead of a refetch.
                if ( startMessageId == -1L && InitialLogic.hasGlobalInitial(Owner.getInstance().getId()) ) {
                   if ( callback != null){
                        callback.onSuccess("[]");
                        callback.onFinish();
                   }
                   return;
                }
                String strUrl = NetConfig.getFetchSystemMessagesUrl(uid, startMessageId);
                AsyncCallback asyncHandler = new AsyncCallback(){
                    @Override
                    public void onSuccess(String strData) {
                        try {
                            JSONArray jsonMessages = new JSONArray(strData);
                            ArrayList<SystemMessage> messageList = new ArrayList<>();
                            for (int i = 0; i < jsonMessages.length(); ++i) {
                                JSONObject jsonObj = jsonMessages.getJSONObject(i);

                                // 过滤解析不出来的消息
                                InvitationMessage message = (InvitationMessage) MessageFactory.produceMessage(jsonObj);
                                // MessageFactory returns null for objects it cannot turn into a
                                // message, so these are skipped and do not stop the rest of the
                                // array.
                                if (message != null) {
                                    SystemMessage systemMessage = new SystemMessage(message.getId());
                                    // The full JSON object is stored as the row content, so the
                                    // message can be rebuilt later from the database without
                                    // another request.
                                    systemMessage.setContent(jsonObj.toString());
                                    systemMessage.setMessageType(message.getType());
                                    messageList.add(systemMessage);
                                }
                            }
                            if (CommonUtil.isValid(messageList)) {
                                DaoSession daoSession = DatabaseManager.getUserSession();
                                if (daoSession != null) {
                                    SystemMessageDao systemMessageDao = daoSession.getSystemMessageDao();
                                    // One transaction writes the whole batch, and rows whose id
                                    // already exists are replaced, so refetching the same page
                                    // does not duplicate messages. Without a user session nothing
                                    // is saved.
                                    systemMessageDao.insertOrReplaceInTx(messageList);
                                }
                            }
                        } catch (JSONException e) {
                            Logger.logException(e);
                        }

                        // The raw response is forwarded even after a JSONException, so callers get
                        // onSuccess although nothing was stored.
                        if ( callback != null) {
                            callback.onSuccess(strData);
                        }
                    }

                    public void onFailure(int errorCode) {
                       if ( callback != null) {
                            callback.onFailure(errorCode);
                       }
                    }

                    public void onFinish(){
                       if (callback != null) {
                            callback.onFinish();
                       }
                    }

                };
                RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            }
        };

        job.setName("fetchSystemMessages");
        DataThreadPool.submit(job);
    }



    /**
     * The unread count is cleared at once on the calling thread; the lookup and request run later
     * on DataThreadPool.
     */
    public static void markReadInvitationMessage(final long userId, AsyncCallback callback){
        SystemMessagePool.getInstance().clearUnreadCount();
        Job job = new Job() {
            @Override
            protected void run() {
                InvitationMessage lastMessage = SystemMessagePool.getInstance().getLastInvitationMessage();

                // With no invitation in the pool, nothing is sent and the callback is never
                // called, not even onFinish.
                if (lastMessage != null) {
                    long msgID = lastMessage.getId();
                    // The local last id is updated before the request, so it stays in place even
                    // if the server rejects the mark-read call.
                    SystemMessagePool.getInstance().setLastSystemMsgID(userId, msgID);
                    String strUrl = NetConfig.getMarkSystemMessagesReadUrl(userId);
                    try{
                        // The body is the id as plain UTF-8 text; for example, id 4521 is sent as
                        // "4521".
                        StringEntity strEt = new StringEntity("" + msgID, "UTF-8");
                        RequestBody requestBody = new RequestBody(4, strUrl, strEt, callback);
                        RESTClient.getInstance().sendRequest(requestBody);
                    } catch (UnsupportedEncodingException e){
                        Logger.logException(e);
                    }
                }
            }
        };

        DataThreadPool.submit(job);
    }
}
