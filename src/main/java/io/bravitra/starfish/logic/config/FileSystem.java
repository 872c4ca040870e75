/*
 * Builds file paths for the app's external-storage folders and cache snapshots, and saves and
 * loads avatar bitmaps. Every external path starts from getSdCardPath, which joins the storage
 * root with "IM_" plus the app name. The relative folder constants are then appended to that base,
 * and most getters pass through mkdirPath so the folder exists before the path is returned. Avatar
 * files live in the avatar folder: saveBitmap writes them there and getAvatarBitmap reads them
 * back by bare file name.
 */
package io.bravitra.starfish.logic.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileSystem {

    /**
     * Each relative path below is appended to the base from getSdCardPath, never used alone.
     */
    private final static String SDCARD_APPLICATION_PATH = "/Starfish";

    private final static String SDCARD_AVATAR_PATH = "/Starfish/avatar";

    private final static String SDCARD_INI_PATH = "/Starfish/ini/";

    private final static String SDCARD_IMAGE_PATH = "/Starfish/image/";

    private final static String SDCARD_AUDIO_PATH = "/Starfish/audio/";

    private final static String SDCARD_FILE_PATH = "/Starfish/file/";

    private final static String SDCARD_RAW_PATH = "/Starfish/raw/";

    private final static String SIP_PATH = "/Starfish/sip/";

    private final static String CACHE_AVATAR_PATH = "/Starfish/avatar/cache.jpg";

    private final static String DEBUG_LOG_PATH = "/Starfish/log/";

    private final static String ERROR_LOG_FILE_PATH = "/Starfish/error/";

    private final static String DOWNLOAD_APK_PATH = "/Starfish/apk/";

    private final static String SDCARD_GALLERY_PATH = "/Starfish/gallery/";

    /**
     * Placed between a file's base name and its original extension by
     * getStarfishSuffixFileNameFromUrl.
     */
    public  final static String SEND_FILE_SUFFIX = ".starfish-send-file.";

    public final static String SEND_AUDIO_SUFFIX = ".starfish.m4a";

    public static String getFileNameFromUrl(String urlString){
        int nIndex = urlString.lastIndexOf("/");
        return urlString.substring(nIndex + 1);

    }

    public static String getStarfishSuffixFileNameFromUrl(String urlString){
        String filename = getFileNameFromUrl(urlString);
        // Only the last dot splits name from extension: "report.pdf" becomes
        // "report.starfish-send-file.pdf", and "readme" with no dot becomes
        // "readme.starfish-send-file.".
        int nIndex = filename.lastIndexOf(".");
        String suffix = nIndex < 0 ? "" : filename.substring(nIndex + 1);
        String fixedfile = nIndex < 0 ? filename : filename.substring(0, nIndex);
        String StarfishsendfileSuffix = SEND_FILE_SUFFIX + suffix;
        return fixedfile + StarfishsendfileSuffix;
    }

    public static boolean isSdCardExist() {

        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static String getSdCardPath() {
        boolean sdCardExist = isSdCardExist();
        // Stays null when storage is not mounted, and string concatenation in callers then turns
        // it into the text "null".
        String sdcardPath = null;
        if (sdCardExist) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            sdcardPath = sdCardDir.getPath() + "/IM_" + CommonUtil.getAppName() + "/";
        }
        return sdcardPath;
    }

    private static String mkdirPath(String Port){
        String folderPath = getSdCardPath() + Port;
        try {
            File folder = new File(folderPath);
            // forceMkdir also creates missing parent folders; a failure is only logged, and the
            // path is returned whether or not the folder exists.
            FileUtils.forceMkdir(folder);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return folderPath;
    }


    /**
     * Unlike the mkdirPath getters, this and getApplicationPath do not create the folder.
     */
    public static String getErrorLogPath() {
        return getSdCardPath() + ERROR_LOG_FILE_PATH;
    }

    public static String getApplicationPath() {
        return getSdCardPath() + SDCARD_APPLICATION_PATH;
    }

    public static String getAvatarPath() {
        return mkdirPath(SDCARD_AVATAR_PATH);
    }

    public static String getApkDownLoadPath() {
        return mkdirPath(DOWNLOAD_APK_PATH);
    }

    public static String getOfficeFilePath() {
        return mkdirPath(SDCARD_FILE_PATH);
    }

    public static String getIniPath() {
        return mkdirPath(SDCARD_INI_PATH);
    }

    public static String getImagePath() {
        return mkdirPath(SDCARD_IMAGE_PATH);
    }

    public static String getGalleryPath() {
        return mkdirPath(SDCARD_GALLERY_PATH);
    }

    public static String getAudioPath() {
        return mkdirPath(SDCARD_AUDIO_PATH);
    }

    public static String getDebugLogPath() {
        return mkdirPath(DEBUG_LOG_PATH);
    }

    public static String getCacheAvatarPath() {
        // makes sure the avatar directory exists
        getAvatarPath();
        // A single fixed file name, so each call points at the same cache file.
        return getSdCardPath() + CACHE_AVATAR_PATH;
    }

    public static String getSipPath() {
        return mkdirPath(SIP_PATH);
    }

    public static String getConversationMsgSnapShotPath(long orgID, long userID){
        // Uses the app's private cache folder, not external storage, so it does not depend on
        // isSdCardExist.
        String SnapShotFolder = StarfishSDKApplication.getContext().getCacheDir() + "/snapshot";
        try {
            File folder = new File(SnapShotFolder);
            FileUtils.forceMkdir(folder);
        } catch (IOException e) {
            Logger.logException(e);
        }
        // User ID comes before org ID: userID 7 and orgID 3 give "convSnap_7_3".
        return SnapShotFolder + "/convSnap_" + userID + "_" + orgID;
    }

    public static String getOrgSnapShotPath(long orgID, long userID){
        String SnapShotFolder = StarfishSDKApplication.getContext().getCacheDir() + "/snapshot";
        try {
            File folder = new File(SnapShotFolder);
            FileUtils.forceMkdir(folder);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return SnapShotFolder + "/orgSnap_" + userID + "_" + orgID;
    }

    public static String getRawPath() {
        return mkdirPath(SDCARD_RAW_PATH);
    }

    public static String getRandomFileName() {
        // Tries up to eleven UUIDs (i from 0 to 10) before giving up with an empty string.
        for (int i = 0; i <= 10; i++) {
            UUID uuid = UUID.randomUUID();
            String fileName = uuid.toString();
            String keyFileName = FileSystem.getAvatarPath() + File.separator + fileName;
            if (! FileUtil.isFileExist(keyFileName)) {
                // Returns a full path inside the avatar folder, while saveBitmap and
                // getAvatarBitmap expect a bare file name and add that folder themselves.
                return keyFileName;
            }
        }
        return "";
    }

    public static void saveBitmap(String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // Returns without writing when the bitmap is null, storage is unmounted, or the target
        // file already exists, so an existing avatar is never overwritten.
        if (!FileSystem.isSdCardExist()) {
            return;
        }
        String path = FileSystem.getAvatarPath();
        try {
            File folder = new File(path);
            FileUtils.forceMkdir(folder);
        } catch (IOException e) {
            Logger.logException(e);
        }
        String keyFileName = path + File.separator + fileName;
        if (FileUtil.isFileExist(keyFileName)) {
            return;
        }
        File imageFile = new File(keyFileName);
        FileOutputStream outputStream = null;
        try {
            // createNewFile returns false if the file appeared after the existence check; that
            // case is turned into an IOException and only logged.
            if (imageFile.createNewFile()) {
                outputStream = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } else {
                throw new IOException("createNewFile创建失败");
            }

        } catch (IOException ioError) {
            Logger.logException(ioError);
        } finally {
            // Runs after an error partway through writing, so the stream is still released.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }

    }

    public static Bitmap getAvatarBitmap(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        String keyFileName = FileSystem.getAvatarPath() + File.separator + fileName;
        if (FileUtil.isFileExist(keyFileName)) {
            // decodeFile gives null when the file cannot be decoded, so callers get null for a
            // missing, unreadable, or empty name.
            return BitmapFactory.decodeFile(keyFileName);
        }
        return null;
    }


}
