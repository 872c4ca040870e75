/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the one it
 * replaced. On a crash it logs the error, then writes a report on the crashing thread: app,
 * version, device, thread and stack trace, into FileSystem.getErrorLogPath(). Only after that does
 * it pass the exception to the earlier handler, so the report is saved before that handler runs.
 */
package io.bravitra.starfish.common.util;

import android.content.Context;
import android.os.Build;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.config.FileSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a file in the error log folder (crash-&lt;time&gt;.log), then
 * hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static CrashHandler instance;

    /**
     * The handler that was default before init. When it is null, the exception is handled here
     * only.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Used only for the package name in the report, which is empty if init was never called.
     */
    private Context context;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would store this object as defaultHandler, and
        // uncaughtException would then call itself without end.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(TAG, "uncaught exception in " + thread.getName(), ex);
        saveCrashInfo(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        FileWriter writer = null;
        try {
            File dir = new File(FileSystem.getErrorLogPath());
            // If the folder cannot be created, no report is written, but the exception is still
            // passed on.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            // The name has second resolution, so a second crash within the same second replaces
            // the first file, because FileWriter does not append here.
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            writer = new FileWriter(new File(dir, "crash-" + time + ".log"));
            writer.write("app: " + (context != null ? context.getPackageName() : "") + " " + CommonUtil.getVersionName() + "\n");
            writer.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n");
            writer.write("thread: " + thread.getName() + "\n\n");
            writer.write(trace.toString());
        } catch (Exception e) {
            Logger.e(TAG, "save crash info failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
