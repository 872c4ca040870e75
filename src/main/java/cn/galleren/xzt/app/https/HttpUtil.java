/*
 * Static wrappers that send GET, POST, PUT and DELETE requests through one shared asynchronous
 * client, joining a base URL and a relative path and handing results to the caller's response
 * handler. Because the client is static, headers persist between calls. The header-setting methods
 * first clear all headers, then add JSON-style defaults and the caller's map, while the plain
 * methods send whatever headers the last call left. The entity variants serialize a map to a JSON
 * text body, and the file variant sends raw bytes from an array or from a file read by
 * getFileToByte.
 */
package cn.galleren.xzt.app.https;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * Single client shared by every method; its header set is shared state that the header methods
     * clear and rebuild.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // 15 * 1000 = 15000 ms, a 15-second timeout set once when the class loads and applied to
        // all requests.
        client.setTimeout(15 * 1000);
    }

    public static AsyncHttpClient getClient() {
        return client;
    }

    /**
     * Does not reset headers, so it carries whatever headers the last header-setting method left
     * on the shared client.
     */
    public static void get(String url, String relativeUrl,
                           AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url, relativeUrl), responseHandler);
    }

    public static void get(String url, String relativeUrl, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url, relativeUrl), params, responseHandler);
    }

    /**
     * Clears all headers and adds only Token, which then stays on the client for later plain
     * calls.
     */
    public static void getAttach(String url, String relativeUrl, String token, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        client.removeAllHeaders();
        client.addHeader("Token", token);
        client.get(getAbsoluteUrl(url, relativeUrl), params, responseHandler);
    }

    public static void post(String url, String relativeUrl,
                            AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url, relativeUrl), responseHandler);
    }

    public static void post(String url, String relativeUrl, RequestParams params,
                            AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url, relativeUrl), params, responseHandler);
    }

    public static void put(String url, String relativeUrl, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        client.put(getAbsoluteUrl(url, relativeUrl), params, responseHandler);
    }

    public static void delete(String url, String relativeUrl, RequestParams params,
                              AsyncHttpResponseHandler responseHandler) {
        // No context and no per-request headers are passed; params become the query string of the
        // DELETE.
        client.delete(null, getAbsoluteUrl(url, relativeUrl), null, params,
                responseHandler);
    }

    public static void getAndHeaders(String url, String relativeUrl, Map<String, String> headers, RequestParams params,
                                     AsyncHttpResponseHandler responseHandler) {

        // Reset first so headers from an earlier call, such as Token from getAttach, do not ride
        // along.
        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        // Caller entries are added after the three defaults; a null or empty map leaves only the
        // defaults.
        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        // Logs the caller headers as JSON at error level; skipped for a null map, while an empty
        // map logs {}.
        if (headers != null){
            JSONObject jsonObject = new JSONObject(headers);
            Log.e("TAG","---headers--: "+jsonObject.toString());
        }
        client.get(getAbsoluteUrl(url, relativeUrl), params, responseHandler);

    }

    public static void postAndHeaders(String url, String relativeUrl, Map<String, String> headers, RequestParams params,
                                      AsyncHttpResponseHandler responseHandler) {

        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        // Params go into the request body built from RequestParams; unlike getAndHeaders, nothing
        // is logged here.
        client.post(getAbsoluteUrl(url, relativeUrl), params, responseHandler);

    }


    /**
     * Sends the map as a JSON text body; header setup matches the other methods apart from the
     * charset on Content-Type.
     */
    public static void postAndHeadersEntity(String url, String relativeUrl, Map<String, String> headers, HashMap<String, Object> paramsEntity,
                                            AsyncHttpResponseHandler responseHandler) {

        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        // Any exception from the logging, serialization or send below is only printed; the handler
        // then gets no callback, unlike in the file upload method.
        try {
            if (headers != null){
                JSONObject jsonObject = new JSONObject(headers);
                Log.e("TAG","---headers--: "+jsonObject.toString());
            }
            JSONObject jsonObjectEntity= new JSONObject(paramsEntity);
            Log.e("TAG","---paramsEntity--: "+jsonObjectEntity.toString());
            StringEntity stringEntity = new StringEntity(new JSONObject(paramsEntity).toString(), "utf8");
            // Null context and null content type, leaving the Content-Type header set above to
            // describe the body.
            client.post(null, getAbsoluteUrl(url, relativeUrl), stringEntity, null, responseHandler);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same header reset and defaults as the other header methods; params go into the DELETE query
     * string.
     */
    public static void deletetAndHeaders(String url, String relativeUrl, Map<String, String> headers, RequestParams params,
                                         AsyncHttpResponseHandler responseHandler) {

        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        client.delete(null, getAbsoluteUrl(url, relativeUrl), null, params, responseHandler);

    }

    public static void putAndHeaders(String url, String relativeUrl, Map<String, String> headers, RequestParams params,
                                     AsyncHttpResponseHandler responseHandler) {
        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        // Logs only the relative path, and only when params is non-null; the params themselves are
        // not printed.
        if (params != null) {
            Log.i("TAG", "---relativeUrl--: " + relativeUrl);
        }
        if (headers != null){
            JSONObject jsonObject = new JSONObject(headers);
            Log.e("TAG","---headers--: "+jsonObject.toString());
        }
        client.put(getAbsoluteUrl(url, relativeUrl), params, responseHandler);
    }

    public static void putAndHeadersEntity(String url, String relativeUrl, Map<String, String> headers, HashMap<String, Object> paramsEntity,
                                           AsyncHttpResponseHandler responseHandler) {

        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        try {
            // The body is built before any logging, so an exception here skips the logs and the
            // send; it is printed and the handler is not called.
            StringEntity stringEntity = new StringEntity(new JSONObject(paramsEntity).toString(), "utf8");
            if (headers != null){
                JSONObject jsonObject = new JSONObject(headers);
                Log.e("TAG","---headers--: "+jsonObject.toString());
            }
            JSONObject jsonObjectEntity= new JSONObject(paramsEntity);
            Log.e("TAG","---paramsEntity--: "+jsonObjectEntity.toString());
            client.put(null, getAbsoluteUrl(url, relativeUrl), stringEntity, null, responseHandler);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Uploads raw bytes as the POST body, preferring the array b and falling back to reading the
     * file.
     */
    public static void postAndHeadersEntityUpFile(String url, String relativeUrl, Map<String, String> headers,
                                                  File file,byte[]b,
                                                  AsyncHttpResponseHandler responseHandler) {

        client.removeAllHeaders();
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Accept-Language", "en-us,en;q=0.5");
        client.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (headers != null && !headers.isEmpty()) {

            for (String key : headers.keySet()) {
                String value = headers.get(key);
                client.addHeader(key, value);
            }
        }
        try {
            ByteArrayEntity byteArrayEntity;
            // A non-empty b wins; an empty array reads the file instead, and a null b throws
            // inside the try and is reported as a failure.
            if (b.length>0){
                byteArrayEntity = new ByteArrayEntity(b);
            }else {
                byteArrayEntity = new ByteArrayEntity(getFileToByte(file));
            }
            client.post(null, getAbsoluteUrl(url, relativeUrl), byteArrayEntity, null, responseHandler);
        }catch (Exception e){
            e.printStackTrace();
            // Reports any exception to the handler as a failure with status code 0, no headers and
            // no body, so the caller's failure callback runs.
            responseHandler.sendFailureMessage(0, null, null, e);
        }

    }

    public static byte[] getFileToByte(File file) {
        // Preset to the file length cast to int, but replaced by the stream contents on success or
        // by null on failure.
        byte[] by = new byte[(int)file.length()];
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = new FileInputStream( file);
            baos = new ByteArrayOutputStream();
            // Reads in 1 MiB chunks (1024 * 1024 bytes); a 2.5 MiB file takes three reads with
            // data before read returns -1.
            byte[] bytes = new byte[1024 * 1024];
            for (int len = is.read(bytes);len != -1;len = is.read(bytes) ) {
                baos.write(bytes,0,len);
            }
            by = baos.toByteArray();
        } catch (Exception e) {
            // Any read failure yields null instead of a partial array.
            e.printStackTrace();
            by = null;
        } finally {
            try {
                // Both streams are closed in finally whether reading succeeded or not; closing a
                // ByteArrayOutputStream has no effect.
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        Log.e("文件大小：",""+by);
        return by;
    }

    private static String getAbsoluteUrl(String url, String relativeUrl) {

        if (relativeUrl == null || relativeUrl.length() == 0) {
            return url;
        } else {
            return url + relativeUrl;
        }

    }

}
