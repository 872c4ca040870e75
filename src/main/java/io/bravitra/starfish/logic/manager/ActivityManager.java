/*
 * Tracks live Activity instances in the order they were added, using weak references registered
 * with a reference queue. Activities that get garbage-collected are purged at the start of each
 * public lookup. getTopActivity returns the most recently added activity still listed. A separate
 * counter tracks how many activities are live and notifies the application object when it goes
 * from 0 to 1 and from 1 to 0.
 */
package io.bravitra.starfish.logic.manager;

import android.app.Activity;

import io.bravitra.starfish.StarfishSDKApplication;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityManager {
    private static ArrayList<WeakReference<Activity>> mActivities = new ArrayList<>();
    private static ReferenceQueue<Activity> mReleaseQueue = new ReferenceQueue<>();

    //移除释放掉的Activity对象
    private static void cleanCache() {
        synchronized (mActivities) {
            WeakReference<Activity> ref;
            // Each queued reference is removed by identity, since WeakReference does not override
            // equals.
            while ((ref = (WeakReference<Activity>) mReleaseQueue.poll()) != null) {
                mActivities.remove(ref);
            }
        }
    }

    public static boolean isExit(Activity activity) {
        cleanCache();
        synchronized (mActivities) {
            for (WeakReference<Activity> wf : mActivities) {
                if (activity == wf.get()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void add(Activity activity) {
        cleanCache();
        synchronized (mActivities) {
            // isExit takes the same monitor again; Java locks are reentrant, so this nested call
            // does not deadlock, and it keeps duplicates out of the list.
            if (!isExit(activity)) {
                WeakReference<Activity> wf = new WeakReference<Activity>(activity, mReleaseQueue);
                mActivities.add(wf);
            }
        }
    }

    public static void remove(Activity activity) {
        cleanCache();
        WeakReference<Activity> wf;
        synchronized (mActivities) {
            for (int i = 0; i < mActivities.size(); i++) {
                wf = mActivities.get(i);
                if (activity == wf.get()) {
                    mActivities.remove(wf);
                    break;
                }
            }
        }
    }

    public static Activity getTopActivity() {
        cleanCache();
        synchronized (mActivities) {
            // The last referent may already have been collected but not yet queued, so this can
            // return null even when the list is not empty.
            return mActivities.size() > 0 ? mActivities.get(mActivities.size() - 1).get() : null;
        }
    }

    private static int mLiveCounts = 0;

    public static void addLive() {
        // Only an addLive from 0 triggers onResume, and only a subLive from 1 triggers onStop. An
        // unmatched subLive pushes the count below 0, and the next addLive then does not trigger
        // onResume.
        if (mLiveCounts == 0)
            StarfishSDKApplication.getInstance().onResume();
        mLiveCounts++;
    }

    public static void subLive() {
        if (mLiveCounts == 1)
            StarfishSDKApplication.getInstance().onStop();
        mLiveCounts--;
    }
}
