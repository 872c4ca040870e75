/*
 * Event tagged with an organization ID and a type code chosen by the caller; getType returns
 * whatever type was passed to the constructor, not a fixed value.
 */
package io.bravitra.starfish.logic.eventbus.message;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

public class EventConversationUpdate extends EventBaseObj {
    private int type = 0;
    public final long orgID;

    public EventConversationUpdate(long orgID, int type) {
        this.orgID = orgID;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return EventConversationUpdate.class.getSimpleName();
    }
}
