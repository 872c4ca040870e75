package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.os.Environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of the app in its host for the start command ({@link Start}): launch, then the steps
 * given in the system property "standin.steps" (separated by {@link Start#SEPARATOR}), each
 * screen printed and pictured into "standin.shots". Not a test: surefire does not pick it up
 * (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    /** The same run with Robolectric's native graphics, so that pictures show what is drawn. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Drawn extends StartRun {
    }

    @Test
    public void run() {
        String shots = System.getProperty("standin.shots");
        Host host = new Host(System.out, shots == null || shots.isEmpty() ? null : new File(shots)).realTime(true);
        // the device's shared storage is mounted (its gallery, a photo in the camera roll: the Host's)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        device(System.getProperty("standin.device"), System.getProperty("standin.deny", ""));
        // the launcher screen as it first shows, then where it leads by itself
        host.launch(500);
        host.show();
        android.app.Activity first = host.top();
        host.settle(Host.STEP_MILLIS);
        if (host.top() != first) {
            host.show();
        }
        String steps = System.getProperty("standin.steps", "");
        for (String step : steps.split(Start.SEPARATOR)) {
            if (step.isEmpty()) {
                continue;
            }
            host.step(step);
            host.show();
        }
    }

    /**
     * What the device holds before the app starts, from a JSON file: "contacts" (the address
     * book, [name, number] pairs), "photos" (pictures on its storage, {"album", "name"},
     * newest first) and "files" (other files on its shared storage, {"path", "text"}: the
     * path under the storage's root and the file's text); "contacts" in {@code deny}: the user
     * has turned the app's contacts permission off.
     */
    static void device(String file, String deny) {
        if (file != null && !file.isEmpty()) {
            JsonObject data;
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(in).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read the device data " + file, e);
            }
            List<String[]> people = new ArrayList<String[]>();
            for (JsonElement p : data.getAsJsonArray("contacts")) {
                people.add(new String[]{p.getAsJsonArray().get(0).getAsString(), p.getAsJsonArray().get(1).getAsString()});
            }
            DeviceContacts.fill(people.toArray(new String[0][]));
            File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
            long time = System.currentTimeMillis();
            int n = 0;
            for (JsonElement p : data.getAsJsonArray("photos")) {
                JsonObject photo = p.getAsJsonObject();
                File picture = new File(new File(dcim, photo.get("album").getAsString()), photo.get("name").getAsString());
                try {
                    DeviceApps.picture(picture, ++n);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot put the photo " + picture + " on the device", e);
                }
                picture.setLastModified(time - n * 3600_000L);
            }
            if (data.has("files")) {
                for (JsonElement f : data.getAsJsonArray("files")) {
                    JsonObject doc = f.getAsJsonObject();
                    File path = new File(Environment.getExternalStorageDirectory(), doc.get("path").getAsString());
                    path.getParentFile().mkdirs();
                    try {
                        java.nio.file.Files.write(path.toPath(), doc.get("text").getAsString().getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new IllegalStateException("cannot put the file " + path + " on the device", e);
                    }
                }
            }
        }
        if (Arrays.asList(deny.split(",")).contains("contacts")) {
            DeviceContacts.deny();
        }
    }
}
