/*
 * Stand-in for the Baidu cyberplayer SDK's subtitle error (the SDK is not served here): a code and
 * a message, handed to SubtitleErrorCallback.
 */
package com.baidu.cyberplayer.subtitle.utils;

public class SubtitleError {

    public final int errorCode;
    public final String errorMsg;

    public SubtitleError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
