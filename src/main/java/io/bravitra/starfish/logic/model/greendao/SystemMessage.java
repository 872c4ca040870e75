package io.bravitra.starfish.logic.model.greendao;

/**
 * A system message (an invitation) as fetched from the server. content holds the whole message
 * JSON, so MessageFactory can build the message again from the stored row.
 */
public class SystemMessage {

    private long id;
    private String content = "";
    private int messageType = -1;

    public SystemMessage() {
    }

    public SystemMessage(long id) {
        this.id = id;
    }

    public SystemMessage(long id, String content, int messageType) {
        this.id = id;
        this.content = content;
        this.messageType = messageType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = (content == null ? "" : content);
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

}
