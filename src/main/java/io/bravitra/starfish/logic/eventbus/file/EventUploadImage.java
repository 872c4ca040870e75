package io.bravitra.starfish.logic.eventbus.file;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;

/**
 * Upload progress of the image of message msgID: num is the progress (-1 together with isEnd at
 * the end).
 */
public class EventUploadImage extends EventBaseObj {
    public final long num;
    public final long msgID;
    public final boolean isEnd;

    public EventUploadImage(long num, long msgID, boolean isEnd) {
        this.num = num;
        this.msgID = msgID;
        this.isEnd = isEnd;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventUploadImage.class.getSimpleName();
    }
}
