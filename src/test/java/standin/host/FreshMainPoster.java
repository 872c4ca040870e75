package standin.host;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: each test is a new process, but the event bus (EventBus.getDefault(), which the app's
 * screens and presenters use) lives on in the test JVM. Its main-thread poster sends itself one
 * message on the main looper for each batch of events from other threads and sends no other until
 * that message has run. Robolectric drops the main looper's messages between tests, so a batch
 * that was waiting then stays queued with the poster marked busy, and the bus never again brings
 * an event from the app's threads (downloads, pushes) to the main thread in any later test. As a
 * Robolectric plugin (META-INF/services) this drops the batch of the test before as the next one
 * is set up (just before the looper is reset); {@link #clear()} drops one whose message is gone
 * after that (the hosts call it as a test starts).
 */
public class FreshMainPoster implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        clear(true);
    }

    /** Drops the events the bus's main-thread poster holds when no message of its own is queued for them. */
    public static void clear() {
        clear(false);
    }

    private static void clear(boolean looperReset) {
        EventBus bus = ReflectionHelpers.getStaticField(EventBus.class, "defaultInstance");
        if (bus == null) {
            return;
        }
        Handler poster = ReflectionHelpers.getField(bus, "mainThreadPoster");
        synchronized (poster) {
            if ((Boolean) ReflectionHelpers.getField(poster, "handlerActive") && (looperReset || !poster.hasMessages(0))) {
                Object queue = ReflectionHelpers.getField(poster, "queue");
                synchronized (queue) {
                    ReflectionHelpers.setField(queue, "head", null);
                    ReflectionHelpers.setField(queue, "tail", null);
                }
                ReflectionHelpers.setField(poster, "handlerActive", false);
            }
        }
    }
}
