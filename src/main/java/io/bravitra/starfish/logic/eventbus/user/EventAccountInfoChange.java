/*
 * Event with no payload; getType is fixed at 1, getNeedPrintLog returns true, and toString gives
 * the simple class name.
 */
package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

public class EventAccountInfoChange extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean getNeedPrintLog() {
        return true;
    }

    @Override
    public String toString() {
        return EventAccountInfoChange.class.getSimpleName();
    }
}
