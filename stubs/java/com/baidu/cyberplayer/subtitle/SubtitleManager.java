/*
 * Stand-in for the Baidu cyberplayer SDK's SubtitleManager (the SDK is not served here). The
 * player view draws no subtitles, so this keeps the settings the subtitle panel changes: shown or
 * hidden, and the delay against the video. Errors would go to the callback given by
 * BVideoView.getSubtitlePlayManger.
 */
package com.baidu.cyberplayer.subtitle;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;

public class SubtitleManager {

    private final BVideoView view;
    private final SubtitleErrorCallback errorCallback;
    private boolean visible = true;
    private long delayMs;

    public SubtitleManager(BVideoView view, SubtitleErrorCallback errorCallback) {
        this.view = view;
        this.errorCallback = errorCallback;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Positive: subtitles later than the video; negative: earlier. */
    public void setDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    public long getDelay() {
        return delayMs;
    }
}
