package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The signed-in user's own online state (agents) changed; carries no data.
 */
public class EventOwnerOnlineStatus extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventOwnerOnlineStatus.class.getSimpleName();
    }
}
