/*
 * Records microphone audio through one shared static MediaRecorder, writing AAC into an MPEG-4
 * file. test() checks that recording works by recording for one second into a temp file, and it
 * clears isCanRecord if starting fails or the file ends up empty. start() refuses to record until
 * test() has set that flag, and with testing=true it first waits for a running check to finish.
 * stop() keeps the recorder for reuse, while release() discards it, so the next start builds a new
 * one.
 */
package com.privalio.common.util.audio;

import android.media.MediaRecorder;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.logic.config.FileSystem;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Audio recorder utils, wrap an android.media.MediaRecorder, provide some handy methods
 */
public class AudioRecorderUtils {
    private static final String TAG = AudioRecorderUtils.class.getSimpleName();
    private static MediaRecorder mediaRecorder;
    private static final int MAX_RETRY_TIME = 5;
    private static final AtomicBoolean isRecord = new AtomicBoolean(false);
    /**
     * Starts false, so every start() returns false until test() has run; only test() ever sets it
     * true.
     */
    private static boolean isCanRecord = false;
    private static String tempPath;
    /**
     * True while the one-second check in test() is running; start(path, true) polls it.
     */
    private static AtomicBoolean isTesting = new AtomicBoolean(false);

    public static boolean isRecord() {
        return isRecord.get();
    }

    public static void test() {
        tempPath = FileSystem.getAudioPath() + "temp.starfish.m4a";
        Logger.v(TAG, "testing init");
        isTesting.set(true);
        isCanRecord = true;
        // Passes false so start() does not wait on isTesting, which was just set true and would
        // only be cleared after this call returns.
        if (start(tempPath, false)) {
            Logger.v(TAG, "testing start");
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the timer's thread after this single run.
                    timer.cancel();
                    stop();
                    if (FileUtil.getFileSize(tempPath) == 0) {
                        isCanRecord = false;
                    }
                    isTesting.set(false);
                    Logger.v(TAG, "testing stop, isCanRecord:" + isCanRecord);
                }
            }, 1000);
        } else {
            isCanRecord = false;
            isTesting.set(false);
        }
    }

    public static synchronized boolean start(String path, boolean testing) {
        if (testing) {
            // Calling wait(20) on the class monitor releases the lock held by this synchronized
            // method, and the loop checks the flag again every 20 ms until the check ends.
            while (isTesting.get()) {
                try {
                    AudioRecorderUtils.class.wait(20);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
        if (!isCanRecord) {
            return false;
        }
        File dir = new File(path).getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        // Tries at most MAX_RETRY_TIME (5) times; each exception is logged with its attempt index
        // 0 to 4 and clears isRecord, and after the fifth failure the method returns false.
        for (int i = 0; i < MAX_RETRY_TIME; i++) {
            try {
                // A recorder that is already recording is stopped and reset so it can be
                // reconfigured; otherwise any old instance is released and a new one is created.
                // The setters then follow MediaRecorder's required order: source, format, encoder,
                // output file, prepare, start.
                if (mediaRecorder != null && isRecord.get()) {
                    stop();
                } else {
                    release();
                    mediaRecorder = new MediaRecorder();
                }
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setOutputFile(path);

                mediaRecorder.prepare();
                mediaRecorder.start();
                isRecord.set(true);
                if (isRecord.get()) {
                    return true;
                }
            } catch (Exception e) {
                Logger.v(TAG, "start error, retry time:" + i);
                Logger.logException(e);
                isRecord.set(false);
            }
        }
        return false;
    }

    /**
     * Does nothing when no recorder exists; if stop or reset throws, it falls back to release() so
     * the next start() creates a fresh recorder.
     */
    public static void stop() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.reset();
                isRecord.set(false);
            }
        } catch (Exception e) {
            Logger.logException(e);
            release();
        }
    }

    public static void release() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
                mediaRecorder.release();
                isRecord.set(false);
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Cleared even if reset or release threw, so a broken instance is never reused.
            mediaRecorder = null;
        }
    }

    public static double getAmplitude() {
        // Returns 0 with no recorder; otherwise it returns the peak absolute amplitude sampled
        // since the previous call.
        return mediaRecorder == null ? 0 : mediaRecorder.getMaxAmplitude();
    }
}
