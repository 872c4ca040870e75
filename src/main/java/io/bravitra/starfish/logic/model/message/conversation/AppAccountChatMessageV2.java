/*
 * Follows the same parse path as AppAccountChatMessage, but reads an integer template number from
 * chat.template instead of a type. It shows the body's subject as the conversation preview.
 * updatePayLoad leaves templateType at -1 and msgBodyJson null when those keys are missing. It
 * logs any parse error instead of throwing.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAccountChatMessageV2 extends ConversationMessage implements Serializable {

	private String contentForConversation = "";
	private JSONObject msgBodyJson = null;
	private int templateType = -1 ;

	public AppAccountChatMessageV2(final JSONObject jsonPayLoad) {
		try {
			updatePayLoad(jsonPayLoad);
		} catch (final JSONException e) {
			Logger.logException(e);
		}
	}
	
	public int getAppAccountTemplateType(){
		return templateType ;
	}

	public JSONObject getMsgBodyJson() {
		return msgBodyJson;
	}
	
	public boolean isCanCopy(){
		return false ;
	}
	
	public String getCopyContent(){
		return "";
	}
	
	@Override
	public String getContentForConversation() {
		// A null body or a missing subject throws inside the try, is logged, and the preview falls
		// back to an empty string. The value set through setContentForConversation is not read
		// here.
		String resultContent = "";
		try {
			resultContent = msgBodyJson.getString("subject");
		} catch (Exception e) {
			Logger.logException(e);
		}
		return resultContent;
	}
	
	public String getNotificationString(){
		// The same fixed Chinese text is returned whatever the template number is.
		return "你有新的通知";
	}
	
	@Override
	public void setContentForConversation(final String contentForConversation) {
		this.contentForConversation = contentForConversation;
	}

	@Override
	public Object updatePayLoad(final JSONObject jsonPayLoad)
			throws JSONException {
		
		if(null != jsonPayLoad){
			try {
				final JSONObject jsonBody = (JSONObject) super
						.updatePayLoad(jsonPayLoad);
				
				if (null != jsonBody
							&& !jsonBody.isNull("chat")) {
					final JSONObject chatJson = jsonBody.getJSONObject("chat");
	
					if (null != chatJson && !chatJson.isNull("content")) {
						msgBodyJson = chatJson.getJSONObject("content");
					}
					
					if (null != chatJson && !chatJson.isNull("template")) {
						templateType = chatJson.getInt("template");
					}
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return jsonPayLoad;
	}
}
