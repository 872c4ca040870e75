package com.galleren.myvideo.download.listener;

import android.content.Context;

/** The user's download settings, kept in the module's preferences. */
public class ListenSetting {

	private static final String PREFS = "download_setting";
	private static final String KEY_3G_OFFLINE = "3g_offline_on";

	/**
	 * Whether offline downloads may use a mobile network. Nothing in the app turns it off, so it
	 * stays on unless the preference says otherwise.
	 */
	public static boolean is3gOfflineOn(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_3G_OFFLINE, true);
	}
}
