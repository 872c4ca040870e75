/*
 * Answers connectivity questions through the ConnectivityManager fetched once in the constructor:
 * whether any active network is usable, and whether WiFi or mobile data is connected.
 */
package com.velrotra.pdf.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetModule {
	private Context context;

	private ConnectivityManager manager;//判断网络的

	public String getName() {
		return NetModule.class.getName();
	}


	public NetModule(Context context) {
		this.context = context;
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * 当前是否有网络
	 *
	 * @return true 有网络 false 无网络
	 */
	public boolean isAvailable() {
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// With no active network the method returns false and doesn't dereference null.
		return networkInfo == null ? false : networkInfo.isAvailable();
	}

	/**
	 * 返回当前的网络是否是WiFi
	 */
	public boolean isWifiType() {
		boolean result = false;

		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo != null)
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
				result = true;
			else
				result = false;
		return result;
	}

	/**
	 * 返回当前的网络是否是移动网络
	 */
	public boolean isMobileType() {

		boolean result = false;

		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if(networkInfo != null)
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
				result = true;
			else
				result = false;

		// When WiFi and mobile are both connected, mobile is reported false, so at most one of
		// isWifiType and isMobileType returns true.
		return result && !isWifiType();

	}


}
