package io.bravitra.starfish.logic.eventbus.common;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The initial load of org data has finished; carries no data.
 */
public class EventInitialFinish extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventInitialFinish.class.getSimpleName();
    }
}
