package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.logic.database.DatabaseManager;

/**
 * A read receipt: member memberId read message messageId at readAt. The key is
 * "<messageId>_<memberId>", so a repeated receipt replaces the earlier row.
 */
public class ReadFeedback {

    private String key;
    private long messageId = -1;
    private long memberId = -1;
    private int readAt = -1;

    public ReadFeedback() {
    }

    public ReadFeedback(String key) {
        this.key = key;
    }

    public ReadFeedback(String key, long messageId, long memberId, int readAt) {
        this.key = key;
        this.messageId = messageId;
        this.memberId = memberId;
        this.readAt = readAt;
    }

    /** The stored key, or the one made from message and member id while none is set. */
    public String getKey() {
        return key != null ? key : messageId + "_" + memberId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public int getReadAt() {
        return readAt;
    }

    public void setReadAt(int readAt) {
        this.readAt = readAt;
    }

    /** Writes the receipt into the given org's database at once. */
    public void saveToDB(long orgId) {
        DaoSession daoSession = DatabaseManager.getUserOrgSession(orgId);
        if (daoSession != null) {
            daoSession.getReadFeedbackDao().insertOrReplace(this);
        }
    }

}
