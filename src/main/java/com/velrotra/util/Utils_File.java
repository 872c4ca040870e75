/*
 * Thin wrappers over Apache Commons IO and java.io that check, name, size, create, copy, delete
 * and write files given as path strings. Operations that can fail return false or 0 instead of
 * throwing; most of them print the stack trace first, so a caller sees only the flag. The methods
 * share no state and can be called in any order.
 */
package com.velrotra.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Utils_File {
    public static boolean isFileExist(String filePath) {
        // When Utils_String.isNotEmpty rejects the path, false is returned without creating a
        // File.
        if (Utils_String.isNotEmpty(filePath)) {
            File file = new File(filePath);
            return file.exists();
        } else {
            return false;
        }
    }

    public static String getFileName(String filePath) {
        // Takes the text after the last / or \, e.g. "a/b/c.txt" gives "c.txt".
        return FilenameUtils.getName(filePath);
    }

    public static String getFileNameWithoutExt(String filePath) {
        // Name without directory and extension, e.g. "a/b/c.txt" gives "c".
        return FilenameUtils.getBaseName(filePath);
    }

    public static String getFileExt(String filePath) {
        // Text after the last dot of the name, e.g. "txt"; a name with no dot gives "".
        return FilenameUtils.getExtension(filePath);
    }

    public static long getFileSize(String filePath) {
        long result = 0;
        File file = new File(filePath);
        try {
            // sizeOf throws for a missing path; the catch turns that into 0, so 0 means either
            // empty or missing.
            result = FileUtils.sizeOf(file);
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        }
        return result;
    }

    public static String getPath(String filePath) {
        // Directory part without its prefix, e.g. "/a/b/c.txt" gives "a/b/".
        return FilenameUtils.getPath(filePath);
    }

    /**
     * 创建空文件
     */
    public static boolean createFile(String path) {
        try {
            // touch creates the file when missing, otherwise it updates its last-modified time.
            FileUtils.touch(new File(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean touchFile(String path) {
        try {
            FileUtils.touch(new File(path));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 拷贝指定路径的文件到另外一个路径
     */
    public static boolean copyFile(String fromFilePath, String toFilePath) {
        try {
            // An existing destination file is overwritten.
            FileUtils.copyFile(new File(fromFilePath), new File(toFilePath));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除指定路径的文件
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        try {
            // forceDelete throws when the path does not exist, so a missing file returns false.
            FileUtils.forceDelete(file);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    // The stream is closed in finally so the file handle is released even when
                    // compress throws.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
