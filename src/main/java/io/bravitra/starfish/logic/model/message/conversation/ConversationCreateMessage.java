/*
 * Applies a server notice that a conversation was created. The constructor keeps the payload body,
 * and process parses it later on the message thread pool. The job builds a Conversation from the
 * body's conversation object for this message's org. It merges that into any pooled conversation
 * with the same key, adopting the new id. For the org being viewed, an update event is always
 * sent. For another org, the org is flagged unread, saved and announced, unless it is missing or
 * already flagged.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationCreateMessage extends Message {
	/**
	 * Transient, so it is not serialized with the message; the job in process depends on
	 * updatePayLoad having filled it.
	 */
	private transient JSONObject payloadJson = null;

	public ConversationCreateMessage(final JSONObject jsonPayLoad) {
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
						final Conversation newConversation = Conversation
								.getConversationFromJson(jsonConversation,
										getScopeOrgId());
						
						if (newConversation != null) {
							
							final Conversation oldConversation = ConversationPool
									.getInstance().getConversationByKey(getScopeOrgId(),
											newConversation.getKey());
							// When no conversation with this key is pooled, nothing is added here;
							// only the event below is sent.
							if (oldConversation != null) {
								oldConversation
										.updateFromConversation(newConversation);
								// The id is set separately after updateFromConversation, and the
								// merged object is re-added to the pool under the same org.
								oldConversation.setId(newConversation.getId());
								
								ConversationPool.getInstance().addConversation(getScopeOrgId(),
										oldConversation);
							}						
							if(getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()){
								EventDelegate
								.sendEventMsg(new EventConversationUpdate(getScopeOrgId(),1));
							}else{
								Organization curOrganization = OrgPool.getInstance().getOrgById(getScopeOrgId());
								// Returning early for an org that is already flagged unread skips
								// the save and a repeated event for that org.
								if(curOrganization == null || curOrganization.getHasUnRead()){
									return ;
								}
								curOrganization.setHasUnRead(true);
								curOrganization.saveToDB();
								EventDelegate
								.sendEventMsg(new EventConversationUpdate(getScopeOrgId(),0));
								
							}
						}
						
					}
				} catch (final JSONException e) {
					Logger.logException(e);
				}
			}
		};
		MsgProcessThreadPool.submit(job);
	}

}
