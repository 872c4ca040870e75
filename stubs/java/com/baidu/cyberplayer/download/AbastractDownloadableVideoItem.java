// Stand-in for the Baidu cyberplayer downloader SDK (not served here): one m3u8 playlist being saved
// for offline play. Written from its callers in this project.
package com.baidu.cyberplayer.download;

/** One playlist download: its url, status, progress in percent and the local playlist path. */
public abstract class AbastractDownloadableVideoItem {

    public enum DownloadStatus {
        NONE, PENDING, DOWNLOADING, PAUSED, COMPLETED, ERROR
    }

    public abstract String getUrl();

    public abstract DownloadStatus getStatus();

    /** Progress in percent, 0 to 100. */
    public abstract float getProgress();

    /** Why the last run failed, or "" when it did not. */
    public abstract String getFailReason();

    /** The local playlist that points at the saved segments. */
    public abstract String getLocalAbsolutePath();
}
