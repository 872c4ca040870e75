// Stand-in for the Alipay SDK (com.alipay.sdk, not served on Maven Central). It plays the Alipay client's part for
// one order: nothing is paid here, so every order comes back as cancelled by the user (status 6001), in the
// "resultStatus={..};memo={..};result={..}" form the client answers with.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Runs the order; call it off the main thread. Returns the client's result text. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        Log.i("PayTask", "order " + orderInfo + ": not paid (cancelled)");
        return "resultStatus={6001};memo={操作已经取消。};result={}";
    }
}
