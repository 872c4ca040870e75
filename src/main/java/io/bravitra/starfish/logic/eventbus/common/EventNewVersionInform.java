/*
 * Event that carries a version string in a public final field; getType always returns 1, and
 * toString gives only the simple class name.
 */
package io.bravitra.starfish.logic.eventbus.common;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

public class EventNewVersionInform extends EventBaseObj {
    public final String version;

    public EventNewVersionInform(String value) {
        this.version = value;
    }

    @Override
    public int getType() {
        return 1;
    }

    public String toString() {
        return EventNewVersionInform.class.getSimpleName();
    }
}
