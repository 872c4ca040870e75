package io.bravitra.maxwell.service;

import io.bravitra.starfish.common.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one thread that talks to the push client: tasks run one after another in the order added,
 * so starting, draining and stopping the client never overlap. A task that throws is logged and
 * the next one runs.
 */
public class JMaxwellMainThread {
    private static final String TAG = JMaxwellMainThread.class.getSimpleName();
    private static ExecutorService executor;

    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "maxwell-main");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    public static void addTask(final Runnable task) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.e(TAG, "maxwell task failed", e);
                }
            }
        });
    }
}
