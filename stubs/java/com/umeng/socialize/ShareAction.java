// Stand-in for the Umeng share SDK (com.umeng.socialize, not served on Maven Central). open() shows the share board
// (one row per platform of the display list); share() hands the title, text, link and picture to the platform. No
// WeChat or QQ client runs on this machine, so the share is written to the log under the tag "ShareAction"
// (one line per share) and reported to the listeners as done.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction {
    private static final String TAG = "ShareAction";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private String text = "";
    private String title = "";
    private String targetUrl = "";
    private UMImage media;
    private final List<UMShareListener> listeners = new ArrayList<>();

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        this.targetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        return this;
    }

    public ShareAction setListenerList(UMShareListener... list) {
        for (UMShareListener l : list) {
            setCallback(l);
        }
        return this;
    }

    /** Shows the share board; the platform picked there receives the share. */
    public void open() {
        final SHARE_MEDIA[] list = displayList.length > 0 ? displayList : SHARE_MEDIA.values();
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = list[i].toString();
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPlatform(list[which]).share();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (UMShareListener l : listeners) {
                            l.onCancel(platform);
                        }
                    }
                })
                .show();
    }

    /** Sends the share to the chosen platform. */
    public void share() {
        if (platform == null) {
            for (UMShareListener l : listeners) {
                l.onError(null, new IllegalStateException("no platform chosen"));
            }
            return;
        }
        Log.i(TAG, "platform=" + platform.name() + " title=" + title + " text=" + text + " url=" + targetUrl
                + " image=" + media + " board=" + Arrays.toString(displayList));
        for (UMShareListener l : listeners) {
            l.onResult(platform);
        }
    }
}
