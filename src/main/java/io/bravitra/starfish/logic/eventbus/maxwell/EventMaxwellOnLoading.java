package io.bravitra.starfish.logic.eventbus.maxwell;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * The push client started or ended a sync; subscribers read JMaxwellService.getMaxwellState().
 */
public class EventMaxwellOnLoading extends EventBaseObj {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventMaxwellOnLoading.class.getSimpleName();
    }
}
