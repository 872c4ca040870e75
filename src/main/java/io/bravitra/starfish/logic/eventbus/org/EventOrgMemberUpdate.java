/*
 * Names the one org whose members changed; posted at once, since its type is 1.
 */
package io.bravitra.starfish.logic.eventbus.org;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * Members joined or left one org.
 */
public class EventOrgMemberUpdate extends EventBaseObj {
    public final long orgID;

    public EventOrgMemberUpdate(long value) {
        this.orgID = value;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean getNeedPrintLog() {
        // Each send is logged, but toString gives only the class name, not the org id.
        return true;
    }

    @Override
    public String toString() {
        return EventOrgMemberUpdate.class.getSimpleName();
    }
}
