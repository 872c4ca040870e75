/*
 * Passes download callbacks from the Baidu player SDK's downloader on to the app's
 * DownloadStatusListener. Each update stores the item's URL, reads progress, status and paths,
 * logs them, and turns the status into a label. Turning a paused, failed or finished status into a
 * label also fires the matching listener event, so getStatusForUI has side effects and relies on
 * update having stored url first. Progress is then sent as a value out of 100.
 */
package com.galleren.myvideo.download.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.cyberplayer.download.AbastractDownloadableVideoItem;
import com.baidu.cyberplayer.download.DownloadObserver;
import com.galleren.myvideo.download.AsyncFileDownloader;
import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.util.NetworkUtil;
import com.galleren.myvideo.util.SDCardUtil;

/**
 * @ClassName: BaiduObserver
 * @Description: 百度播放器下载监听接口
 */
public class BaiduObserver extends DownloadObserver {
    /**
     * Set by each update before getStatusForUI runs, which reads it when reporting stop, error or
     * finish.
     */
    private String url;
    Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    AsyncFileDownloader.DownloadStatusListener statusListener;


    public BaiduObserver(Context context, AsyncFileDownloader.DownloadStatusListener statusListener) {
        this.context = context;
        this.statusListener = statusListener;
    }

    @Override
    public void update(AbastractDownloadableVideoItem downloader) {
        float progress = downloader.getProgress();
        url = downloader.getUrl();
        String state = getStatusForUI(downloader.getStatus());
        String failReson = downloader.getFailReason();
        String fileFullPath = downloader.getLocalAbsolutePath();

        final StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("progress:").append(progress).append("%\t").append("state:").append(state).append("\n").
                append("failReson:").append(failReson).append("\n").append("savedPath:").append(fileFullPath);

        Log.e("百度路径", downloader.getLocalAbsolutePath().toString());
        Log.e("百度下载", sbuilder.toString());
        if (statusListener != null) {
            // The float percentage is cut to a whole number, e.g. 57.9 becomes 57 of 100; this
            // runs after getStatusForUI, so on completion onFinish fires before this last progress
            // call.
            statusListener.updateProgress(url, (long) progress, 100);
        }

    }

    /**
     * PENDING and DOWNLOADING map to downloading and statuses not listed map to their enum name;
     * for PAUSED, ERROR or COMPLETED each call notifies the listener, so calling it twice reports
     * twice.
     */
    public String getStatusForUI(AbastractDownloadableVideoItem.DownloadStatus status) {
        String str = "";
        if (status == AbastractDownloadableVideoItem.DownloadStatus.PENDING
                || status == AbastractDownloadableVideoItem.DownloadStatus.DOWNLOADING) {
            str = "downloading";
        } else if (status == AbastractDownloadableVideoItem.DownloadStatus.PAUSED) {
            str = "paused";
            // 10 * 1024 * 1024 is 10,485,760 bytes, and the check passes when exactly that much is
            // free.
            if (statusListener != null) {
                // 网络可用且剩余空间不少于10MB时视为正常暂停，否则报错
                if (NetworkUtil.isNetworkAvailable(context) && SDCardUtil.getAvailableBytesForSDCard() - 10 * 1024 * 1024 >= 0) {
                    statusListener.onStop(url);
                } else {
                    // When the network is down or space is under the threshold, the pause is
                    // reported as an error with code 9 instead of a stop.
                    statusListener.onError(url, new DownloadException(9));
                }
            }
        } else if (status == AbastractDownloadableVideoItem.DownloadStatus.ERROR) {
            str = "error";
            if (statusListener != null) {
                statusListener.onError(url, new DownloadException());
            }
        } else if (status == AbastractDownloadableVideoItem.DownloadStatus.COMPLETED) {
            str = "completed";
            // Completion is reported only once update has stored a non-null url.
            if (statusListener != null && url != null) {
                statusListener.onFinish(url);
            }
            Log.e("百度下载", "任务结束!");
        } else
            str = status.name();

        return str;
    }

}
