/*
 * Integer status codes for downloads: CourseWare.downloadstatus defaults to STATUS_DOWNING_PENDING
 * and Course.status to DOWNLOAD_COURSE_WAIT. The values run from -1 to 8 with no two equal.
 */
package com.velrotra.download.util;

public class DownLoadStatusContants {
    //下载课程未完成
    public final static int STATUS_DOWNING_PENDING = -1;
    //正在下载
    public final static int STATUS_DOWNING = 0;
    //暂停下载
    public final static int STATUS_DOWNING_PAUSE = 1;
    //等待下载
    public final static int STATUS_DOWNING_WAIT = 2;
    //下载完成
    public final static int STATUS_DOWNING_COMPLETE = 3;
    //正在下载
    public final static int DOWNLOAD_COURSE_ING = 4;
    //暂停下载
    public final static int DOWNLOAD_COURSE_PAUSE = 5;
    //待下载
    public final static int DOWNLOAD_COURSE_WAIT = 6;
    //下载完成
    public final static int DOWNLOAD_COURSE_COMPLETE = 7;

    //下载失败
    public final static int STATUS_DOWNING_FAIL = 8;
}
