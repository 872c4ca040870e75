/*
 * Event with no payload; getType always returns 1, and toString reports only the simple class
 * name, never any state.
 */
package io.bravitra.starfish.logic.eventbus.message;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

public class EventConversationUnreadCountUpdate extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }
    @Override
    public String toString() {
        return EventConversationUnreadCountUpdate.class.getSimpleName();
    }
}
