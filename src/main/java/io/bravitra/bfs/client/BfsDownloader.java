/*
 * Downloads a URL over HTTP in fixed-size byte ranges and keeps its progress in a properties file,
 * so a later run on the same URL and destination continues where the last one stopped. The
 * constructor builds the local file name and the progress file name from MD5 hashes and loads any
 * saved state. download() sends a HEAD request for the length and Last-Modified time, resets the
 * state when the file changed, is missing or has no bytes done, then loops over GET range
 * requests. Each chunk is written at the saved offset and the new count is saved at once. Other
 * threads steer the loop through the volatile stop and pause flags.
 */
package io.bravitra.bfs.client;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class BfsDownloader {
    /**
     * Size of the read buffer used when copying a response body to disk.
     */
    private static final int BUFFER_SIZE = 20*1024;
    /**
     * Bytes asked for per range request: 20*1024 = 20480, so the first request covers bytes 0 to
     * 20479.
     */
    private static final int CHUNK_SIZE   = 20*1024;

    /**
     * Keys of the progress file; time_stamp holds Last-Modified in epoch milliseconds and complete
     * holds the count of bytes written so far.
     */
    public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String KEY_DEST_FILE  = "dest_file";
    public static final String KEY_FILE_SIZE  = "size";
    public static final String KEY_COMPLETE   = "complete";

    private final String configFile;
    private final String localFile;
    private final String url;
    private final HttpClient httpClient;
    private final DownloadCallback callback;

    /**
     * Volatile so that flags set by another thread are seen by the download loop.
     */
    private volatile boolean isStop = false;
    private volatile boolean isPause = false;
    private final Properties config;

    /**
     * Inserts an underscore and the MD5 of the URL before the extension, so two URLs aimed at the
     * same destination get separate local files.
     */
    public static String getMD5FileName(String url, String dstFile){
        String filename = FileUtil.getFileNameWithoutExt(dstFile);
        String fileext = FileUtil.getFileExt(dstFile);
        return FileUtil.getPath(dstFile) + filename + "_" + StringUtils.getMD5(url) + "." + fileext;
    }

    /**
     * iniPath is joined without a separator, so it must already end with one; the hash is of the
     * full local path, which ties each progress file to one local file.
     */
    public static String getIniFileName(String iniPath, String localFileName){
        String filename = FileUtil.getFileName(localFileName);
        return iniPath + filename + "_" + StringUtils.getMD5(localFileName) + ".ini";
    }

    public BfsDownloader(HttpClient httpClient, String url, String dstFile, String iniPath, DownloadCallback callback) throws DownloadException{
        this.url = url;
        this.localFile = getMD5FileName(url, dstFile);
        this.configFile = getIniFileName(iniPath, this.localFile);
        this.httpClient = httpClient;
        this.callback = callback;

        if(isFileExist()){
            FileUtil.touchFile(this.localFile);
        }
        // The progress file is always created, so loadConfig reads an empty file on a first run
        // instead of failing.
        FileUtil.touchFile(this.configFile);
        config = loadConfig();
    }

    public void download() throws DownloadException {
        // A null result means Content-Length could not be read; then nothing is fetched and the
        // callback is never called.
        AbstractMap.SimpleEntry<Long, Long> result = fetchTargetLength();
        if(result != null){
            long size = result.getKey();
            long updateDate = result.getValue();
            // Stored progress is reused only when some bytes are done, the server's timestamp
            // equals the saved one and the local file still exists.
            if((complete() == 0) || isOutDate(updateDate) || !isFileExist()){
                deleteFileIfExists();
                config.put(KEY_FILE_SIZE, "" + size);
                config.put(KEY_COMPLETE, "0");
                config.put(KEY_TIME_STAMP, "" + updateDate);
                config.put(KEY_DEST_FILE, localFile);
                // Saved before the first chunk so a crash leaves a zero-progress record that
                // matches the deleted file.
                syncConfig();
            }

            // With a size of 0 the loop never runs and the callback only receives 100.
            while(!isCompleted()){
                if(isStop) {
                    return;
                }

                // While paused, the loop polls every 500 ms and still honours stop; an interrupted
                // sleep is logged and polling goes on.
                if(isPause) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }
                    if(isStop) {
                        return;
                    }
                    continue;
                }

                // Reported before the chunk is fetched, so the value covers only bytes already
                // saved.
                callback.onProgressUpdated(progress());
                fetchPartialContent();
            }
            callback.onProgressUpdated(100);
        }
    }

    //return file size and last-modified time
    private AbstractMap.SimpleEntry<Long, Long> fetchTargetLength() throws DownloadException {
        HttpHead httpHead = new HttpHead(url);
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpHead);
        } catch (IOException e) {
            throw new DownloadException(e);
        }

        // Any status other than 200 fails the whole download before a range is asked for.
        if(httpResponse.getStatusLine().getStatusCode() != 200) {
            throw new DownloadException();
        }

        AbstractMap.SimpleEntry<Long, Long> result = null;
        try{
            // English locale so day and month names parse; if the date or its header is bad, the
            // timestamp falls back to 0, and if Content-Length is bad too, null is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzzz", Locale.ENGLISH);
            Date d = sdf.parse(httpResponse.getHeaders("Last-Modified")[0].getValue());
            result = new AbstractMap.SimpleEntry<>(Long.parseLong(httpResponse.getHeaders("Content-Length")[0].getValue()), d.getTime());
        } catch (Exception le) {
            Logger.logException(le);
            try {
                result = new AbstractMap.SimpleEntry<>(Long.parseLong(httpResponse.getHeaders("Content-Length")[0].getValue()), 0L);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return result;
    }

    //get range
    private void fetchPartialContent() throws DownloadException{
        HttpGet httpGet = new HttpGet(url);
        // With size 50000 and 40960 done, 40960+20480 exceeds 50000, so the open range
        // "bytes=40960-" asks for the rest.
        if((complete() + CHUNK_SIZE) > fileSize()){ // 最后一块
            httpGet.addHeader("Range", String.format("bytes=%s-", complete()));
        }else{
            httpGet.addHeader("Range", String.format("bytes=%s-%s", complete(), complete() + CHUNK_SIZE - 1));
        }

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpGet);
        } catch (IOException e) {
            throw new DownloadException(e);
        }

        // Only 206 Partial Content is accepted; a plain 200 full body is rejected and abort
        // releases the connection.
        if(httpResponse.getStatusLine().getStatusCode() != 206){
            httpGet.abort();
            throw new DownloadException();
        }

        try {
            // The bytes written must equal the entity's Content-Length; on a mismatch the count is
            // not advanced, so the same range is fetched again next time.
            if(saveToFile(httpResponse.getEntity().getContent(), complete()) != httpResponse.getEntity().getContentLength()){
                throw new DownloadException();
            }
        } catch (IOException e) {
            throw new DownloadException(e);
        }

        // Advanced only after a full write and then saved, so the stored count never covers bytes
        // not on disk.
        incComplete(httpResponse.getEntity().getContentLength());
        syncConfig();
    }
    /**获取下载百分比**/
    private double progress(){
        // For example 10240 of 40960 bytes gives 25.0; a size of 0 counts as finished.
        return fileSize() != 0 ? (100.0 * complete() / fileSize()) : 100;
    }
    /**是否完成**/
    private boolean isCompleted(){
        return complete() >= fileSize();
    }
    private boolean isOutDate(long updateDate){
        boolean outDate = true;
        if(config.containsKey(KEY_TIME_STAMP)) {
            long lastupdateDate = Long.parseLong(config.getProperty(KEY_TIME_STAMP));
            outDate = (updateDate != lastupdateDate);
        }
        return outDate;
    }
    private boolean isFileExist(){
        return FileUtil.isFileExist(localFile);
    }
    /**文件存在删除**/
    private void deleteFileIfExists(){
        if(isFileExist()){
            FileUtil.deleteFile(localFile);
        }
    }
    /**已完成字节**/
    private long complete(){
        return config.containsKey(KEY_COMPLETE) ? Long.parseLong(config.getProperty(KEY_COMPLETE)) : 0;
    }
    /**增加已完成字节**/
    private void incComplete(long value){
        // Changes only the in-memory properties; syncConfig writes them out.
        config.put(KEY_COMPLETE, Long.toString(complete() + value));
    }
    /**文件大小**/
    private long fileSize(){
        return config.containsKey(KEY_FILE_SIZE) ? Long.parseLong(config.getProperty(KEY_FILE_SIZE)) : 0;
    }
    /**保存到本地**/
    private int saveToFile(InputStream in, long pos) throws DownloadException {
        int length = 0;
        RandomAccessFile raf = null;
        try {
            // Opens or creates the file and seeks to the chunk's offset, so chunks land at their
            // own positions in the file.
            raf = new RandomAccessFile(localFile, "rw");
            raf.seek(pos);

            byte[] buf = new byte[BUFFER_SIZE];
            int cnt = 0;
            // Copies until read returns 0 or -1, adding each count to the returned length.
            while ((cnt = in.read(buf, 0, buf.length)) > 0) {
                raf.write(buf, 0, cnt);
                length += cnt;
            }
        } catch (IOException e) {
            throw new DownloadException(e);
        } finally {
            IOUtils.closeQuietly(raf);
        }
        return length;
    }
    /**加载配置**/
    private  Properties loadConfig(){
        InputStream in = null;
        Properties props = new Properties();
        try {
            in = new FileInputStream(this.configFile);
            props.load(in);
        } catch (IOException e) {
            // Defaults apply only when the file cannot be read; an empty file loads with no keys,
            // and the getters then return 0.
            props.put(KEY_FILE_SIZE, "0");
            props.put(KEY_COMPLETE, "0");
            props.put(KEY_TIME_STAMP, "0");
            props.put(KEY_DEST_FILE, this.localFile);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return props;
    }
    /**同步配置文件**/
    private void syncConfig() throws DownloadException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(configFile);
            // Rewrites the whole file on each call.
            config.store(out, null);
        } catch (IOException e) {
            throw new DownloadException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**停止下载**/
    public void stopDown(){
        // Checked only between chunks, so a request in flight still finishes and is saved.
        isStop = true;
    }

    /**暂停下载**/
    public void pauseDown(){
        isPause = true;
    }

    /**恢复下载**/
    public void resumeDown(){
        // Clears the flag; the loop resumes within one 500 ms poll.
        isPause = false;
    }

    /**
     * The no-argument form marks failures that have no underlying exception, such as a bad status
     * code or a short write.
     */
    public static class DownloadException extends Exception {
        private static final long serialVersionUID = 1L;
        public DownloadException(Throwable t) {
            super(t);
        }

        public DownloadException() {
        }
    }
}
