package com.velrotra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载文件，须在子线程调用
 */
public class DownloadFile {

	/**
	 * 把 url 下载到 tmpDir 里的临时文件，完成后改名为 output。url 也可以是本地文件路径，此时复制该文件。
	 * 失败时删掉临时文件并抛出 RuntimeException，output 保持原样。
	 */
	public static void download(String url, File output, File tmpDir) {
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			if (!new File(url).isFile()) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
			}
			tmpDir.mkdirs();
			tmp = File.createTempFile("download", ".tmp", tmpDir);
			InputStream in = conn != null ? conn.getInputStream() : new FileInputStream(url);
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (output.exists() && !output.delete()) {
				throw new IOException("Can't replace " + output);
			}
			if (!tmp.renameTo(output)) {
				throw new IOException("Can't move the download to " + output);
			}
		} catch (IOException e) {
			if (tmp != null) {
				tmp.delete();
			}
			throw new RuntimeException("Download failed: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
