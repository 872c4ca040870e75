package standin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.StandInServer;

import java.util.Locale;

/**
 * The start command: starts the stand-in server on this machine, points the app's bases at it
 * (the setting "standin.url"), then runs the app in its host, Robolectric, with the user's input
 * given as arguments (see {@link Host#step(String)}).
 * <pre>
 * bin/start [--port N] [--data stubs/data/seed.json] [--shots DIR] [--network wifi|mobile|off]
 *     [--device stubs/data/device.json] [--deny contacts] STEP...
 * </pre>
 * As a device does, the host binds the app's own declared services when the app binds them
 * (Robolectric's "robolectric.bindRealServices") and has a network from the start
 * ({@link HostNetwork}, Wi-Fi unless --network says otherwise).
 */
public class Start {
    static final String SEPARATOR = "\u001f";

    public static void main(String[] args) throws Exception {
        int port = 0;
        String data = "stubs/data/seed.json";
        String shots = "start-screens";
        String device = "stubs/data/device.json";
        String deny = "";
        String network = "wifi";
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--data")) {
                data = args[++i];
            } else if (args[i].equals("--shots")) {
                shots = args[++i];
            } else if (args[i].equals("--device")) {
                device = args[++i];
            } else if (args[i].equals("--deny")) {
                deny = args[++i];
            } else if (args[i].equals("--network")) {
                network = args[++i];
            } else {
                steps.append(args[i]).append(SEPARATOR);
            }
        }
        StandInServer server = StandInServer.fromFile(data).start(port);
        System.out.println("stand-in server on " + server.url());
        System.setProperty("standin.url", server.url());
        System.setProperty("standin.steps", steps.toString());
        System.setProperty("standin.shots", shots);
        System.setProperty("standin.device", device);
        System.setProperty("standin.deny", deny);
        System.setProperty("standin.network", network);
        System.setProperty("robolectric.bindRealServices", "true");
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Robolectric's native graphics (real pictures) ship for Linux and macOS on x86_64 only.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean drawn = arch.equals("amd64") || arch.equals("x86_64");
        if (!drawn) {
            System.out.println("(no native graphics for " + arch + ": pictures stay blank)");
        }
        Result result = new JUnitCore().run(Request.aClass(drawn ? StartRun.Drawn.class : StartRun.class));
        for (Failure f : result.getFailures()) {
            System.out.println("run failed: " + f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
