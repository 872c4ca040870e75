package io.bravitra.starfish.logic.client.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * The SDK's HTTP client: loopj android-async-http's client, which runs requests on its own
 * threads and hands the answers to an AsyncHttpResponseHandler.
 * <p>
 * The SDK sends requests side by side. loopj hands every request the client's one HttpContext,
 * where HttpClient keeps the request's connection, so one request could pick up another's
 * (already released) connection and fail with "Connection has been shut down". Each request here
 * gets its own context on top of the shared one, which still supplies the cookie store.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    @Override
    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                                                   HttpUriRequest uriRequest, String contentType,
                                                   ResponseHandlerInterface responseHandler, Context context) {
        return super.newAsyncHttpRequest(client, new SyncBasicHttpContext(httpContext), uriRequest, contentType,
                responseHandler, context);
    }
}
