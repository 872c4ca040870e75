/*
 * Callback contract reporting a video's id and URL, optionally with its duration.
 */
package com.baidu.Controller;

public interface BaiduPlayerManagerCallBack {

    void VideoCallBack(String idString, String url);

    void VideoCallBack(String idString, String url, int Duration);

}
