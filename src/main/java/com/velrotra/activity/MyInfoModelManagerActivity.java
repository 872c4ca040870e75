/*
 * Hosts personal-info sub pages in a WebView and lets the page change the user's head image. An H5
 * prompt carrying the take-photo marker opens a camera/album chooser, and each picture returned
 * goes to cropping. The cropped file is uploaded through Common_Utils, and the handler then gets
 * the stored picture URL. That URL is reported to the API on a worker thread, and on success the
 * page is called back. Back presses depend on afterUrl, which pagefinished keeps at the last
 * finished URL, and filePath is saved and restored so the camera result still finds its file after
 * recreation.
 */
package com.velrotra.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.velrotra.R;
import com.velrotra.activity.gallery.AC_SelectPhoto;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.http.CommonException;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.Common_Utils;
import com.velrotra.util.Utils_Bitmap;
import com.velrotra.util.Utils_Dialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @类名: MyInfoModelManagerActivity
 * @功能描述: 我的页面中的二级页面
 */
public class MyInfoModelManagerActivity extends BaseWebViewActivity {

    private String TAG = MyInfoModelManagerActivity.class.getName();

    /**
     * 图片相关参数
     */
    private String filePath;

    /**
     * Cropped file of the latest upload, replaced on each call to uploadHeadImage.
     */
    private File tempFile;

    /**
     * Filled by uploadHeadImage with a new empty Bundle keyed by the upload's start time in
     * milliseconds.
     */
    ConcurrentHashMap<Long, Bundle> mCMap = new ConcurrentHashMap<>();
    /**
     * 这个地址是H5页面返回按钮要处理的地址
     */
    private String afterUrl;
    /**
     * 初始化handler，处理图片上传结果
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is created with the activity on its thread, so WebView and UI calls here
            // are allowed. The what 1 message comes from reportUrl2Server after a 204, and
            // FILE_UP_SUCCESS carries the uploaded picture URL in obj. The remaining upload codes
            // are only logged.
            switch (msg.what) {
                case 1: // 图片地址已保存到服务端，回调H5
                    // The URL is read from the message's data Bundle, not obj, matching how
                    // reportUrl2Server builds message 1.
                    callBackJsRereshAfterChangeHeadImage(msg.getData().getString("imageUrl"));
                    break;

                case Common_Utils.FILE_UP_SUCCESS: // 上传图片文件成功
                    Log.d(TAG, "FILE_UP_SUCCESS");
                    String pictureUrl = (String)msg.obj;
                    // Second step of the chain: the file is stored, and now its URL must be saved
                    // on the user record.
                    reportUrl2Server(pictureUrl);
                    break;

                case 3536:
                    Log.d(TAG, "FILE_UP_PERCENT");
                    break;

                case 4082: // 传递进上传服务的图片信息有误
                    Log.d(TAG, "FAIL_FILE_INFO");
                    break;

                case 4081: // 上传图片时，七牛服务器状态不可用
                    Log.d(TAG, "FAIL_QINIU_SERVICE");
                    break;

                case 4080: // 获取上传token失败
                    Log.d(TAG, "FAIL_LOCAL_SERVICE");
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path written in onSaveInstanceState, because the activity can
        // be recreated while the camera app is in front and onActivityResult then still needs it.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("headImagePath");
        }
        Log.e(TAG,getIntent().getStringExtra("myinfo_load_url"));
        // The start URL comes only from the myinfo_load_url extra.
        webView.loadUrl(getIntent().getStringExtra("myinfo_load_url"));

        //重写返回事件 - WebView可后退则处理后退，否则关闭当前页面
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,""+webView.canGoBack());
                // Same rule as onKeyDown: step back inside the page through ManageBackUrl, or set
                // jumptosecond and close the screen.
                if(webView.canGoBack()) {
                    isSharePage = false;
                    ManageBackUrl();
                } else {
                    spf.putBoolean("jumptosecond", true);
                    finishActivity(MyInfoModelManagerActivity.this);
                }
            }
        });
    }
    //重写返回事件 - WebView可后退则处理后退，否则关闭当前页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                Log.e(TAG, "--------");
                isSharePage = false;
                ManageBackUrl();
                return true;
            } else {
                // With no WebView history the screen is closed, but false is still returned, so
                // the key is not reported as handled.
                spf.putBoolean("jumptosecond", true);
                finishActivity(MyInfoModelManagerActivity.this);
            }
        }
        return false;
    }

    /**
     * When the last finished URL is the info page, this loads the my page with query values read
     * from preferences, clears history and shows the main tab. Any other URL just goes back one
     * entry. Example: TOKEN t1, USERID 7, ORGID 3 and H5_VERSION 2 give
     * #/my?token=t1&userId=7&orgId=3&v=2.
     */
    private void ManageBackUrl() {
        Log.e(TAG,"webView.getUrl():"+webView.getUrl());
        if(afterUrl.equals("http://m.portal.example/#/my/Info")){
            String url = "http://m.portal.example/#/my?token=" + spf.getString("TOKEN","")+"&userId="+spf.getString("USERID","")
                    + "&orgId=" + spf.getString("ORGID","") + "&v=" +spf.getString("H5_VERSION","");
            webView.loadUrl(url);
            // Clears the WebView back/forward list so goBack cannot return to earlier pages.
            webView.clearHistory();
            MainActivity.showTab();
        }else{
            webView.goBack();
        }
    }


    @Override
    public void OverrideUrlLoading(WebView view, String url) {

    }

    @Override
    public void pagefinished(WebView view, String url) {
        // ManageBackUrl compares this value, so it must track the latest finished page.
        afterUrl = url;
        Log.e(TAG,"afterUrl:"+afterUrl);
        // Only an exact match of the bare my page, with no query string, triggers this.
        // FROMINDEXTAG and jumptosecond are set, the screen closes, and MainActivity starts with
        // CLEAR_TASK plus NEW_TASK, which empties the current task and makes MainActivity its
        // root.
        if(afterUrl.equals("http://m.portal.example/#/my")){
            webView.clearHistory();
            spf.putBoolean("jumptosecond", true);
            finishActivity(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            spf.putBoolean("FROMINDEXTAG",true);
            startActivity(intent);
        }
    }


    @Override
    public void destroy() {

    }

    /**
     * 拦截H5传递过来的JS事件
     * @param view
     * @param url
     * @param message
     * @param defaultValue
     * @param result
     */
    @Override
    public void JsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prompts with an empty url are ignored, and only the take-photo marker is acted on.
        if (TextUtils.isEmpty(url))
            return;
        if (url.contains("ntv_util:user_takephoto")) {
            // The three listeners are camera capture, album selection through AC_SelectPhoto under
            // REQ_GOTO_GALLERY, and an empty third action. The two labels come from string
            // resources.
            Utils_Dialog.showTakeHeadImage(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeCamere();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyInfoModelManagerActivity.this, AC_SelectPhoto.class);
                    gotoActivityForResult(MyInfoModelManagerActivity.this, intent, null, ConstantsData.REQ_GOTO_GALLERY);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, getResources().getString(R.string.takePhoto), getResources().getString(R.string.takefromalbum));
        }
    }


    /**
     * 启动相机进行拍照（获取原始文件）
     */

    public void takeCamere() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //拍摄照片存储的路径
        String pictureFilePath = ConstantsData.DEFAULT_IMAGE_FOLDER;
        // Creates the image folder on first use; mkdirs also creates missing parent folders.
        File folderDir = new File(pictureFilePath);
        if (!folderDir.exists()) {
            folderDir.mkdirs();
        }

        // The file is named <current millis>.jpg inside the folder, and any file already at that
        // name is deleted first.
        File file = new File(pictureFilePath + System.currentTimeMillis() + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        // Kept in a field and in saved state because the REQ_GOTO_CAMERA branch reads only this
        // field, not the result Intent.
        filePath = file.getPath();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        // 设置拍摄质量，最低0最高1
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        gotoActivityForResult(this, intent, null, ConstantsData.REQ_GOTO_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results go to gotoCropperPage. The cropper's result is uploaded when
        // its path is non-empty; otherwise a failure toast shows. Results that are not OK, or that
        // have null data where data is checked, do nothing.
        switch (requestCode) {
            case ConstantsData.REQ_GOTO_CAMERA: // 拍照
                if (Activity.RESULT_OK == resultCode) {
                    Log.e(TAG, "take picture successfully~~~" + "original picture path = " + filePath);
                    gotoCropperPage(filePath);
                }
                break;

            case ConstantsData.REQ_GOTO_GALLERY: // 从相册选择
                if (Activity.RESULT_OK == resultCode && null != data) {
                    // The album screen returns its chosen file under the headImagePath extra, the
                    // same key the cropper uses.
                    String headImagePath = data.getStringExtra("headImagePath");
                    Log.d(TAG, "choose picture from gallery successfully~~~" + "local head image path = " + headImagePath);
                    gotoCropperPage(headImagePath);
                }
                break;

            case ConstantsData.REQ_GOTO_CROPPER: // 裁剪完成
                if (Activity.RESULT_OK == resultCode && null != data) {
                    String croppedHeadImagePath = data.getStringExtra("headImagePath");
                    Log.d(TAG, "cropper picture from successfully~~~" + "local head image path = " + croppedHeadImagePath);
                    if (!TextUtils.isEmpty(croppedHeadImagePath)) {
                        uploadHeadImage(croppedHeadImagePath);
                    } else {
                        showToast(R.string.toast_choose_head_picture_failed);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void uploadHeadImage(String croppedHeadImagePath) {
        // 存储该线程的信息的Bundle
        Bundle mBundle = new Bundle();
        // 存入ConcurrentHashMap
        long timestamp = System.currentTimeMillis();
        mCMap.put(timestamp, mBundle);

        //根据图片路径获取文件，超过512KB时上传压缩后的数据
        tempFile = new File(croppedHeadImagePath);
        Log.e("文件名：",tempFile.getName() + "----文件大小：" + tempFile.length()+
                "----压缩后大小：" + Utils_Bitmap.bitmapToString(croppedHeadImagePath));
        // The threshold is 1024 * 512 = 524288 bytes. A 600000-byte file is sent with the bytes
        // from Utils_Bitmap.bitmapToString. A 300000-byte file is sent with an empty byte array
        // beside the File. Outcomes arrive at handler.
        if (tempFile.length() > 1024 * 512) {
            Common_Utils.getBaiDuUpLoadToken(this, handler, tempFile.getName(), tempFile, Utils_Bitmap.bitmapToString(croppedHeadImagePath));
        } else {
            Common_Utils.getBaiDuUpLoadToken(this, handler, tempFile.getName(), tempFile, new byte[0]);
        }
    }

    /**
     * 向服务端上传图片地址
     */
    private void reportUrl2Server(final String pictureUrl) {
        // A new thread keeps the network request off the main thread, and results reach the UI
        // only through handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String result = "";
                try {
                    // The endpoint is BaseApiUrl + orgs/{ORGID}/orgusers/{USERID}, with empty
                    // segments when preferences lack the values. The body holds only imageUrl, and
                    // TOKEN is passed with the request.
                    String url = Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID","") + "/orgusers/"+spf.getString("USERID","");
                    Map<String, Object> map = new HashMap<String, Object>();
                    Log.e("保存图片地址：",pictureUrl);
                    map.put("imageUrl", pictureUrl);
                    // Success is signalled only by CommonException with code 204. A normal return
                    // or any other error gives H5 no callback; other errors show a toast.
                    HttpUtils.putHttpRequestJson3(url, map, spf.getString("TOKEN",""));

                } catch (CommonException e) {
                    // 服务端返回204时表示保存成功
                    if (e.getErrorCode() == 204) {

                        Log.e(TAG, "result = " + result);
                        // Message what 1, carrying imageUrl in its data Bundle, is handled on the
                        // handler's thread, which calls back into the page.
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("imageUrl", pictureUrl);
                        msg.what = 1;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        // Posted through handler because showToast must run on the UI thread, not
                        // on this worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(R.string.toast_choose_head_picture_failed);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 上传图片后，回调H5，H5刷新当前界面
     */
    private void callBackJsRereshAfterChangeHeadImage(String pictureUrl) {
        try {
            // With pictureUrl a/b.jpg the JSON is
            // {"pluginname":"takephoto","tagname":"","param":{"photoUrl":"a/b.jpg"}}. URLEncoder
            // then turns quotes into %22, braces into %7B and %7D, and slashes into %2F, so the
            // text fits inside the single-quoted JS argument.
            String format = "{\"pluginname\":\"%s\",\"tagname\":\"%s\",\"param\":{\"photoUrl\":\"%s\"}}";
            String jsStr = String.format(format, "takephoto", "", pictureUrl);

            String encodeStr = URLEncoder.encode(jsStr, "UTF-8");

            // Hands the encoded string to window.y_bridge_public.ntvCB, then reloads the page.
            webView.loadUrl("javascript:window.y_bridge_public.ntvCB('" + encodeStr + "')");
            Log.e(TAG, "javascript:window.y_bridge_public.ntvCB('" + encodeStr + "')");
            webView.reload();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the camera path so onCreate can restore it after recreation.
        outState.putString("headImagePath", filePath);

        super.onSaveInstanceState(outState);
    }
}
