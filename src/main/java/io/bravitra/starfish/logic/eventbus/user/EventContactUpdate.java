/*
 * Names the one org whose contact list changed; posted at once on the sender's thread, since its
 * type is 1.
 */
package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The contact list of one org changed.
 */
public class EventContactUpdate extends EventBaseObj {
    public final long orgID;

    public EventContactUpdate(long value) {
        this.orgID = value;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventContactUpdate.class.getSimpleName();
    }
}
