package io.bravitra.bfs.client;

/**
 * Progress of a BfsDownloader download, in percent (0 to 100).
 */
public interface DownloadCallback {
    void onProgressUpdated(double progress);
}
