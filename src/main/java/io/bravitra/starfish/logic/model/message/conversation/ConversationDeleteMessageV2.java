/*
 * Deletes a conversation like ConversationDeleteMessage, but builds the pool key itself from the
 * conversation object's peer_id and peer_type, in the form id_type. It logs each attempt. The
 * constructor stores the payload body. process queues a job that looks the key up in this
 * message's org and removes the conversation and its cached messages when found. It then sends an
 * update event when that org is current. Payloads missing either peer field do nothing, and
 * exceptions are logged.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDeleteMessageV2 extends Message {
    private static final String TAG = ConversationDeleteMessageV2.class.getSimpleName();
    /**
     * Transient body kept by updatePayLoad for the job in process; it is not serialized.
     */
    private transient JSONObject payloadJson = null;

    public ConversationDeleteMessageV2(final JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    @Override
    public Object updatePayLoad(final JSONObject jsonPayLoad) {
        try {
            payloadJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        } catch (final JSONException e) {
            Logger.logException(e);
        } catch (final ArrayIndexOutOfBoundsException e) {
            Logger.logException(e);
        }
        return jsonPayLoad;
    }

    @Override
    public void process(final Context context) {

        final Job job = new Job() {

            @Override
            protected void run() {
                try {
                    final JSONObject jsonConversation = payloadJson
                            .getJSONObject("conversation");
                    // Both peer fields must be present and non-null; otherwise the job ends
                    // without touching the pools or sending an event.
                    if (null != jsonConversation
                            && !jsonConversation.isNull("peer_id")
                            && !jsonConversation.isNull("peer_type")) {
                        // Both parts are read as longs, so peer_id 42 with peer_type 1 gives key
                        // 42_1. This is the same id_type form that ChatMessage builds for peer
                        // keys.
                        String key = jsonConversation.getLong("peer_id") + "_"
                                + jsonConversation.getLong("peer_type");
                        final Conversation curConversation = ConversationPool.getInstance()
                                .getConversationByKey(getScopeOrgId(), key);

                        // Logged before the null check, so a lookup that misses still shows up in
                        // the log with a null conversation.
                        Logger.v(TAG, "delete conversation, peerKey:" + key + ", conversation:" + curConversation);
                        if(null != curConversation){
                            ConversationPool.getInstance().deleteByCvsKey(getScopeOrgId(),curConversation.getKey());
                            ConversationMessagePool.getInstance().removeMessage(getScopeOrgId(),curConversation.getKey());
                        }

                        // The event goes out for the current org whether or not a conversation was
                        // found and removed.
                        if(getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()){
                            EventDelegate.sendEventMsg(
                                    new EventConversationUpdate(
                                            getScopeOrgId(),
                                            1));
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        };
        MsgProcessThreadPool.submit(job);
    }

}
