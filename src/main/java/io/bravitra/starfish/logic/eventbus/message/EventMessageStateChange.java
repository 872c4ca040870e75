package io.bravitra.starfish.logic.eventbus.message;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * A sent message got its answer: the local id, its new state (a ConversationMessageState
 * ordinal) and the id the server gave it.
 */
public class EventMessageStateChange extends EventBaseObj {
    public final long localMessageId;
    public final int messageState;
    public final long newMessageId;

    public EventMessageStateChange(long localMessageId, int messageState, long newMessageId) {
        this.localMessageId = localMessageId;
        this.messageState = messageState;
        this.newMessageId = newMessageId;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventMessageStateChange.class.getSimpleName();
    }
}
