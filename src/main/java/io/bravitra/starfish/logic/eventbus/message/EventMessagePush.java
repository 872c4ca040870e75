package io.bravitra.starfish.logic.eventbus.message;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

import java.util.HashSet;

/**
 * Messages were added to conversations of an org. Type 0 (received messages) lets EventDelegate
 * fold a burst of pushes into one event that names every conversation and message; type 1
 * (a message added locally) is delivered on its own.
 */
public class EventMessagePush extends EventBaseObj {
    private int type = 0;
    private HashSet<String> cvsKey = new HashSet<>();
    private HashSet<Long> messageId = new HashSet<>();
    public final long orgID;

    public EventMessagePush(long orgID, String cvsKey, long messageId, int type) {
        this.orgID = orgID;
        this.type = type;
        if (CommonUtil.isValid(cvsKey)) {
            this.cvsKey.add(cvsKey);
        }
        this.messageId.add(messageId);
    }

    public HashSet<String> getCvsKey() {
        return cvsKey;
    }

    public HashSet<Long> getMessageId() {
        return messageId;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Takes over the conversation keys and message ids of another EventMessagePush.
     */
    @Override
    public void addSub(Object subSequence) {
        if (subSequence instanceof EventMessagePush) {
            EventMessagePush subEvent = (EventMessagePush) subSequence;
            cvsKey.addAll(subEvent.getCvsKey());
            messageId.addAll(subEvent.getMessageId());
        }
    }

    @Override
    public String toString() {
        return EventMessagePush.class.getSimpleName();
    }
}
