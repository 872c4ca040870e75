package standin.host;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
 * Host part: the device's camera app, which Robolectric lacks. Asked for a still picture
 * (MediaStore.ACTION_IMAGE_CAPTURE) it takes one: a JPEG written to the Uri given in
 * MediaStore.EXTRA_OUTPUT (a file, or the media store's picture that the framework made of it), or
 * without one handed back as a small bitmap in the result's "data"; the result is RESULT_OK.
 */
public class DeviceCamera {
    private static int shots;

    /** Whether the camera answers this intent. */
    static boolean handles(Intent intent) {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /** Takes the picture the intent asks for; gives the result intent (its code is RESULT_OK). */
    static Intent take(Intent intent) throws IOException {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent result = new Intent();
        if (output == null) {
            result.putExtra("data", android.graphics.Bitmap.createBitmap(160, 120, android.graphics.Bitmap.Config.ARGB_8888));
            return result;
        }
        // the file behind the Uri (the store's descriptors cannot be passed on the JVM)
        File file = "file".equals(output.getScheme()) ? new File(output.getPath()) : DeviceMedia.file(output);
        picture(file, ++shots);
        result.setData(output);
        return result;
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

    private DeviceCamera() {
    }
}
