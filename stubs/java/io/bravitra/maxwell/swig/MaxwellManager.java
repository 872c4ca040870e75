// Stand-in for the SWIG proxy io.bravitra.maxwell.swig.MaxwellManager of the native "maxwell" push
// client (libstarfishSDK), which is not part of this build. Plain Java, touches no native code:
// start() connects to the endpoint ("host:port") the chat server's "users/{id}/services" hands
// out and speaks the stand-in server's line protocol (standin.ChatPush: HELLO, PING/PONG, LATEST,
// SYNC, MSG). Pushed messages are kept in the file given to setDataBasePath (with the id of the
// last one received) and paged by getMsgs/removeMsgs in the JSON shape JMaxwellService reads:
// [{"id":..,"created_at":..,"payload":"<message json>"}]. Callbacks: on_connected when the server
// takes the session, on_send_heartbeat for each answered heartbeat, on_notify 2/1/3 around a sync
// and 1 for each later push, on_failure when the connection is refused or drops.
package io.bravitra.maxwell.swig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaxwellManager {

    /** Seconds between heartbeats (the service counts a connection dead after 50 s of silence). */
    static final long HEARTBEAT_MILLIS = 20000;
    static final int CONNECT_TIMEOUT_MILLIS = 5000;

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
    /** Id of the last push received (kept in the data file); -1 before any. */
    private long cursor = -1;
    private Socket socket;
    private OutputStream out;
    /** Bumped by every start and stop, so a finished connection's thread stays quiet. */
    private int generation = 0;
    /** A sync was asked for and its start (notify 2) is not yet reported. */
    private boolean syncStartPending = false;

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
        load();
        final int gen = ++generation;
        log("start endpoint:" + endpoint + ", user:" + userId + ", sync:" + isSync);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                connect(gen);
            }
        }, "maxwell-client");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void stop() {
        started = false;
        syncing = false;
        generation++;
        closeSocket();
        log("stop");
    }

    /** Begins syncing: the pushes since the last one kept are fetched, then new ones follow. */
    public synchronized void start_sync(long type) {
        log("start sync:" + type);
        if (!syncing) {
            syncing = true;
            if (out != null) {
                sync();
            }
        }
    }

    /** Skips what the server holds so far: only pushes after now are fetched. */
    public synchronized void adjust_to_latest() {
        log("adjust to latest");
        send("LATEST");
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
        save();
    }

    // ------------------------------------------------------------------ the connection

    private void connect(int gen) {
        Socket s;
        String host;
        int port;
        synchronized (this) {
            int colon = endpoint.lastIndexOf(':');
            host = colon < 0 ? endpoint : endpoint.substring(0, colon);
            try {
                port = Integer.parseInt(endpoint.substring(colon + 1));
            } catch (RuntimeException e) {
                port = -1;
            }
        }
        try {
            if (port < 0) {
                throw new IOException("bad endpoint " + endpoint);
            }
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            fail(gen, 1, "connect failed: " + e.getMessage());
            return;
        }
        synchronized (this) {
            if (gen != generation) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                return;
            }
            socket = s;
            try {
                out = s.getOutputStream();
            } catch (IOException e) {
                out = null;
            }
            send("HELLO " + userId + " " + sessionKey);
        }
        Thread beat = new Thread(new Runnable() {
            @Override
            public void run() {
                heartbeat(gen);
            }
        }, "maxwell-heartbeat");
        beat.setDaemon(true);
        beat.start();
        read(gen, s);
    }

    /** Callbacks of one server line, in order: codes of CB_*. */
    private static final int CB_CONNECTED = 10, CB_HEARTBEAT = 11;

    private void read(int gen, Socket s) {
        String failure = "connection closed by the server";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                MaxwellListener l;
                List<Integer> callbacks = new ArrayList<>();
                synchronized (this) {
                    if (gen != generation) {
                        return;
                    }
                    l = listener;
                    // A sync asked for since the last line starts now (notify 2).
                    if (syncStartPending) {
                        syncStartPending = false;
                        callbacks.add(2);
                    }
                    if (line.startsWith("OK")) {
                        // Push ids only rise; a server whose latest is below ours has started over.
                        long latest = Long.parseLong(line.substring(2).trim());
                        if (latest < cursor) {
                            cursor = latest;
                            save();
                        }
                        callbacks.add(CB_CONNECTED);
                        if (syncing) {
                            sync();
                        }
                    } else if (line.startsWith("DENIED")) {
                        failure = line.substring(6).trim();
                        break;
                    } else if (line.equals("PONG")) {
                        callbacks.add(CB_HEARTBEAT);
                    } else if (line.startsWith("LATEST ")) {
                        cursor = Math.max(cursor, Long.parseLong(line.substring(7).trim()));
                        save();
                    } else if (line.startsWith("SYNCED")) {
                        callbacks.add(3);
                    } else if (line.startsWith("MSG ")) {
                        String[] w = line.split(" ", 4);
                        long id = Long.parseLong(w[1]);
                        if (id > cursor) {
                            queue.add(new QueuedMsg(id, Long.parseLong(w[2]), w[3]));
                            cursor = id;
                            save();
                            callbacks.add(1);
                        }
                    }
                }
                for (int cb : callbacks) {
                    if (l == null) {
                        break;
                    } else if (cb == CB_CONNECTED) {
                        l.on_connected();
                    } else if (cb == CB_HEARTBEAT) {
                        l.on_send_heartbeat();
                    } else {
                        l.on_notify(cb);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            failure = "connection lost: " + e.getMessage();
        }
        fail(gen, 2, failure);
    }

    private void heartbeat(int gen) {
        while (true) {
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                send("PING");
            }
            try {
                Thread.sleep(HEARTBEAT_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Reports a failure of the current connection once; a stopped client reports nothing. */
    private void fail(int gen, int code, String message) {
        MaxwellListener l;
        synchronized (this) {
            if (gen != generation || !started) {
                return;
            }
            generation++;
            closeSocket();
            l = listener;
        }
        log("failure: " + message);
        if (l != null) {
            l.on_failure(code, message);
        }
    }

    /** Asks for the pushes after the cursor; the server answers them and then SYNCED. */
    private void sync() {
        syncStartPending = true;
        send("SYNC " + Math.max(cursor, 0));
    }

    private void send(String line) {
        if (out == null) {
            return;
        }
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            log("send failed: " + e.getMessage());
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    // ------------------------------------------------------------------ the data file

    private void load() {
        queue.clear();
        cursor = -1;
        File f = dataBasePath.isEmpty() ? null : new File(dataBasePath);
        if (f == null || !f.isFile()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            JSONObject json = new JSONObject(new String(data, 0, n, StandardCharsets.UTF_8));
            cursor = json.optLong("cursor", -1);
            JSONArray msgs = json.optJSONArray("queue");
            for (int i = 0; msgs != null && i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                queue.add(new QueuedMsg(m.getLong("id"), m.getLong("created_at"), m.getString("payload")));
            }
        } catch (IOException | JSONException e) {
            log("data file unreadable, starting empty: " + e);
            queue.clear();
            cursor = -1;
        }
    }

    private void save() {
        if (dataBasePath.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("cursor", cursor);
            JSONArray msgs = new JSONArray();
            for (QueuedMsg m : queue) {
                msgs.put(new JSONObject().put("id", m.id).put("created_at", m.createdAt).put("payload", m.payload));
            }
            json.put("queue", msgs);
            File f = new File(dataBasePath);
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // Written beside and renamed over, so a reader never sees half a file.
            File temp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(temp)) {
                o.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(f)) {
                throw new IOException("cannot replace " + f);
            }
        } catch (IOException | JSONException e) {
            log("data file not written: " + e);
        }
    }

    private void log(String msg) {
        if (logListener != null) {
            logListener.debug(msg);
        }
    }
}
