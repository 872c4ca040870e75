/*
 * Runs a unit of background work and reports its outcome on the main thread. A subclass supplies
 * run(), and start() hands the job to its ThreadPool. The Runnable returned by getRunnable() wraps
 * run(); once run() returns, it posts a finished or canceled message to a shared main-looper
 * Handler, which calls onPostRun() or onCanceled(). If the device has neither Wi-Fi nor mobile
 * data when the runnable starts, a timeout message is also scheduled mMaxTime ms ahead; if it
 * fires first, onTimeOut() runs and the later completion callbacks are suppressed.
 */
package io.bravitra.starfish.common.util.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;

public abstract class Job {
    private static final int MSG_FINISHED = 1;
    private static final int MSG_CANCELED = 2;
    private static final int MSG_TIME_OUT = 3;

    /**
     * logging tag
     */
    protected static final String TAG = Job.class.getSimpleName();

    private static int count = 0;

    /**
     * Default names come from a shared counter, so the first jobs are "Job-0", "Job-1", and so on.
     */
    private String name = "Job-" + (count ++);
    private ThreadPool threadPool = JobManager.getInstance();
    private boolean canceled;
    private boolean mFinished;
    /**
     * Volatile because the timeout message sets it on the main thread and the worker thread reads
     * it at the end of the runnable.
     */
    private volatile boolean mIsTimeOut;

    /**
     * Timeout in milliseconds, armed only when the device is offline at the moment the runnable
     * starts.
     */
    private int mMaxTime = 30000;

    /**
     * One Handler on the main looper serves every job; each message carries its job in obj, so
     * removeMessages(MSG_TIME_OUT, job) cancels only that job's pending timeout.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_FINISHED: {
                        Job job = (Job) msg.obj;
                        if (!job.mIsTimeOut) {
                            job.onPostRun();
                        }
                        mHandler.removeMessages(MSG_TIME_OUT, job);
                    }
                    break;
                    case MSG_TIME_OUT: {
                        Job job = (Job) msg.obj;
                        job.mIsTimeOut = true;
                        job.onTimeOut();
                    }
                    break;
                    case MSG_CANCELED: {
                        Job job = (Job) msg.obj;
                        job.canceled = true;
                        if (!job.mIsTimeOut) {
                            job.onCanceled();
                        }
                        mHandler.removeMessages(MSG_TIME_OUT, job);
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!StarfishSDKApplication.getIsWifiConnected() && !StarfishSDKApplication.getIsGPRSConnected()) {
                // Example: with the default 30000, an offline job whose run() takes 40 s gets
                // onTimeOut() at 30 s and no onPostRun().
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIME_OUT, Job.this), mMaxTime);
            }
            try {
                Job.this.run();
            } catch (Exception e) {
                // A failing run() is logged and then treated like a normal return, so onPostRun()
                // can still follow.
                Logger.e(TAG, "job failed", e);
            }
            if (!mIsTimeOut) {
                if (isCanceled()) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CANCELED, Job.this));
                } else {
                    // isFinish() therefore stays false for canceled or timed-out jobs.
                    mFinished = true;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED, Job.this));
                    if (threadPool != null) {
                        threadPool.remove(Job.this);
                    }
                }
            }
        }
    };

    /**
     * Only sets a flag, so a run() already executing is not interrupted; when it returns, the
     * runnable posts MSG_CANCELED instead of MSG_FINISHED, and run() can poll isCanceled() to stop
     * early.
     */
    public void cancel() {
        if (threadPool != null) {
            threadPool.remove(this);
        }
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    protected void onPostRun() {
    }

    protected void onTimeOut() {

    }

    protected void onCanceled() {
    }

    public void start() {
        //add to JobManager's waiting list
        if (threadPool != null) {
            threadPool.put(this);
        }
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    public void setMaxTime(int mMaxTime) {
        this.mMaxTime = mMaxTime;
    }

    /**
     * @return return the Runnable for subclass
     */
    protected Runnable getRunnable() {
        return mRunnable;
    }

    /**
     * the subclass must implements it,it will call at sub thread,should prevent
     * access to UI
     */
    protected abstract void run();

    public boolean isFinish() {
        return mFinished;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected final void setThreadPool(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    @Override  
    protected void finalize() throws Throwable {
        if (threadPool != null) {
            threadPool.remove(this);
        }
        super.finalize();  
    }
}
