/*
 * Null-tolerant getters over org.json's JSONObject. They return a default instead of throwing when
 * the object or key is null, the key is missing or the value is JSON null. Each getter checks
 * isNull first, which covers both a missing key and an explicit null. The typed getters also catch
 * conversion errors and log them, then return 0 or null.
 */
package io.bravitra.starfish.common.util;

import android.util.Log;

import io.bravitra.starfish.common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    public static final String TAG = JSONUtil.class.getSimpleName();

    /**
     * JSONObject.get. If value is null or does not exist or the key is unavailable, it won't throw a JSONException
     */
    public static Object get(JSONObject jsonObject, String key) throws JSONException {
        Object result = null;
        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                // The raw value may be a String, Number, Boolean, JSONObject or JSONArray; an
                // absent or null value gives null.
                result = jsonObject.get(key);
            }
        } else {
            logError();
        }

        return result;
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        String result = null;

        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                // Non-string values are converted to text, so 12 becomes "12".
                result = jsonObject.getString(key);
            } else {
                // A missing key or JSON null gives "", while a null object or key gives null, so
                // callers can see two different empty results.
                result = "";
            }
        } else {
            logError();
        }

        return result;
    }

    public static int getInt(JSONObject jsonObject, String key) throws JSONException {
        int result = 0;

        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                try {
                    // org.json converts numeric strings and truncates decimals, so "12" and 12.7
                    // both give 12. A non-numeric value is logged and leaves 0.
                    result = jsonObject.getInt(key);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else {
            logError();
        }

        return result;
    }

    public static long getLong(JSONObject jsonObject, String key) throws JSONException {
        long result = 0;

        // A null object or key also gives 0, with nothing logged.
        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                try {
                    result = jsonObject.getLong(key);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }

        return result;
    }

    public static double getDouble(JSONObject jsonObject, String key) throws JSONException {
        double result = 0;

        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                try {
                    // Uses the same conversion as getInt but keeps the fraction; failures are
                    // logged and leave 0.
                    result = jsonObject.getDouble(key);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else {
            logError();
        }

        return result;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key) throws JSONException {
        JSONObject result = null;

        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                try {
                    // A value of another type, such as a string, is logged and yields null.
                    result = jsonObject.getJSONObject(key);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else {
            logError();
        }

        return result;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key) throws JSONException {
        JSONArray result = null;

        if (jsonObject != null && key != null) {
            if (!jsonObject.isNull(key)) {
                try {
                    // A value that is not an array is logged and yields null.
                    result = jsonObject.getJSONArray(key);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else {
            logError();
        }

        return result;
    }

    private static void logError() {
        // Logs only that an argument was null, with no key or caller detail.
        Log.e(TAG, "jsonObject or key is null");
    }
}
