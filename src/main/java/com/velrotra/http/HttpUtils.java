package com.velrotra.http;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The synchronous JSON client of the learning app. Callers run it off the main thread and get the
 * body of a 200 answer; any other status (204 too) is a {@link CommonException} with that status,
 * and no answer at all is one with {@link CommonException#NO_ANSWER}.
 * <p>
 * The variants differ in the headers they send: "2" none but the client's, the token variants
 * "Token", the "3" variants (mall API) also "Sourcetype", and the four-argument GET also the org
 * and user the call is about.
 */
public class HttpUtils {
    private static final String TAG = HttpUtils.class.getSimpleName();
    private static final int TIMEOUT = 15 * 1000;
    public static final String SOURCE = "103";
    public static final String SOURCETYPE = "10";

    /** GET without a token. */
    public static String getHttpRequestJson2(String url) throws CommonException {
        return request("GET", url, headers(null, false), null);
    }

    /** GET with the user's token. */
    public static String getHttpRequestJson(String url, String token) throws CommonException {
        return request("GET", url, headers(token, false), null);
    }

    /** GET with the token, on the mall API. */
    public static String getHttpRequestJson3(String url, String token) throws CommonException {
        return request("GET", url, headers(token, true), null);
    }

    /** GET with the token and the org and user the call is about. */
    public static String getHttpRequestJson3(String url, String token, String orgId, String userId) throws CommonException {
        Map<String, String> headers = headers(token, true);
        headers.put("Orgid", orgId);
        headers.put("Userid", userId);
        return request("GET", url, headers, null);
    }

    /** POST of a JSON body without a token. */
    public static String postHttpRequestJson(String url, Map<String, Object> params) throws CommonException {
        return request("POST", url, headers(null, false), params);
    }

    /** POST of a JSON body with the token, on the mall API. */
    public static String postHttpRequestJson3(String url, Map<String, Object> params, String token) throws CommonException {
        return request("POST", url, headers(token, true), params);
    }

    /** PUT of a JSON body with the token; a 204 answer comes back as CommonException(204). */
    public static String putHttpRequestJson3(String url, Map<String, Object> params, String token) throws CommonException {
        return request("PUT", url, headers(token, true), params);
    }

    private static Map<String, String> headers(String token, boolean mall) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("Accept", "application/json");
        headers.put("Source", SOURCE);
        if (mall) {
            headers.put("Sourcetype", SOURCETYPE);
        }
        if (token != null) {
            headers.put("Token", token);
        }
        return headers;
    }

    private static String request(String method, String url, Map<String, String> headers, Map<String, Object> params)
            throws CommonException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ascii(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getValue() != null) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (params != null) {
                byte[] body = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            Log.d(TAG, method + " " + url + " -> " + code);
            if (code != Urls.OK) {
                throw new CommonException(code, text);
            }
            return text;
        } catch (IOException e) {
            throw new CommonException(method + " " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The address as the device's HTTP client sends it: characters outside printable ASCII (a
     * keyword typed in Chinese, a space) percent-encoded as UTF-8.
     */
    static String ascii(String url) {
        StringBuilder out = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            i += Character.charCount(cp);
            if (cp > ' ' && cp < 127) {
                out.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%').append(String.format("%02X", b & 0xff));
                }
            }
        }
        return out.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
