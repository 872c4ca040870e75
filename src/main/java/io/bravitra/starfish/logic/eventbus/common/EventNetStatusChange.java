package io.bravitra.starfish.logic.eventbus.common;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The network connection changed; subscribers read the state from StarfishSDKApplication.
 */
public class EventNetStatusChange extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventNetStatusChange.class.getSimpleName();
    }
}
