package io.bravitra.starfish.logic.client.http;

/**
 * The SDK's HTTP client: loopj android-async-http's client, which runs requests on its own
 * threads and hands the answers to an AsyncHttpResponseHandler.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
