package io.bravitra.starfish.logic.eventbus.user;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;
import io.bravitra.starfish.logic.model.message.base.Message;

/**
 * The signed-in user was taken offline; message is the pushed message that said so (type 50).
 */
public class EventOwnerOffline extends EventBaseObj {
    public final Message message;

    public EventOwnerOffline(Message message) {
        this.message = message;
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
        return EventOwnerOffline.class.getSimpleName();
    }
}
