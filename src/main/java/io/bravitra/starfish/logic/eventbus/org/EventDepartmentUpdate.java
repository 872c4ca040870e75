/*
 * Event carrying the ID of an organization whose departments changed; getType is fixed at 1 and
 * getNeedPrintLog is overridden to return true.
 */
package io.bravitra.starfish.logic.eventbus.org;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

public class EventDepartmentUpdate extends EventBaseObj {
    public final long orgID;

    public EventDepartmentUpdate(long value) {
        this.orgID = value;
    }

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
        return EventDepartmentUpdate.class.getSimpleName();
    }
}
