// Stand-in for the Baidu cyberplayer downloader SDK (not served here): the observer a caller hands to
// VideoDownloadManager.startOrResumeDownloader. Written from its callers in this project.
package com.baidu.cyberplayer.download;

/** Told about every change of one downloadable item (progress and status). */
public abstract class DownloadObserver {

    public abstract void update(AbastractDownloadableVideoItem downloader);
}
