package com.galleren.myvideo.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The storage the downloads go to: the external storage while it is mounted, otherwise the app's
 * own files folder. Sizes are those of that storage.
 */
public class SDCardUtil {

	private static SDCardUtil sInstance;
	private static Context sContext;

	private SDCardUtil(Context context) {
		remember(context);
	}

	public static synchronized SDCardUtil getInstance(Context context) {
		remember(context);
		if (sInstance == null) {
			sInstance = new SDCardUtil(context);
		}
		return sInstance;
	}

	private static void remember(Context context) {
		if (sContext == null && context != null) {
			sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/** The storage root, without a trailing separator. */
	public static String getSDPath(Context context) {
		remember(context);
		return getSDPath();
	}

	/** The storage root as far as it is known without a context. */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory() != null) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		if (sContext != null) {
			return sContext.getFilesDir().getAbsolutePath();
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public boolean isSDcardWritable() {
		File root = new File(getSDPath());
		return (root.isDirectory() || root.mkdirs()) && root.canWrite();
	}

	public static long getAvailableBytesForSDCard() {
		return new File(getSDPath()).getUsableSpace();
	}

	public long getTotalBytesForSDCard() {
		return new File(getSDPath()).getTotalSpace();
	}
}
