package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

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
        // the device's shared storage is mounted; its gallery (media store, a photo in the camera roll)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        DeviceGallery.install();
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
}
