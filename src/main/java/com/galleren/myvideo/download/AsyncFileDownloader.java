/*
 * Downloads one URL in the background into the download folder, resuming from the bytes already on
 * disk, and reports start, total size, progress, finish and errors to a DownloadStatusListener.
 * doInBackground runs precondition checks, then startDownload does one of three things: it returns
 * early when the local file already matches the remote length, hands URLs ending in m3u8 to the
 * cyberplayer VideoDownloadManager, or streams a ranged HTTP GET into the file. The write loop
 * reads the interrupt flag that interrupt() sets, and progress callbacks are throttled by the last
 * reported percent and size. A completed plain download is passed to FileEnDecryptManager after
 * onFinish.
 */
package com.galleren.myvideo.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.cyberplayer.download.AbastractDownloadableVideoItem;
import com.baidu.cyberplayer.download.VideoDownloadManager;
import com.galleren.myvideo.download.listener.BaiduObserver;
import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.traffic.TrafficUtil;
import com.galleren.myvideo.util.FileAccess;
import com.galleren.myvideo.util.FileEnDecryptManager;
import com.galleren.myvideo.util.FileUtil;
import com.galleren.myvideo.util.NetworkUtil;
import com.galleren.myvideo.util.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class AsyncFileDownloader extends AsyncTask<Void, Long, Void> {
	/**
	 * Callbacks made from this class run on the worker thread that executes doInBackground, not on
	 * the UI thread, and the URL is always the first argument.
	 */
	public interface DownloadStatusListener {
		void onStart(String url);

		void onError(String url, DownloadException ex);

		void updateProgress(String url, long downloadSize, long fileSize);

		void onFinish(String url);

		void onStop(String url);

        void updateTotalSize(String url, long totalsize);
	}

	public static final String TAG = AsyncFileDownloader.class.getSimpleName();

	private static final int CONNECT_TIME_OUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/**
	 * This is in percentage points, not a fraction: a new progress report needs the percent to
	 * rise by more than half a point.
	 */
	private static final float PROGRESS_UPDATE_INTERVAL = 0.5f;
	/**
	 * This is 102,400 bytes; a report is also sent once more than this many bytes have been
	 * written since the last one.
	 */
	private static final int FILESIZE_UPDATE_INTERVAL = 100 * 1024;

	private Context mContext;
	private String mUrl = "";
	private DownloadStatusListener mStatusListener;
	/**
	 * Starts at the local file length, so a resumed download continues from there.
	 */
	private long mDownloadedSize = 0;
	/**
	 * The whole-file size, which is the resume offset plus the response's content length.
	 */
	private long mTotalFileSize = 0;
	private boolean mIsInterrupted = false;
    private VideoDownloadManager baiduDownloadManager;//百度M3U8下载
    private long baiDuContentLength = 0;
	private float mCurrentPercent = 0;
	/**
	 * While this stays 0, every call to checkToPublishProgress reports.
	 */
	private float mLastReportedPercent = 0;
	private long mLastReportedFileSize = 0;

	public AsyncFileDownloader(Context context, String url, DownloadStatusListener listener) {
		mContext = context;
		mUrl = url;
		mStatusListener = listener;
		
		DownloadFileUtil.createDownloadFolders();

		// 百度下载器
		String userName="User";
		baiduDownloadManager = VideoDownloadManager.getInstance(mContext, userName);
	}

	public boolean getInterrupt() {
		return mIsInterrupted;
	}

	public void setInterrupt(boolean isInterrupted) {
		mIsInterrupted = isInterrupted;
	}

	public void setStateListener(DownloadStatusListener listener) {
		mStatusListener = listener;
	}

	/**
	 * Example: with a total of 10,000,000 bytes and the last report at 1.0%, the next report comes
	 * at 150,001 bytes (more than 1.5%), before the 102,400-byte rule would fire at 202,401 bytes
	 * after the last report.
	 */
	private void checkToPublishProgress() {
		mCurrentPercent = (float)(mDownloadedSize * 1.0 / mTotalFileSize * 100.0);
		if (mLastReportedPercent == 0
			|| mCurrentPercent - mLastReportedPercent > PROGRESS_UPDATE_INTERVAL
			|| mDownloadedSize - mLastReportedFileSize > FILESIZE_UPDATE_INTERVAL) {
			mLastReportedPercent = mCurrentPercent;
			mLastReportedFileSize = mDownloadedSize;
			if (mStatusListener != null) {
				mStatusListener.updateProgress(mUrl, mDownloadedSize, mTotalFileSize);
			}
		}
	}

	public String getUrl() {
		return mUrl;
	}

	// Runs in UI thread
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
        // Cancelling only pauses the library downloader; the HTTP loop stops on the flag set by
        // interrupt(), not on cancellation.
        baiduDownloadManager.pauseDownloader(mUrl);

	}

	@Override
	protected Void doInBackground(Void... p) {
		// The checks run in this order and only the first failure is reported, with its code
		// passed unchanged into a DownloadException. The method always returns null.
		if (mContext == null) {
			onError(2);
		}
		else if (TextUtils.isEmpty(mUrl)) {
			onError(1);
		}
		else if (!SDCardUtil.getInstance(mContext).isSDcardWritable()) {
			onError(5);
		}
		else if (!NetworkUtil.isNetworkAvailable(mContext)) {
			onError(3);
		}
		else {
			startDownload();
		}
		return null;
	}

	private void startDownload() {
		if (mStatusListener != null) {
			mStatusListener.onStart(mUrl);
		}
		String filePath = "";
		FileAccess fileAccess = null;
		InputStream input = null;
		HttpURLConnection conn = null;

		String fileName = DownloadFileUtil.getDownloadFileNameByUrl(mUrl);
        filePath = DownloadFileUtil.getDownloadPath() + fileName;
		Log.i("TAG", "---111-filePath- : "+filePath);
		File file = new File(filePath);
		// A missing file has length 0, so the download starts from byte 0.
		mDownloadedSize = file.length();
		if (isFileDownloaded(mDownloadedSize)) {
			if (mStatusListener != null) {
				mStatusListener.onFinish(mUrl);
			}
			return;
		}

		// 判断是百度M3U8还是普通下载
		if(mUrl.endsWith("m3u8")){
		    startDownloadM3U8();
			return ;
		}

		try {
			conn = createConnection(mUrl);
			// This is an open-ended range from the current length: for example, 4,000 bytes on
			// disk sends bytes=4000-.
			String sProperty = "bytes=" + mDownloadedSize + "-";
			conn.setRequestProperty("RANGE", sProperty);
			int responseCode = conn.getResponseCode();
			// A 416 means the range starts past the server's end, so the partial file is discarded
			// and a fresh connection without Range is opened. responseCode stays 416, so neither
			// early return below fires.
			if (responseCode == 416) {
				FileUtil.deleteFile(file);
				conn.disconnect();
				mDownloadedSize = 0;
				conn = createConnection(mUrl);
			}
			else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				onError(8);
				return;
			}
			else if (responseCode != HttpURLConnection.HTTP_OK
					&& responseCode != HttpURLConnection.HTTP_PARTIAL) {
				onError(256);
				return;
			}
			// A server that ignores the range answers 200 with the whole file, written from its start.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				mDownloadedSize = 0;
			}
            // 测试
			Log.i("TAG", "---222-mUrl- : "+mUrl);

			long contentLength = conn.getContentLength();
			// A missing (-1) or zero length ends the attempt, because both the total size and the
			// loop bound depend on it.
			if (contentLength <= 0) {
				onError(256);
				return;
			}
			// Example: 4,000 bytes on disk and a 206 response of 6,000 bytes give a total of
			// 10,000.
			mTotalFileSize = mDownloadedSize + contentLength;
			long sdcardFreeSpace = SDCardUtil.getAvailableBytesForSDCard();
			// 至少需要 10MB 可用空间
			if (sdcardFreeSpace < 10485760L || mTotalFileSize > sdcardFreeSpace) {
				// This also fails when the whole file, not just the remaining part, exceeds the
				// free space.
				onError(9);
				return;
			}

			// 测试
			Log.i("TAG", "---333-mTotalFileSize- : "+mTotalFileSize);

			if (mStatusListener != null) {
				mStatusListener.updateTotalSize(mUrl, mTotalFileSize);
			}

			input = conn.getInputStream();
			// The writer is given the resume offset, so new bytes follow the existing ones.
			fileAccess = new FileAccess(filePath, mDownloadedSize);
			byte[] b = new byte[1024];
			int nRead;
			// The loop stops at end of stream, once the total is reached, or when interrupt() sets
			// the flag; an interrupted pass ends without onFinish or onError.
			while ((nRead = input.read(b, 0, 1024)) > 0 && mDownloadedSize < mTotalFileSize
					&& !getInterrupt()) {
                Log.e("下载大小",nRead+"----" + mDownloadedSize + "----" + getInterrupt());

				 // 文件被删除时重新开始下载
				 if(!FileUtil.isFileExist(filePath)){
					 // The restart repeats the precondition checks and onStart; this pass then
					 // returns, and its finally block closes the old stream.
					 doInBackground(new Void[0]);
					 return;
				 }
                // The size advances by the count returned by write, not by nRead.
                mDownloadedSize += fileAccess.write(b, 0, nRead);
				checkToPublishProgress();
			}
            Log.e("onFinish:","下载完成。。。");
			// Finish and the encryption step follow only when all bytes arrived; a stream that
			// ends early reports nothing.
			if (mDownloadedSize >= mTotalFileSize) {
				if (mStatusListener != null) {
					mStatusListener.onFinish(mUrl);
				}
				FileEnDecryptManager.getInstance().InitEncrypt(filePath);
			}
		}
		catch (ConnectTimeoutException connTimeoutEx) {
			onError(6);
			connTimeoutEx.printStackTrace();
		}
		catch (SocketTimeoutException socketTimeoutEx) {
			onError(7);
			socketTimeoutEx.printStackTrace();
		}
		catch (Exception e) {
			 // Any other failure is reported by whether the network is still up.
			 if(NetworkUtil.isNetworkAvailable(mContext)){
				 onError(256);
			 }else{
				 onError(3);
			 }
			 
			e.printStackTrace();
		}
		finally {
			// The resources are closed here on every path, including the early returns above.
			try {
				if (input != null) {
					input.close();
				}
				if (fileAccess != null) {
					fileAccess.stop();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Every request, including the size probes, goes through here, so the proxy choice, the
	 * 30-second timeouts and the headers are always the same.
	 */
	private HttpURLConnection createConnection(String trueUrl) throws IOException {
		URL url = new URL(trueUrl);
		HttpURLConnection conn;
		if (TrafficUtil.getUnicomProxyAvailable(mContext)) {
			conn = TrafficUtil.getUnicomProxyConnection(mContext, url);
		}
		else {
			conn = (HttpURLConnection)url.openConnection();
		}
		conn.setConnectTimeout(CONNECT_TIME_OUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestProperty("User-Agent", "NetFox");
		// Asks for an uncompressed body, so the content length counts the bytes actually written
		// to the file.
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	/**
	 * A local size of 0 needs no request. Otherwise a plain request without Range gives the full
	 * remote length; only an exact match counts as done, and any IOException counts as not done.
	 */
	private boolean isFileDownloaded(long localFileSize) {
		boolean isFinished = false;
		if (localFileSize > 0) {
			HttpURLConnection conn = null;
			try {
				conn = createConnection(mUrl);
				long remoteFileSize = conn.getContentLength();
				if (localFileSize == remoteFileSize) {
					isFinished = true;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return isFinished;
	}

	/**
	 * Without a listener, the error is dropped and not logged.
	 */
	private void onError(int errCode) {
		if (mStatusListener != null) {
            DownloadException ex = new DownloadException(errCode);
			mStatusListener.onError(mUrl, ex);
            Log.e("error", errCode+" "+ex);
		}
	}

	/**
	 * This covers both paths: the flag stops the HTTP loop at its next read, and the pause covers
	 * an M3U8 download for this URL.
	 */
	public void interrupt() {
		setInterrupt(true);
		baiduDownloadManager.pauseDownloader(mUrl);
	}

    private void startDownloadM3U8() {
        // Registers this manager with the shared DownloadManager before any download starts or
        // resumes.
        DownloadManager.getInstance(mContext).setBaiduManager(baiduDownloadManager);

        // 下载器中没有该资源则开始下载
        if (baiduDownloadManager.getDownloadableVideoItemByUrl(mUrl) == null) {
            if(isSdcardAvailable()){
                // A total of 100 is reported before the library observer takes over progress.
                mStatusListener.updateTotalSize(mUrl, 100);
                baiduDownloadManager.startOrResumeDownloader(mUrl, new BaiduObserver(mContext, mStatusListener));
                Log.e("百度下载", "正在下载...");
            }else{
                showToast("磁盘空间不足!");
                Log.e("百度下载", "磁盘空间不足...");
            }
        }
        // 下载器中已有该资源则按其状态处理
        else {
            AbastractDownloadableVideoItem.DownloadStatus downloadStatus = baiduDownloadManager.getDownloadableVideoItemByUrl(mUrl).getStatus();
            // Pending, downloading and none only show a toast, and completed only logs. Paused and
            // error resume when space allows, with no toast when it does not.
            if(downloadStatus == AbastractDownloadableVideoItem.DownloadStatus.PENDING
                    || downloadStatus == AbastractDownloadableVideoItem.DownloadStatus.DOWNLOADING
                    || downloadStatus == AbastractDownloadableVideoItem.DownloadStatus.NONE){
                // 提示已经在下载界面
                showToast("资源已经在下载列表中!");
                Log.e("百度下载", "资源已经在下载列表中...");
            }else if (downloadStatus == AbastractDownloadableVideoItem.DownloadStatus.COMPLETED){

                Log.e("百度下载", "资源已经下载过...");
            }else if(downloadStatus == AbastractDownloadableVideoItem.DownloadStatus.PAUSED
                    || downloadStatus == AbastractDownloadableVideoItem.DownloadStatus.ERROR){
                if(isSdcardAvailable()) {
                    baiduDownloadManager.startOrResumeDownloader(mUrl, new BaiduObserver(mContext, mStatusListener));
                    Log.e("百度下载", "中断后正在下载...");
                }else{
                    Log.e("百度下载", "中断后磁盘空间不足...");
                }
            }
        }
    }

    /** This task runs on a worker thread, which has no looper for a toast: it is shown on the main thread. */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Probes the URL's content length with a separate request and stores it in baiDuContentLength.
     * It returns true only when the free bytes exceed that length, and false on an IOException.
     * For an M3U8 URL this is the length of the playlist response itself.
     */
    private boolean isSdcardAvailable() {
        boolean flag = false;
        HttpURLConnection conn = null;
        try {
            conn = createConnection(mUrl);
            baiDuContentLength = conn.getContentLength();
            if(SDCardUtil.getAvailableBytesForSDCard() > baiDuContentLength){
                flag = true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return flag;
    }
}
