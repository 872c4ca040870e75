/*
 * Carries contact keys; its type of 1 means it is posted at once, and addSub is not overridden, so
 * as built it holds at most one key.
 */
package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

import java.util.HashSet;

/**
 * The details of contacts changed; contactKeys holds their keys ("id_type").
 */
public class EventContactInfoChange extends EventBaseObj {
    public final HashSet<String> contactKeys = new HashSet<>();

    public EventContactInfoChange(String contactKey) {
        // A null key leaves the set empty, so subscribers iterating it find nothing.
        if (contactKey != null) {
            contactKeys.add(contactKey);
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventContactInfoChange.class.getSimpleName();
    }
}
