package com.velrotra.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of a URL-like string: the part after the first "?", split at "&" into
 * pairs, each split at its first "=" (a value may hold "=" itself; a name without "=" maps to "").
 */
public class URLUtils {

    /**
     * The parameters as they stand, for a string that was decoded as a whole already (the app's
     * launch link, e.g. "yxtapplecai://open?meetingid=1&type=j").
     */
    public static Map<String, String> URLParseParam2(String url) {
        return parse(url, false);
    }

    /**
     * The parameters of an H5 bridge prompt, e.g.
     * "yxtapp:ntv_util:user_login?param=%7B...%7D&CBPluginName=login": each value is URL-decoded
     * (UTF-8) on its own, so an encoded JSON value may hold "&" and "="; a value that does not
     * decode is kept as it stands.
     */
    public static Map<String, String> URLParseParam3(String url) {
        return parse(url, true);
    }

    private static Map<String, String> parse(String url, boolean decodeValues) {
        Map<String, String> params = new HashMap<String, String>();
        if (url == null) {
            return params;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return params;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(name, decodeValues ? decode(value) : value);
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
