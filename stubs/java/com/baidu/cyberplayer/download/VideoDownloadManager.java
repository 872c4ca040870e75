// Stand-in for the Baidu cyberplayer downloader SDK (not served here). Written from its callers in this
// project: it really fetches an m3u8 playlist and every segment it lists into a folder of its own, writes a
// local playlist over the saved segments, and reports progress and status to the caller's observer.
package com.baidu.cyberplayer.download;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Saves m3u8 playlists for offline play, one worker thread per playlist; one manager per user name. */
public class VideoDownloadManager {

    private static final String LOCAL_PLAYLIST = "index.m3u8";
    private static final Map<String, VideoDownloadManager> INSTANCES = new HashMap<>();

    private final File root;
    private final Map<String, Item> items = new ConcurrentHashMap<>();

    private VideoDownloadManager(File root) {
        this.root = root;
    }

    public static synchronized VideoDownloadManager getInstance(Context context, String userName) {
        VideoDownloadManager m = INSTANCES.get(userName);
        if (m == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            File base = app.getExternalFilesDir(null);
            if (base == null) {
                base = app.getFilesDir();
            }
            m = new VideoDownloadManager(new File(new File(base, "cyberplayer-download"), userName));
            INSTANCES.put(userName, m);
        }
        return m;
    }

    /** The item for this url, also one saved by an earlier run (found by its folder), or null. */
    public AbastractDownloadableVideoItem getDownloadableVideoItemByUrl(String url) {
        if (url == null) {
            return null;
        }
        Item item = items.get(url);
        if (item == null) {
            File dir = folderOf(url);
            if (dir.isDirectory()) {
                item = new Item(url, dir);
                item.status = new File(dir, LOCAL_PLAYLIST).isFile()
                        ? AbastractDownloadableVideoItem.DownloadStatus.COMPLETED
                        : AbastractDownloadableVideoItem.DownloadStatus.PAUSED;
                item.progress = item.status == AbastractDownloadableVideoItem.DownloadStatus.COMPLETED ? 100 : 0;
                items.put(url, item);
            }
        }
        return item;
    }

    /** Starts the playlist, or resumes it where it stopped: segments saved before are kept. */
    public void startOrResumeDownloader(String url, DownloadObserver observer) {
        Item item = (Item) getDownloadableVideoItemByUrl(url);
        if (item == null) {
            item = new Item(url, folderOf(url));
            items.put(url, item);
        }
        synchronized (item) {
            item.observer = observer;
            if (item.worker != null && item.worker.isAlive()) {
                return;
            }
            item.pauseRequested = false;
            item.status = AbastractDownloadableVideoItem.DownloadStatus.PENDING;
            item.failReason = "";
            final Item run = item;
            item.worker = new Thread(() -> download(run), "m3u8-" + url.hashCode());
            item.worker.setDaemon(true);
            item.worker.start();
        }
    }

    /** Asks the worker to stop after the bytes in hand; it reports PAUSED. Unknown urls are ignored. */
    public void pauseDownloader(String url) {
        Item item = url == null ? null : items.get(url);
        if (item != null) {
            item.pauseRequested = true;
        }
    }

    /** Stops the worker and removes the item with its saved files. */
    public void deleteDownloader(String url) {
        Item item = url == null ? null : items.remove(url);
        if (item != null) {
            item.pauseRequested = true;
            item.observer = null;
        }
        deleteTree(folderOf(url));
    }

    private void download(Item item) {
        try {
            item.dir.mkdirs();
            List<String> durations = new ArrayList<>();
            List<String> segments = readSegments(new URL(item.url), durations);
            item.status = AbastractDownloadableVideoItem.DownloadStatus.DOWNLOADING;
            notify(item);
            List<String> localNames = new ArrayList<>();
            for (int i = 0; i < segments.size(); i++) {
                if (item.pauseRequested) {
                    item.status = AbastractDownloadableVideoItem.DownloadStatus.PAUSED;
                    notify(item);
                    return;
                }
                String segment = segments.get(i);
                String name = String.format("seg%05d%s", i, extensionOf(segment));
                localNames.add(name);
                File target = new File(item.dir, name);
                if (!target.isFile()) {
                    File part = new File(item.dir, name + ".part");
                    if (!fetch(new URL(new URL(item.url), segment), part, item)) {
                        item.status = AbastractDownloadableVideoItem.DownloadStatus.PAUSED;
                        notify(item);
                        return;
                    }
                    part.renameTo(target);
                }
                item.progress = (i + 1) * 100f / segments.size();
                notify(item);
            }
            writeLocalPlaylist(item, localNames, durations);
            item.progress = 100;
            item.status = AbastractDownloadableVideoItem.DownloadStatus.COMPLETED;
            notify(item);
        } catch (Exception e) {
            item.failReason = String.valueOf(e);
            item.status = AbastractDownloadableVideoItem.DownloadStatus.ERROR;
            notify(item);
        }
    }

    /**
     * The media segments of a playlist; a master playlist is followed to its first variant. Each
     * segment's #EXTINF line (its duration) is added to durations.
     */
    private List<String> readSegments(URL url, List<String> durations) throws IOException {
        List<String> lines = new ArrayList<>();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("playlist " + url + ": HTTP " + conn.getResponseCode());
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        lines.add(line);
                    } else if (line.startsWith("#EXTINF:")) {
                        durations.add(line);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        if (!lines.isEmpty() && lines.get(0).split("\\?")[0].endsWith(".m3u8")) {
            URL variant = new URL(url, lines.get(0));
            List<String> resolved = new ArrayList<>();
            for (String s : readSegments(variant, durations)) {
                resolved.add(new URL(variant, s).toString());
            }
            return resolved;
        }
        return lines;
    }

    /** Fetches one segment into part; false when a pause was asked for on the way. */
    private boolean fetch(URL url, File part, Item item) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("segment " + url + ": HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (item.pauseRequested) {
                        return false;
                    }
                    out.write(buf, 0, n);
                }
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    private void writeLocalPlaylist(Item item, List<String> names, List<String> durations) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(item.dir, LOCAL_PLAYLIST)), StandardCharsets.UTF_8)) {
            w.write("#EXTM3U\n");
            for (int i = 0; i < names.size(); i++) {
                w.write(durations.get(i) + "\n" + new File(item.dir, names.get(i)).getAbsolutePath() + "\n");
            }
            w.write("#EXT-X-ENDLIST\n");
        }
    }

    private void notify(Item item) {
        DownloadObserver observer = item.observer;
        if (observer != null) {
            observer.update(item);
        }
    }

    private File folderOf(String url) {
        return new File(root, md5(url));
    }

    private static String extensionOf(String segment) {
        String path = segment.split("\\?")[0];
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot) : ".ts";
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(String.valueOf(s).hashCode());
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    private static class Item extends AbastractDownloadableVideoItem {
        final String url;
        final File dir;
        volatile DownloadStatus status = DownloadStatus.NONE;
        volatile float progress;
        volatile String failReason = "";
        volatile boolean pauseRequested;
        volatile DownloadObserver observer;
        Thread worker;

        Item(String url, File dir) {
            this.url = url;
            this.dir = dir;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public DownloadStatus getStatus() {
            return status;
        }

        @Override
        public float getProgress() {
            return progress;
        }

        @Override
        public String getFailReason() {
            return failReason;
        }

        @Override
        public String getLocalAbsolutePath() {
            return new File(dir, LOCAL_PLAYLIST).getAbsolutePath();
        }
    }
}
