/*
 * Filters each log call against a minimum priority, then prints it to logcat and, when file output
 * is on, queues it for appending on one background thread. init sets the shared static switches,
 * and log reads them without locking. The single writer thread keeps file lines in call order.
 * Each queued line keeps the time and folder it had when it was logged.
 */
package io.bravitra.starfish.common.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK logger. Lines at or above the level set by init (android.util.Log priorities, e.g. 2 =
 * VERBOSE, 3 = DEBUG) go to logcat and, when file output is on, are appended to one file per day
 * in the log folder. Before init everything from VERBOSE up goes to logcat only.
 */
public class Logger {
    private static boolean isShowLog = true;
    private static boolean isWriteFile = false;
    private static String logPath = null;
    private static int logLevel = Log.VERBOSE;

    /**
     * Created by init only when file output is first turned on, then kept and reused by later init
     * calls.
     */
    private static ExecutorService fileWriter;

    public static synchronized void init(boolean showLog, boolean writeFile, String path, int level) {
        isShowLog = showLog;
        // A null path turns file output off even when writeFile is true.
        isWriteFile = writeFile && path != null;
        logPath = path;
        logLevel = level;
        if (isWriteFile && fileWriter == null) {
            fileWriter = Executors.newSingleThreadExecutor();
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    /**
     * Logs a caught exception with its stack trace at ERROR level under the tag "Exception".
     */
    public static void logException(Throwable tr) {
        log(Log.ERROR, "Exception", String.valueOf(tr), tr);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        // Example: with level 3 (DEBUG), a VERBOSE call (priority 2) returns here and is neither
        // printed nor written.
        if (priority < logLevel) {
            return;
        }
        String text = msg == null ? "null" : msg;
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            // The stack trace follows the message after a newline, so logcat and the file both
            // receive it.
            text = text + '\n' + sw;
        }
        if (isShowLog) {
            // A null tag becomes "" for logcat; the file line gets "null" through string
            // concatenation instead.
            Log.println(priority, tag == null ? "" : tag, text);
        }
        if (isWriteFile) {
            writeToFile(priority, tag, text);
        }
    }

    private static void writeToFile(final int priority, final String tag, final String text) {
        // The time, executor and folder are read now, so the stamp is the call time and a
        // concurrent init cannot change them for this line.
        final long time = System.currentTimeMillis();
        final ExecutorService writer = fileWriter;
        final String path = logPath;
        if (writer == null || path == null) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Date date = new Date(time);
                File dir = new File(path);
                // If the folder cannot be created, the line is dropped without any report.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                // The file name comes from the day in the default time zone, so each calendar day
                // gets its own file.
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(date);
                FileWriter out = null;
                try {
                    out = new FileWriter(new File(dir, day + ".log"), true);
                    // The priority is clamped to 1..7 and reduced by one to index the letters: 3
                    // gives index 2 'D', 6 gives 'E', 7 (ASSERT) gives 'A'.
                    out.write(stamp + " " + "VVDIWEA".charAt(Math.max(0, Math.min(priority, 7) - 1)) + "/" + tag + ": " + text + "\n");
                } catch (IOException e) {
                    // The failure goes straight to logcat, not through log, which would queue
                    // another file write.
                    Log.e("Logger", "write log file failed", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });
    }
}
