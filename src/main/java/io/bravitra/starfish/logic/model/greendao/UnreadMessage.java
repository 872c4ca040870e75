package io.bravitra.starfish.logic.model.greendao;

/**
 * A message id whose read mark could not be sent, kept for the owner userID until
 * MessageManager.markUnreadMessage sends it again. userID is stored as text.
 */
public class UnreadMessage {

    private long id;
    private String userID = "";

    public UnreadMessage() {
    }

    public UnreadMessage(long id) {
        this.id = id;
    }

    public UnreadMessage(long id, String userID) {
        this.id = id;
        this.userID = userID;
    }

    public UnreadMessage(long id, long userID) {
        this.id = id;
        this.userID = String.valueOf(userID);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = (userID == null ? "" : userID);
    }

}
