package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush client (push service not available here): the page-visit hooks the
 * screens call. No push connection exists, so they only note the visible screen.
 */
public class JPushInterface {
    private static volatile String resumed;

    public static void onResume(Context context) {
        resumed = context.getClass().getName();
    }

    public static void onPause(Context context) {
        if (context.getClass().getName().equals(resumed)) {
            resumed = null;
        }
    }

    /** The screen last resumed and not yet paused, or null. */
    public static String getResumedScreen() {
        return resumed;
    }
}
