/*
 * Shows a QR code that invites people to join the user's enterprise and shares the same invite
 * link to QQ or WeChat. onCreate fills the title and hint texts, including a date three days
 * ahead, then calls getQrcodeByUrl. That method requests the invite page URL from the server,
 * using the token, org id and user id kept in shared preferences. On success, a background thread
 * renders the URL to a JPEG file. The UI thread then shows that image and only at that point
 * attaches the share click listeners. As a result, the share rows do nothing until the whole
 * request-and-render chain has succeeded.
 */
package com.velrotra.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.velrotra.R;
import com.velrotra.http.Urls;
import com.velrotra.util.QRCodeUtil;
import com.velrotra.util.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 二维码邀请分享
 */
public class EnterPriseManager2ScanActivity extends BaseActivity
{

    private SharedPreferencesUtil spf;
    /**
     * Unique per screen creation because of the millisecond timestamp; written by the QR thread
     * and read back on the UI thread.
     */
    private String filePath;
    private Bitmap qrcodeBitmap;
    private ImageView img_qr;//二维码图片
    /**
     * Empty until the server response arrives; each share tap then strips its spaces, and an empty
     * value falls back to a default target URL.
     */
    private String shareUrl = "";

    private TextView tv_et_name,tv_1,tv_tv2;

    /**
     * Holds the activity so the anonymous classes below can pass it as the context to UMImage and
     * ShareAction, where plain `this` would be the inner class.
     */
    private EnterPriseManager2ScanActivity instance;

    private String shareTitle = "";
    private String shareDesc = "";

    private LinearLayout ll_qqShare, ll_wxShare;
    private UMImage qqIimage;
    private UMImage wxImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enterprise_manager_share);

        instance = this;

        spf = new SharedPreferencesUtil(getApplicationContext());
        filePath = QRCodeUtil.getFileRoot(this) + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";

        showToolbarLeftIcon();

        img_qr = (ImageView) findViewById(R.id.two_code);
        tv_et_name = (TextView) findViewById(R.id.et_name);
        // replaceFirst treats "\\?" as a regex that matches the first literal question mark. The
        // tab text is quoted as a literal replacement, so any "$" or "\" in it is kept as is.
        tv_et_name.setText(getString(R.string.qr_name).replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(MainActivity.getTabText())));

        toolbarTitle.setText(tv_et_name.getText().toString());

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_tv2 = (TextView) findViewById(R.id.tv_2);

        iv_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        // Month and day only; for example, a screen opened on January 30 shows "02月02日" as three
        // days later.
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");// 这个只能精确到天的格式
        Log.e("当前时间后3天:", format.format(nextDate(new Date(), 3)));

        // The request is asynchronous, so shareTitle and shareDesc set below are ready before any
        // share click, because the listeners that read them are attached only after the response.
        getQrcodeByUrl();
        // No quoteReplacement is needed here because the formatted date holds only digits and the
        // characters 月 and 日.
        tv_tv2.setText(getString(R.string.erweima_msg2).replaceFirst("\\?", format.format(nextDate(new Date(), 3))));
        shareTitle = spf.getString("USERFULLNAME", "") + "邀请你加入" + MainActivity.getTabText() ;
        shareDesc = "我们在用示例公司的乐才，沟通学习都非常方便，赶紧用起来吧!";
        ll_qqShare  = (LinearLayout) findViewById(R.id.qq_share);
        ll_wxShare  = (LinearLayout) findViewById(R.id.wx_share);

    }


    /**
     * @param date
     * @param i    规定i为下一天时间
     * @return 返回i天后的时间
     */
    private Date nextDate(Date date, int i)
    {
        // Adding to DAY_OF_YEAR carries into the month and year, so December 30 plus 3 gives
        // January 2 of the next year.
        Calendar cla = Calendar.getInstance();
        cla.setTime(date);
        cla.add(Calendar.DAY_OF_YEAR, i);
        return cla.getTime();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed and handled by BaseActivity.finishActivity; other keys return false
            // without calling super.
            finishActivity(this);

            return true;
        }

        return false;
    }

    /**
     * 根据Url生成二维码图片
     */
    private void getQrcodeByUrl()
    {
        String baseurl = Urls.BaseApiUrl;

            HashMap<String, String> mapheaders = new HashMap<>();
            // A missing token is sent as an empty string rather than leaving the header out;
            // Source is a fixed value.
            mapheaders.put("Token", spf.getString("TOKEN", ""));
            mapheaders.put("Source", "103");

            // The path embeds the org and user ids from preferences, each empty when missing; the
            // pageUrl query value is already percent-encoded.
            String relaUrl = "orgs/" + spf.getString("ORGID", "") + "/orgusers/" + spf.getString("USERID", "") + "/shareorg?pageUrl=%20http%3A%2F%2Fm.learning.example%2F%23%2ForgAdduser";

        HttpUtil.getAndHeaders(baseurl, relaUrl, mapheaders, null, new TextHttpResponseHandler()
        {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                Log.e("TAG", "getQrcodeByUrl--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                Log.e("TAG", "getQrcodeByUrl--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                // Any other status is ignored, and onFailure only logs, so a failed request leaves
                // no QR image and no share listeners.
                if (statusCode == Urls.OK)
                {
                    try
                    {
                        JSONObject jo = new JSONObject(responseString);

                        // Throws JSONException when pageUrl is absent; the catch below then stops
                        // the flow before any QR is made.
                        shareUrl = jo.getString("pageUrl");

                        final Runnable createQR = new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                // Renders 670x670 px and writes to filePath on a separate thread
                                // so encoding and file I/O stay off the UI thread; the returned
                                // flag decides whether anything is shown.
                                boolean successQR = QRCodeUtil.createQRImage(shareUrl, 670, 670, null, filePath);

                                if (successQR)
                                {
                                    // Views and click listeners may only be touched on the UI
                                    // thread, so this step is posted back from the worker.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Reads back the JPEG just written instead of keeping
                                            // the rendered bitmap in memory.
                                            img_qr.setImageBitmap(BitmapFactory.decodeFile(filePath));

                                            qqIimage = new UMImage(instance, R.drawable.logo);
                                            wxImage = new UMImage(instance, R.drawable.share_logo);

                                            ll_qqShare.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Removes all spaces from the server value before
                                                    // sharing; the same clean-up runs in the WeChat
                                                    // listener.
                                                    shareUrl = shareUrl.trim().replace(" ", "");
                                                    new ShareAction(instance).setPlatform(SHARE_MEDIA.QQ)
                                                            .setCallback(umShareListener)
                                                            .withText(shareDesc.equals("") ? "分享来自于手机乐才" : shareDesc)
                                                            .withMedia(qqIimage)
                                                            .withTitle(shareTitle.equals("") ? "分享来自于手机乐才" : shareTitle)
                                                            .withTargetUrl(shareUrl.equals("") ? "http://m.learning.example/" : shareUrl)
                                                            .setListenerList(umShareListener, umShareListener)
                                                            .share();

                                                }
                                            });
                                            ll_wxShare.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    shareUrl = shareUrl.trim().replace(" ", "");
                                                    new ShareAction(instance).setPlatform(SHARE_MEDIA.WEIXIN)
                                                            .setCallback(umShareListener)
                                                            .withText(shareDesc.equals("") ? "分享来自于手机乐才" : shareDesc)
                                                            .withMedia(wxImage)
                                                            .withTitle(shareTitle.equals("") ? "分享来自于手机乐才" : shareTitle)
                                                            .withTargetUrl(shareUrl.equals("") ? "http://m.learning.example/" : shareUrl)
                                                            .setListenerList(umShareListener, umShareListener)
                                                            .share();


                                                }
                                            });
                                        }
                                    });
                                }

                            }
                        };
                        // The thread runs createQR once; its UI work arrives later through
                        // runOnUiThread.
                        new Thread(createQR).start();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish()
            {
                Log.e("onFinish", "getQrcodeByUrl--AC_NativeZoom");
                super.onFinish();
            }
        });
    }



    /**
     * 把Bitmap转成Byte
     *
     * @param bitmap
     * @return
     */
    public byte[] getBitmapByte(Bitmap bitmap)
    {
        // Encodes as JPEG at quality 100; the bytes stay readable after close because
        // ByteArrayOutputStream keeps its buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        //释放资源
        try
        {
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * Every callback is empty, so share success, error and cancel are all ignored.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };
}
