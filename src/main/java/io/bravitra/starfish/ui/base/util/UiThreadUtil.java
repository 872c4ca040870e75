/*
 * Posts runnables onto the main thread's queue, now or after a delay, through one Handler on the
 * main Looper that is built on first use.
 */
package io.bravitra.starfish.ui.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main (UI) thread from any thread.
 */
public class UiThreadUtil {
    private static Handler handler;

    /**
     * Synchronized so that concurrent first calls create only one Handler.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }
}
