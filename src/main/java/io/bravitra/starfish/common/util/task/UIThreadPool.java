package io.bravitra.starfish.common.util.task;

/**
 * Work whose result a screen shows: run() off the main thread, one job at a time in submission
 * order, then onPostRun on the main thread in the same order.
 */
public class UIThreadPool extends ThreadPool {
    private static UIThreadPool instance;

    private UIThreadPool() {
        super("ui", 1);
    }

    public static synchronized UIThreadPool getInstance() {
        if (instance == null) {
            instance = new UIThreadPool();
        }
        return instance;
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }
}
