/*
 * A data-free event whose type of 1 makes EventDelegate post it at once, never folded with others.
 */
package io.bravitra.starfish.logic.eventbus.maxwell;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The push connection is up.
 */
public class EventMaxwellOnConnect extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventMaxwellOnConnect.class.getSimpleName();
    }
}
