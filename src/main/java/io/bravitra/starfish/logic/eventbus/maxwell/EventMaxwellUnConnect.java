package io.bravitra.starfish.logic.eventbus.maxwell;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The push connection was lost and a new sign-in is under way.
 */
public class EventMaxwellUnConnect extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventMaxwellUnConnect.class.getSimpleName();
    }
}
