/*
 * Sends the app's REST calls through one shared AsyncHttpClient and keeps the login session alive.
 * Before each request, sendRequest() rewrites the cookie store so the request carries the current
 * token, session and endpoint cookies, scoped to the request's host. It then dispatches on the
 * request mode (0 POST, 1 GET, 2 PUT, 3 DELETE, 4 PATCH) to private helpers that log and forward
 * to the client. signIn() re-authenticates with the stored domain and token, throttled by static
 * state, and on failure either schedules a retry through a Handler or signs the user out.
 */
package io.bravitra.starfish.logic.client;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import io.bravitra.maxwell.common.JMaxwellConfig;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.http.AsyncHttpClient;
import io.bravitra.starfish.logic.client.http.AsyncHttpResponseHandler;
import io.bravitra.starfish.logic.client.http.PersistentCookieStore;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.eventbus.common.EventLoginSuccess;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.manager.server.LoginManager;
import io.bravitra.starfish.logic.model.greendao.Owner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class RESTClient {
    private static final String TAG = RESTClient.class.getSimpleName();

    private static RESTClient restClient = null;

    private static Context applicationContext = null;
    public static final int INT_ERROR_VALUE = -99999999;
    /**
     * Four shared threads; the one-argument sendRequest() uses them so that callers do not rebuild
     * cookies and dispatch on their own thread.
     */
    public static ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(4);
    private static final String CONTENT_TYPE = "application/json";

    private AsyncHttpClient asyncHttpClient = null;
    /**
     * Set by updateWebCookies() to the store it just rebuilt, so getCookieStore() returns the
     * cookies of the latest request.
     */
    private static CookieStore cookieStore;
    /**
     * lastSignInTime, lastDomain and lastToken throttle signIn(); every sign-in callback resets
     * lastSignInTime to 0, so the window only blocks repeat calls while a sign-in has started and
     * not yet reported back.
     */
    private static long lastSignInTime = 0;
    private static String lastDomain = "";
    private static String lastToken = "";

    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    private static void setCookieStore(CookieStore ctxCookieStore) {
        cookieStore = ctxCookieStore;
    }

    public AsyncHttpClient getAsyncHttpClient() {
        return asyncHttpClient;
    }

    /**
     * Flag kept in preferences under "is_token_valid"; it reads false until something sets it.
     */
    public boolean isTokenValid() {
        return PrefConfig.getBoolean("is_token_valid", false);
    }

    public void setTokenValid(boolean isTokenValid) {
        PrefConfig.setBoolean("is_token_valid", isTokenValid);
    }

    /**
     * The user agent reads like "Starfish/<app version> (Android <OS release>)".
     */
    private RESTClient() {
        asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setUserAgent("Starfish/" + CommonUtil.getVersionName() + " (Android " + Build.VERSION.RELEASE + ")");
        PersistentCookieStore pcookieStore = new PersistentCookieStore();
        asyncHttpClient.setCookieStore(pcookieStore);
    }

    /**
     * Synchronized so that concurrent first calls create only one client and cookie store.
     */
    public static synchronized RESTClient getInstance() {
        if (null == restClient) {
            restClient = new RESTClient();
        }

        return restClient;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    private void get(String url, AsyncHttpResponseHandler asyncHttpHandler, Header[] headers) {
        if (null != asyncHttpClient) {
            Logger.d(TAG, "[Method][begin]: GET | " + url);
            // Unlike the other helpers, GET takes its Context from StarfishSDKApplication rather
            // than the one given to setApplicationContext().
            asyncHttpClient.get(StarfishSDKApplication.getContext(), url, headers, null, asyncHttpHandler);
        } else {
            Logger.e(TAG, "get error:" + url);
        }
    }

    private void post(String url, HttpEntity httpEntity, String contentType, AsyncHttpResponseHandler asyncHttpHandler) {

        if (null != asyncHttpClient) {
            Logger.d(TAG, "[Method][begin]:POST | " + url);
            asyncHttpClient.post(applicationContext, url, httpEntity, contentType, asyncHttpHandler);
        } else {
            Logger.e(TAG, "post error:" + url);
        }
    }

    private void put(String url, HttpEntity httpEntity, AsyncHttpResponseHandler asyncHttpHandler) {
        if (null != asyncHttpClient) {
            Logger.d(TAG, "[Method][begin]:  PUT | " + url);
            asyncHttpClient.put(applicationContext, url, httpEntity, CONTENT_TYPE, asyncHttpHandler);
        } else {
            Logger.e(TAG, "put error:" + url);
        }
    }

    private void delete(String url, AsyncHttpResponseHandler asyncHttpHandler) {

        if (null != asyncHttpClient) {
            Logger.d(TAG, "[Method][begin]:  DELETE | " + url);
            asyncHttpClient.delete(applicationContext, url, asyncHttpHandler);
        } else {
            Logger.e(TAG, "delete error:" + url);
        }
    }

    private void patch(String url, AsyncHttpResponseHandler asyncHttpHandler) {
        if (null != asyncHttpClient) {
            Logger.d(TAG, "[Method][begin]:  PATCH | " + url);
            // Without a body, PATCH goes through the client overload that takes no Context or
            // content type.
            asyncHttpClient.patch(url, asyncHttpHandler);
        } else {
            Logger.e(TAG, "patch error:" + url);
        }
    }

    private void patch(String url, HttpEntity httpEntity, String contentType, AsyncHttpResponseHandler asyncHttpHandler) {
        if (null != asyncHttpClient) {
            Logger.d(TAG, "[Method][begin]:  PATCH | " + url);
            asyncHttpClient.patch(applicationContext, url, httpEntity, contentType, asyncHttpHandler);
        } else {
            Logger.e(TAG, "patch error:" + url);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that first
     * built the singleton; message 0 is the delayed retry posted by signIn().
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                signIn(true, null);
            }

        }

    };

    public void signIn(final boolean isNeedRetry, final AsyncCallback asyncCallback) {
        String domain = PrefConfig.getString("user_domain", "");
        String remember_token = PrefConfig.getString("remember_token", "");
        // Proceeds when the domain or token changed, or when 30 s have passed. For example, with
        // lastSignInTime = 100000, a call at 120000 with the same credentials does nothing, while
        // one at 130000 signs in.
        if (!domain.equals(lastDomain) || !remember_token.equals(lastToken) || System.currentTimeMillis()
                - lastSignInTime >= 1000 * 30) {
            lastSignInTime = System.currentTimeMillis();
            lastDomain = domain;
            lastToken = remember_token;
            Logger.d(TAG, "RESTClient sign in, isNeedRetry:" + isNeedRetry);
            LoginManager.signInWithToken(domain, remember_token, new AsyncCallback() {

                @Override
                public void onSuccess(String strJsonData) {
                    // Each outcome clears the timestamp so that the next signIn(), including a
                    // scheduled retry, is not held back by the throttle.
                    lastSignInTime = 0;
                    if (asyncCallback != null) {
                        asyncCallback.onSuccess("");
                    }
                    Logger.d(TAG, "RESTClient sign in:" + strJsonData);
                    EventLoginSuccess eventLoginSuccess = new EventLoginSuccess();
                    EventDelegate.sendEventMsg(eventLoginSuccess);
                }

                @Override
                public void onFinish() {
                    lastSignInTime = 0;
                    if (asyncCallback != null) {
                        asyncCallback.onFinish();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    lastSignInTime = 0;
                    if (asyncCallback != null) {
                        asyncCallback.onFailure(errorCode);
                    }
                    // Error codes 25 and 33 end the session even when a retry was requested;
                    // pending retries are dropped first.
                    if (errorCode == 25 || errorCode == 33) {
                        handler.removeCallbacksAndMessages(null);
                        Logger.w(TAG, "RESTClient sign in failure, so current user has to sign off");
                        StarfishSDKApplication.getInstance().onSignOut(
                                ErrorConfig.ErrorMessage.EC_CLIENT_CONNECT_INTERRUPT.getErrorCode());
                    } else if (isNeedRetry
                            && (errorCode == ErrorConfig.ErrorMessage.EC_HTTP_TIMEOUT.getErrorCode()
                                || errorCode == ErrorConfig.ErrorMessage.EC_CLIENT_NETWORK_ERROR.getErrorCode()
                                || errorCode == ErrorConfig.ErrorMessage.EC_CLIENT_NETWORK_UNAVAILABLE.getErrorCode()
                                || errorCode == ErrorConfig.ErrorMessage.EC_CLIENT_SYSTEM_BUSY.getErrorCode()
                                || !StarfishSDKApplication.getIsGPRSConnected()
                                && !StarfishSDKApplication.getIsWifiConnected())) {

                        // Because && binds tighter than ||, being offline on both Wi-Fi and mobile
                        // data also counts as retryable. The retry comes 10 s later as
                        // signIn(true, null), so retries repeat for as long as these errors
                        // persist.
                        handler.sendEmptyMessageDelayed(0, 10000);
                    } else {
                        // Any other failure, or a retryable one when isNeedRetry is false, signs
                        // the user out.
                        handler.removeCallbacksAndMessages(null);
                        Logger.w(TAG, "RESTClient sign in failure, so current user has to sign off");
                        StarfishSDKApplication.getInstance().onSignOut(
                                ErrorConfig.ErrorMessage.EC_CLIENT_CONNECT_INTERRUPT.getErrorCode());
                    }
                }
            });
        }
    }

    /**
     * Runs on the shared pool with a null If-Modified-Since value, so a GET sent this way carries
     * that header with a null value.
     */
    public void sendRequest(final RequestBody requestBody) {
        threadPoolExecutor.submit(new Runnable() {
            public void run() {
                sendRequest(requestBody, null);
            }
        });
    }

    public interface AsyncInterface {

        void onContentNotModified(Header header);

        void onSuccess(String strJsonData);

        void onFinish();

        void onFailure(int errorCode);

    }

    /**
     * If-Modified-Since header for conditional GETs; it reports no parsed elements, only the raw
     * value given to it.
     */
    public class LastModifiedHeader implements Header{
        private String value;
        public LastModifiedHeader(String value){
            this.value = value;
        }

        @Override
        public String getName() {
            return "If-Modified-Since";
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public HeaderElement[] getElements() throws ParseException {
            return new HeaderElement[0];
        }
    }

    /**
     * Copies the value of a "yxt_token" cookie (name matched ignoring case) into the
     * "remember_token" preference that signIn() and updateWebCookies() read; if several match, the
     * last one wins.
     */
    public void saveWebCookies(){
        PersistentCookieStore pcookieStore = new PersistentCookieStore();
        List<Cookie> cookies = pcookieStore.getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase("yxt_token")) {
                PrefConfig.setString("remember_token", cookie.getValue());
            }
        }
    }

    public void updateWebCookies(RequestBody requestBody){
        //update web cookies
        PersistentCookieStore pcookieStore = new PersistentCookieStore();
        BasicClientCookie tokenCookie = new BasicClientCookie("remember_token", Owner.getInstance().getToken());
        // The session cookie value joins the owner id and session key with a colon; for example,
        // id 42 and key "abc" give "42:abc".
        BasicClientCookie sessionCookie = new BasicClientCookie("session_id", Owner.getInstance().getId() + ":" + Owner.getInstance().getSessionKey());
        BasicClientCookie maxwellCookie = new BasicClientCookie("maxwell_endpoint", JMaxwellConfig.getMaxWellEndPoint());
        BasicClientCookie tokenCookie_new = new BasicClientCookie("yxt_token", PrefConfig.getString("remember_token", ""));
        try {
            // All four cookies are scoped to the request host; if the URL cannot be parsed, the
            // error is logged and the cookies keep no domain.
            URI uri = new URI(requestBody.getRequestUrl());
            tokenCookie.setDomain(uri.getHost());
            sessionCookie.setDomain(uri.getHost());
            maxwellCookie.setDomain(uri.getHost());
            tokenCookie_new.setDomain(uri.getHost());
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Old copies of the four managed cookies are dropped by case-insensitive name so that each
        // appears once after the rebuild; all other stored cookies are kept.
        ArrayList<Cookie> cookies = new ArrayList<>();
        for (Cookie cookie : pcookieStore.getCookies()) {
            if (cookie.getName().equalsIgnoreCase("remember_token")) {
                continue;
            }
            if (cookie.getName().equalsIgnoreCase("session_id")) {
                continue;
            }
            if (cookie.getName().equalsIgnoreCase("maxwell_endpoint")) {
                continue;
            }
            if (cookie.getName().equalsIgnoreCase("yxt_token")) {
                continue;
            }
            cookies.add(cookie);
        }

        // a POST to the sessions endpoint is sent without the session cookies
        if (!requestBody.getRequestUrl().endsWith("sessions") || requestBody.getRequestMode() != 0) {
            cookies.add(tokenCookie);
            cookies.add(sessionCookie);
            cookies.add(maxwellCookie);
            cookies.add(tokenCookie_new);
        }
        // The store is cleared and refilled rather than edited in place, then installed on the
        // client and in the static field.
        pcookieStore.clear();
        for (Cookie cookie : cookies) {
            pcookieStore.addCookie(cookie);
        }
        if (null != asyncHttpClient) {
            asyncHttpClient.setCookieStore(pcookieStore);
        }
        RESTClient.setCookieStore(pcookieStore);
    }

    /**
     * Cookies are rebuilt before dispatch so that each request uses the token and session current
     * at send time; a null body or URL, or an unknown mode, is only logged.
     */
    public void sendRequest(final RequestBody requestBody, String modifiedSinceValue) {
        //send request
        if ((null != requestBody) && (null != requestBody.getRequestUrl())) {
            updateWebCookies(requestBody);
            switch (requestBody.getRequestMode()) {
                case 0: { // POST
                    // POST and PATCH fall back to "application/json" when the request gives no
                    // content type; PUT always uses it.
                    post(requestBody.getRequestUrl(), requestBody.getHttpEntity(),
                            requestBody.getContentType() != null ? requestBody.getContentType() : CONTENT_TYPE, requestBody.getAsyncHttpHandler());
                }
                break;
                case 1: { // GET
                    Header[] headers = {new LastModifiedHeader(modifiedSinceValue)};
                    get(requestBody.getRequestUrl(), requestBody.getAsyncHttpHandler(), headers);
                }
                break;
                case 2: { // PUT
                    put(requestBody.getRequestUrl(), requestBody.getHttpEntity(), requestBody.getAsyncHttpHandler());
                }
                break;
                case 3: { // DELETE
                    delete(requestBody.getRequestUrl(), requestBody.getAsyncHttpHandler());
                }
                break;
                case 4: { // PATCH
                    if (requestBody.getHttpEntity() != null) {
                        patch(requestBody.getRequestUrl(), requestBody.getHttpEntity(),
                                requestBody.getContentType() != null ? requestBody.getContentType() : CONTENT_TYPE, requestBody.getAsyncHttpHandler());
                    } else {
                        patch(requestBody.getRequestUrl(), requestBody.getAsyncHttpHandler());
                    }
                }
                break;
                default: {
                    Logger.e(TAG, "sendRequest error:" + requestBody.getRequestUrl());
                }
                break;
            }
        } else {
            Logger.e(TAG, "sendRequest error:requestBody null");
        }


    }
}
