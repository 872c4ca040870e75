/*
 * Acts as the Universal Image Loader target for an ImageView and turns a decoded bitmap upright
 * before it is shown. The path given at construction is read for its EXIF orientation each time a
 * bitmap is set, and the result drives a matrix rotation.
 */
package com.velrotra.entity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.IOException;

/**
 * 显示本地照片时按照片 EXIF 中记录的方向旋转，竖拍的照片不会横着显示。
 */
public class RotateImageViewAware extends ImageViewAware {
    private final String path;

    public RotateImageViewAware(ImageView imageView, String path) {
        super(imageView);
        this.path = path;
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        // For 90, 180 or 270 degrees a rotated copy is made with filtering on; a 0 degree result
        // or a null bitmap goes through unchanged.
        int degree = readPictureDegree(path);
        if (degree != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // A 90 or 270 degree turn swaps the sides, so a 4000x3000 bitmap becomes 3000x4000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        super.setImageBitmapInto(bitmap, view);
    }

    /**
     * 读取照片的旋转角度
     */
    public static int readPictureDegree(String path) {
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations land here and get no rotation.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file means no rotation rather than a failed display.
            return 0;
        }
    }
}
