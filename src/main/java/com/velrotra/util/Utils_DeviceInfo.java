package com.velrotra.util;

import android.content.Context;

import java.util.UUID;

/**
 * Device identity the app sends with its user agent and its token refresh ("deviceid/...").
 */
public class Utils_DeviceInfo {
    private static final String KEY_DEVICE_UUID = "DEVICE_UUID";

    /**
     * This installation's id: a random UUID made on first use and kept in the app's settings, so
     * every later call (and the server) sees the same one.
     */
    public static synchronized String getUUId(Context context) {
        SharedPreferencesUtil spf = new SharedPreferencesUtil(context);
        String id = spf.getString(KEY_DEVICE_UUID, "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            spf.putString(KEY_DEVICE_UUID, id);
        }
        return id;
    }
}
