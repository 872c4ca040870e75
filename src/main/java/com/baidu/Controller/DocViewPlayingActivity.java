/*
 * Abstract Activity that shows a document in a BDocView, built from a docid, host, token, type,
 * title, page count and start page. onCreate reads these from the launching intent on a fresh
 * start, or from the saved state after recreation, and onSaveInstanceState writes them back under
 * the same keys. initView builds the layout, packs the values into a JSON parameter object and
 * calls loadDoc. The load listener hides the progress bar on completion or failure, loads again
 * once a download finishes, and forwards each page change to the subclass's getCurrentPage.
 * Leaving by the back button or the back key sets RESULT_OK and finishes.
 */
package com.baidu.Controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.bdocreader.BDocView;
import com.baidu.bvideoviewsample1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档预览的Activity
 */
public abstract class DocViewPlayingActivity extends Activity {

    private String TAG = DocViewPlayingActivity.class.getName();

    private ProgressDialog mProgressDialog;
    private WebView mWebView = null;
    private ImageView img_back;
    private RelativeLayout controller_Top;
    /**
     * Document parameters filled in onCreate and saved in onSaveInstanceState; any of them stays
     * null when its extra is absent.
     */
    private String docid, host, token, type, title;
    /**
     * Total page count and the page to open; both stay 0 when their extras are missing.
     */
    private int pages, startPage;
    private ArrayList list;
    private TextView couse_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // A null saved state means a fresh start, so values come from the intent; after recreation
        // the saved copies are used instead.
        if (savedInstanceState == null) {
            if (bundle != null) {
                // A field is only assigned when its extra is present. For the two ints, getInt
                // returns 0 for a missing key, so a missing value and an explicit 0 are treated
                // alike and the field stays 0.
                if (bundle.getString("BAIDU_PLAY_DOCID") != null)
                    docid = bundle.getString("BAIDU_PLAY_DOCID");
                if (bundle.getString("BAIDU_PLAY_HOST") != null)
                    host = bundle.getString("BAIDU_PLAY_HOST");
                if (bundle.getString("BAIDU_PLAY_TOKEN") != null)
                    token = bundle.getString("BAIDU_PLAY_TOKEN");
                if (bundle.getString("BAIDU_PLAY_TYPE") != null)
                    type = bundle.getString("BAIDU_PLAY_TYPE");
                if (bundle.getString("BAIDU_PLAY_TITLE") != null)
                    title = bundle.getString("BAIDU_PLAY_TITLE");
                if (bundle.getInt("BAIDU_PLAY_PAGENUM") != 0)
                    pages = bundle.getInt("BAIDU_PLAY_PAGENUM");
                if (bundle.getInt("BAIDU_PLAY_LASTREADPAGE") != 0)
                    startPage = bundle.getInt("BAIDU_PLAY_LASTREADPAGE");
            }
        } else {
            // Reads back exactly the keys written in onSaveInstanceState.
            docid = savedInstanceState.getString("BAIDU_PLAY_DOCID");
            host = savedInstanceState.getString("BAIDU_PLAY_HOST");
            token = savedInstanceState.getString("BAIDU_PLAY_TOKEN");
            type = savedInstanceState.getString("BAIDU_PLAY_TYPE");
            title = savedInstanceState.getString("BAIDU_PLAY_TITLE");
            pages = savedInstanceState.getInt("BAIDU_PLAY_PAGENUM");
            startPage = savedInstanceState.getInt("BAIDU_PLAY_LASTREADPAGE");
        }
        // Runs last so that initView sees the fields already filled.
        initView();
    }

    private void initView() {

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.docviewplaying);

        Log.e("播放参数：", "docid =" + docid + "---host =" + host + "---type = " + type + "---title = " + title + "---pageNum =" + pages);

        // The Handler is created on the main thread, so the listener's posted Runnables update
        // views there, whatever thread the listener is called on.
        final Handler mHandler = new Handler();
        final BDocView mDocView = (BDocView) findViewById(R.id.dv_doc);
        final ProgressBar mProgress = (ProgressBar) findViewById(R.id.progressBar);

        String filepath = getFileRoot(DocViewPlayingActivity.this) + File.separator + "doc" + File.separator + docid;

        JSONObject params = null;
        // org.json accepts unquoted keys and single-quoted strings, so the template uses bare
        // names. JSONObject.quote wraps and escapes each string, so a title such as Say "hi"
        // becomes "Say \"hi\"". String.valueOf turns a null field into the text "null" instead of
        // failing. With pages 12 and startPage 3, the result holds totalPageNum:12 and
        // startPage:3.
        try {
            // 字符串值经 JSONObject.quote 转义，避免引号等字符破坏 JSON
            params = new JSONObject(
                    String.format("{host:%s, docId:%s, docType:%s, token:%s, fileDir:'%s', totalPageNum:%d, docTitle:%s,startPage:%d}",
                            JSONObject.quote(String.valueOf(host)), JSONObject.quote(String.valueOf(docid)),
                            JSONObject.quote(String.valueOf(type)), JSONObject.quote(String.valueOf(token)),
                            "", pages, JSONObject.quote(String.valueOf(title)), startPage));
            // The copy is made by reparsing, so removing the token for the log leaves params
            // untouched.
            JSONObject logParams = new JSONObject(params.toString());
            logParams.remove("token");
            Log.e("播放JSON：", logParams.toString());
            // A final alias lets the anonymous listener reuse the same parameters.
            final JSONObject docParams = params;
            // The listener is registered before the first loadDoc, so callbacks from that load
            // reach it.
            mDocView.setOnDocLoadStateListener(new BDocView.OnDocLoadStateListener() {
                //加载完成
                @Override
                public void onDocLoadComplete() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("onDocLoadComplete：", "-------");
                            // On success the progress bar gives way to the document view.
                            mProgress.setVisibility(View.GONE);
                            mDocView.setVisibility(View.VISIBLE);
                        }

                    });
                }

                //加载失败
                @Override
                public void onDocLoadFailed() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("onDocLoadFailed：", "-------");
                            // On failure only the progress bar is hidden; the document view keeps
                            // its previous visibility.
                            mProgress.setVisibility(View.GONE);
                        }
                    });

                }

                //下载完成
                @Override
                public void onDocDownloadComplete() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("onDocDownloadComplete：", "-------");
                            // Once the download reports completion, the document is loaded again
                            // with the same parameters.
                            mDocView.loadDoc(docParams);
                        }
                    });
                }

                //下载失败
                @Override
                public void onDocDownloadFailed() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.GONE);
                        }
                    });
                }

                //回调当前页数
                @Override
                public void onCurrentPageChanged(int currentPage) {
                    // This is called directly, not through the handler, so getCurrentPage runs on
                    // the thread the view reports from.
                    Log.e("onCurrentPageChanged：", "currentPage:" + currentPage);
                    getCurrentPage(currentPage);
                }

            });

            mDocView.loadDoc(docParams);


        } catch (JSONException e) {
            // If the JSON cannot be parsed, no listener is set and nothing is loaded, but the rest
            // of the screen is still built below.
            e.printStackTrace();
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("加载中...");

        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        couse_name = (TextView) findViewById(R.id.couse_name);
        couse_name.setText(title);
    }

    /**
     * The one abstract hook: every concrete subclass receives each page number the view reports.
     */
    public abstract void getCurrentPage(int index);


    @Override
    public void onBackPressed() {
        // The back key goes through goBack, so both ways out set the same result.
        goBack();
    }

    private void goBack() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the keys onCreate reads back. startPage keeps the page received at launch, not
        // the last page reported.
        outState.putString("BAIDU_PLAY_DOCID", docid);
        outState.putString("BAIDU_PLAY_HOST", host);
        outState.putString("BAIDU_PLAY_TOKEN", token);
        outState.putString("BAIDU_PLAY_TYPE", type);
        outState.putString("BAIDU_PLAY_TITLE", title);
        outState.putInt("BAIDU_PLAY_PAGENUM", pages);
        outState.putInt("BAIDU_PLAY_LASTREADPAGE", startPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 从assets目录中复制整个文件夹内容
     *
     * @param context  Context
     * @param oldPath  String  原文件路径  如：/aa
     * @param newPath  String  复制后路径  如：xx:/bb/cc
     */
    public void copyFilesFassets(Context context, String oldPath, String newPath) {
        // Copies an asset path recursively. A non-empty listing is treated as a directory: it is
        // created and each entry is copied under the same name, so "doc" holding "a.txt" is copied
        // to newPath/a.txt. An empty listing is treated as a single file and copied byte for byte.
        try {

            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名

            if (fileNames.length > 0) {
                Log.e("assert:", fileNames[0] + "");
            }

            if (fileNames.length > 0) {//如果是目录

                File file = new File(newPath);
                file.mkdirs();//递归创建文件夹

                for (String fileName : fileNames) {
                    copyFilesFassets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }

            } else {//如果是文件
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                is = context.getAssets().open(oldPath);
                fos = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount = 0;

                // read returns -1 at the end of the stream; otherwise only the byteCount bytes
                // just read are written.
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }

                fos.flush();//刷新缓冲区
                } finally {
                    // Both streams are closed whether or not the copy loop succeeds.
                    if (is != null)
                        is.close();
                    if (fos != null)
                        fos.close();
                }
            }

        } catch (Exception e) {
            // Each recursive call has its own catch, so a failure stops only that entry and its
            // subtree, prints the trace and gives the caller no signal.
            e.printStackTrace();
        }

    }

    /**
     * 获取文件根目录：优先外部存储，否则为内部存储
     */
    private String getFileRoot(Context context) {

        // External app storage is used only when media is mounted and getExternalFilesDir returns
        // a directory; otherwise internal files storage is used.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }

        return context.getFilesDir().getAbsolutePath();
    }


}
