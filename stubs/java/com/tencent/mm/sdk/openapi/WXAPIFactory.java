package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the old WeChat SDK's factory. The API it makes talks to a WeChat app, which is not
 * installed on this host: registering is remembered, a request is refused (sendReq answers false),
 * so a pay request stays unpaid.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new HostApi(appId);
    }

    static class HostApi implements IWXAPI {
        private String registeredAppId;

        HostApi(String appId) {
            registeredAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return appId != null && appId.length() > 0;
        }

        @Override
        public boolean sendReq(PayReq req) {
            return req != null && req.checkArgs() && registeredAppId != null && isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }
    }
}
