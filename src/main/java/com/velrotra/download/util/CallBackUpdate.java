/*
 * Callback interface for reporting download progress and for announcing a finished CourseWare
 * download.
 */
package com.velrotra.download.util;

import com.velrotra.download.entity.CourseWare;

public interface CallBackUpdate {
    public void updateProgress(int max, int currentProgress,
                               int operation);

    public void finishDownLoad(CourseWare courseWare);

}
