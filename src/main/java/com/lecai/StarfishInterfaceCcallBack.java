package com.lecai;

import android.content.Context;

import us.zoom.videomeetings.ZoomUsers;

/**
 * Registered by the host app through AppAccountZoomSdkBaseView; the meeting screens hand it the
 * member a user tapped in an invitee list, and the host opens that member's profile.
 */
public interface StarfishInterfaceCcallBack {
    void callbackZoomUsers(Context context, ZoomUsers zoomUsers);
}
