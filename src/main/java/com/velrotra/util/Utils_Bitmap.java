/*
 * Reads an image file's pixel size without decoding its pixels, then uses that size to decode a
 * smaller copy and compress it to JPEG bytes. bitmapToString calls getFileBitmapWidthAndHeight
 * first, so the sample size is chosen before any pixels are loaded.
 */
package com.velrotra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具：读取本地图片尺寸、压缩图片。
 */
public class Utils_Bitmap {
    /** 压缩后图片的最长边 */
    private static final int MAX_SIDE = 800;

    /**
     * 读取图片文件的宽和高（不解码像素）
     */
    public static int[] getFileBitmapWidthAndHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 把图片缩小到最长边不超过 800 像素，再压成 JPEG，返回压缩后的数据
     */
    public static byte[] bitmapToString(String path) {
        int[] wh = getFileBitmapWidthAndHeight(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longest side divided by it is at most 800. For
        // example, a 3000×2000 image goes through 1, 2 and 4 (3000 / 4 = 750), so it decodes at
        // about 750×500.
        while (Math.max(wh[0], wh[1]) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG quality is 60 out of 100. The bitmap is recycled once compressed, because only
        // the bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
