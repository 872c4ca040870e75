package io.bravitra.starfish.common.util.task;

/**
 * Jobs that fetch and parse server data. Several run at once; they start in submission order.
 */
public class DataThreadPool extends ThreadPool {
    private static DataThreadPool instance;

    private DataThreadPool() {
        super("data", 3);
    }

    public static synchronized DataThreadPool getInstance() {
        if (instance == null) {
            instance = new DataThreadPool();
        }
        return instance;
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }
}
