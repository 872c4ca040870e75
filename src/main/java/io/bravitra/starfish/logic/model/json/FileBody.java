package io.bravitra.starfish.logic.model.json;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.bravitra.bfs.client.BfsDownloader;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.config.FileSystem;

import java.io.File;
import java.io.Serializable;

/**
 * A file of a chat message handed to the preview screen and the download service. Downloads land
 * in FileSystem.getOfficeFilePath() under the name BfsDownloader gives them (the file's name with
 * the MD5 of its url). downloadSate: 0 started, 1 progress
 * (downloadProgress in percent), 2 finished, 3 failed.
 */
public class FileBody implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = FileBody.class.getSimpleName();
    private static final String MIME_TYPE_DIRECTORY = "inode/directory";
    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    public String url = "";
    public String name = "";
    public String mimeType = "";
    public long fileId;
    public long size;
    public String filePath = "";
    public String fullPath = "";

    public int downloadSate = -1;
    public double downloadProgress;

    public boolean isImageFile() {
        return CommonUtil.isValid(mimeType) && mimeType.startsWith("image/");
    }

    public boolean isDir() {
        return MIME_TYPE_DIRECTORY.equals(mimeType);
    }

    public String getLocalFilePath() {
        return BfsDownloader.getMD5FileName(url, FileSystem.getOfficeFilePath() + name);
    }

    /**
     * Opens the downloaded file with an app that handles its MIME type. False when no app does.
     */
    public boolean open(Context context) {
        return openFile(context, new File(getLocalFilePath()), CommonUtil.isValid(mimeType) ? mimeType : "*/*");
    }

    /** Asks the system installer to install the APK at apkPath. */
    public static boolean openAPK(Context context, String apkPath) {
        return openFile(context, new File(apkPath), MIME_TYPE_APK);
    }

    private static boolean openFile(Context context, File file, String type) {
        if (context == null || !file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no app opens " + type);
            return false;
        }
    }
}
