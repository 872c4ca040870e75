/*
 * Checks DBThreadPool and UIThreadPool from the Job side: run() executes on a pool thread and
 * onPostRun() is delivered on the main looper. recordingJob logs both calls to a shared list and
 * counts down a latch, so the test first waits in real time for the background runs. It then idles
 * the Robolectric main looper until the posts arrive. sortRunsBeforePosts keeps the order check
 * independent of how a pool interleaves one job's post with another job's run.
 */
package io.bravitra.starfish.common.util.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    /**
     * The latch counts only runs; posts are waited for by polling the log's size, because they
     * need the main looper to be idled.
     */
    private static Job recordingJob(final int index, final List<String> log, final CountDownLatch ran) {
        return new Job() {
            @Override
            protected void run() {
                log.add("run" + index);
                ran.countDown();
            }

            @Override
            protected void onPostRun() {
                // A post delivered on the wrong thread throws before logging, so its entry goes
                // missing and the order assertion fails.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                log.add("post" + index);
            }
        };
    }

    /** Database jobs run one at a time in submission order, and their results reach the main thread in that order. */
    @Test
    public void dbAndUiPoolsRunJobsInSubmissionOrder() throws Exception {
        List<String> db = Collections.synchronizedList(new ArrayList<String>());
        List<String> ui = Collections.synchronizedList(new ArrayList<String>());
        // 8 is 4 jobs on each of the 2 pools.
        CountDownLatch ran = new CountDownLatch(8);
        for (int i = 0; i < 4; i++) {
            DBThreadPool.submit(recordingJob(i, db, ran));
            UIThreadPool.submit(recordingJob(i, ui, ran));
        }
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // At most 50 rounds of idle plus 20 ms sleep, about one second, ending as soon as each
        // list holds 4 runs and 4 posts.
        for (int i = 0; i < 50 && (db.size() < 8 || ui.size() < 8); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> expected = Arrays.asList("run0", "run1", "run2", "run3", "post0", "post1", "post2", "post3");
        assertEquals(expected, sortRunsBeforePosts(db));
        assertEquals(expected, sortRunsBeforePosts(ui));
    }

    /** A job canceled while it still waits behind another never runs. */
    @Test
    public void canceledWaitingJobNeverRuns() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch secondDone = new CountDownLatch(1);
        final boolean[] canceledRan = {false};
        // This job holds the single DB worker until release opens, so the next two jobs are still
        // queued when one of them is canceled.
        DBThreadPool.submit(new Job() {
            @Override
            protected void run() {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        Job canceled = new Job() {
            @Override
            protected void run() {
                canceledRan[0] = true;
            }
        };
        DBThreadPool.submit(canceled);
        DBThreadPool.submit(new Job() {
            @Override
            protected void run() {
                secondDone.countDown();
            }
        });
        canceled.cancel();
        release.countDown();
        // The third job finishing proves the queue went past the canceled job, so a false flag
        // really means it was skipped.
        assertTrue(secondDone.await(10, TimeUnit.SECONDS));
        assertFalse(canceledRan[0]);
        assertTrue(canceled.isCanceled());
    }

    /** Keeps the order within runs and within posts; a post may come before a later job's run. */
    private static List<String> sortRunsBeforePosts(List<String> log) {
        List<String> runs = new ArrayList<>();
        List<String> posts = new ArrayList<>();
        // Iterating a Collections.synchronizedList needs the caller to hold its lock, since pool
        // threads may still be appending.
        synchronized (log) {
            for (String entry : log) {
                (entry.startsWith("run") ? runs : posts).add(entry);
            }
        }
        runs.addAll(posts);
        return runs;
    }
}
