/*
 * Event naming revoked messages for one organization, held as a set of conversation keys and a set
 * of message IDs. The constructor seeds each set with one entry. addSub merges another revoke
 * event into this one by taking the union of the sets, so duplicate keys or IDs collapse.
 */
package io.bravitra.starfish.logic.eventbus.message;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

import java.util.HashSet;

public class EventMessageRevoke extends EventBaseObj {
    private int type = 0;
    private HashSet<String> cvsKey = new HashSet<>();
    private HashSet<Long> messageId = new HashSet<>();
    public final long orgID;

    public EventMessageRevoke(long orgID, String cvsKey, long messageId, int type) {
        this.orgID = orgID;
        this.type = type;
        // The key is added only when CommonUtil.isValid accepts it, so the key set can start empty
        // while the message ID set always starts with one value.
        if (CommonUtil.isValid(cvsKey))
            this.cvsKey.add(cvsKey);
        this.messageId.add(messageId);
    }

    /**
     * Recreates the set if the field was nulled, so callers never get null; the live field is
     * returned, so a caller that changes it changes this event.
     */
    public HashSet<Long> getMessageId() {
        if (messageId == null) {
            messageId = new HashSet<>();
        }
        return messageId;
    }

    public HashSet<String> getCvsKey() {
        if (cvsKey == null) {
            cvsKey = new HashSet<>();
        }
        return cvsKey;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void addSub(Object subSequence) {
        // Objects of any other type are ignored. Message IDs from the sub-event are merged only
        // inside the check that CommonUtil.isValid accepts its key set, so a sub-event rejected
        // there adds no IDs either.
        if(subSequence instanceof EventMessageRevoke) {
            EventMessageRevoke subEvent = (EventMessageRevoke) subSequence;
            if (CommonUtil.isValid(subEvent.getCvsKey())) {
                if (cvsKey == null) {
                    cvsKey = new HashSet<>();
                }
                if (CommonUtil.isValid(subEvent.getCvsKey())) {
                    cvsKey.addAll(subEvent.getCvsKey());
                }
                if (messageId == null) {
                    messageId = new HashSet<>();
                }
                if (CommonUtil.isValid(subEvent.getMessageId())) {
                    messageId.addAll(subEvent.getMessageId());
                }
            }
        }
    }


    @Override
    public String toString() {
        return EventMessageRevoke.class.getSimpleName();
    }

}
