package io.bravitra.starfish.logic.eventbus.message;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The unread count of invitation (system) messages changed; handlers re-read it.
 */
public class EventInviteMsgUnreadCountUpdate extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventInviteMsgUnreadCountUpdate.class.getSimpleName();
    }
}
