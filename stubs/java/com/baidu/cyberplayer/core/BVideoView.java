/*
 * Stand-in for the Baidu cyberplayer SDK's BVideoView (the SDK is not served here). A renderer, so
 * this is a plain view that decodes no picture: it keeps the source, the position and the duration
 * (both in seconds, as the player screen reads them) and calls the listeners the code registers, on
 * the main thread. Preparing reads the source's length (MP4 "mvhd", HLS "#EXTINF" lines, MP3 frame
 * bitrate); the position then runs with the clock while playing, and the end of the source or
 * stopPlayback reports completion. A source that can't be read reports an error.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.cyberplayer.subtitle.SubtitleManager;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BVideoView extends View {

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnCompletionWithParamListener {
        void OnCompletionWithParam(int status);
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    public interface OnPlayingBufferCacheListener {
        void onPlayingBufferCache(int percents);
    }

    public interface OnPositionUpdateListener {
        boolean onPositionUpdate(long position);
    }

    public interface OnTotalCacheUpdateListener {
        void onTotalCacheUpdate(long totalCache);
    }

    /** onInfo codes: buffering starts / ends. */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    /** onError code for a source that can't be opened or read. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    /** OnCompletionWithParam status: the source played to its end / playback was stopped. */
    public static final int COMPLETION_END = 0;
    public static final int COMPLETION_STOPPED = 1;

    private static String accessKey;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnCompletionWithParamListener onCompletionWithParam;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnPlayingBufferCacheListener onBufferCache;
    private OnTotalCacheUpdateListener onTotalCache;

    private String path;
    /** Bumped by each new source or stop, so answers for an older one are dropped. */
    private int generation;
    private boolean preparing, prepared, playing;
    /** Seconds; 0 when the source's length is unknown (then it never ends by itself). */
    private int duration;
    private long positionMs;
    private long playingSince;
    private long pendingSeekMs = -1;
    private boolean dolby;
    private int decodeMode;
    private boolean cacheInfo;

    private final Runnable reachEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (!playing || duration <= 0) return;
                positionMs = duration * 1000L;
                playing = false;
                prepared = false;
                generation++;
            }
            if (onCompletionWithParam != null) onCompletionWithParam.OnCompletionWithParam(COMPLETION_END);
            if (onCompletion != null) onCompletion.onCompletion();
        }
    };

    public BVideoView(Context context) {
        super(context);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The key is only stored here and nothing in this stub reads it, so playback never depends on
     * it; the SDK's player uses the key it is given here to authorise playback.
     */
    public static void setAK(String ak) {
        accessKey = ak;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnCompletionWithParamListener(OnCompletionWithParamListener l) {
        onCompletionWithParam = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onError = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener l) {
        onBufferCache = l;
    }

    public void setOnTotalCacheUpdateListener(OnTotalCacheUpdateListener l) {
        onTotalCache = l;
    }

    /**
     * This flag is only stored and nothing in this stub reads it, so it has no effect on the
     * reported position, duration or callbacks; the SDK applies it to the audio it plays.
     */
    public void setEnableDolby(boolean enable) {
        dolby = enable;
    }

    /**
     * The mode is only stored and nothing in this stub reads it, since no picture is decoded; the
     * SDK uses it to choose between hardware and software decoding.
     */
    public void setDecodeMode(int mode) {
        decodeMode = mode;
    }

    public void showCacheInfo(boolean show) {
        cacheInfo = show;
    }

    public SubtitleManager getSubtitlePlayManger(SubtitleErrorCallback callback) {
        return new SubtitleManager(this, callback);
    }

    public void setVideoPath(String videoPath) {
        synchronized (lock) {
            generation++;
            path = videoPath;
            preparing = false;
            prepared = false;
            playing = false;
            positionMs = 0;
            pendingSeekMs = -1;
            duration = 0;
            main.removeCallbacks(reachEnd);
        }
    }

    public String getCurrentPlayingUrl() {
        return path;
    }

    /** Prepares the source the first time, then plays from the current position. */
    public void start() {
        final int gen;
        final String source;
        synchronized (lock) {
            if (path == null) return;
            if (prepared) {
                play();
                return;
            }
            if (preparing) return;
            preparing = true;
            gen = generation;
            source = path;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onInfo != null) onInfo.onInfo(MEDIA_INFO_BUFFERING_START, 0);
            }
        });
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final long[] length = new long[2];
                IOException failure = null;
                try {
                    readLength(source, length);
                } catch (IOException e) {
                    failure = e;
                }
                final IOException error = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(gen, error, (int) length[0], length[1]);
                    }
                });
            }
        }, "BVideoView prepare");
        t.setDaemon(true);
        t.start();
    }

    private void onLoaded(int gen, IOException error, int seconds, long bytes) {
        synchronized (lock) {
            if (gen != generation) return;
            preparing = false;
            if (error == null) {
                prepared = true;
                duration = seconds;
                if (pendingSeekMs >= 0) positionMs = clamp(pendingSeekMs);
                pendingSeekMs = -1;
            }
        }
        if (error != null) {
            if (onError != null) onError.onError(MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        if (onTotalCache != null) onTotalCache.onTotalCacheUpdate(bytes);
        if (onBufferCache != null) onBufferCache.onPlayingBufferCache(100);
        if (onInfo != null) onInfo.onInfo(MEDIA_INFO_BUFFERING_END, 0);
        play();
        if (onPrepared != null) onPrepared.onPrepared();
    }

    private void play() {
        synchronized (lock) {
            if (!prepared || playing) return;
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    public void pause() {
        synchronized (lock) {
            if (!playing) return;
            positionMs = currentMs();
            playing = false;
            main.removeCallbacks(reachEnd);
        }
    }

    public void resume() {
        play();
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return playing;
        }
    }

    /** Seconds. Before the source is prepared the seek is kept and applied once it is. */
    public void seekTo(long seconds) {
        synchronized (lock) {
            long ms = Math.max(0, seconds) * 1000L;
            if (!prepared) {
                pendingSeekMs = ms;
                return;
            }
            positionMs = clamp(ms);
            if (playing) {
                playingSince = SystemClock.uptimeMillis();
                scheduleEnd();
            }
        }
    }

    /** Stops and unloads the source; listeners hear a completion, as at the end. */
    public void stopPlayback() {
        boolean loaded;
        synchronized (lock) {
            loaded = prepared || preparing;
            generation++;
            preparing = false;
            prepared = false;
            playing = false;
            positionMs = 0;
            pendingSeekMs = -1;
            main.removeCallbacks(reachEnd);
        }
        if (!loaded) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onCompletionWithParam != null) onCompletionWithParam.OnCompletionWithParam(COMPLETION_STOPPED);
                if (onCompletion != null) onCompletion.onCompletion();
            }
        });
    }

    /** Seconds. */
    public int getCurrentPosition() {
        synchronized (lock) {
            return (int) (currentMs() / 1000);
        }
    }

    /** Seconds; 0 until prepared or when the length is unknown. */
    public int getDuration() {
        synchronized (lock) {
            return duration;
        }
    }

    /** What the view shows now; no video frame is decoded, so this is the view itself. */
    public Bitmap takeSnapshot() {
        if (getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    private long currentMs() {
        long ms = positionMs + (playing ? SystemClock.uptimeMillis() - playingSince : 0);
        return clamp(ms);
    }

    private long clamp(long ms) {
        return duration > 0 ? Math.min(ms, duration * 1000L) : ms;
    }

    private void scheduleEnd() {
        main.removeCallbacks(reachEnd);
        if (duration > 0) {
            main.postAtTime(reachEnd, playingSince + duration * 1000L - positionMs);
        }
    }

    // ---- reading a source's length ----

    /** out[0] = seconds (0 when unknown), out[1] = bytes. */
    static void readLength(String source, long[] out) throws IOException {
        InputStream in;
        long size;
        HttpURLConnection conn = null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + source);
            }
            size = conn.getContentLengthLong();
            in = conn.getInputStream();
        } else {
            File file = new File(source.startsWith("file://") ? source.substring(7) : source);
            size = file.length();
            in = new FileInputStream(file);
        }
        try {
            PushbackInputStream pin = new PushbackInputStream(in, 16);
            byte[] head = new byte[12];
            int n = readUpTo(pin, head);
            pin.unread(head, 0, n);
            String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (text.startsWith("#EXTM3U")) {
                out[0] = hlsSeconds(pin);
            } else if (n >= 8 && text.substring(4, 8).equals("ftyp")) {
                out[0] = mp4Seconds(new DataInputStream(pin));
            } else {
                out[0] = mp3Seconds(pin, size);
            }
            out[1] = size;
        } finally {
            in.close();
            if (conn != null) conn.disconnect();
        }
    }

    private static int readUpTo(InputStream in, byte[] buf) throws IOException {
        int n = 0;
        for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; ) n += r;
        return n;
    }

    private static int hlsSeconds(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        double total = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("#EXTINF:")) {
                String v = line.substring(8);
                int comma = v.indexOf(',');
                total += Double.parseDouble((comma < 0 ? v : v.substring(0, comma)).trim());
            }
        }
        return (int) Math.round(total);
    }

    /** Walks the MP4 boxes down to moov/mvhd and returns its duration over its timescale. */
    private static int mp4Seconds(DataInputStream in) throws IOException {
        try {
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                String type = new String(readBytes(in, 4), StandardCharsets.ISO_8859_1);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type.equals("moov")) continue;
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    skipFully(in, 3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long units = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : (int) (units / timescale);
                }
                if (size == 0) return 0;
                skipFully(in, size - header);
            }
        } catch (EOFException e) {
            return 0;
        }
    }

    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    /** A constant-bitrate MP3: the first frame's bitrate over the bytes after the ID3 tag; else 0. */
    private static int mp3Seconds(InputStream in, long size) throws IOException {
        if (size <= 0) return 0;
        DataInputStream data = new DataInputStream(in);
        byte[] head;
        long audioStart = 0;
        try {
            head = readBytes(data, 10);
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                long tag = ((head[6] & 0x7f) << 21) | ((head[7] & 0x7f) << 14) | ((head[8] & 0x7f) << 7) | (head[9] & 0x7f);
                skipFully(data, tag);
                audioStart = 10 + tag;
                head = readBytes(data, 4);
            }
        } catch (EOFException e) {
            return 0;
        }
        int b1 = head[1] & 0xff, b2 = head[2] & 0xff;
        if ((head[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || ((b1 >> 1) & 3) != 1) return 0;
        boolean mpeg1 = ((b1 >> 3) & 3) == 3;
        int kbps = (mpeg1 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[(b2 >> 4) & 15];
        if (kbps == 0) return 0;
        return (int) ((size - audioStart) * 8 / (kbps * 1000L));
    }

    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }
}
