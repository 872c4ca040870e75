package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * An invitation arrived or was acted on; carries no data.
 */
public class EventInvitationAction extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventInvitationAction.class.getSimpleName();
    }
}
