/*
 * Parses an app-account chat payload into a type number and a content object. It then derives the
 * conversation preview, the copy text and the notification text from those two values. The
 * constructor runs updatePayLoad, which first lets the superclass pull the body out of the
 * payload. It then reads chat.content into msgBodyJson and chat.type into msgType. Every getter
 * branches on msgType. Parse errors are logged rather than thrown, so a bad payload leaves the
 * field defaults in place.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAccountChatMessage extends ConversationMessage implements Serializable {

	private String contentForConversation = "";
	private JSONObject msgBodyJson = null;
	/**
	 * -1 marks a missing type; the getters only act on 0, 1 and 2.
	 */
	private int msgType = -1 ;

	public AppAccountChatMessage(final JSONObject jsonPayLoad) {
		try {
			updatePayLoad(jsonPayLoad);
		} catch (final JSONException e) {
			Logger.logException(e);
		}
	}
	
	public int getAppAccountMsgType(){
		return msgType ;
	}

	public JSONObject getMsgBodyJson() {
		return msgBodyJson;
	}
	
	public boolean isCanCopy(){
		return false ;
	}
	
	public String getCopyContent(){
		// Only type 2 has copy text, the body's meetingId. Other types, a null body or a missing
		// key all give an empty string.
		if(msgType == 2){
			try {
				if(null != msgBodyJson && !msgBodyJson.isNull("meetingId")){
					return msgBodyJson.getString("meetingId") ;
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return "";
	}
	@Override
	public String getContentForConversation() {
		try {
			// Types 0, 1 and 2 all use the body's title. For any other type, or with no title, the
			// value set through setContentForConversation is returned, which starts as an empty
			// string.
			if(msgType == 0){
				if(null != msgBodyJson && !msgBodyJson.isNull("title")){
					return msgBodyJson.getString("title");
				}
			}else if(msgType == 1){
				if(null != msgBodyJson && !msgBodyJson.isNull("title")){
					return msgBodyJson.getString("title");
				}
			}else if(msgType == 2){
				if(null != msgBodyJson && !msgBodyJson.isNull("title")){
					return msgBodyJson.getString("title");
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
			
		}
		return contentForConversation ;
	}
	
	public String getNotificationString(){
		String resultNotify = "";
		// Unknown types, including -1, give an empty notification string.
		if (msgType == 0) {
			resultNotify = "你有新的考试";
		}else if(msgType == 1){
			resultNotify = "你有新的学习计划";
		}else if(msgType == 2){
			resultNotify = "你有新的会议邀请";
		}
		return resultNotify;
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
					
					// content and type are read independently, so a payload with content but no
					// type keeps msgType at -1.
					if (null != chatJson && !chatJson.isNull("type")) {
						msgType = chatJson.getInt("type");
					}
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return jsonPayLoad;
	}
}
