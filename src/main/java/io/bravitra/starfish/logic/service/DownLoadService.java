/*
 * Runs file downloads as a started Android service: each start intent carries a FileBody, and one
 * background task per intent decides the file's state and streams it to a local path with
 * BfsDownloader. Progress and results are reported by setting FileBody.downloadSate and posting
 * EventDownloadFile through EventDelegate. States are 0 for started, 1 for in progress, 2 for
 * success (as logged) and 3 for failure. Running downloaders are kept by URL in a shared table so
 * that bound clients can pause, stop or resume them. The service stops itself once every started
 * task has finished.
 */
package io.bravitra.starfish.logic.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import io.bravitra.bfs.client.BfsDownloader;
import io.bravitra.bfs.client.DownloadCallback;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.file.EventDownloadFile;
import io.bravitra.starfish.logic.model.json.FileBody;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownLoadService extends Service {

    private String TAG = DownLoadService.class.getSimpleName();

    /**
     * Static, so all instances of the service share this pool. At most three downloads run at once
     * and further tasks wait in its queue.
     */
    private static ExecutorService limitedTaskExecutor = Executors.newFixedThreadPool(3);

    private ServiceBinder binder = new ServiceBinder();

    /**
     * Handed out by onBind so that bound clients can call pauseDown, stopDown and resumeDown
     * directly on this service instance.
     */
    public class ServiceBinder extends Binder {
        public DownLoadService getService() {
            Logger.v(TAG, "[ServiceBinder] getService");
            return DownLoadService.this;
        }
    }

    /**
     * Keyed by fileBody.url, not by a path. It is written from the worker threads and read from
     * client calls, and Hashtable synchronizes each of these calls. A second download of the same
     * URL replaces the entry, and its removal then removes the entry for both.
     */
    private Hashtable<String, BfsDownloader> downHashTable = new Hashtable<String, BfsDownloader>();

    /**
     * Counts tasks started but not yet finished. It is changed only in onStartCommand and
     * onPostExecute, and both run on the main thread.
     */
    private int runningTasks = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.i(TAG, "---------------------- onStartCommand -----------------------------------------");
        // The task still runs when the extra is missing, and does nothing. It is counted all the
        // same so that the service can still stop.
        final FileBody fileBody = (FileBody) intent.getSerializableExtra("extra_file_body");
        if (null != fileBody) {
            Logger.d(TAG, "[onStartCommand] name:" + fileBody.name + ", mime type:" + fileBody.mimeType + ", url:" + fileBody.url + ", size:" + fileBody.size);
            Logger.d(TAG, "[onStartCommand] file path:" + fileBody.filePath);
            Logger.d(TAG, "[onStartCommand] full path:" + fileBody.fullPath);
        }
        // Must be incremented before the task is queued. If it were not, a fast onPostExecute
        // could reach zero and stop the service while other starts are pending.
        runningTasks++;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (null != fileBody) {
                    String localPath = FileSystem.getOfficeFilePath() + fileBody.name;
                    // Rejects names that would escape the office folder. For example, a name of
                    // "../x" resolves outside that folder and is reported as state 3 without any
                    // network call.
                    if (!isInsideFolder(FileSystem.getOfficeFilePath(), localPath)) {
                        fileBody.downloadSate = 3;
                        EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                        return null;
                    }
                    File localFile = new File(fileBody.getLocalFilePath());
                    if (localFile.exists()) {
                        // A file whose length already equals the expected size is treated as
                        // complete. A shorter or longer file falls through and is downloaded.
                        if (localFile.length() == fileBody.size) {
                            // already downloaded completely
                            fileBody.downloadSate = 2;
                            Logger.d(TAG, "[AsyncTask doInBackground] sendEventMsg DOWNLOAD_STATE_SUCCESS");
                            EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                            return null;
                        }
                    }
                    fileBody.downloadSate = 0;
                    EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                    try {
                        DefaultHttpClient client = new DefaultHttpClient();
                        // Reuses the REST client's cookie store so that the download request
                        // carries the same session cookies.
                        CookieStore cookieStore = RESTClient.getCookieStore();
                        client.setCookieStore(cookieStore);
                        // An empty URL fails here, after the state-0 event has already been sent,
                        // so listeners see state 0 followed by state 3.
                        if(fileBody.url.equals("")){
                            fileBody.downloadSate = 3;
                            EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                            return null;
                        }
                        BfsDownloader down = new BfsDownloader(client, fileBody.url, localPath,
                                FileSystem.getIniPath(),
                                new DownloadCallback() {
                                    @Override
                                    public void onProgressUpdated(double v) {
                                        fileBody.downloadProgress = v;
                                        fileBody.downloadSate = 1;
                                        EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                                        // At exactly 100, two events go out: first state 1 at 100
                                        // percent, then state 2.
                                        if(v == 100){
                                            fileBody.downloadSate = 2;
                                            Logger.d(TAG, "[AsyncTask doInBackground] v == 100 sendEventMsg DOWNLOAD_STATE_SUCCESS");
                                            EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                                        }
                                    }
                                });
                        // Registered before download() so that pause, stop and resume can find it
                        // while download() runs on this worker thread.
                        downHashTable.put(fileBody.url, down);
                        down.download();
                    } catch (BfsDownloader.DownloadException e) {
                        Logger.i(TAG, "---------------------- STATE_FAILURE -----------------------------------------");
                        fileBody.downloadSate = 3;
                        EventDelegate.sendEventMsg(new EventDownloadFile(fileBody));
                        Logger.logException(e);
                    }
                    // Runs after both success and failure, so finished downloads can no longer be
                    // controlled. A stopDown call may already have removed the entry.
                    downHashTable.remove(fileBody.url);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // When the last outstanding task finishes, the service is stopped. Bound clients
                // keep it alive until they unbind.
                if(--runningTasks == 0){
                    stopSelf();
                }
            }
        }.executeOnExecutor(limitedTaskExecutor);
        // A service killed by the system is not restarted with a null intent, which onStartCommand
        // could not handle.
        return Service.START_NOT_STICKY;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the two paths are compared. A
     * separator is appended to the folder so that "/x/office2/f" does not count as inside
     * "/x/office". A failure to resolve either path returns false, which treats the path as
     * outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The argument must be the download URL, because that is the table key. An unknown key is
     * ignored, as it is in stopDown and resumeDown.
     */
    public void pauseDown(String path){
        BfsDownloader fileDown = downHashTable.get(path);
        if (fileDown != null) {
            fileDown.pauseDown();
        }
    }

    public void stopDown(String path){
        BfsDownloader fileDown = downHashTable.get(path);
        if (fileDown != null) {
            fileDown.stopDown();
            // Removed at once, so later pause and resume calls for this URL do nothing.
            downHashTable.remove(path);
        }
    }

    public void resumeDown(String path){
        BfsDownloader fileDown = downHashTable.get(path);
        if (fileDown != null) {
            fileDown.resumeDown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "---------------------- onDestroy -----------------------------------------");
    }
}
