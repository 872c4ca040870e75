package com.facebook.stetho;

import android.content.Context;

/**
 * Stand-in for Stetho (the Chrome DevTools debug bridge, not served here): the SDK start-up calls
 * initializeWithDefaults; without the bridge there is nothing to open, so it only records that it
 * was asked.
 */
public class Stetho {
    private static volatile boolean initialized;

    public static void initializeWithDefaults(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
