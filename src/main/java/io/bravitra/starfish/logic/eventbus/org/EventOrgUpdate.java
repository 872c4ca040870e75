package io.bravitra.starfish.logic.eventbus.org;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * An organization's data changed; handlers re-read the org list.
 */
public class EventOrgUpdate extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventOrgUpdate.class.getSimpleName();
    }
}
