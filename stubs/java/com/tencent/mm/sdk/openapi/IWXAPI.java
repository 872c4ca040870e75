package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the old WeChat SDK's API object (the members the app calls). WeChat is not
 * installed on this host, so a request is never handed over and no payment happens.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands a request to WeChat; false when WeChat can't take it. */
    boolean sendReq(PayReq req);

    boolean isWXAppInstalled();
}
