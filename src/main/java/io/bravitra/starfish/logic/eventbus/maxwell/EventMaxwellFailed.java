package io.bravitra.starfish.logic.eventbus.maxwell;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The push connection failed and will not be retried for now.
 */
public class EventMaxwellFailed extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventMaxwellFailed.class.getSimpleName();
    }
}
