package io.bravitra.bfs.client;

/**
 * Asked by BfsClient.createFile before each chunk whether the upload of uuid goes on, and told the
 * progress in percent (0 to 100) after each chunk.
 */
public interface ProgressReportCallback {
    boolean isContinue(long uuid);

    void report(double percent);
}
