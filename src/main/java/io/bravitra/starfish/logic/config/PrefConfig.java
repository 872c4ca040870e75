package io.bravitra.starfish.logic.config;

import android.content.Context;
import android.content.SharedPreferences;

import io.bravitra.starfish.StarfishSDKApplication;

/**
 * The SDK's settings: one SharedPreferences file of the application context set in
 * StarfishSDKApplication. Writes are applied at once in memory and saved in the background, so a
 * value read right after a set is the new one.
 */
public class PrefConfig {
    private static final String PREF_NAME = "starfish_pref";

    private static SharedPreferences getPreferences() {
        return StarfishSDKApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }
}
