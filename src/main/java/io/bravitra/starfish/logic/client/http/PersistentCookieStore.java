package io.bravitra.starfish.logic.client.http;

import io.bravitra.starfish.StarfishSDKApplication;

/**
 * Cookies kept in the application's preferences (loopj's store), so every new instance sees the
 * cookies an earlier one saved.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore() {
        super(StarfishSDKApplication.getContext());
    }
}
