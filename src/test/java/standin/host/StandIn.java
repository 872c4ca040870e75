package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.StandInServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The stand-in server for tests: started once per test class (call {@link #start()} from
 * {@code @BeforeClass}, before Robolectric creates the Application, which reads the setting),
 * its state put back to where it started before each test with {@link #reset()}.
 */
public class StandIn {
    public static final String SEED = "stubs/data/seed.json";
    private static StandInServer server;
    /** The state as the server started with it (the seed plus what each area adds at start). */
    private static JsonObject initial;

    public static synchronized StandInServer start() throws IOException {
        if (server == null) {
            server = new StandInServer(seed()).start(0);
            initial = server.state().deepCopy();
            System.setProperty("standin.url", server.url());
        }
        return server;
    }

    public static synchronized void reset() throws IOException {
        JsonObject state = server.state();
        synchronized (state) {
            for (String key : new ArrayList<String>(state.keySet())) {
                state.remove(key);
            }
            JsonObject fresh = initial.deepCopy();
            for (String key : fresh.keySet()) {
                state.add(key, fresh.get(key));
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
            System.clearProperty("standin.url");
        }
    }

    /** A POST to the server from outside the app (another device, a page); answers the status. */
    public static int post(String path, String json) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    public static StandInServer server() {
        return server;
    }

    private static JsonObject seed() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
