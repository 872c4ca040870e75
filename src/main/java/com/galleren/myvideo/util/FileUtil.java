package com.galleren.myvideo.util;

import java.io.File;

public class FileUtil {

	/** Deletes a file, or a folder with everything in it; a missing file is fine. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}
}
