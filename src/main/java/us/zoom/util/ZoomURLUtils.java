package us.zoom.util;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of a page command such as
 * "yxtapp:ntv_util:user_login?param=%7B...%7D&CBPluginName=x": each name=value pair after the
 * first '?', values URL-decoded (a value that does not decode is kept as it is).
 */
public class ZoomURLUtils {

    public static Map<String, String> URLParseParam3(String url) {
        Map<String, String> map = new HashMap<String, String>();
        if (url == null) {
            return map;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return map;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // kept as it is
            }
            map.put(name, value);
        }
        return map;
    }
}
