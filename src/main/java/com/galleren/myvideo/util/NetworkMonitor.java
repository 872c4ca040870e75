/*
 * Keeps the last known status, read when the single instance is built, and compares each
 * connectivity broadcast against it. Only a real change updates mStatus and reaches the listeners,
 * each told the new and the old status. Listeners can only register once getInstance has created
 * the instance and its receiver.
 */
package com.galleren.myvideo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity broadcasts and tells listeners the new and the previous status:
 * 0 no network, 1 mobile, 2 Wi-Fi.
 */
public class NetworkMonitor {

	public static final int STATUS_NONE = 0;
	public static final int STATUS_MOBILE = 1;
	public static final int STATUS_WIFI = 2;

	public interface OnNetworkStatusChangedListener {
		void onStatusChanged(int currentStatus, int previousStatus);
	}

	private static NetworkMonitor sInstance;

	private final Context mContext;
	/**
	 * Copy-on-write, so a listener may register or remove itself inside onStatusChanged without
	 * disturbing the loop that is calling it.
	 */
	private final List<OnNetworkStatusChangedListener> mListeners = new CopyOnWriteArrayList<OnNetworkStatusChangedListener>();
	private int mStatus;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int current = currentStatus();
			int previous = mStatus;
			// A broadcast that leaves the type unchanged, e.g. one mobile connection replaced by
			// another (1 then 1), is dropped here.
			if (current == previous) {
				return;
			}
			// Stored before the listeners run, so the next broadcast is compared with this status.
			mStatus = current;
			for (OnNetworkStatusChangedListener l : mListeners) {
				l.onStatusChanged(current, previous);
			}
		}
	};

	private NetworkMonitor(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Seeded before the receiver is registered, so the first broadcast is compared with the
		// real status at construction and not with 0.
		mStatus = currentStatus();
		mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static synchronized NetworkMonitor getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NetworkMonitor(context);
		}
		return sInstance;
	}

	public void registerNetworkStatusChangeListener(OnNetworkStatusChangedListener listener) {
		// Duplicates are ignored, so a listener added twice is told once per change.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeNetworkStatusChangeListener(OnNetworkStatusChangedListener listener) {
		mListeners.remove(listener);
	}

	private int currentStatus() {
		NetworkInfo info = NetworkUtil.activeNetwork(mContext);
		if (info == null || !info.isConnected()) {
			return STATUS_NONE;
		}
		// Any connected type other than Wi-Fi counts as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? STATUS_WIFI : STATUS_MOBILE;
	}
}
