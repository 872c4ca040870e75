package io.bravitra.starfish.logic.client.http;

/**
 * Receives the answer of an AsyncHttpClient request (loopj's handler: onSuccess for 2xx,
 * onFailure for other statuses and network errors, then onFinish). Created on a thread with a
 * Looper, it calls back on that thread; otherwise on the request thread.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
