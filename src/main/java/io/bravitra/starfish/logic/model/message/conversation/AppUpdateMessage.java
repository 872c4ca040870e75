/*
 * Holds an app update notice parsed from a message body. The content object supplies the icon,
 * subject and url, and the app object supplies the app's id and name. The constructor passes the
 * payload to updatePayLoad, which lets the superclass extract the body and then copies each key
 * that is present into its field through the setters. Absent keys leave their fields unset: null,
 * or 0 for appId. The subject also decides appUpdateType. A JSONException is not rethrown; the
 * constructor prints and logs a fixed message instead.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateMessage extends ConversationMessage {

    
    private static final String JSON_KEY_TASK_APP = "app";
    private static final String JSON_KEY_TASK_CONTENT = "content";
    private static final String JSON_KEY_TASK_ICON = "icon";
    private static final String JSON_KEY_TASK_SUBJECT = "subject";
    private static final String JSON_KEY_TASK_URL = "url";
    private static final String JSON_KEY_TASK_ID = "id";
    private static final String JSON_KEY_TASK_NAME = "name";
    private String icon;
    private String subject;
    private String url;
    private long appId;
    private String appName;
	/**
	 * Stays null until a subject key is seen; only updatePayLoad sets it from parsing.
	 */
	private AppUpdateType appUpdateType;
    
	public enum AppUpdateType{
		Task,File,Email
	}
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

	public AppUpdateType getAppUpdateType() {
		return appUpdateType;
	}

	public void setAppUpdateType(AppUpdateType appUpdateType) {
		this.appUpdateType = appUpdateType;
	}

	public AppUpdateMessage(final JSONObject payload) {
        try {
            updatePayLoad(payload);
        } catch (final JSONException e) {
        	Exception submitEx = new Exception("AppUpdateMessage json parse exception");
			submitEx.printStackTrace();
            Logger.e("AppUpdateMessage", "AppUpdateMessage json parse exception");
        }
    }

    @Override
    public Object updatePayLoad(final JSONObject jsonPayLoad) throws JSONException {
        final JSONObject bodyJson = (JSONObject) super.updatePayLoad(jsonPayLoad);
        // A body that CommonUtil.isValid rejects returns early, with every field still unset.
        if(!CommonUtil.isValid(bodyJson)){
            return jsonPayLoad;
        }
        if(bodyJson.has(JSON_KEY_TASK_CONTENT)){
            // getJSONObject throws if the value is not an object. That ends parsing, so the app
            // section is skipped too.
            JSONObject jsonObjectContent = bodyJson.getJSONObject(JSON_KEY_TASK_CONTENT);
            if(CommonUtil.isValid(jsonObjectContent)){
                if(jsonObjectContent.has(JSON_KEY_TASK_ICON)){
                    setIcon(jsonObjectContent.getString(JSON_KEY_TASK_ICON));
                }
                if(jsonObjectContent.has(JSON_KEY_TASK_SUBJECT)){
                    setSubject(jsonObjectContent.getString(JSON_KEY_TASK_SUBJECT));
					// The same subject string is both stored and classified, so subject and
					// appUpdateType are always set together.
					setAppUpdateType(setTaskMessageTypeUtil(jsonObjectContent.getString(JSON_KEY_TASK_SUBJECT)));
					
                }
                if(jsonObjectContent.has(JSON_KEY_TASK_URL)){
                    setUrl(jsonObjectContent.getString(JSON_KEY_TASK_URL));
                }
            }
        }
        if(bodyJson.has(JSON_KEY_TASK_APP)){
            // App details are read after content, so a failure in the content section leaves appId
            // and appName unset.
            JSONObject jsonObjectApp = bodyJson.getJSONObject(JSON_KEY_TASK_APP);
            if(CommonUtil.isValid(jsonObjectApp)){
                if(jsonObjectApp.has(JSON_KEY_TASK_ID)){
                    setAppId(jsonObjectApp.getLong(JSON_KEY_TASK_ID));
                }
                if(jsonObjectApp.has(JSON_KEY_TASK_NAME)){
                    setAppName(jsonObjectApp.getString(JSON_KEY_TASK_NAME));
                }
            }
        }
        return jsonPayLoad;
    }
    
    /**
     * Checks for 文件 before 邮件, so a subject containing both maps to File. A subject that is
     * invalid or contains neither maps to Task, which is also the result for a subject of any
     * other wording.
     */
    private AppUpdateType setTaskMessageTypeUtil(String subject){
    	if(CommonUtil.isValid(subject)){
    		 if(subject.contains("文件")){
    			return AppUpdateType.File;
    		}
    		if(subject.contains("邮件")){
    			return AppUpdateType.Email;
    		}
    	}
    	return AppUpdateType.Task;
    }


}
