package com.velrotra.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存目录
 */
public class ExternalStorage {

	/**
	 * 应用在 SD 卡上的缓存目录下名为 dirName 的目录（不存在则创建）；SD 卡不可用时用内部缓存目录
	 */
	public static File getSDCacheDir(Context context, String dirName) {
		File root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = context.getExternalCacheDir();
		}
		if (root == null) {
			root = context.getCacheDir();
		}
		File dir = new File(root, dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
