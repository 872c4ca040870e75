/*
 * Resolves and creates storage locations: a directory under the external storage root when that
 * storage is mounted, otherwise the app's internal files directory, and a file inside it.
 * createSDCardFile builds on createSDCardDir, which builds on isSdcardAvailable.
 */
package com.velrotra.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileUtil {
	
	private FileUtil(){}
	
	/**
	 * 判断SD卡是否可用
	 * @return boolean
	 */
	public static boolean isSdcardAvailable(){
		String status = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts as available; read-only, removed or other states
		// return false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 在SD卡上创建文件
	 * @param context
	 * @param dirPath 目录
	 * @param fileName 文件名
	 * @return
	 */
	public static File createSDCardFile(Context context, String dirPath, String fileName) {
		File dir = createSDCardDir(context, dirPath);
		File file = new File(dir, fileName);
		try {
			// The boolean result is ignored, so an already existing file is returned unchanged; on
			// IOException the error is only logged and the File is still returned.
			file.createNewFile();
		} catch (IOException e) {
			Log.e("Fileutil", "Can't create " + fileName + " file ");
		}
		return file;
	}

	/**
	 * 创建文件夹目录
	 * @param context
	 * @param dirPath
	 * @return File
	 */
	public static File createSDCardDir(Context context,String dirPath) {
		File dir = null;
		if (isSdcardAvailable()){
			if (TextUtils.isEmpty(dirPath)) {
				dir = Environment.getExternalStorageDirectory();
			} else {
				File path = Environment.getExternalStorageDirectory();
				dir = new File(path, dirPath);
			}
			// A failed mkdirs returns null at once, without the internal-directory fallback below,
			// which is reached only when storage is not mounted.
			if (!dir.exists() && !dir.mkdirs()) {
				Log.e("FileUtil", "Unable to create external directory");
				return null;
			}
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (dir == null){
			Log.e("FileUtil", "Can't define system file directory! The app should be re-installed.");
		}
		return dir;
	}

}
