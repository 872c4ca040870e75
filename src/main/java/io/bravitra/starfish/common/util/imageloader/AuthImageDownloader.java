/*
 * Downloads images for the image loader over HTTP(S), sending session cookies from the persistent
 * cookie store with each request and following up to five redirects by hand. getStreamFromNetwork
 * opens the first connection through connectTo, then reconnects to each Location header while the
 * response is 3xx. Every connectTo call first runs init, which sets the process-wide default HTTPS
 * hostname verifier once, guarded by a static flag. It then builds a Cookie header from three
 * named cookies whose domain matches the request host and connects with the timeouts inherited
 * from the base downloader.
 */
package io.bravitra.starfish.common.util.imageloader;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.http.PersistentCookieStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;

/**
 * 下载头像时，因为服务器接口需要验证cookie，所以下載圖片是需要需要從
 * cookie信息中获取cookie相关参数
 */
public class AuthImageDownloader extends BaseImageDownloader {

    private static final String TAG = AuthImageDownloader.class.getSimpleName();
    private static final int MAX_REDIRECT_COUNT = 5;

    /**
     * 初始化https证书相关参数信息
     */
    private static boolean isInit = false;

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        HttpURLConnection conn = connectTo(imageUri);
        int redirectCount = 0;
        // The status divided by 100 is 3 for any 3xx code, e.g. 302 / 100 = 3. After five
        // redirects the loop stops and the last connection is read whatever its status.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
            String location = conn.getHeaderField("Location");
            // The old connection is released before the next hop, so at most one connection is
            // open at a time.
            conn.disconnect();
            conn = connectTo(location);
            redirectCount++;
        }
        return new BufferedInputStream(conn.getInputStream(), 32 * 1024);
    }

    private HttpURLConnection connectTo(String url) throws IOException {
        init();

        // Characters in the allowed set are left as they are, including '%', so sequences that are
        // already escaped are not escaped twice. Other characters are percent-encoded, e.g. "a
        // b.png" becomes "a%20b.png".
        String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
        // A missing cookie leaves an empty value, but its name is still sent, e.g.
        // "session_id=;remember_token=...".
        String id = "";
        String token = "";
        String yxtToken = "";

        // Cookies are read again on every connect, redirect hops included, so each hop gets the
        // cookies that match its own host.
        PersistentCookieStore persistentCookieSt = new PersistentCookieStore();
        List<Cookie> cookies = persistentCookieSt.getCookies();
        String requestHost = conn.getURL().getHost();
        for (Cookie cookie : cookies) {
            // When several matching cookies share a name, the last one in the list wins.
            if (!domainMatches(requestHost, cookie.getDomain())) {
                continue;
            }
            if (cookie.getName().equals("session_id")) {
                id = cookie.getValue();
            } else if (cookie.getName().equals("remember_token")) {
                token = cookie.getValue();
            } else if (cookie.getName().equals("yxt_token")) {
                yxtToken = cookie.getValue();
            }
        }

        String cookiesString = "session_id=" + id + ";remember_token=" + token +
                ";yxt_token=" + yxtToken;
        String domain = "";
        // The host is parsed from the raw, unencoded url. A parse failure, e.g. from a space in
        // the path, leaves domain empty and the domain part is left off.
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
        } catch (Exception exception) {
        }

        if (CommonUtil.isValid(domain)) {
            cookiesString = cookiesString + ";domain=" + domain;
        }

        Logger.v(TAG, "cookie domain:" + domain);
        conn.setRequestProperty("Cookie", cookiesString);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.connect();
        return conn;
    }

    /**
     * A leading dot on the cookie domain is ignored, and the host must equal the domain or end
     * with a dot plus the domain. For cookie ".example.com", "img.example.com" matches but
     * "badexample.com" does not. A null on either side never matches.
     */
    private static boolean domainMatches(String host, String cookieDomain) {
        if (host == null || cookieDomain == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.US);
        String d = cookieDomain.toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * The static flag is set before the verifier, and later calls do nothing.
     */
    private void init() {
        if (!isInit) {
            isInit = true;

            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        }
    }
}
