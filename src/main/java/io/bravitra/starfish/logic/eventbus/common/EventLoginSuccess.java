package io.bravitra.starfish.logic.eventbus.common;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * Sign-in with the stored token succeeded; carries no data.
 */
public class EventLoginSuccess extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventLoginSuccess.class.getSimpleName();
    }
}
