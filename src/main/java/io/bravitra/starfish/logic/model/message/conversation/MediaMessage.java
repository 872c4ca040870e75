/*
 * Holds the attachment metadata of a media chat message, read from the payload's "chat" object:
 * mime type, name, url, size, length, file and resource ids, and thumbnail width and height.
 * updatePayLoad fills these fields, and the text shown in the conversation list comes from
 * "content", or from "filepath" for audio. isAudioMessage and isImageMessage classify the message
 * from its name, length and mime type, so they give meaningful answers only after parsing or after
 * the setters have run.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.JSONUtil;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMessage extends ConversationMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = MediaMessage.class.getSimpleName();
    //{"mimetype":"audio/application\/octet-stream", "name":"audio.starfish.m4a", "size":"6049,"length":"20 }
    private String mimeType = "";
    private String name = "";
    private String url = "";
    /**
     * fileId and resourceId are both read from the same "id" key in updatePayLoad.
     */
    private long fileId;
    private long resourceId;
    /**
     * Only ever changed through setIsDownload; parsing leaves it false.
     */
    private boolean isDownload = false;
    private int size;
    private int length = 0;
    /**
     * Filled from chat.thumbs.mobile when that nested object exists; otherwise it stays 0.
     */
    private float width = 0;
    private float height = 0;
    // 会话中显示的内容
    private String contentForConversation = "";

    public MediaMessage(JSONObject jsonObject) {
        updatePayLoad(jsonObject);
    }

    // 会话中显示的内容
    @Override
    public String getContentForConversation() {
        return contentForConversation;
    }

    @Override
    public void setContentForConversation(String content) {
        contentForConversation = content;
    }

    private static final String JSON_KEY_CHAT_CONTENT = "content";

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public enum MEDIA_TYPE {
        IMAGE, AUDIO, FILE
    }

    /**
     * setMimeType covers only AUDIO and IMAGE; FILE, or any other value, logs an error and leaves
     * mimeType as it was.
     */
    public void setMimeType(MEDIA_TYPE type) {
        if (type == MEDIA_TYPE.AUDIO) {
            mimeType = "audio/application";
        } else if (type == MEDIA_TYPE.IMAGE) {
            mimeType = "image/application";
        } else {
            Logger.e(TAG, "MEDIA_TYPE type unKnown");
        }
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        if (null != jsonPayLoad) {
            try {
                // The base class parses its shared fields first, and its returned object is the
                // one read here.
                JSONObject jsonObj = (JSONObject) super.updatePayLoad(jsonPayLoad);
                if (!jsonObj.isNull("chat")) {
                    JSONObject chatObj = (JSONObject) JSONUtil.get(jsonObj, "chat");
                    if (CommonUtil.isValid(chatObj)) {
                        mimeType = JSONUtil.getString(chatObj, "mimetype");
                        name = JSONUtil.getString(chatObj, "name");
                        url = JSONUtil.getString(chatObj, "url");
                        size = JSONUtil.getInt(chatObj, "size");
                        fileId = JSONUtil.getLong(chatObj, "id");
                        length = JSONUtil.getInt(chatObj, "length");
                        JSONObject thumbsObj = JSONUtil.getJSONObject(chatObj, "thumbs");
                        if (null != thumbsObj) {
                            JSONObject mobileObj = JSONUtil.getJSONObject(thumbsObj, "mobile");
                            if (null != mobileObj) {
                                width = (int) JSONUtil.get(mobileObj, "width");
                                height = (int) JSONUtil.get(mobileObj, "height");
                            }
                        }
                        // id 就是resource resourceId就是服务器的某个标识图片的一个数字标识
                        setResourceId(JSONUtil.getLong(chatObj, "id"));

                        // "content" is applied first and "filepath" second, so for audio the file
                        // path overrides the content text.
                        if (chatObj.has(JSON_KEY_CHAT_CONTENT)) {
                            setContentForConversation(chatObj.getString(JSON_KEY_CHAT_CONTENT));
                        }
                        // This check must follow the name and length assignments above, since
                        // isAudioMessage reads those fields.
                        if (isAudioMessage() && chatObj.has("filepath")) {
                            setContentForConversation(chatObj.getString("filepath"));
                        }
                    }
                }

            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return jsonPayLoad;
    }

    /**
     * For example, the name "audio.starfish.m4a" with length 20 counts as audio, while the same
     * name with length -1 does not.
     */
    public boolean isAudioMessage() {
        return CommonUtil.isValid(name) && (name.contains(".starfish.m4a")
                && length >= 0);
    }

    /**
     * Either test is enough: setMimeType(IMAGE) gives "image/application", which matches, and so
     * does any name containing "starfish-send-file" whatever the mime type.
     */
    public boolean isImageMessage() {
        return getMimeType().startsWith("image/") || name.contains("starfish-send-file");
    }


    @Override
    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }
}
