// Stand-in for the SWIG proxy io.bravitra.maxwell.swig.MaxwellManager of the native "maxwell" push
// client (libstarfishSDK), which is not part of this build. It keeps the settings JMaxwellService
// gives it and a queue of received messages that getMsgs/removeMsgs page through, in the JSON
// shape the service reads: [{"id":..,"created_at":..,"payload":"<message json>"}]. Nothing fills
// the queue yet and no connection is made (the connection to the stand-in server comes later), so
// after start() the listener hears nothing. Touches no native code.
package io.bravitra.maxwell.swig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaxwellManager {

    private static final class QueuedMsg {
        final long id;
        final long createdAt;
        final String payload;

        QueuedMsg(long id, long createdAt, String payload) {
            this.id = id;
            this.createdAt = createdAt;
            this.payload = payload;
        }
    }

    private final List<QueuedMsg> queue = new ArrayList<>();
    private MaxwellListener listener;
    private MaxwellLogListener logListener;
    private String endpoint = "";
    private long userId = -1;
    private String sessionKey = "";
    private String dataBasePath = "";
    private boolean started = false;
    private boolean syncing = false;

    public MaxwellManager() {
    }

    public synchronized void setListener(MaxwellListener listener) {
        this.listener = listener;
    }

    public synchronized void setLoggerListener(MaxwellLogListener logListener) {
        this.logListener = logListener;
    }

    public synchronized void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public synchronized void setSessionId(long userId, String sessionKey) {
        this.userId = userId;
        this.sessionKey = sessionKey;
    }

    public synchronized void setDataBasePath(String path) {
        this.dataBasePath = path;
    }

    /**
     * Starts the client; with isSync the messages since the last run are synced at once,
     * otherwise only after start_sync.
     */
    public synchronized void start(String config, boolean isSync) {
        started = true;
        syncing = isSync;
        log("start endpoint:" + endpoint + ", user:" + userId + ", sync:" + isSync);
    }

    public synchronized void stop() {
        started = false;
        syncing = false;
        log("stop");
    }

    public synchronized void start_sync(long type) {
        syncing = true;
        log("start sync:" + type);
    }

    public synchronized void adjust_to_latest() {
        log("adjust to latest");
    }

    /** The first count queued messages. */
    public synchronized String getMsgs(long count) {
        return getMsgs(-1, count);
    }

    /** Up to count queued messages after the one with id lastId (all from the first when lastId < 0). */
    public synchronized String getMsgs(long lastId, long count) {
        JSONArray array = new JSONArray();
        try {
            for (QueuedMsg msg : queue) {
                if (array.length() >= count) {
                    break;
                }
                if (lastId >= 0 && msg.id <= lastId) {
                    continue;
                }
                JSONObject json = new JSONObject();
                json.put("id", msg.id);
                json.put("created_at", msg.createdAt);
                json.put("payload", msg.payload);
                array.put(json);
            }
        } catch (JSONException e) {
            log("getMsgs: " + e);
        }
        return array.toString();
    }

    /** Drops the first count queued messages. */
    public synchronized void removeMsgs(long count) {
        for (long i = 0; i < count && !queue.isEmpty(); i++) {
            queue.remove(0);
        }
    }

    private void log(String msg) {
        if (logListener != null) {
            logListener.debug(msg);
        }
    }
}
