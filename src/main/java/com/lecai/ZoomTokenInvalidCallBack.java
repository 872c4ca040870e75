package com.lecai;

import android.content.Context;

/**
 * Registered by the host app through AppAccountZoomSdkBaseView; the meeting screens call it when
 * the meetings API answers that the token is no longer valid (401, "global.token.invalid").
 */
public interface ZoomTokenInvalidCallBack {
    void callbackZoomTokenInvalid(Context context, int error, String msg);
}
