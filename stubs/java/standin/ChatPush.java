package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat server's push service (the endpoint "users/{id}/services" hands out as "host:port"):
 * a TCP server on 127.0.0.1 speaking UTF-8 lines. Each user's pushes are kept in the state
 * ("chat.pushes", ids rising), so a client that was away catches up from its last id.
 * <pre>
 * C: HELLO userId sessionKey   S: OK latestId | DENIED reason (and closes)
 * C: PING                      S: PONG
 * C: LATEST                    S: LATEST latestId
 * C: SYNC afterId              S: MSG id created_at payload ... SYNCED latestId, then each new push as MSG
 * </pre>
 * A session that ends (sign-out) has its connections closed.
 */
public class ChatPush {

    /** Pushes kept per user. */
    static final int KEEP = 1000;

    private final ChatApi api;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private ServerSocket socket;

    ChatPush(ChatApi api) {
        this.api = api;
    }

    /** "127.0.0.1:port", listening from the first call on. */
    synchronized String endpoint() throws IOException {
        if (socket == null) {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(this::accept, "chat-push-accept");
            t.setDaemon(true);
            t.start();
        }
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * Keeps a push for the user and sends it to the user's subscribed connections (only to the one
     * of session {@code onlySession} when that is not null). Called with the state locked.
     */
    void send(long userId, JsonObject payload, String onlySession) {
        JsonObject pushes = api.chat().getAsJsonObject("pushes");
        String key = String.valueOf(userId);
        if (!pushes.has(key)) pushes.add(key, new JsonArray());
        JsonArray list = pushes.getAsJsonArray(key);
        JsonObject p = new JsonObject();
        p.addProperty("id", api.nextId());
        p.addProperty("created_at", ChatApi.now());
        p.add("payload", payload);
        if (onlySession != null) p.addProperty("session", onlySession);
        list.add(p);
        while (list.size() > KEEP) list.remove(0);
        for (Conn c : conns) {
            if (c.userId == userId && c.subscribed && (onlySession == null || onlySession.equals(c.key))) {
                c.out.add(line(p));
            }
        }
    }

    /** Closes the connections of a session that ended. */
    void drop(String sessionKey) {
        for (Conn c : conns) {
            if (sessionKey.equals(c.key)) c.close();
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket s = socket.accept();
                Conn c = new Conn(s);
                conns.add(c);
                c.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String line(JsonObject p) {
        return "MSG " + p.get("id").getAsLong() + " " + p.get("created_at").getAsLong() + " " + p.get("payload");
    }

    private long latest(long userId) {
        JsonObject pushes = api.chat().getAsJsonObject("pushes");
        JsonArray list = pushes.getAsJsonArray(String.valueOf(userId));
        return list == null || list.size() == 0 ? 0 : list.get(list.size() - 1).getAsJsonObject().get("id").getAsLong();
    }

    private final class Conn {
        final Socket socket;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile long userId = -1;
        volatile String key = "";
        volatile boolean subscribed;
        volatile boolean closed;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void start() {
            Thread reader = new Thread(this::read, "chat-push-read");
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(this::write, "chat-push-write");
            writer.setDaemon(true);
            writer.start();
        }

        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] w = line.trim().split(" ");
                    JsonObject state = api.server.state();
                    synchronized (state) {
                        if (w[0].equals("HELLO") && w.length == 3) {
                            JsonObject session = api.sessionByKey(w[2]);
                            if (session == null || ChatApi.num(session, "user") != Long.parseLong(w[1])) {
                                out.add("DENIED no such session");
                                out.add("");
                                return;
                            }
                            userId = Long.parseLong(w[1]);
                            key = w[2];
                            out.add("OK " + latest(userId));
                        } else if (userId < 0) {
                            out.add("DENIED say HELLO first");
                            out.add("");
                            return;
                        } else if (w[0].equals("PING")) {
                            out.add("PONG");
                        } else if (w[0].equals("LATEST")) {
                            out.add("LATEST " + latest(userId));
                        } else if (w[0].equals("SYNC") && w.length == 2) {
                            long after = Long.parseLong(w[1]);
                            JsonArray list = api.chat().getAsJsonObject("pushes").getAsJsonArray(String.valueOf(userId));
                            if (list != null) {
                                for (JsonElement e : list) {
                                    JsonObject p = e.getAsJsonObject();
                                    if (p.get("id").getAsLong() <= after) continue;
                                    if (p.has("session") && !p.get("session").getAsString().equals(key)) continue;
                                    out.add(line(p));
                                }
                            }
                            out.add("SYNCED " + latest(userId));
                            subscribed = true;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client went away or spoke nonsense
            } finally {
                if (!closed) {
                    out.add("");
                }
            }
        }

        /** Sends queued lines; an empty line closes the connection. */
        private void write() {
            try {
                OutputStream o = socket.getOutputStream();
                while (true) {
                    String line = out.take();
                    if (line.isEmpty()) break;
                    o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    o.flush();
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
            close();
        }

        void close() {
            closed = true;
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
