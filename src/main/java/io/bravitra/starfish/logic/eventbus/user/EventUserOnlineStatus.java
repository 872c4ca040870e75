package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.common.util.StringUtils;
import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

import java.util.ArrayList;

/**
 * The online state of users changed; ids holds their user ids.
 */
public class EventUserOnlineStatus extends EventBaseObj {
    public final ArrayList<Long> ids;

    public EventUserOnlineStatus(long userId) {
        ids = new ArrayList<>();
        ids.add(userId);
    }

    /**
     * @param idList comma-separated user ids, e.g. "3,5,8"
     */
    public EventUserOnlineStatus(String idList) {
        ids = StringUtils.getLongArrayFromSplit(idList, ",");
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventUserOnlineStatus.class.getSimpleName();
    }
}
