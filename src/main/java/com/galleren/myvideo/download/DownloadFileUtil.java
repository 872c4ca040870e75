package com.galleren.myvideo.download;

import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.FileEnDecryptManager;
import com.galleren.myvideo.util.FileUtil;
import com.galleren.myvideo.util.SDCardUtil;

import java.io.File;
import java.security.MessageDigest;

/**
 * Where downloads are saved: downloadModule/video/ on the storage, one file per url named by the
 * url's MD5 with the url's file extension kept, so players still know the type.
 */
public class DownloadFileUtil {

	/** At least this much space must stay free for offline downloads (as AsyncFileDownloader asks). */
	public static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

	/** The folder, ending with a separator. */
	public static String getDownloadPath() {
		return SDCardUtil.getSDPath() + File.separator + "downloadModule" + File.separator + "video"
				+ File.separator;
	}

	public static void createDownloadFolders() {
		File folder = new File(getDownloadPath());
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	public static String getDownloadFileNameByUrl(String url) {
		if (url == null) {
			return "";
		}
		// A file of the download folder itself (a player's local url) keeps its name.
		if (url.startsWith(getDownloadPath()) && url.indexOf('/', getDownloadPath().length()) < 0) {
			return url.substring(getDownloadPath().length());
		}
		String path = url.split("[?#]")[0];
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		String extension = dot > slash && path.length() - dot <= 6 ? path.substring(dot) : "";
		return md5(url) + extension;
	}

	public static boolean isSDCardSpaceEnough4Offline() {
		return SDCardUtil.getAvailableBytesForSDCard() >= MIN_FREE_SPACE;
	}

	/** Deletes the item's file (and its encryption marker); a null item is ignored. */
	public static void deleteDownloadFile(DownloadItem item) {
		if (item == null || item.getDownloadUrl() == null) {
			return;
		}
		String path = getDownloadPath() + getDownloadFileNameByUrl(item.getDownloadUrl());
		FileUtil.deleteFile(new File(path));
		FileUtil.deleteFile(new File(path + FileEnDecryptManager.MARKER_SUFFIX));
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(s.hashCode());
		}
	}
}
