package io.bravitra.starfish.common.util.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of worker threads taking Jobs from one queue in the order they were put. A job
 * runs through Job.getRunnable(), so onPostRun, onTimeOut and onCanceled reach the main thread.
 * A job removed before a worker takes it (Job.cancel) never runs.
 */
public class ThreadPool {
    private final ExecutorService executor;
    private final Map<Job, Future<?>> pendingJobs = new HashMap<>();

    protected ThreadPool(final String name, int threadCount) {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
    }

    /**
     * Queues the job on this pool.
     */
    public synchronized void put(final Job job) {
        if (job == null || pendingJobs.containsKey(job)) {
            return;
        }
        job.setThreadPool(this);
        pendingJobs.put(job, executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    job.getRunnable().run();
                } finally {
                    forget(job);
                }
            }
        }));
    }

    private synchronized void forget(Job job) {
        pendingJobs.remove(job);
    }

    /**
     * Forgets the job; if no worker has taken it yet, it is dropped from the queue.
     */
    public synchronized void remove(Job job) {
        Future<?> future = pendingJobs.remove(job);
        if (future != null && !job.isFinish()) {
            future.cancel(false);
        }
    }
}
