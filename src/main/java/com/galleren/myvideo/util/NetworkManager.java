package com.galleren.myvideo.util;

import android.content.Context;

import com.galleren.myvideo.download.listener.ListenSetting;

/**
 * Decides whether offline downloads may run on the current network: on Wi-Fi always, on a mobile
 * network only while ListenSetting.is3gOfflineOn.
 */
public class NetworkManager {

	public interface INetworkCheckListener {
		void onNetworkStateEnable();

		void onNetworkStateDisable();
	}

	private static NetworkManager sInstance;

	private final Context mContext;

	private NetworkManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Keeps one instance; the first context given is kept. */
	public static synchronized NetworkManager newInstance(Context context) {
		if (sInstance == null && context != null) {
			sInstance = new NetworkManager(context);
		}
		return sInstance;
	}

	/** Null until newInstance has run. */
	public static NetworkManager getInstance() {
		return sInstance;
	}

	/** Checks the network now and answers the listener at once. */
	public void setOfflineNetowrkCheckListener(INetworkCheckListener listener) {
		if (listener == null) {
			return;
		}
		if (NetworkUtil.isWifiNetworkAvailable(mContext)
				|| (NetworkUtil.isNetworkAvailable(mContext) && ListenSetting.is3gOfflineOn(mContext))) {
			listener.onNetworkStateEnable();
		} else {
			listener.onNetworkStateDisable();
		}
	}
}
