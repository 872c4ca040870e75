package io.bravitra.starfish.common.util.task;

/**
 * Database writes: one worker, so jobs run one at a time in submission order.
 */
public class DBThreadPool extends ThreadPool {
    private static DBThreadPool instance;

    private DBThreadPool() {
        super("db", 1);
    }

    public static synchronized DBThreadPool getInstance() {
        if (instance == null) {
            instance = new DBThreadPool();
        }
        return instance;
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }
}
