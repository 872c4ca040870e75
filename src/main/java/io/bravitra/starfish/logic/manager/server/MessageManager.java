/*
 * Sends, forwards, deletes, searches and pages conversation messages against the server, keeping
 * the local ConversationMessagePool and the event bus in step. A send first stores the message's
 * JSON content and submits a DBThreadPool job that adds it to the pool and posts a conversation
 * update, then builds a request for RESTClient without waiting for that insert. Media goes through
 * a DataThreadPool job that prepares image files, uploads them with BfsTempUploader and sends the
 * returned file id. sendTextMessage, sendAudioChat, sendImageChat and sendFileChat handle the
 * reply by setting the message state to NORMAL or SEND_FAILED in the pool, relaying to the
 * caller's callback and posting an EventMessageStateChange.
 */
package io.bravitra.starfish.logic.manager.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.bravitra.bfs.client.upload.BfsTempUploader;
import io.bravitra.bfs.client.upload.FileUploadInterface;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.BitmapUtil;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.task.DBThreadPool;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.file.EventUploadImage;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUnreadCountUpdate;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.eventbus.message.EventMessageStateChange;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.UnreadMessage;
import io.bravitra.starfish.logic.model.greendao.UnreadMessageDao;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();
    /**
     * Keys of the chat JSON: name and bfs_file_id sit inside the inner "chat" object, while
     * dest_type and dest_id address the outgoing send request.
     */
    public static final String JSON_KEY_CHAT_NAME = "name";
    public static final String JSON_KEY_CHAT_BFS_FILE_ID = "bfs_file_id";
    public static final String JSON_KEY_CHAT_CHAT = "chat";
    public static final String JSON_KEY_CHAT_DEST_TYPE = "dest_type";
    public static final String JSON_KEY_CHAT_DEST_ID = "dest_id";

    /**
     * Top-level keys of the send request (type, body) and of the stored content (body,
     * scope_org_id); content holds a text message's text inside the chat object.
     */
    public static final String JSON_KEY_MESSAGE_TYPE = "type";
    public static final String JSON_KEY_MESSAGE_BODY = "body";
    public static final String JSON_KEY_CHAT_CONTENT = "content";
    public static final String JSON_KEY_SCOPE_ORG_ID = "scope_org_id";

    /**
     * Reports success at once on the calling thread. The org id and id list are not used, and
     * onSuccess("") is followed by onFinish before the method returns, so markUnreadMessage's
     * handler runs synchronously.
     */
    public static void markReadConversationMessage(long orgID, String msgIds, final AsyncCallback callback) {
        if (callback != null) {
            callback.onSuccess("");
            callback.onFinish();
        }
    }

    /**
     * Sends a recorded audio message: stores its content, queues the pool insert on the DB thread,
     * then hands it to sendMediaMessage and turns the upload-and-send result into a message state.
     * A null message does nothing and never calls the callback.
     */
    public static void sendAudioChat(final String cvsKey, final MediaMessage audioMessage, final AsyncCallback callback) {


        if (null != audioMessage) {
            // Captured before sending, so the pool lookups and the state event below use the id
            // the message had when queued, not one read after updatePayLoad.
            final long messageId = audioMessage.getId();

            /*
            * 就是photoMessage中的内容进行序列化,放到 messagebase 中的content 中去
            * */
            JSONObject jsonChat = new JSONObject();
            // Stored content has the shape
            // {"body":{"chat":{"name","filepath","size","mimetype","length"}},"scope_org_id":...},
            // where filepath is the local path from getPrivacyData.
            JSONObject jsonContent = new JSONObject();

            try {
                jsonContent.put(JSON_KEY_CHAT_NAME, audioMessage.getName());
                jsonContent.put("filepath", audioMessage.getPrivacyData());
                jsonContent.put("size", audioMessage.getSize());
                jsonContent.put("mimetype", audioMessage.getMimeType());
                // Only the audio path adds length; the image and file paths build the same object
                // without it.
                jsonContent.put("length", audioMessage.getLength());
                jsonChat.put(JSON_KEY_CHAT_CHAT, jsonContent);


				/*
                 * update view and db
				 */
                {
                    JSONObject jsonContentToDb = new JSONObject();
                    jsonContentToDb.put(JSON_KEY_MESSAGE_BODY, jsonChat);
                    jsonContentToDb.put(JSON_KEY_SCOPE_ORG_ID, audioMessage.getScopeOrgId());
                    // Content is set before the job is submitted, so the pool insert stores the
                    // serialized form.
                    audioMessage.setContent(jsonContentToDb.toString());

                    // Runs on the DB thread pool; the upload and send below start on another pool
                    // without waiting for this insert.
                    Job job = new Job() {

                        @Override
                        protected void run() {
                            ConversationMessagePool.getInstance().addConversationMessage(cvsKey, audioMessage, true);
                            sendUpdateConversation();
                        }
                    };
                    DBThreadPool.submit(job);
                }

            } catch (JSONException e) {
                // A JSON error skips setContent and the pool insert, but execution falls through
                // and the upload below still starts.
                Logger.e(TAG, "发送之前出错了");
            }

            // sendMediaMessage only relays the server reply; parsing it and updating the message
            // state are done here.
            sendMediaMessage(audioMessage, new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    try {

                        JSONObject msgJson = new JSONObject(strJsonData);
                        // A reply that is not a JSON object, or that updatePayLoad throws on,
                        // lands in the catch and is treated as a send failure with
                        // EC_CLIENT_UNKNOWN.
                        audioMessage.updatePayLoad(msgJson);
                        audioMessage.setMessageState(ConversationMessage.ConversationMessageState.NORMAL.ordinal());

                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, audioMessage);

                        if (callback != null) {
                            callback.onSuccess(strJsonData);
                        }

                        // The event carries both the captured id and getId() as read after
                        // updatePayLoad has applied the reply.
                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.NORMAL.ordinal(), audioMessage.getId()));
                    } catch (Exception e) {
                        Logger.e(TAG, "[sendMediaMessage] Exception :" + strJsonData);
                        audioMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());
                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, audioMessage);

                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                        }
                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), audioMessage.getId()));
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    // Upload or network failure: mark SEND_FAILED in the pool, pass the error code
                    // through unchanged, then notify listeners.
                    audioMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());
                    ConversationMessagePool.getInstance().updateConversationMessageById(messageId, audioMessage);

                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }

                    EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), audioMessage.getId()));
                }

                @Override
                public void onFinish() {
                    // onFinish is relayed separately from success or failure, so the caller gets
                    // it on either outcome.
                    if (callback != null) {
                        callback.onFinish();
                    }

                }
            });
        }
    }

    /**
     * Same flow as sendAudioChat for an image, except there is no null guard, no length field, and
     * the DB job also posts upload progress 0 for the message.
     */
    public static void sendImageChat(final String cvsKey, final MediaMessage mediaMessage, final AsyncCallback callback) {
        final long messageId = mediaMessage.getId();

		/*
         * 就是photoMessage中的内容进行序列化,放到 messagebase 中的content 中去
		 */
        JSONObject jsonChat = new JSONObject();
        JSONObject jsonContent = new JSONObject();

        try {
            jsonContent.put(JSON_KEY_CHAT_NAME, mediaMessage.getName());
            jsonContent.put("filepath", mediaMessage.getPrivacyData());
            jsonContent.put("size", mediaMessage.getSize());
            jsonContent.put("mimetype", mediaMessage.getMimeType());
            jsonChat.put(JSON_KEY_CHAT_CHAT, jsonContent);

			/*
			 * update view and db
			 */
            {
                JSONObject jsonContentToDb = new JSONObject();
                jsonContentToDb.put(JSON_KEY_MESSAGE_BODY, jsonChat);
                jsonContentToDb.put(JSON_KEY_SCOPE_ORG_ID, mediaMessage.getScopeOrgId());
                mediaMessage.setContent(jsonContentToDb.toString());

                Job job = new Job() {

                    @Override
                    protected void run() {
                        ConversationMessagePool.getInstance().addConversationMessage(cvsKey, mediaMessage, true);

                        // Progress 0 with isEnd false; the uploader callback later posts real
                        // progress and finally -1 with isEnd true.
                        sendUpdateChatView(mediaMessage.getId(), 0, false); // 更新
                        // view
                        sendUpdateConversation();
                    }
                };
                DBThreadPool.submit(job);
            }

        } catch (JSONException e) {
            Logger.e(TAG, "发送之前出错了");
        }

        sendMediaMessage(mediaMessage, new AsyncCallback() {
            @Override
            public void onSuccess(String strJsonData) {
                try {
                    // Same parsing as the audio path: a bad reply or an updatePayLoad error
                    // switches the message to SEND_FAILED with EC_CLIENT_UNKNOWN.
                    JSONObject msgJson = new JSONObject(strJsonData);
                    mediaMessage.updatePayLoad(msgJson);
                    mediaMessage.setMessageState(ConversationMessage.ConversationMessageState.NORMAL.ordinal());

                    ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaMessage);

                    if (callback != null) {
                        callback.onSuccess(strJsonData);
                    }

                    EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.NORMAL.ordinal(), mediaMessage.getId()));
                } catch (Exception e) {
                    Logger.e(TAG, "[sendMediaMessage] Exception :" + strJsonData);
                    mediaMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());

                    ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaMessage);

                    if (callback != null) {
                        callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                    }
                    EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), mediaMessage.getId()));
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Upload or request failure keeps the caller's error code and marks the pooled
                // message SEND_FAILED.
                mediaMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());

                ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaMessage);

                if (callback != null) {
                    callback.onFailure(errorCode);
                }

                EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), mediaMessage.getId()));
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }

            }
        });

    }

    /**
     * Sends a file attachment. Unlike the image and audio paths it uploads the file itself,
     * synchronously, inside its own DataThreadPool job and then posts the message. A null message
     * or an invalid privacy path only triggers onFinish.
     */
    public static void sendFileChat(final String cvsKey, final MediaMessage mediaFileMessage, final AsyncCallback callback) {
        if (mediaFileMessage != null && CommonUtil.isValid(mediaFileMessage.getPrivacyData())) {
            final long messageId = mediaFileMessage.getId();

			/*
			 * 将信息进行转换 Json格式
			 */
            JSONObject jsonChat = new JSONObject();
            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put(JSON_KEY_CHAT_NAME, mediaFileMessage.getName());
                jsonContent.put("filepath", mediaFileMessage.getPrivacyData());
                jsonContent.put("size", mediaFileMessage.getSize());
                jsonContent.put("mimetype", mediaFileMessage.getMimeType());
                jsonChat.put(JSON_KEY_CHAT_CHAT, jsonContent);
                JSONObject jsonContentToDb = new JSONObject();
                jsonContentToDb.put(JSON_KEY_MESSAGE_BODY, jsonChat);
                jsonContentToDb.put(JSON_KEY_SCOPE_ORG_ID, mediaFileMessage.getScopeOrgId());
                // The pool insert job and the upload job below run on separate pools and neither
                // waits for the other.
                mediaFileMessage.setContent(jsonContentToDb.toString());

                Job job = new Job() {

                    @Override
                    protected void run() {

                        ConversationMessagePool.getInstance().addConversationMessage(cvsKey, mediaFileMessage, true);

                        sendUpdateConversation();
                    }
                };
                DBThreadPool.submit(job);

            } catch (JSONException e) {
                Logger.e(TAG, "发送之前出错了");
            }

            Job job = new Job() {

                @Override
                public void run() {
                    final String filePath = mediaFileMessage.getPrivacyData();
                    // Blocks this worker until the upload returns; a file id of zero or less is
                    // taken as failure.
                    long fileID = BfsTempUploader.uploadSingleFileSync(filePath);

                    // Failure reports EC_CONNECT_SERVER_ERROR followed by onFinish here, because
                    // no request is sent whose handler would finish later.
                    if (fileID <= 0) {
                        mediaFileMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());
                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaFileMessage);

                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_CONNECT_SERVER_ERROR.getErrorCode());
                            callback.onFinish();
                        }
                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), mediaFileMessage.getId()));
                    } else {
                        try {
                            // Request shape: {"type":t,"dest_type":d,"dest_id":id or
                            // array,"body":{"chat":{"bfs_file_id":fileID,"name":name}}}. Only the
                            // file id and name go to the server, not the size or mime type kept in
                            // the stored content.
                            JSONObject jsonMessage = new JSONObject();

                            JSONObject jsonChat = new JSONObject();

                            JSONObject jsonBody = new JSONObject();
                            jsonChat.put(JSON_KEY_CHAT_BFS_FILE_ID, fileID);
                            jsonChat.put(JSON_KEY_CHAT_NAME, mediaFileMessage.getName());
                            jsonBody.put(JSON_KEY_CHAT_CHAT, jsonChat);

                            jsonMessage.put(JSON_KEY_MESSAGE_TYPE, mediaFileMessage.getType());

                            jsonMessage.put(JSON_KEY_CHAT_DEST_TYPE, mediaFileMessage.getDestType());
                            // A destination contact array, when present, is sent under the same
                            // dest_id key in place of the single dest id.
                            if (mediaFileMessage.getDestinationContactJsonArray() == null) {
                                jsonMessage.put(JSON_KEY_CHAT_DEST_ID, mediaFileMessage.getDestId());
                            } else {
                                jsonMessage.put(JSON_KEY_CHAT_DEST_ID, mediaFileMessage.getDestinationContactJsonArray());
                            }

                            jsonMessage.put(JSON_KEY_MESSAGE_BODY, jsonBody);

                            String strUrl = NetConfig.getConversationSendMessageUrl(mediaFileMessage.getScopeOrgId());

                            StringEntity strEt = new StringEntity(jsonMessage.toString(), "UTF-8");

                            // toString(4) pretty-prints with a four-space indent for the verbose
                            // log; the request body uses the compact form.
                            Logger.v(TAG, "send file message:" + jsonMessage.toString(4));

                            AsyncCallback asyncHandler = new AsyncCallback() {
                                @Override
                                public void onSuccess(String strJsonData) {

                                    try {
                                        JSONObject msgJson = new JSONObject(strJsonData);
                                        // Same reply handling as the other sends: parse, apply the
                                        // payload, mark NORMAL, or fall back to SEND_FAILED with
                                        // EC_CLIENT_UNKNOWN.
                                        mediaFileMessage.updatePayLoad(msgJson);
                                        mediaFileMessage.setMessageState(ConversationMessage.ConversationMessageState.NORMAL.ordinal());

                                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaFileMessage);

                                        if (callback != null) {
                                            callback.onSuccess(strJsonData);
                                        }

                                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.NORMAL.ordinal(), mediaFileMessage.getId()));

                                    } catch (Exception e) {
                                        Logger.e(TAG, "[sendTextMessage] parse message error, message:"
                                                + strJsonData);
                                        mediaFileMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());

                                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaFileMessage);

                                        if (callback != null) {
                                            callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                                        }

                                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), mediaFileMessage.getId()));
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                    mediaFileMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());

                                    ConversationMessagePool.getInstance().updateConversationMessageById(messageId, mediaFileMessage);

                                    if (callback != null) {
                                        callback.onFailure(errorCode);
                                    }

                                    EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), mediaFileMessage.getId()));
                                }

                                @Override
                                public void onFinish() {
                                    if (callback != null) {
                                        callback.onFinish();
                                    }
                                }
                            };

                            RequestBody requestBody = new RequestBody(0, strUrl, strEt,
                                    asyncHandler);

                            RESTClient.getInstance().sendRequest(requestBody);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            Logger.logException(e);
                        }
                    }
                }
            };

            DataThreadPool.submit(job);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Loads an older page of a conversation. The local pool is checked first and the server is
     * only asked when the pool has too few messages; fetched messages are merged into the pool
     * rather than returned, so the callback receives an empty string on success.
     */
    public static void fetchHistoryMessages(final long orgID, final String cvsKey, final long startMessageId, final int pageNum, final AsyncCallback callback) {
        Job job = new Job() {
            @Override
            protected void run() {
                LinkedList<ConversationMessage> messages = ConversationMessagePool.getInstance().getMessageListBefore(cvsKey, startMessageId, pageNum);
                // Two or more cached messages count as a local hit; with 0 or 1 cached the code
                // goes on to the network.
                if (CommonUtil.isValid(messages) && messages.size() > 1) {
                    if (callback != null) {
                        callback.onSuccess("");
                        callback.onFinish();
                    }
                    return;
                }

                // The anchor moves to the first cached message when there is one: a start of 520
                // with a single cached message 500 queries from 500. A start of 0 or less is
                // passed unchanged.
                long finalTargetMsgID = startMessageId;
                if (startMessageId > 0 && CommonUtil.isValid(messages) && messages.get(0).getId() > 0) {
                    finalTargetMsgID = messages.get(0).getId();
                }

                // Without the conversation there is no peer id or peer type to query by, so the
                // method reports success and stops.
                Conversation conversation = ConversationPool.getInstance().getConversationByKey(orgID, cvsKey);
                if (conversation != null) {
                    // The V2 URL addresses history by owner id, peer id and peer type, anchored at
                    // the chosen message and sized by pageNum.
                    String strUrl = NetConfig.getFetchConversationHistoryMessagesV2Url(orgID, Owner.getInstance().getId(), conversation.getPeerId(), conversation.getPeerType(), finalTargetMsgID, pageNum);

                    AsyncCallback asyncHandler = new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
                            try {
                                // The reply must be a JSON array; each object is turned into a
                                // message by MessageFactory, and entries it returns null for are
                                // skipped.
                                JSONArray dataArrayJson = new JSONArray(strJsonData);
                                ConversationMessage conversationMessage = null;
                                LinkedList<ConversationMessage> conversationMessages = new LinkedList<ConversationMessage>();
                                int arrayLen = dataArrayJson.length();
                                if (arrayLen > 0) {
                                    for (int i = 0; i < arrayLen; i++) {
                                        JSONObject dataJson = dataArrayJson.getJSONObject(i);
                                        if (dataJson != null) {
                                            // A produced object that is not a ConversationMessage
                                            // throws here and is caught below, reporting
                                            // EC_CLIENT_UNKNOWN.
                                            conversationMessage = (ConversationMessage) MessageFactory.produceMessage(dataJson);
                                            if (conversationMessage != null) {
                                                // Each parsed message gets the caller's conversation
                                                // key as its peer key before being added to the
                                                // pool.
                                                conversationMessage.setPeerKey(cvsKey);
                                                conversationMessages.add(conversationMessage);
                                            }
                                        }
                                    }
                                    // An empty array skips the pool write but still reports
                                    // success.
                                    ConversationMessagePool.getInstance().addConversationMessages(orgID, cvsKey, conversationMessages);
                                }
                                if (callback != null) {
                                    callback.onSuccess("");
                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                                if (callback != null) {
                                    callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            Logger.d(TAG, "fetchHistoryMessages onFinish");
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            Logger.e(TAG, "fetchHistoryMessages onFailure");
                            if (callback != null) {
                                callback.onFailure(errorCode);
                            }
                        }
                    };

                    RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
                    RESTClient.getInstance().sendRequest(requestBody);
                } else {
                    if (callback != null) {
                        callback.onSuccess("");
                        callback.onFinish();
                    }
                    return;
                }
            }
        };
        DataThreadPool.submit(job);
    }

    /**
     * Searches messages around searchMessageID in a conversation given by its id. The caller's
     * callback goes straight to RESTClient, so it receives the raw server reply. An invalid org id
     * sends nothing and only calls onFinish.
     */
    public static void fetchSearchMessage(long orgID, long memberID, long cvsID, long searchMessageID, int count,
                                          AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getSearchConversationMessagesUrl(orgID, memberID, cvsID, searchMessageID, count);
            RequestBody requestBody = new RequestBody(1, strUrl, callback);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Variant of the search that names the conversation by peer id and peer type through the V2
     * URL; the rest is identical.
     */
    public static void fetchSearchMessage(long orgID, long memberID, long peerID, int peerType, long searchMessageID, int count,
                                          AsyncCallback callback) {
        if (CommonUtil.isValid(orgID)) {
            String strUrl = NetConfig.getSearchConversationMessagesV2Url(orgID, memberID, peerID, peerType, searchMessageID, count);
            RequestBody requestBody = new RequestBody(1, strUrl, callback);
            RESTClient.getInstance().sendRequest(requestBody);
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Only chat, media, app-update and app-account chat messages pass; forwardToContact refuses
     * anything else.
     */
    private static boolean isAbleForward(ConversationMessage msg) {
        return msg instanceof ChatMessage || msg instanceof MediaMessage || msg instanceof AppUpdateMessage || msg instanceof AppAccountChatMessage;
    }

    /**
     * Forwards an existing message by id to several contacts in one request; the server gets only
     * the message id, not its content.
     */
    public static void forwardToContact(ConversationMessage msg, List<Contact> contacts, AsyncCallback callback) {
        if (isAbleForward(msg)) {
            String url = NetConfig.getConversationSendMessageUrl(msg.getScopeOrgId());
            try {
                JSONObject contentJson = new JSONObject();
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("id", msg.getId());
                contentJson.put("body", bodyJson);
                // An AppUpdateMessage is sent with the fixed type 63 instead of its own getType();
                // every other kind keeps its type.
                if (msg instanceof AppUpdateMessage) {
                    contentJson.put("type", 63);
                } else {
                    contentJson.put("type", msg.getType());
                }
                // Each contact becomes {"id":..,"type":ordinal of its type}, e.g. two contacts
                // give [{"id":11,"type":0},{"id":12,"type":1}]; a null list sends an empty dests
                // array.
                JSONArray destsJson = new JSONArray();
                if (contacts != null) {
                    for (Contact contact : contacts) {
                        JSONObject destJson = new JSONObject();
                        destJson.put("id", contact.getId());
                        destJson.put("type", contact.getType().ordinal());
                        destsJson.put(destJson);
                    }
                }
                contentJson.put("dests", destsJson);
                StringEntity stringEntity = new StringEntity(contentJson.toString(), "UTF-8");

                RequestBody requestBody = new RequestBody(0, url, stringEntity, callback);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logException(e);
            }
        } else {
            // Unsupported types are only logged; the callback receives nothing in this case, nor
            // when building the request throws.
            Log.e(TAG, "this message type con not forward now !");
        }

    }

    /**
     * Sends a text message. The request is built first, then the content is stored on the message
     * and the pool insert is queued; unlike the media paths, the conversation update is posted
     * from the job's onPostRun hook rather than inside run().
     */
    public static void sendTextMessage(final String cvsKey, final ChatMessage chatMessage, final AsyncCallback callback) {
        try {
            String strUrl = NetConfig.getConversationSendMessageUrl(chatMessage.getScopeOrgId());

            JSONObject jsonChat = new JSONObject();
            JSONObject jsonContent = new JSONObject();
            // The text comes from getContentForConversation and sits under chat.content.
            jsonContent.put(JSON_KEY_CHAT_CONTENT, chatMessage.getContentForConversation());

            jsonChat.put(JSON_KEY_CHAT_CHAT, jsonContent);

            JSONObject jsonMessage = new JSONObject();

            jsonMessage.put(JSON_KEY_MESSAGE_TYPE, chatMessage.getType());

            jsonMessage.put(JSON_KEY_CHAT_DEST_TYPE, chatMessage.getDestType());
            if (chatMessage.getDestinationContactJsonArray() == null) {
                jsonMessage.put(JSON_KEY_CHAT_DEST_ID, chatMessage.getDestId());
            } else {
                jsonMessage.put(JSON_KEY_CHAT_DEST_ID, chatMessage.getDestinationContactJsonArray());
            }

            // The same chat object is put into both the request body and the stored content, so
            // both hold the same text.
            jsonMessage.put(JSON_KEY_MESSAGE_BODY, jsonChat);

            JSONObject jsonContentToDb = new JSONObject();

            jsonContentToDb.put(JSON_KEY_MESSAGE_BODY, jsonChat);
            jsonContentToDb.put(JSON_KEY_SCOPE_ORG_ID, chatMessage.getScopeOrgId());

            chatMessage.setContent(jsonContentToDb.toString());


            Job job = new Job() {

                @Override
                protected void run() {

                    ConversationMessagePool.getInstance().addConversationMessage(cvsKey, chatMessage, true);

                }

                @Override
                protected void onPostRun() {
                    sendUpdateConversation();
                }
            };

            DBThreadPool.submit(job);

            // Captured before any reply arrives, so the pool lookups below use the id the message
            // had when queued.
            final long messageId = chatMessage.getId();

            StringEntity strEt = new StringEntity(jsonMessage.toString(), "UTF-8");

            AsyncCallback asyncHandler = new AsyncCallback() {
                @Override
                public void onSuccess(String strJsonData) {
                    try {

                        JSONObject msgJson = new JSONObject(strJsonData);
                        // A reply that cannot be parsed or applied is treated as failure:
                        // SEND_FAILED with EC_CLIENT_UNKNOWN instead of the server's code.
                        chatMessage.updatePayLoad(msgJson);
                        chatMessage.setMessageState(ConversationMessage.ConversationMessageState.NORMAL.ordinal());

                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, chatMessage);

                        if (callback != null) {
                            callback.onSuccess(strJsonData);
                        }

                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.NORMAL.ordinal(), chatMessage.getId()));
                    } catch (Exception e) {
                        Logger.logException(e);
                        chatMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());

                        ConversationMessagePool.getInstance().updateConversationMessageById(messageId, chatMessage);
                        if (callback != null) {
                            callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
                        }
                        EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), chatMessage.getId()));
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
                    chatMessage.setMessageState(ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal());

                    ConversationMessagePool.getInstance().updateConversationMessageById(messageId, chatMessage);
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                    EventDelegate.sendEventMsg(new EventMessageStateChange(messageId, ConversationMessage.ConversationMessageState.SEND_FAILED.ordinal(), chatMessage.getId()));
                }
            };

            RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);
            RESTClient.getInstance().sendRequest(requestBody);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs sendMediaMessageTask on the data thread pool, keeping file preparation and upload off
     * the calling thread.
     */
    public static void sendMediaMessage(final MediaMessage msg, final AsyncCallback callback) {
        Job job = new Job() {
            @Override
            protected void run() {
                sendMediaMessageTask(msg, callback);
            }
        };
        DataThreadPool.submit(job);
    }

    /**
     * Prepares and uploads a media file, then sends the message with the uploaded file id. The
     * callback sees either the upload failure or the raw send reply; this method does not change
     * the message state or the pool.
     */
    public static void sendMediaMessageTask(final MediaMessage msg, final AsyncCallback callback) {

        String filePath = msg.getPrivacyData();
        // Only image messages are preprocessed; other media upload the privacyData path as is.
        if (msg.isImageMessage()) {
            Logger.v(TAG, "send image message");
            // A missing image fails before any upload with EC_CLIENT_IMAGE_PATH_INVALID plus
            // onFinish.
            if (!FileUtil.isFileExist(filePath)) {
                if (callback != null) {
                    callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_IMAGE_PATH_INVALID.getErrorCode());
                    callback.onFinish();
                }
                return;
            }
            // A non-zero rotation means the pixels are rotated and written as a new file in the
            // image directory; zero means the file is just copied there. Once the copy is written,
            // compression is applied to it and the upload uses its path.
            int degree = BitmapUtil.getPicRotate(filePath);
            if (degree != 0) {
                Bitmap bitmap = null;
                Bitmap newBitMap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap != null) {
                        newBitMap = BitmapUtil.reviewPicRotate(bitmap, filePath);
                        // filePath switches to the new location only after the bitmap decoded; the
                        // new name comes from getStarfishSuffixFileNameFromUrl of the source path.
                        filePath = FileSystem.getImagePath() + File.separator + FileSystem.getStarfishSuffixFileNameFromUrl(filePath);
                        FileUtil.saveBitmap(newBitMap, filePath);
                    }
                    BitmapUtil.compressImageFile(filePath);
                } catch (Exception e) {
                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception e2) {
                        }
                    }
                    if (newBitMap != null) {
                        try {
                            newBitMap.recycle();
                        } catch (Exception e2) {
                        }
                    }
                }
            } else {
                try {
                    // The copy comes first; if it throws, the reassignment below is skipped and
                    // the source path is uploaded unchanged.
                    FileUtils.copyFile(new File(filePath), new File(FileSystem.getImagePath() + File.separator + FileSystem.getStarfishSuffixFileNameFromUrl(filePath)));
                    filePath = FileSystem.getImagePath() + File.separator + FileSystem.getStarfishSuffixFileNameFromUrl(filePath);
                    Logger.v(TAG, "target FilePath:" + filePath + ", isExist:" + FileUtil.isFileExist(filePath));
                    BitmapUtil.compressImageFile(filePath);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }

        // Effectively final copy of the possibly redirected path, needed by the anonymous uploader
        // callback, which names the file from it.
        final String filePathTemp = filePath;

        // Asynchronous upload; its callbacks drive the rest of the send.
        BfsTempUploader.uploadSingleFile(filePath, new FileUploadInterface() {
            @Override
            public void updateUploadFileState(JSONObject jsonObject) {
            }

            @Override
            public void onSuccess(long fileId) {
                sendMediaMessageWithFileId(fileId);
            }

            @Override
            public void onFailure(long uuid, int errorCode) {
                // Upload failure ends the progress display with -1 and isEnd true, then reports
                // the uploader's error code followed by onFinish.
                sendUpdateChatView(msg.getId(), -1, true);
                if (callback != null) {
                    callback.onFailure(errorCode);
                    callback.onFinish();
                }
            }

            @Override
            public void onProgressUpdate(double progress) {
                // Progress events are posted only for images; the double is truncated, e.g. 42.7
                // becomes 42.
                if (msg.isImageMessage()) {
                    sendUpdateChatView(msg.getId(), (long) progress, false);
                }
            }

            // Builds and posts the message once the file id is known; the request shape matches
            // sendFileChat's, but the name comes from the prepared file rather than from the
            // message.
            private void sendMediaMessageWithFileId(long fileId) {

                Logger.v(TAG, "[sendMediaMessageWithFileId] fileID:" + fileId);

                try {
                    String strUrl = NetConfig.getConversationSendMessageUrl(msg.getScopeOrgId());

                    JSONObject jsonChat = new JSONObject();

                    JSONObject jsonContent = new JSONObject();
                    jsonContent.put(JSON_KEY_CHAT_BFS_FILE_ID, fileId);
                    // For a preprocessed image this is the name of the copy in the image
                    // directory.
                    jsonContent.put(JSON_KEY_CHAT_NAME, FileUtil.getFileName(filePathTemp));


                    jsonChat.put(JSON_KEY_CHAT_CHAT, jsonContent);

                    JSONObject jsonMessage = new JSONObject();

                    jsonMessage.put(JSON_KEY_MESSAGE_TYPE, msg.getType());

                    jsonMessage.put(JSON_KEY_CHAT_DEST_TYPE, msg.getDestType());
                    if (msg.getDestinationContactJsonArray() == null) {
                        jsonMessage.put(JSON_KEY_CHAT_DEST_ID, msg.getDestId());
                    } else {
                        jsonMessage.put(JSON_KEY_CHAT_DEST_ID, msg.getDestinationContactJsonArray());
                    }

                    jsonMessage.put(JSON_KEY_MESSAGE_BODY, jsonChat);

                    StringEntity strEt = new StringEntity(jsonMessage.toString(), "UTF-8");

                    // Relays the reply unparsed; sendAudioChat and sendImageChat do the parsing
                    // and the state update.
                    AsyncCallback asyncHandler = new AsyncCallback() {
                        @Override
                        public void onSuccess(String strJsonData) {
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
                            // The end-of-upload view event is posted on finish, whether the send
                            // succeeded or failed.
                            sendUpdateChatView(msg.getId(), -1, true);
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }
                    };

                    RequestBody requestBody = new RequestBody(0, strUrl, strEt, asyncHandler);

                    RESTClient.getInstance().sendRequest(requestBody);
                } catch (JSONException | UnsupportedEncodingException e) {
                    Logger.logException(e);
                    if (callback != null) {
                        callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                        callback.onFinish();
                    }
                }
            }
        });
    }

    /**
     * Marks as read every unread message recorded locally for the current owner, then deletes
     * those rows and posts an unread-count update. It reads the user-org database session; without
     * one, or without a valid current org, nothing happens.
     */
    public static void markUnreadMessage() {

        long ownerID = Owner.getInstance().getId();
        final DaoSession daoSession = DatabaseManager.getUserOrgSession();
        if (daoSession != null) {
            final UnreadMessageDao unreadMessageDao = daoSession.getUnreadMessageDao();
            // UserID is compared as a string, so the owner id is converted with + "".
            final List<UnreadMessage> list = unreadMessageDao.queryBuilder().where(UnreadMessageDao.Properties.UserID.eq(ownerID + "")
            ).list();

            if (CommonUtil.isValid(list)) {
                // Builds a comma-separated id list, e.g. rows 3, 7 and 9 give "3,7,9"; isFirst
                // keeps a leading comma out.
                StringBuilder msgBuilder = new StringBuilder("");
                boolean isFirst = true;
                for (UnreadMessage message : list) {
                    if (isFirst) {
                        isFirst = false;
                        msgBuilder.append(message.getId());
                    } else {
                        msgBuilder.append(",").append(message.getId());
                    }
                }
                if (CommonUtil.isValid(OrgPool.getInstance().getCurrentOrgID())) {
                    // markReadConversationMessage calls onSuccess synchronously, so the deletions
                    // below run on this same thread before the method returns.
                    markReadConversationMessage(OrgPool.getInstance().getCurrentOrgID(), msgBuilder.toString(), new AsyncCallback() {

                        @Override
                        public void onSuccess(String strJsonData) {
                            // Deletes exactly the rows whose ids went into the list, one at a
                            // time.
                            for (UnreadMessage message : list) {
                                unreadMessageDao.delete(message);
                            }

                            EventDelegate.sendEventMsg(new EventConversationUnreadCountUpdate());
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes a message on the server by sending {"is_deleted":1} to its delete URL, then marks
     * the cached copy revoked and saves it. An org id of zero or less does nothing and calls no
     * callback.
     */
    public static void deleteMessage(final long orgID, long memID, final long msgID, final AsyncCallback callback) {
        if (orgID > 0) {
            try {
                String strUrl = NetConfig.getConversationDeleteMessageUrl(orgID, memID, msgID);

                JSONObject payloadJson = new JSONObject();
                payloadJson.put("is_deleted", 1);
                StringEntity strEt = new StringEntity(payloadJson.toString(), "UTF-8");

                AsyncCallback asyncHandler = new AsyncCallback() {
                    @Override
                    public void onSuccess(String strJsonData) {
                        // Expects the message to still be in the pool under msgID when the reply
                        // arrives.
                        ConversationMessage message = ConversationMessagePool.getInstance().getConversationMessageById(msgID);
                        message.setIsRevoked(true);
                        // The revoked flag is saved for orgID before the caller's onSuccess runs.
                        message.saveToDBNow(orgID);
                        if (callback != null) {
                            callback.onSuccess(strJsonData);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null)
                            callback.onFinish();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (callback != null)
                            callback.onFailure(errorCode);
                    }
                };

                RequestBody requestBody = new RequestBody(4, strUrl, strEt, asyncHandler);
                RESTClient.getInstance().sendRequest(requestBody);
            } catch (Exception e) {
                Logger.logException(e);
                if (callback != null) {
                    callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
                    callback.onFinish();
                }
            }
        }
    }

    /**
     * Posts an EventUploadImage with progress num; callers pass 0 at the start, the truncated
     * upload progress while running and -1 with isEnd true when finished.
     */
    private static void sendUpdateChatView(long msgID, long num, boolean isEnd) {
        EventDelegate.sendEventMsg(new EventUploadImage(num, msgID, isEnd));
    }

    /**
     * Posts a conversation refresh for the org that is current when called, not the message's
     * scope org.
     */
    private static void sendUpdateConversation() {
        EventDelegate.sendEventMsg(new EventConversationUpdate(OrgPool.getInstance().getCurrentOrgID(), 1));
    }
}
