/*
 * Fixture shared by the download tests. startManager resets the module's singletons by reflection,
 * switches the emulated network to Wi-Fi, binds the real DownloadService and returns a new
 * DownloadManager. await polls a condition while running the main looper. fetch and savedFile
 * return the served and the saved bytes of a url for comparison.
 */
package com.galleren.myvideo.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.baidu.cyberplayer.download.VideoDownloadManager;
import com.galleren.myvideo.download.database.DownloadDbManager;
import com.galleren.myvideo.util.FileEnDecryptManager;
import com.galleren.myvideo.util.NetworkManager;
import com.galleren.myvideo.util.NetworkMonitor;
import com.galleren.myvideo.util.SDCardUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test fixture of the download area: stand-in server, a Wi-Fi network, the bound service, fresh singletons. */
public final class DownloadTestSupport {

    private DownloadTestSupport() {
    }

    public static StandInServer startServer() throws Exception {
        // The server is filled from stubs/data/seed.json, and its url() is the base of the test
        // urls.
        return StandInServer.fromFile("stubs/data/seed.json").start(0);
    }

    /** The module's singletons outlive a test in the same sandbox; each test starts without them. */
    public static void resetSingletons() throws Exception {
        // Only static fields that are neither primitive nor final are nulled, because Field.set
        // cannot store null in a primitive or change a static final; a static int, for example,
        // keeps its value.
        for (Class<?> c : new Class<?>[]{DownloadManager.class, DownloadListManager.class, DownloadDbManager.class,
                SDCardUtil.class, NetworkManager.class, NetworkMonitor.class, FileEnDecryptManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // VideoDownloadManager keeps its instances in a map, which is emptied in place rather than
        // nulled.
        Field instances = VideoDownloadManager.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    public static void connectWifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Wi-Fi on, DownloadService bound the way the host binds it, and the manager connected to it. */
    public static DownloadManager startManager(Application app) throws Exception {
        // The reset comes first so the getInstance below builds new objects, and Wi-Fi is in place
        // before the service and manager are created.
        resetSingletons();
        connectWifi(app);
        // The real service is created and its binder taken from onBind(null); the shadow
        // application hands that binder to any bindService for DownloadService.
        IBinder binder = Robolectric.buildService(DownloadService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        DownloadManager manager = DownloadManager.getInstance(app);
        // Runs the main looper so the bind's connection callback is delivered before the manager
        // is returned.
        idle();
        return manager;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A condition that turns true after about 50 ms is checked roughly every 10 ms, with the
        // looper idled each time. One still false after 10 000 ms fails with "timed out waiting
        // for" followed by the given name.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(10);
        }
        // A last idle after success delivers whatever was posted while the condition turned true.
        idle();
    }

    public static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads in 8192-byte chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** The saved file of a url as a player gets it: decrypted first. */
    public static byte[] savedFile(String url) throws Exception {
        String path = DownloadFileUtil.getDownloadPath() + DownloadFileUtil.getDownloadFileNameByUrl(url);
        // Decrypts the file in place and leaves it decrypted, so the returned bytes are the plain
        // content.
        FileEnDecryptManager.getInstance().Initdecrypt(path);
        return Files.readAllBytes(Paths.get(path));
    }
}
