package standin.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Host part: the device's own apps that the app hands intents to, which Robolectric lacks,
 * installed so that the package manager resolves their intents as on a device:
 * <ul>
 * <li>the camera (MediaStore.ACTION_IMAGE_CAPTURE): takes a picture, a JPEG written to the Uri
 * given in MediaStore.EXTRA_OUTPUT (a file, or the media store's picture that the framework made of
 * it), or without one handed back as a small bitmap in the result's "data"; it ends with RESULT_OK;</li>
 * <li>the phone's dialer (ACTION_DIAL, ACTION_CALL, ACTION_VIEW of a tel: Uri): shows the number, ready to call;</li>
 * <li>the browser (ACTION_VIEW of an http or https address): shows the page;</li>
 * <li>the package installer (ACTION_VIEW of an APK file, application/vnd.android.package-archive):
 * shows the file it is asked to install (a file that isn't there fails).</li>
 * </ul>
 * and the media player's codecs: MediaPlayer plays any file it is given, as long as an MPEG-4
 * file's mvhd says (one second for other files).
 */
public class DeviceApps {
    static final ComponentName CAMERA = new ComponentName("com.android.camera2", "com.android.camera.CaptureActivity");
    static final ComponentName DIALER = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
    static final ComponentName BROWSER = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
    static final ComponentName INSTALLER = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    static final String APK = "application/vnd.android.package-archive";
    /** The home screen, whose task is in front while the app is away. */
    static final ComponentName LAUNCHER = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    private static int shots;

    /** Installs the device's apps into the package manager. */
    static void install(Context app) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(CAMERA);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(CAMERA, capture);
        pm.addActivityIfNotPresent(DIALER);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addAction(Intent.ACTION_VIEW);
        dial.addAction(Intent.ACTION_CALL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        pm.addIntentFilterForActivity(DIALER, dial);
        pm.addActivityIfNotPresent(BROWSER);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(BROWSER, web);
        pm.addActivityIfNotPresent(INSTALLER);
        IntentFilter install = new IntentFilter(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("file");
        try {
            install.addDataType(APK);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(INSTALLER, install);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(
                playLength(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(source, "dataSource"))), 0));
    }

    /** Milliseconds an audio or video file plays: an MPEG-4 file's mvhd duration, else 1000. */
    static int playLength(String path) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
            for (int i = 4; i + 24 <= data.length; i++) {
                if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd' && data[i + 4] == 0) {
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data, i + 4 + 12, 8);
                    long scale = b.getInt() & 0xffffffffL, units = b.getInt() & 0xffffffffL;
                    return scale == 0 ? 1000 : (int) (units * 1000 / scale);
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a file here: a second
        }
        return 1000;
    }

    /** Whether the resolved activity is one of these apps. */
    static boolean owns(ResolveInfo info) {
        ComponentName c = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        return c.equals(CAMERA) || c.equals(DIALER) || c.equals(BROWSER) || c.equals(INSTALLER);
    }

    /**
     * Runs the app the intent resolved to; gives what it shows (a line for the host's output) and
     * puts its result intent into {@code result[0]} (the camera's; the others give none).
     */
    static String run(ResolveInfo info, Intent intent, Intent[] result) throws IOException {
        if (info.activityInfo.packageName.equals(DIALER.getPackageName())) {
            return "[dialer] " + intent.getData().getSchemeSpecificPart();
        }
        if (info.activityInfo.packageName.equals(BROWSER.getPackageName())) {
            return "[browser] " + intent.getDataString();
        }
        if (info.activityInfo.packageName.equals(INSTALLER.getPackageName())) {
            File apk = new File(intent.getData().getPath());
            if (!apk.isFile()) {
                throw new IOException("no package file at " + intent.getData());
            }
            return "[installer] " + apk;
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        result[0] = new Intent();
        if (output == null) {
            result[0].putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
            return "[camera] picture taken";
        }
        // the file behind the Uri (the store's descriptors cannot be passed on the JVM)
        File file = "file".equals(output.getScheme()) ? new File(output.getPath()) : DeviceGallery.file(output);
        picture(file, ++shots);
        result[0].setData(output);
        return "[camera] picture taken";
    }

    /** Writes the device's photo number n (a JPEG of a lit scene) to a file. */
    public static void picture(File file, int n) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture(out, 1280, 960, n);
        }
    }

    private static void picture(OutputStream out, int width, int height, int n) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (n * 0.23f) % 1f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.35f, 0.95f), 0, height, Color.getHSBColor(hue, 0.6f, 0.45f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.5f, 0.85f));
        g.fillOval(width / 2 - height / 5, height / 4, height * 2 / 5, height * 2 / 5);
        g.dispose();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
    }

    private DeviceApps() {
    }
}
