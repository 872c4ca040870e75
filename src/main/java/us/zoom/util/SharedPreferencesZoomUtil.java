package us.zoom.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The meetings module's own preferences file ("zoom").
 */
public class SharedPreferencesZoomUtil {

    private final SharedPreferences sp;

    public SharedPreferencesZoomUtil(Context context) {
        sp = context.getSharedPreferences("zoom", Context.MODE_PRIVATE);
    }
}
