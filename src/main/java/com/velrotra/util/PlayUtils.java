/*
 * Starts a course item: play parses the item's JSON, writes study data onto the StudyTimeModule,
 * then opens a finished local download or the online source. Videos go to PlayVideoActivity
 * directly, through a Baidu conversion request in getBaiduPlayUrl, or after a traffic prompt;
 * documents go through openPdf, which opens a cached copy with openPDFReader or sends the user to
 * PdfDownLoadActivity. The static spf and fileDir are set only by play(Context, String,
 * StudyTimeModule) and read by the other helpers, so that method must run before them.
 */
package com.velrotra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.loopj.android.http.TextHttpResponseHandler;
import com.velrotra.R;
import com.velrotra.entity.BaiduParse;
import com.velrotra.entity.BaiduVideoEntity;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.http.Urls;
import com.velrotra.pdf.PDFReaderActivity;
import com.velrotra.pdf.PdfDownLoadActivity;
import com.velrotra.play.PlayVideoActivity;
import com.galleren.myvideo.download.DownloadFileUtil;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.DownloadListManager;
import com.galleren.myvideo.util.FileEnDecryptManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class PlayUtils {

    private static String TAG =PlayUtils.class.getName();
    /**
     * Shared by the static methods; replaced on each call of play(Context, String,
     * StudyTimeModule) and read later by getBaiduPlayUrl for the token and resume position.
     */
    private static SharedPreferencesUtil spf;
    /**
     * Cache directory for downloaded documents; openPdf looks for the title under it, and it stays
     * null until play sets it.
     */
    private static File fileDir = null;
    /**
     * One list reused across Baidu requests: each success clears and refills it, and this same
     * object is placed into the player's extras.
     */
    private static ArrayList<String> urlList=new ArrayList<String>();

    /**
     * 播放
     * @param context
     *@param result,下载数据
     * @param module
     */
    public static void play(Context context,String result,StudyTimeModule module){
        spf = new SharedPreferencesUtil(context);
        fileDir = ExternalStorage.getSDCacheDir(context, "download");
        System.out.println("播放数据："+result);
        // A null result opens nothing; any JSON error or missing key is caught at the end and only
        // printed.
        if (result!=null){
            try {
                JSONObject jsonObject = new JSONObject(result);
                // fileURL serves both to look up the download record together with module.kngid
                // and, when that download is not finished, as the online source.
                String fileURL = jsonObject.getString("fileURL");
                // These values are discarded, but getString still throws JSONException for a
                // missing key, which aborts the whole call before anything is opened.
                jsonObject.getString("orginalKnowledgeID");
                String title = jsonObject.getString("title");
                String kngType = jsonObject.getString("kngType");
                jsonObject.getString("fileType");
                jsonObject.getString("sourceID");
                jsonObject.getString("packageId");
                jsonObject.getString("masterID");
                int actualStudyHours = jsonObject.getInt("actualStudyHours");
                // actualStudyHours and the stored USERID are written onto the caller's module,
                // which is later handed to the player or reader as a serializable extra.
                module.actualStudyHours=actualStudyHours;
                module.userId=spf.getString("USERID", "");

                //播放或打开pdf
                if (DownloadManager.getInstance(context).getDownloadItemByDownloadUrl(module.kngid, fileURL).getDownloadStatus() == DownloadListManager.STATUS_FINISH) {
                    //已下载
                    String fileName = DownloadFileUtil.getDownloadFileNameByUrl(fileURL);
                    // The decrypt setup runs on the downloaded file's path before the file is
                    // checked or opened.
                    FileEnDecryptManager.getInstance().Initdecrypt(DownloadFileUtil.getDownloadPath() + fileName);
                    String filePath = DownloadFileUtil.getDownloadPath() + fileName;
                    File file = new File(filePath);
                    // If the download is marked finished but the file no longer exists, nothing is
                    // opened.
                    if (file.exists()) {
                        System.out.println("本地播放地址："+filePath);
                        // Any kngType other than "video" is handled as a document.
                        if (kngType.equals("video")){
                            //视频
                            //播放本地视频
                            Intent intent = new Intent(context,PlayVideoActivity.class);
                            Bundle mBundle = new Bundle();
                            // NEW_TASK lets startActivity work when context is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mBundle.putString("url", filePath);
                            mBundle.putString("id", module.kngid);
                            // Resume position saved under the item's kngid, 0 when none is stored.
                            mBundle.putLong("current", spf.getLong(module.kngid, 0));
                            mBundle.putString("cousename", title);
                            mBundle.putSerializable("module", module);
                            // islocal tells the player that url is a local path; the online branch
                            // leaves it unset.
                            mBundle.putBoolean("islocal", true);
                            intent.putExtras(mBundle);
                            context.startActivity(intent);
                        }else {
                            //文档
                            try {
                                if (filePath != null && filePath.contains("_enc")) {
                                    // Everything from the first "_enc" to the end becomes ".pdf":
                                    // for example "/dl/abc_enc.dat" turns into "/dl/abc.pdf".
                                    filePath = filePath.replace(filePath.substring(filePath.indexOf("_enc"), filePath.length()), ".pdf");
                                }

                                Log.e("文档地址：", filePath);
                                //pdf文档，转入阅读文档界面
                                //打开pdf
                                openPdf(context,filePath,title,module);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } else {
                    //未下载完成，播放线上资源
                    if (kngType.equals("video")){
                        //视频

                        if (module.source.equals("org")){
                          //企业类型的课件调用百度视频播放
                          getBaiduPlayUrl(context,module.kngid,"0",title,module);
                        }else {
                            //播放网络视频
                            Intent intent = new Intent(context,PlayVideoActivity.class);
                            Bundle mBundle = new Bundle();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mBundle.putString("url", fileURL);
                            mBundle.putString("id", module.kngid);
                            mBundle.putLong("current", spf.getLong(module.kngid, 0));
                            mBundle.putString("cousename", title);
                            mBundle.putSerializable("module", module);
                            intent.putExtras(mBundle);
                            // When NetWorkState.getNetWorkInfo returns true the user is asked
                            // first: the first listener does nothing and only the second starts
                            // the player. The cast requires context to be an Activity on this
                            // path.
                            if (NetWorkState.getNetWorkInfo(context)){
                                Utils_Dialog.showFlowPromptDialog((Activity)context, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The prepared intent is captured here and started only
                                        // when the second button is clicked.
                                        context.startActivity(intent);
                                    }
                                },context.getResources().getString(R.string.stopplay),context.getResources().getString(R.string.continueplay)
                                );
                            }else {
                                context.startActivity(intent);
                            }

                        }




                    }else {
                        //文档
                        try {
                            // Same "_enc" to ".pdf" rewrite as for local files, applied to the
                            // remote URL before openPdf.
                            if (fileURL != null && fileURL.contains("_enc")) {
                                fileURL = fileURL.replace(fileURL.substring(fileURL.indexOf("_enc"), fileURL.length()), ".pdf");
                            }
                            Log.e("文档地址：", fileURL);
                            //pdf文档，转入阅读文档界面
                            //打开pdf
                            openPdf(context, fileURL, title,module);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    //获取视频百度云解析地址
    private static void getBaiduPlayUrl(final Context mContext,String kngid,String isPreview,
                                    final String title, final StudyTimeModule module) {

        // Headers carry the stored TOKEN (empty when absent) and a fixed Source; the request is
        // GET convertItem/knowledge/{kngid}?isPreview={isPreview} on BaseCommonApiUrl, and play
        // always passes "0".
        HashMap<String, String> mapheaders =  new HashMap<String, String>();
        mapheaders.put("Token", spf.getString("TOKEN", ""));
        mapheaders.put("Source", "103");
        String url="?isPreview="+isPreview;

        HttpUtil.getAndHeaders(Urls.BaseCommonApiUrl,"convertItem/knowledge/"+kngid+url,
                mapheaders, null, new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures are only logged; the user sees nothing and no player opens.
                        Log.e(TAG,
                                "getBaiduPlayUrl--AC_NativeZoom-onFailure-statusCode:responseString--: "
                                        + statusCode + ":" + responseString);

                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.e(TAG,
                                "getBaiduPlayUrl--AC_NativeZoom-onSuccess-statusCode:responseString--: "
                                        + statusCode + ":" + responseString);
                        // Only a status equal to Urls.OK is parsed; any other success code is
                        // ignored.
                        if (statusCode == Urls.OK) {
                            try {
                                // The Object from HttpJsonParser is cast to BaiduParse, since the
                                // class passed in decides what Gson builds.
                                BaiduParse baiduParse = (BaiduParse) HttpJsonParser.getResponse(responseString,BaiduParse.class);
                                if (baiduParse!=null){
                                    ArrayList<BaiduVideoEntity> arrayList = baiduParse.getDatas();
                                    // An empty or missing datas list opens nothing and leaves
                                    // urlList as it was.
                                    if (arrayList!=null&&arrayList.size()>0){
                                        urlList.clear();
                                        for (BaiduVideoEntity entity:arrayList){
                                            urlList.add(entity.getConvertedFileUrl());
                                        }
                                        Intent intent = new Intent(mContext,PlayVideoActivity.class);
                                        Bundle mBundle = new Bundle();
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // With two or more converted files the second URL starts
                                        // playback, otherwise the first: for [a, b, c] the player
                                        // gets b, while all three stay in urlList.
                                        if (urlList.size()>1){
                                            mBundle.putString("url", arrayList.get(1).getConvertedFileUrl());
                                        }else {
                                            mBundle.putString("url", arrayList.get(0).getConvertedFileUrl());
                                        }

                                        mBundle.putString("id", module.kngid);
                                        mBundle.putLong("current", spf.getLong(module.kngid, 0));
                                        mBundle.putString("cousename", title);
                                        // The shared static urlList itself goes into the extras,
                                        // so the next Baidu request clears and refills this same
                                        // object.
                                        mBundle.putSerializable("urlList",urlList);
                                        mBundle.putSerializable("module", module);
                                        intent.putExtras(mBundle);
                                        // Same traffic prompt as in play: only the second listener
                                        // starts the player, and mContext must be an Activity
                                        // here.
                                        if (NetWorkState.getNetWorkInfo(mContext)){
                                            Utils_Dialog.showFlowPromptDialog((Activity)mContext, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mContext.startActivity(intent);
                                                }
                                            },mContext.getResources().getString(R.string.stopplay),mContext.getResources().getString(R.string.continueplay)
                                            );
                                        }else {
                                            mContext.startActivity(intent);
                                        }
                                    }

                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                        }


                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                });


    }




    /**
     * 播放网络视频
     * @param context
     *@param fileURL,视频地址
     * @param title,视频标题
     * @param playType：播放类型
     * @param playTypeUrl
     */
    public static void play(Context context,String fileURL,String title,int playType, String playTypeUrl){
        //播放网络视频
        Intent intent = new Intent(context,PlayVideoActivity.class);
        // Plays a given URL with an empty id, so playback starts at 0; isdomain, playtype and
        // playTypeUrl are passed on for the player. Unlike the other play, it reads no shared
        // static state.
        Bundle mBundle = new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mBundle.putString("url", fileURL);
        mBundle.putString("id", "");
        mBundle.putLong("current", 0);
        mBundle.putString("cousename", title);
        mBundle.putBoolean("isdomain", true);
        mBundle.putInt("playtype", playType);
        mBundle.putString("playTypeUrl", playTypeUrl);
        intent.putExtras(mBundle);
        context.startActivity(intent);

    }



    public static void openPdf(final Context mContext,String fileUrl,String title,StudyTimeModule module){
        // An empty URL shows a toast instead of opening anything.
        if (TextUtils.isEmpty(fileUrl)){
            Toast.makeText(mContext,"类型不支持",Toast.LENGTH_SHORT).show();
        }else {
            // The cached copy is looked up as fileDir plus "/" plus title, so the title is used as
            // the file name; with fileDir still null the path starts with "null".
            File file=new File(fileDir+"/"+title);
            if (file.exists()) {
                //已存在
                openPDFReader(mContext,fileDir+"/"+title,fileUrl,title,module);
            } else {
                //不存在，跳转下载界面
                final Intent intent =new Intent(mContext,PdfDownLoadActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("module", module);
                bundle.putString("title",title);
                bundle.putString("url",fileUrl);
                intent.putExtras(bundle);
                // Same traffic prompt as for videos: the first listener does nothing and the
                // second opens the download screen.
                if (NetWorkState.getNetWorkInfo(mContext)){
                    Utils_Dialog.showFlowPromptDialog((Activity)mContext, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 取消下载
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.startActivity(intent);
                        }
                    },mContext.getResources().getString(R.string.stopplay),mContext.getResources().getString(R.string.continueplay)
                    );
                }else {
                    mContext.startActivity(intent);
                }

                try {
                    // The calling thread then waits one second, after the download screen has been
                    // started or offered.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public static void openPDFReader(Context context, final String pdfUri,String fileUrl,String title,StudyTimeModule module) {
        File file=new File(pdfUri);
        if (file.exists()){
            // The intent starts as ACTION_VIEW with the file's Uri as data, then setClass makes it
            // explicit so PDFReaderActivity receives that data.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle=new Bundle();
            bundle.putSerializable("module", module);
            bundle.putString("title",title);
            bundle.putString("url",fileUrl);
            // actualStudyHours is read from the module, so the reader gets the server value only
            // when play set it earlier.
            bundle.putInt("actualStudyHours",module.actualStudyHours);
            intent.putExtras(bundle);
            intent.setClass(context,PDFReaderActivity.class);
            context.startActivity(intent);
        }else {
            // A missing file shows the same toast as an empty URL.
            Toast.makeText(context,"类型不支持",Toast.LENGTH_SHORT).show();
        }

    }

}
