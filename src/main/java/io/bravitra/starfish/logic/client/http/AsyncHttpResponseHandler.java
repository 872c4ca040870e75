package io.bravitra.starfish.logic.client.http;

import android.os.Looper;

/**
 * Receives the answer of an AsyncHttpClient request (loopj's handler: onSuccess for 2xx,
 * onFailure for other statuses and network errors, then onFinish). Created on a thread with a
 * Looper, it calls back on that thread; otherwise on the request thread.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

    /**
     * Without a Looper (the SDK's job threads) the answer is handled on loopj's pool thread, which
     * loopj's AsyncHttpClient accepts, where a plain synchronous handler would be refused.
     */
    public AsyncHttpResponseHandler() {
        super(Looper.myLooper() == null);
    }
}
