/*
 * Applies a server notice that a conversation was deleted. The constructor keeps the payload body,
 * and process removes the matching conversation on the message thread pool. The key comes from
 * Conversation.getConversationKey applied to the body's conversation object. When a pooled
 * conversation matches, both it and its cached messages are dropped for this message's org. An
 * update event follows only when that org is the current one, even if nothing matched. Any
 * exception in the job is logged.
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

public class ConversationDeleteMessage extends Message {
	/**
	 * Transient body kept by updatePayLoad for the job in process; it is not serialized.
	 */
	private transient JSONObject payloadJson = null;

	public ConversationDeleteMessage(final JSONObject jsonPayLoad) {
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
					if (null != jsonConversation) {
						final Conversation curConversation = ConversationPool.getInstance()
								.getConversationByKey(getScopeOrgId(),Conversation.getConversationKey(jsonConversation));
						if(null != curConversation){	
							ConversationPool.getInstance().deleteByCvsKey(getScopeOrgId(),curConversation.getKey());
							// The conversation and its messages are removed with the same key, so
							// neither pool keeps entries for the deleted conversation.
							ConversationMessagePool.getInstance().removeMessage(getScopeOrgId(),curConversation.getKey());
						}
						// For any other org, no event is sent and no unread flag is set.
						if(getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()){
							EventDelegate
							.sendEventMsg(new EventConversationUpdate(getScopeOrgId(),1));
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
