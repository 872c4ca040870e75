/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): remembers the
 * documents opened and when.
 */
package com.poqop.document;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class ViewerPreferences {

    private final SharedPreferences recent;

    public ViewerPreferences(Context context) {
        recent = context.getSharedPreferences("recent", Context.MODE_PRIVATE);
    }

    public void addRecent(Uri uri) {
        recent.edit().putLong(uri.toString(), System.currentTimeMillis()).apply();
    }
}
