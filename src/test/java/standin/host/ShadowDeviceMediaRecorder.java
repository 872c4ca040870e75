package standin.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host part: a device's recorder leaves an audio file behind when it stops. Robolectric's
 * ShadowMediaRecorder keeps only the settings; this one, on stop, writes to the output path an
 * MPEG-4 audio file (ftyp, moov with an mvhd of the recorded length, mdat of silence) as long as
 * the recording ran (the app's clock), which the device's MediaMetadataRetriever then reports.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private long startedAt = -1;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (startedAt >= 0 && getOutputPath() != null) {
            long millis = Math.max(0, SystemClock.uptimeMillis() - startedAt);
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(m4a(millis));
                // a device's MediaMetadataRetriever reads this length from the file's header
                ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
            } catch (IOException e) {
                throw new IllegalStateException("the recorder cannot write " + getOutputPath(), e);
            }
        }
        startedAt = -1;
    }

    /** An MPEG-4 audio file of this length: about 2 KB of (silent) data per second. */
    static byte[] m4a(long millis) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        d.writeInt(20); d.writeBytes("ftyp"); d.writeBytes("M4A "); d.writeInt(0); d.writeBytes("isom");
        d.writeInt(8 + 8 + 100); d.writeBytes("moov");
        d.writeInt(108); d.writeBytes("mvhd");
        d.writeInt(0);            // version, flags
        d.writeInt(0); d.writeInt(0);   // creation, modification
        d.writeInt(1000);         // timescale: milliseconds
        d.writeInt((int) millis); // duration
        d.writeInt(0x00010000); d.writeShort(0x0100); d.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) d.writeInt(m);
        d.write(new byte[24]);
        d.writeInt(2);            // next track id
        int data = (int) Math.max(1, millis * 2);
        d.writeInt(8 + data); d.writeBytes("mdat"); d.write(new byte[data]);
        d.flush();
        return file.toByteArray();
    }
}
