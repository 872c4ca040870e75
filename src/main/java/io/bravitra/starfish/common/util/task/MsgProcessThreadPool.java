/*
 * Runs jobs one at a time on a lazily created single-thread executor held by a process-wide
 * singleton, then posts each job's onPostRun() to the UI thread. submit() calls Job.run()
 * directly, so the timeout, cancel and finished handling of Job's own runnable does not apply
 * here.
 */
package io.bravitra.starfish.common.util.task;

import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MsgProcessThreadPool {
    protected static final String TAG = MsgProcessThreadPool.class.getSimpleName();

    private static MsgProcessThreadPool instance;

    public ExecutorService threadPoolExecutor;

    public static MsgProcessThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (MsgProcessThreadPool.class) {
            if (instance == null) {
                instance = new MsgProcessThreadPool();
            }
        }
        return instance;
    }

    /**
     * Because the executor has one thread, jobs run in submission order and a long job delays
     * every later one.
     */
    public static void submit(final Job job) {
        // Run the job on the single worker thread
        getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // If run() throws, the exception is logged and onPostRun is still posted.
                try {
                    job.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Job threw an exception", e);
                }
                // Notify on the UI thread that the job has run.
                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        job.onPostRun();
                    }
                });
            }
        });
    }

    /**
     * Synchronized so that two first callers cannot each create an executor.
     */
    public synchronized void submitTask(final Runnable runnable) {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = Executors.newSingleThreadExecutor();
        }
        threadPoolExecutor.submit(runnable);
    }
}
