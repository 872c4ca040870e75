package io.bravitra.starfish.logic.client;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.client.http.AsyncHttpResponseHandler;
import io.bravitra.starfish.logic.config.ErrorConfig;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * One request for RESTClient: mode (0 POST, 1 GET, 2 PUT, 3 DELETE, 4 PATCH), URL, optional body
 * and content type, and the callback. The HTTP answer reaches the callback as
 * onSuccess(body) for 2xx, or onFailure(code) with an ErrorConfig code, and then onFinish:
 * <ul>
 * <li>an error body {"errcode": n, ...} gives n (a server code such as 4 or 25);</li>
 * <li>304 gives EC_HTTP_NO_MODIFIED (-7);</li>
 * <li>no answer in time gives EC_HTTP_TIMEOUT (-8), no answer at all EC_CLIENT_NETWORK_ERROR (-4);</li>
 * <li>503 gives EC_CLIENT_SYSTEM_BUSY (-3), other 5xx EC_HTTP_SERVER_ERROR (-9);</li>
 * <li>anything else EC_CLIENT_UNKNOWN (-1).</li>
 * </ul>
 */
public class RequestBody {
    private static final String TAG = RequestBody.class.getSimpleName();

    private final int requestMode;
    private final String requestUrl;
    private final HttpEntity httpEntity;
    private final String contentType;
    private final AsyncHttpResponseHandler asyncHttpHandler;

    public RequestBody(int requestMode, String requestUrl, AsyncCallback callback) {
        this(requestMode, requestUrl, null, null, callback);
    }

    public RequestBody(int requestMode, String requestUrl, HttpEntity httpEntity, AsyncCallback callback) {
        this(requestMode, requestUrl, httpEntity, null, callback);
    }

    public RequestBody(int requestMode, String requestUrl, HttpEntity httpEntity, String contentType,
                       final AsyncCallback callback) {
        this.requestMode = requestMode;
        this.requestUrl = requestUrl;
        this.httpEntity = httpEntity;
        this.contentType = contentType;
        this.asyncHttpHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                Logger.d(TAG, "[Method][end]: " + statusCode + " | " + RequestBody.this.requestUrl);
                if (callback != null) {
                    callback.onSuccess(body);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                int errorCode = getErrorCode(statusCode, responseBody, error);
                Logger.w(TAG, "[Method][fail]: " + statusCode + " -> " + errorCode + " | " + RequestBody.this.requestUrl, error);
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
    }

    /**
     * The ErrorConfig code for a failed answer, as listed in the class comment.
     */
    static int getErrorCode(int statusCode, byte[] responseBody, Throwable error) {
        if (statusCode == 304) {
            return ErrorConfig.ErrorMessage.EC_HTTP_NO_MODIFIED.getErrorCode();
        }
        if (statusCode == 0) {
            if (error instanceof SocketTimeoutException || error instanceof ConnectTimeoutException) {
                return ErrorConfig.ErrorMessage.EC_HTTP_TIMEOUT.getErrorCode();
            }
            return ErrorConfig.ErrorMessage.EC_CLIENT_NETWORK_ERROR.getErrorCode();
        }
        if (responseBody != null && responseBody.length > 0) {
            try {
                JSONObject json = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                if (json.has("errcode")) {
                    return json.getInt("errcode");
                }
            } catch (Exception e) {
                // not an error body of the SDK's servers
            }
        }
        if (statusCode == 503) {
            return ErrorConfig.ErrorMessage.EC_CLIENT_SYSTEM_BUSY.getErrorCode();
        }
        if (statusCode >= 500) {
            return ErrorConfig.ErrorMessage.EC_HTTP_SERVER_ERROR.getErrorCode();
        }
        return ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode();
    }

    public int getRequestMode() {
        return requestMode;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public HttpEntity getHttpEntity() {
        return httpEntity;
    }

    public String getContentType() {
        return contentType;
    }

    public AsyncHttpResponseHandler getAsyncHttpHandler() {
        return asyncHttpHandler;
    }
}
