/*
 * Pays an order placed by an H5 page through the Alipay SDK's PayTask and reports the outcome to
 * the page's JavaScript bridge. pay() builds the order string and runs the blocking SDK call on a
 * new thread. Then, on the UI thread, it stores the raw result and has payCallBack turn it into a
 * URL-encoded JSON message for ntvCB. getResultStatus pulls the status code out of the SDK's
 * result string.
 */
package com.velrotra.alipay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Description: 支付宝支付。把H5传来的订单交给支付宝客户端，支付结果通过 ntvCB 回调给H5页面。
 */
public class PayTools implements AlipayCallBack {
    private static final String TAG = PayTools.class.getSimpleName();

    private final Activity activity;
    private final String orderName;
    private final String orderDesc;
    private final String orderPrice;
    private final String tradeNO;
    private final String orderId;
    private final String cbPlugname;
    private final WebView webView;
    /**
     * Raw result of the last payment; written on the UI thread just before payCallBack reads it.
     */
    private String payResult = "";

    public PayTools(Activity activity, String orderName, String orderDesc, String orderPrice, String tradeNO,
                    String orderId, String cbPlugname, WebView webView) {
        this.activity = activity;
        this.orderName = orderName;
        this.orderDesc = orderDesc;
        this.orderPrice = orderPrice;
        this.tradeNO = tradeNO;
        this.orderId = orderId;
        this.cbPlugname = cbPlugname;
        this.webView = webView;
    }

    /**
     * 调用支付宝支付（在子线程中），结束后回调H5
     */
    public void pay() {
        final String orderInfo = getOrderInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // Blocks this worker thread until the Alipay flow ends, which is why it is not run
                // on the UI thread.
                final String result = alipay.pay(orderInfo, true);
                Log.e(TAG, "支付宝返回：" + result);
                // The result is stored and the WebView called on the UI thread, where WebView
                // calls must run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payResult = result;
                        String param = payCallBack();
                        webView.loadUrl("javascript:window.y_bridge_public.ntvCB('" + param + "')");
                    }
                });
            }
        }).start();
    }

    /**
     * 订单信息：商户订单号、商品名称、详情、金额
     */
    private String getOrderInfo() {
        // Each value is wrapped in double quotes and joined with &, e.g.
        // out_trade_no="T1"&subject="Book"&body="..."&total_fee="9.90"; values are inserted as
        // given.
        return "out_trade_no=\"" + tradeNO + "\"&subject=\"" + orderName + "\"&body=\"" + orderDesc
                + "\"&total_fee=\"" + orderPrice + "\"";
    }

    /**
     * 支付结果中 resultStatus 为 9000 时支付成功，其余都是未支付
     */
    static String getResultStatus(String result) {
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        // The result is split at semicolons. The first part starting with resultStatus= yields the
        // text between its opening brace and last closing brace, e.g. resultStatus={9000} gives
        // 9000. Null or empty input, or no such part, gives "".
        for (String part : result.split(";")) {
            if (part.startsWith("resultStatus=")) {
                return part.substring("resultStatus={".length(), part.lastIndexOf("}"));
            }
        }
        return "";
    }

    @Override
    public String payCallBack() {
        // Any status other than 9000, including an empty one, reports failure; the message carries
        // the plugin name, an empty tag name and the order id.
        boolean ok = "9000".equals(getResultStatus(payResult));
        String param = String.format("{\"pluginname\":\"%s\",\"tagname\":\"%s\",\"param\":{\"orderId\":\"%s\",\"status\":\"%s\",\"desc\":\"%s\"}}",
                cbPlugname, "", orderId, ok ? "ok" : "不ok", ok ? "支付成功！" : "支付失败！");
        try {
            // URL-encoding turns the JSON's quotes into escapes, so it fits inside the
            // single-quoted JavaScript string; the raw JSON is returned only if UTF-8 is
            // unsupported.
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return param;
        }
    }
}
