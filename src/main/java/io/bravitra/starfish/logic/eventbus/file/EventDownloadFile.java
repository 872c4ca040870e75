package io.bravitra.starfish.logic.eventbus.file;

import io.bravitra.starfish.logic.eventbus.eventbase.EventBaseObj;
import io.bravitra.starfish.logic.model.json.FileBody;

/**
 * Progress or end of a file download; the file body carries its download state and progress.
 */
public class EventDownloadFile extends EventBaseObj {
    public final FileBody fileBody;

    public EventDownloadFile(FileBody fileBody) {
        this.fileBody = fileBody;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        return EventDownloadFile.class.getSimpleName();
    }
}
