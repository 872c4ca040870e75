/*
 * Downloads files and avatar images over HTTP and reports the outcome through an OnLoaderListener.
 * Audio and general files go through asyncLoadingFile, which runs BfsDownloader on an AsyncTask
 * and reports progress and the result back on the main thread. syncLoadingHttpFile is a blocking
 * alternative that retries. Avatar images are looked up first in a process-wide LruCache keyed by
 * the file name derived from the URL, then on disk, then over the network; BitmapWorkerTask puts
 * fetched bitmaps into both the cache and the avatar folder. The cache is built by the private
 * constructor, so getInstance must have run before the static cache helpers are used.
 */
package io.bravitra.starfish.logic.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import io.bravitra.bfs.client.BfsDownloader;
import io.bravitra.bfs.client.DownloadCallback;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.http.PersistentCookieStore;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownLoadManager {
    private static final String TAG = DownLoadManager.class.getSimpleName();
    //定义一个内存缓存
    private static LruCache<String, Bitmap> imageMemoryCache = null;
    private static DownLoadManager downLoadManager = null;

    /**
     * The second null check inside the lock keeps callers that race on the first call from
     * creating two instances.
     */
    public static DownLoadManager getInstance() {
        if (downLoadManager == null) {
            synchronized (DownLoadManager.class) {
                if (downLoadManager == null) {
                    downLoadManager = new DownLoadManager();
                }
            }
        }
        return downLoadManager;
    }

    /**
     * The cache budget is a quarter of the maximum heap in bytes, so a 256 MiB heap gives a 64 MiB
     * image cache.
     */
    private DownLoadManager() {
        //本应用私有内存空间大小 (capped: a heap of 2 GiB or more would overflow the int)
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
        //将1/4空间作为内存缓存，单位字节
        final int cacheSize = maxMemory / 4;
        //创建内存缓存
        imageMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {

                // Entries are weighed in bytes as row bytes times height, so a 100x100 ARGB_8888
                // bitmap costs 400 * 100 = 40,000 of the budget.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * 录音文件下载
     *
     * @param onLoaderListener
     */
    public void asyncLoadingAudioFile(final MediaMessage mediaMessage, final OnLoaderListener onLoaderListener) {
        String fileFullPath = FileSystem.getAudioPath() + mediaMessage.getName();
        // The message name is joined onto the folder path as is, so a name such as "../x.amr" is
        // rejected here and the listener only gets onFailure.
        if (!isInsideFolder(FileSystem.getAudioPath(), fileFullPath)) {
            Logger.e(TAG, "audio file path outside audio folder: " + fileFullPath);
            onLoaderListener.onFailure();
            return;
        }
        asyncLoadingFile(mediaMessage.getUrl(), fileFullPath, mediaMessage.getSize(), onLoaderListener);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
     * separator makes "/data/audio2/x" fail against base "/data/audio"; the folder itself and any
     * IOException also yield false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Does nothing unless a mobile or Wi-Fi connection flag is set; otherwise makes up to 6
     * attempts with a 1 second pause after each failure, returning true after the first complete
     * write and false when all attempts fail.
     */
    public boolean syncLoadingHttpFile(String srcUrl, String destPath, HashMap<String, String> headers) {
        if (StarfishSDKApplication.getIsGPRSConnected() || StarfishSDKApplication.getIsWifiConnected()) {
            int times = 0;
            while (times < 6) {
                RandomAccessFile outputStream = null;
                BufferedInputStream in = null;
                DefaultHttpClient client = null;
                try {
                    Logger.v(TAG, "load file from url:" + srcUrl + ", destPath:" + destPath);
                    client = new DefaultHttpClient();
                    client.setCookieStore(RESTClient.getCookieStore());
                    final HttpGet getRequest = new HttpGet(srcUrl);
                    if (CommonUtil.isValid(headers)) {
                        for (String key : headers.keySet()) {
                            getRequest.addHeader(key, headers.get(key));
                        }
                    }
                    HttpResponse exec = client.execute(getRequest);
                    int statusCode = exec.getStatusLine().getStatusCode();
                    // Only 2xx responses are accepted; any other status is thrown so it counts as
                    // a failed attempt and is retried.
                    if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                        throw new Exception("status code is not right:" + statusCode);
                    }
                    in = new BufferedInputStream(exec.getEntity().getContent());
                    File file = new File(destPath);
                    // Mode "rwd" writes content straight through to storage, and setLength(0)
                    // truncates a longer earlier file so none of its old bytes remain after the
                    // new data.
                    outputStream = new RandomAccessFile(file, "rwd");
                    outputStream.setLength(0);
                    byte[] buff = new byte[1024];
                    int num = 0;
                    while ((num = in.read(buff)) > 0) {
                        outputStream.write(buff, 0, num);
                    }
                    // Streams are closed on success and the references cleared, so the finally
                    // block does not close them a second time.
                    outputStream.close();
                    in.close();
                    outputStream = null;
                    in = null;
                    return true;
                } catch (Exception e) {
                    times++;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                    Logger.e(TAG, "load File from net Sync error!" + e.getMessage());
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                    if (client != null) {
                        // Shutting down the connection manager on every attempt releases that
                        // attempt's connections before the next retry or the return.
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }
        return false;
    }


    /**
     * 文件下载
     *
     * @param url
     * @param fileFullPath
     * @param onLoaderListener
     */
    public void asyncLoadingFile(final String url,
                                 final String fileFullPath, final long targetLength, final OnLoaderListener onLoaderListener) {
        // onStartLoader runs synchronously on the caller's thread before the task starts;
        // onSuccess, onFailure and progress are delivered later from AsyncTask's main-thread
        // callbacks.
        final File file = new File(fileFullPath);
        Log.i(TAG, "filename: " + file.getName() + " fileSize:" + file.length() + " targetLength:" + targetLength);
        onLoaderListener.onStartLoader();

        AsyncTask<Void, Integer, BfsDownloader.DownloadException> asyncTask = new AsyncTask<Void, Integer, BfsDownloader.DownloadException>() {
            @Override
            protected BfsDownloader.DownloadException doInBackground(Void... params) {
                BfsDownloader.DownloadException downloadException = null;
                // 如果文件存在，则不用下载
                if (file.exists() && file.length() == targetLength) {
                    return downloadException;
                }
                Log.i(TAG, "down load file come in");
                try {
                    DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                    defaultHttpClient.setCookieStore(RESTClient.getCookieStore());
                    // An empty URL produces an exception object without a request, which
                    // onPostExecute turns into onFailure.
                    if (url.equals("")) {
                        downloadException = new BfsDownloader.DownloadException();
                    } else {
                        BfsDownloader bfsDownloader = new BfsDownloader(defaultHttpClient, url, fileFullPath, FileSystem.getIniPath(), new DownloadCallback() {
                            @Override
                            public void onProgressUpdated(double v) {
                                Integer[] integers = new Integer[1];
                                // The downloader's double progress is truncated to an int, for
                                // example 42.9 becomes 42, before being published to the main
                                // thread.
                                integers[0] = (int) v;
                                publishProgress(integers);
                            }
                        });
                        bfsDownloader.download();
                    }
                } catch (BfsDownloader.DownloadException e) {
                    Logger.logException(e);
                    downloadException = e;
                }
                return downloadException;
            }

            @Override
            protected void onPostExecute(BfsDownloader.DownloadException e) {
                super.onPostExecute(e);
                if (e == null) {
                    onLoaderListener.onSuccess();
                } else {
                    onLoaderListener.onFailure();
                }

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                onLoaderListener.onProgressUpdated(values[0]);
            }
        };
        asyncTask.execute();
    }

    /**
     * 加载网络图片至头像
     *
     * @param imageUrl
     */
    public void downloadImageByAsyncTask(final String imageUrl, OnLoaderListener listener) {
        // A null or empty URL returns without calling the listener at all.
        if (imageUrl == null || imageUrl.isEmpty()) {
            return;
        }
        String fileName = FileSystem.getFileNameFromUrl(imageUrl);
        // A memory hit calls onImageLoader synchronously, with no onStartLoader call first.
        if (getBitmapFromMemCache(fileName) != null) {
            listener.onImageLoader(getBitmapFromMemCache(fileName));
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(listener);
            task.execute(imageUrl);
        }
    }

    /**
     * Loads one image off the main thread and then, on the main thread, caches it and hands it to
     * the listener; fileName is set in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards.
     */
    static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private String fileName = null;
        private OnLoaderListener imageLoader = null;

        BitmapWorkerTask(OnLoaderListener listener) {
            this.imageLoader = listener;
        }

        protected void onPostExecute(Bitmap result) {
            // 加入到内存缓存
            addBitmapToMemoryCache(fileName, result);
            // 判断本地存储
            String filePath = FileSystem.getAvatarPath() + File.separator + fileName;
            // The bitmap is written to the avatar folder only when no file with that name exists
            // yet.
            if (!FileUtil.isFileExist(filePath)) {
                FileSystem.saveBitmap(fileName, result);
            }
            if (imageLoader != null) {
                imageLoader.onImageLoader(result);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // This listener call runs on the worker thread, unlike the other listener calls in
            // this class.
            imageLoader.onStartLoader();
            fileName = FileSystem.getFileNameFromUrl(params[0]);
            /**获取缓存文件**/
            Bitmap newImageBitmap = FileSystem.getAvatarBitmap(fileName);
            if (newImageBitmap == null) {
                // 服务器下载加入缓存并存储
                HttpGet httpRequest = new HttpGet(params[0]);
                DefaultHttpClient httpClient = new DefaultHttpClient();//获取HttpClient对象
                // A fresh PersistentCookieStore is used here rather than RESTClient's store, which
                // the other downloads use.
                httpClient.setCookieStore(new PersistentCookieStore());
                try {
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    // Only status 200 is decoded; any other status or an exception falls through
                    // and returns null.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity httpEntity = httpResponse.getEntity();
                        InputStream is = httpEntity.getContent();
                        newImageBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        return newImageBitmap;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                newImageBitmap = null;
            }
            return newImageBitmap;
        }
    }

    /**
     * 更新缓存里的内容*
     *
     * @param oldImageFileName
     * @param newImageFileName
     */
    public static void updateImageCache1(String oldImageFileName, String newImageFileName) {
        Logger.d(TAG, "updateImageCache: " + oldImageFileName + "  " + newImageFileName);
        if (oldImageFileName == null || newImageFileName == null) {
            return;
        }
        if (imageMemoryCache.get(oldImageFileName) != null) {
            imageMemoryCache.remove(oldImageFileName);
        }
        Bitmap newImageBitmap = FileSystem.getAvatarBitmap(newImageFileName);
        if (newImageBitmap != null) {
            imageMemoryCache.put(newImageFileName, newImageBitmap);
        }
    }

    /**
     * 添加Bitmap到内存缓存
     */
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // LruCache does not accept null keys or values, so a failed download (null bitmap) is
        // skipped instead of stored.
        if (bitmap != null && key != null) {
            imageMemoryCache.put(key, bitmap);
        }
    }

    /**
     * 从内存中读取数据
     */
    private static Bitmap getBitmapFromMemCache(String key) {
        return imageMemoryCache.get(key);
    }

    /**
     * 下载回调监听
     */
    public interface OnLoaderListener {
        void onStartLoader();

        /**
         * Receives the whole-number values published by asyncLoadingFile, widened back to double.
         */
        void onProgressUpdated(double progress);

        void onSuccess();

        void onFailure();

        void onImageLoader(Bitmap bitmap);
    }
}
