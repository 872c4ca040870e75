/*
 * Downloads a PDF into the app's external cache "download" folder and then opens it in
 * PDFReaderActivity. onCreate reads the url, title, module and study-hours extras and starts an
 * AsyncTask that shows a blocking progress dialog, downloads on a background thread and, back on
 * the UI thread, either launches the reader or shows an error and finishes. The title doubles as
 * the file name, so download and open use the same path. When the reader returns, this activity
 * finishes too.
 */
package com.velrotra.pdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotra.entity.StudyTimeModule;
import com.velrotra.util.DownloadFile;
import com.velrotra.util.ExternalStorage;
import com.velrotra.widget.ProgressWheel;

import java.io.File;

public class PdfDownLoadActivity extends Activity {

	private File fileDir = null;
	private String url;
	private String title;
	private StudyTimeModule module;
	private int actualStudyHours;
	protected ProgressWheel mProgressWheel;
	protected ProgressBar mProgressBar;
	protected ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
	                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		fileDir = ExternalStorage.getSDCacheDir(PdfDownLoadActivity.this,"download");
		url = getIntent().getExtras().getString("url");
		title = getIntent().getExtras().getString("title");
		module = (StudyTimeModule)getIntent().getExtras().getSerializable("module");
		actualStudyHours = getIntent().getExtras().getInt("actualStudyHours", 0);
		startDownload(url);
	}
	
	public void startDownload(String url) {
		new DownloadTask().execute(url);
	}
	
	/**
	 * Returns any exception instead of throwing, so onPostExecute on the UI thread chooses between
	 * opening and failing.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Exception> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Exception doInBackground(String... params) {
			String url = params[0];
			try {
				downloadAllAssets(url);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			dismissProgress();
			if (result == null) {
				System.out.println("下载完成。。。。。。。");
				// Same path downloadAllAssets wrote to, rebuilt from fileDir and title.
				openPDFReader(fileDir.getPath() + "/" + title);
			} else {
				Toast.makeText(PdfDownLoadActivity.this, "打开文档失败", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	protected void showProgress() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("请稍等");
		mProgressDialog.setMessage("加载中...");
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so the user waits until the task dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	protected void dismissProgress() {
		// Dismissing a dialog whose window is detached can throw IllegalArgumentException; the
		// field is cleared either way.
		if( mProgressDialog != null &&  mProgressDialog.isShowing() && mProgressDialog.getWindow() != null ){
			try{
				mProgressDialog.dismiss();
			}
			catch( IllegalArgumentException ie ){
				/* Do nothing */
			}
		}

		mProgressDialog = null;
	}
	
	private void downloadAllAssets(String url) {
		File fileDir = ExternalStorage.getSDCacheDir(PdfDownLoadActivity.this,"download");
		File fileName = new File(fileDir.getPath() + "/" +title);
		DownloadFile.download(url, fileName, fileDir);
	}
	
	public void openPDFReader(String pdfUri){
		File file = new File(pdfUri);
		if(file.exists()){
			// The file URI becomes the data BaseViewerActivity opens, and setClass makes the
			// intent explicit; the bundle carries the extras the viewer reads, with url set to the
			// local path.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(file));
			Bundle bundle = new Bundle();
			bundle.putSerializable("module", module);
			bundle.putInt("actualStudyHours", actualStudyHours);
			bundle.putString("title", title);
			bundle.putString("url", pdfUri);
            intent.putExtras(bundle);
            intent.setClass(PdfDownLoadActivity.this, PDFReaderActivity.class);
            // Request code 2 is matched in onActivityResult.
            startActivityForResult(intent, 2);
		} else {
			Toast.makeText(PdfDownLoadActivity.this, "类型不支持", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			// Any result from the reader finishes this screen with RESULT_OK, so leaving the
			// reader also leaves the downloader.
			setResult(Activity.RESULT_OK);
			finish();
			break;

		default:
			break;
		}
	}

}
