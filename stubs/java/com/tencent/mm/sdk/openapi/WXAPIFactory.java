// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served). It plays the WeChat client's part: a pay request
// is not paid (no WeChat and no pay service here), so WeChat returns to the app's <package>.wxapi.WXPayEntryActivity
// with "cancelled by the user" (errCode -2), as the real client returns after the user backs out; handleIntent turns
// that intent back into the answer for the entry screen.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return appId != null && !appId.isEmpty();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayReq pay = (PayReq) req;
            Log.i("WXAPI", "pay request appId=" + pay.appId + " prepayId=" + pay.prepayId + ": not paid (cancelled)");
            Intent back = new Intent();
            back.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
            back.putExtra(EXTRA_TYPE, PayReq.TYPE);
            back.putExtra(EXTRA_ERR_CODE, -2);
            back.putExtra(EXTRA_ERR_STR, "cancelled");
            back.putExtra(EXTRA_TRANSACTION, pay.transaction);
            back.putExtra(EXTRA_PREPAY_ID, pay.prepayId);
            if (!(context instanceof Activity)) {
                back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(back);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                return false;
            }
            final int type = intent.getIntExtra(EXTRA_TYPE, 0);
            BaseResp resp = new BaseResp() {
                @Override
                public int getType() {
                    return type;
                }
            };
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
