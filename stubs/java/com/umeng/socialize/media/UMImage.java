// Stand-in for the Umeng share SDK (com.umeng.socialize, not served on Maven Central): the picture that goes with a
// share, given as a URL or as a drawable of the app.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }

    @Override
    public String toString() {
        return url != null ? url : "res:" + Integer.toHexString(resId);
    }
}
