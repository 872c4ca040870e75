/*
 * Thin wrappers over commons-io and java.io that parse paths, read sizes and times, and create,
 * copy and delete files. They also write a bitmap or a raw resource to disk. Most methods turn
 * failures into false, zero or an empty result, usually logging them, instead of throwing. Both
 * writers open an output stream, copy into it and close it in finally. If the write did not
 * complete, they delete the partial destination file.
 */
package io.bravitra.starfish.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * 文件是否存在
     */
    public static boolean isFileExist(String strPath) {
        boolean isExist = false;
        // A null or empty path gives false without touching the file system.
        if (StringUtils.isNotEmpty(strPath)) {
            File file = new File(strPath);
            isExist = file.exists();
        }

        return isExist;
    }

    /**
     * 取文件名
     */
    public static String getFileName(String strPath) {
        String strReturn = "";
        // Both / and \ separators are accepted, so "a/b/c.txt" gives "c.txt".
        strReturn = FilenameUtils.getName(strPath);
        return strReturn;
    }

    /**
     * 取文件名(不含扩展名)
     */
    public static String getFileNameWithoutExt(String strPath) {
        String strReturn = "";
        // Only the last extension is stripped: "c.tar.gz" gives "c.tar".
        strReturn = FilenameUtils.getBaseName(strPath);
        return strReturn;
    }

    /**
     * 取扩展名（不含.）
     */
    public static String getFileExt(String strPath) {
        String strReturn = "";
        // Returns the text after the last dot, without the dot: "c.tar.gz" gives "gz", and a name
        // with no dot gives "".
        strReturn = FilenameUtils.getExtension(strPath);
        return strReturn;
    }

    /**
     * 取文件大小
     */
    public static long getFileSize(String strPath) {
        long size = 0;

        try {
            File file = new File(strPath);
            // For a directory the sizes of its contents are summed recursively. A missing file
            // throws here and the result stays 0, the same as for an empty file.
            size = FileUtils.sizeOf(file);
        }catch(Exception e){
            Logger.logException(e);
        }

        return size;
    }

    /**
     * 取路径 (with its leading "/", so a path built on it stays absolute)
     */
    public static String getPath(String strPath) {
        String strReturn = "";
        // The trailing separator is kept, so "/sdcard/pic/a.png" gives "/sdcard/pic/"; a relative
        // input stays relative.
        strReturn = FilenameUtils.getFullPath(strPath);
        return  strReturn;
    }

    /**
     * 创建文件
     */
    public static boolean createFile(String strPath) {
        boolean isSucess = false;
        try {
            // touch creates missing parent folders and the file, or only updates the modified time
            // if the file exists. Any failure is swallowed and reported as false.
            FileUtils.touch(new File(strPath));
            isSucess = true;
        } catch (Exception e) {

        }
        return isSucess;
    }

    /**
     * Touch
     */
    public static boolean touchFile(String strPath) {
        boolean isSucess = false;
        try {
            // Behaves the same as createFile: it creates or updates the file, and any failure is
            // returned as false without logging.
            FileUtils.touch(new File(strPath));
            isSucess = true;
        } catch (Exception e) {

        }
        return isSucess;
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(String strFromPath, String strDestPath) {
        boolean isSucess = false;
        try {
            // An existing destination is overwritten and its parent folders are created; failures
            // are logged and return false.
            FileUtils.copyFile(new File(strFromPath), new File(strDestPath));
            isSucess = true;
        }catch(Exception e){
            isSucess = false;
            Logger.logException(e);
        }
        return isSucess;
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String strPath) {
        boolean isSucess = false;
        // A null path throws from the File constructor, which is outside the try.
        File file = new File(strPath);
        try {
            // forceDelete also removes a directory together with its contents; a failure is logged
            // and gives false.
            FileUtils.forceDelete(file);
            isSucess = true;
        }catch(IOException e){
            isSucess = false;
            Logger.logException(e);
        }
        return isSucess;
    }

    /**
     * 存储图片
     */
    public static boolean saveBitmap(Bitmap b, String strFileName) {

        FileOutputStream out = null;
        boolean saved = false;

        try {
            out = new FileOutputStream(strFileName);
            // PNG is lossless, so the quality value of 100 does not change the output.
            saved = b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
                saved = false;
                Logger.logException(e);
            }
            // out is non-null only if the file was opened, so a destination that could not be
            // opened is left untouched. A failed compress or close removes the partial file.
            if (out != null && !saved) {
                new File(strFileName).delete();
            }
        }

        return saved;
    }

    /**
     * 文件时间
     */
    public static Date getFileUpdateTime(String strFileName){
        // Falls back to the current time when the path is blank or the file does not exist, so
        // callers cannot tell that case from a file that was just modified.
        Date fileUpdateTime = new Date();
        if (CommonUtil.isValid(strFileName)) {
            File file = new File(strFileName);
            if (file.exists()) {
                fileUpdateTime = new Date(file.lastModified());
            }
        }
        return fileUpdateTime;
    }

    /**
     * copy res/raw文件
     */
    public static void saveRawFile(int fileResId, String strDestFile) {
        Context context = StarfishSDKApplication.getContext();
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = context.getResources().openRawResource(fileResId);

            out = new FileOutputStream(new File(strDestFile));
            byte[] buff = new byte[1024];
            int len = 0;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, len);
            }
            copied = true;
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            try {
                // Output is closed before input. An exception while closing is ignored and does
                // not clear copied, so the file is kept.
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            // If the resource could not be opened, out is still null and no file is deleted.
            if (out != null && !copied) {
                new File(strDestFile).delete();
            }
        }
    }
}
