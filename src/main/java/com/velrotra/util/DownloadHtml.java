/*
 * Fetches an HTML zip package and unpacks it into the "html" cache directory. startDownload runs
 * the work on an AsyncTask background thread: it downloads to html.zip in the "download" cache
 * directory, then unzips. On the main thread afterwards, success sets the ISDOWNLOAD preference
 * and failure shows a toast with the exception message.
 */
package com.velrotra.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

public class DownloadHtml {

	private Context mContext;
	private SharedPreferencesUtil spf;
	private File outputDir = null;//文件输出目录

	public DownloadHtml(Context context) {
		this.mContext = context;
		spf = new SharedPreferencesUtil(mContext);
		outputDir = ExternalStorage.getSDCacheDir(context, "html");
	}

	public void startDownload(String downUrl) {
		// Each call starts a separate task, and every task writes the same html.zip path.
		new DownloadTask().execute(downUrl);
	}
	
	protected ProgressDialog mProgressDialog;

	protected void showProgress() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("请稍等。。。");
		mProgressDialog.setMessage("下载本地更新包中...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	protected void dismissProgress() {
		// 消掉progressDialog
		if (mProgressDialog != null && mProgressDialog.isShowing()
				&& mProgressDialog.getWindow() != null) {
			try {
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
		mProgressDialog = null;
	}

	/**
	 * 异步下载
	 */
	private class DownloadTask extends AsyncTask<String, Void, Exception> {

		protected void onPreExecute() {
		}

		/**
		 * The exception is returned rather than thrown, so onPostExecute on the main thread can
		 * show it.
		 */
		protected Exception doInBackground(String... args) {
			String dataURL = args[0];
			Exception e = null;
			try {
				downloadAllAssets(dataURL);
			} catch (Exception ex) {
				e = ex;
			}
			return e;
		}

		protected void onPostExecute(Exception e) {
			// A null result means both the download and the unzip returned normally.
			if (e == null) {
				System.out.println("html下载完成");
				spf.putBoolean("ISDOWNLOAD", true);
			} else {
				Toast.makeText(mContext, e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 下载本地文件
	 * 
	 * @param dataURL
	 */
	private void downloadAllAssets(String dataURL) {
		File zipdir = ExternalStorage.getSDCacheDir(mContext, "download");
		File zipFile = new File(zipdir.getPath() + "/html.zip");
		File cacheOutputDir = ExternalStorage.getSDCacheDir(mContext, "html");
		// The download must finish before unzipping reads the zip; if it throws, the unzip is
		// skipped.
		DownloadFile.download(dataURL, zipFile, zipdir);
		unzipFile(zipFile, cacheOutputDir);
	}

	/**
	 * 解压文件包
	 * 
	 * @param inputFile
	 *            压缩包路径
	 * @param outputDir
	 *            解压到该目录
	 */
	protected void unzipFile(File inputFile, File outputDir) {
		DecompressZip decomp = new DecompressZip(inputFile.getPath(),
				outputDir.getPath() + File.separator);

		decomp.unzip();
	}
}
