package us.zoom.util;

import android.util.Log;

import com.google.gson.Gson;

/**
 * Turns a JSON answer of the meetings API into the model class asked for. Callers cast the result.
 * Empty or malformed text gives null.
 */
public class HttpJsonZoomParser {

    private static final Gson gson = new Gson();

    public static Object getResponse(String responseString, Class<?> cls) {
        if (responseString == null || responseString.trim().length() == 0) {
            return null;
        }
        try {
            return gson.fromJson(responseString, cls);
        } catch (Exception e) {
            Log.e("HttpJsonZoomParser", "getResponse--: " + e);
            return null;
        }
    }
}
