/*
 * Models a plain chat message. Parsing pulls the chat object's id into resourceId and turns its
 * text content into a plain-text preview. updatePayLoad lets the superclass extract the body,
 * reads chat.id and chat.content through JSONUtil, and stores the cleaned text with
 * setContentForConversation. process runs the superclass handling first. Then, for messages that
 * mention the owner, it queues a background job that records this message's id as the
 * conversation's last at-message and saves the conversation.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.JSONUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.MsgProcessThreadPool;
import io.bravitra.starfish.logic.common.AtLogic;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.ConversationPool;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends ConversationMessage implements Serializable {
	private static final String JSON_KEY_CHAT_CONTENT = "content";
	private String contentForConversation = "";
	/**
	 * Set from chat.id during parsing and returned by the overridden getResourceId.
	 */
	private long resourceId;

	public ChatMessage(final JSONObject jsonPayLoad) {
		try {
			updatePayLoad(jsonPayLoad);
		} catch (final JSONException e) {
			Logger.logException(e);
		}
	}

	@Override
	public String getContentForConversation() {
		return contentForConversation;
	}

	/**
	 * @param contentForConversation
	 *            the contentForConversation to set
	 */
	@Override
	public void setContentForConversation(final String contentForConversation) {
		this.contentForConversation = contentForConversation;
	}

	@Override
	public Object updatePayLoad(final JSONObject jsonPayLoad)
			throws JSONException {

		if (jsonPayLoad != null) {
			try {
				final JSONObject jsonBody = (JSONObject) super
						.updatePayLoad(jsonPayLoad);
				final JSONObject chatJson = JSONUtil.getJSONObject(jsonBody,
						"chat");
				setResourceId(JSONUtil.getLong(chatJson, "id"));
				final String content = JSONUtil.getString(chatJson,
						JSON_KEY_CHAT_CONTENT);
				// The preview holds the HTML-stripped text, not the raw content, so any later
				// reader sees plain text.
				setContentForConversation(processTextContent(content));
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return jsonPayLoad;
	}

	/**
	 * Spaces become &nbsp; so Html.fromHtml keeps runs of spaces, and newlines become <br> so they
	 * come back as line breaks. The resulting U+00A0 characters are turned back into spaces. For
	 * example, "a  b\nc" stays "a  b\nc", while "<b>x</b>" becomes "x". Null content gives "".
	 */
	private String processTextContent(String content) {
		String result = "";
		if (content != null) {
			content = content.replaceAll(" ", "&nbsp;");
			content = content.replaceAll("\n", "<br>");
			final Spanned spanned = Html.fromHtml(content);
			result = spanned.toString();
			result = result.replaceAll("\u00A0", " ");
		}
		return result;
	}

	@Override
	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}
	
	@Override
	public void process(Context context) {
		super.process(context);
		// Only messages that AtLogic reports as mentioning the owner reach the background job; for
		// every other message, processing ends after the superclass step.
		if(AtLogic.getInstance().isAtMe(this)){
			Job job = new Job() {
				@Override
				protected void run() {
					String peerContactKey;
					// Conversations are keyed by the peer as id_type. For a message addressed to
					// the owner as a member contact, the peer is the sender, so sender 42 with
					// type 0 gives key 42_0. Otherwise the peer is the destination.
					if(getDestType() == Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal() && getDestId() == Owner.getInstance().getId()){
						peerContactKey = getSrcId() + "_" + getSrcType();
					}else {
						peerContactKey = getDestId() + "_" + getDestType();
					}
					Conversation conversation = ConversationPool.getInstance().getConversationByKey(getScopeOrgId(), peerContactKey);
					conversation.setLastAtMessageId(getId());
					// Writes the change to the database at once under the message's org scope, not
					// only to the pooled object.
					conversation.saveToDBNow(getScopeOrgId());
				}
			};
			MsgProcessThreadPool.submit(job);
		}
	}

}
