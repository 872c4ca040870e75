package com.galleren.myvideo.traffic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * China Unicom's WAP access points ("uniwap", "3gwap") reach the web only through the operator's
 * proxy; downloads then go through the proxy the system reports for that network.
 */
public class TrafficUtil {

	public static boolean getUnicomProxyAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		String apn = info.getExtraInfo();
		return apn != null && ("uniwap".equalsIgnoreCase(apn) || "3gwap".equalsIgnoreCase(apn))
				&& !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
	}

	public static HttpURLConnection getUnicomProxyConnection(Context context, URL url) throws IOException {
		String host = System.getProperty("http.proxyHost");
		int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		return (HttpURLConnection) url.openConnection(proxy);
	}
}
