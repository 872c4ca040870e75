package io.bravitra.starfish.common.util.task;

/**
 * The pool a Job uses when started with Job.start() and no other pool was chosen.
 */
public class JobManager extends ThreadPool {
    private static JobManager instance;

    private JobManager() {
        super("job", 3);
    }

    public static synchronized JobManager getInstance() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }
}
