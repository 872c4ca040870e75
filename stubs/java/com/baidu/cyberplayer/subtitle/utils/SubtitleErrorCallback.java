/*
 * Stand-in for the Baidu cyberplayer SDK's subtitle error callback (the SDK is not served here).
 */
package com.baidu.cyberplayer.subtitle.utils;

public interface SubtitleErrorCallback {

    void onSubtitleError(SubtitleError error);
}
