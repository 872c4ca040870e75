package io.bravitra.starfish.common.util.lz4;

import io.bravitra.starfish.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4FrameInputStream;

/**
 * Unpacks the LZ4-compressed snapshots the server sends (standard LZ4 frame format, as written by
 * the lz4 tool), using lz4-java.
 */
public class Lz4Util {
    private static final String TAG = Lz4Util.class.getSimpleName();

    /**
     * Decompresses srcPath into dstPath (replacing it). Returns false, logging why, when the source
     * is missing or not LZ4 data.
     */
    public static boolean unCompress(String srcPath, String dstPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new LZ4FrameInputStream(new BufferedInputStream(new FileInputStream(srcPath)));
            out = new BufferedOutputStream(new FileOutputStream(dstPath));
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "unCompress failed: " + srcPath, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
