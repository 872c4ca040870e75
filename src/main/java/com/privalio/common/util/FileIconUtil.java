/*
 * Maps a MIME type or a file extension to a drawable resource id for a file-type icon, falling
 * back to a generic unrecognized icon. Both lookups share the same set of icons, so a file gets
 * the same icon whichever key the caller has.
 */
package com.privalio.common.util;

import com.privalio.R;

import io.bravitra.starfish.common.util.CommonUtil;

/**
 *
 *
 * 根据上传文件的类型来设置不同的文件类型
 *
 *  [获取文件对应的图标] getFileIconByMimeType,getFileIconByExt
 *
 *
 *
 */
public class FileIconUtil {

    /**
     * mimeType must not be null, since split is called on it directly.
     */
    public static int getFileIconByMimeType(String mimeType) {
        int iconResourceId = R.drawable.see_unrecognized_icon;

        String[] mimeTypeStrings = mimeType.split("/");
        // Only a value that splits into exactly two parts is examined: "image/png" gives the
        // picture icon, while "image" or "image/" keep the fallback, because split drops the
        // trailing empty part. Comparisons are case-sensitive, so "Image/PNG" is not recognized.
        if (mimeTypeStrings.length == 2) {
            String type = mimeTypeStrings[0];
            String detail = mimeTypeStrings[1];
            // The top-level types text, image, audio and video match with any subtype; application
            // types need one of the listed subtypes.
            if (type.equals("text")) {
                iconResourceId = R.drawable.see_txt_icon;
            } else if (type.equals("image")) {
                iconResourceId = R.drawable.see_picture_icon;
            } else if (type.equals("audio")) {
                iconResourceId = R.drawable.see_music_icon;
            } else if (type.equals("video")) {
                iconResourceId = R.drawable.see_video_icon;
            } else if (type.equals("application") && (detail.equals("zip") || detail.equals("x-gzip"))) {
                iconResourceId = R.drawable.see_zip_icon;
            } else if (type.equals("application") && (detail.equals("msword"))) {
                iconResourceId = R.drawable.see_word_icon;
            } else if (type.equals("application") && (detail.equals("vnd.ms-excel"))) {
                iconResourceId = R.drawable.see_exl_icon;
            } else if (type.equals("application") && (detail.equals("pdf"))) {
                iconResourceId = R.drawable.see_pdf_icon;
            } else if (type.equals("application") && (detail.equals("vnd.ms-powerpoint"))) {
                iconResourceId = R.drawable.see_ppt_icon;
            }
        }

        return iconResourceId;
    }

    public static int getFileIconByExt(String ext) {
        int iconResourceId = R.drawable.see_unrecognized_icon;

        // Input that CommonUtil.isValid rejects keeps the fallback icon.
        if (CommonUtil.isValid(ext)) {
            // Matching is exact and case-sensitive with no leading dot, so "JPG" or ".jpg" hit no
            // case and keep the fallback.
            switch (ext) {
                case "txt":
                case "text":
                    iconResourceId = R.drawable.see_txt_icon;
                    break;
                case "jpg":
                case "png":
                case "jpeg":
                case "gif":
                case "bmp":
                    iconResourceId = R.drawable.see_picture_icon;
                    break;
                case "mp3":
                    iconResourceId = R.drawable.see_music_icon;
                    break;
                case "mp4":
                case "3gp":
                case "avi":
                case "wmv":
                case "wav":
                    iconResourceId = R.drawable.see_video_icon;
                    break;
                case "zip":
                    iconResourceId = R.drawable.see_zip_icon;
                    break;
                case "doc":
                case "docx":
                    iconResourceId = R.drawable.see_word_icon;
                    break;
                case "xls":
                case "xlsx":
                    iconResourceId = R.drawable.see_exl_icon;
                    break;
                case "pdf":
                    iconResourceId = R.drawable.see_pdf_icon;
                    break;
                case "ppt":
                case "pptx":
                    iconResourceId = R.drawable.see_ppt_icon;
                    break;
            }
        }

        return iconResourceId;
    }
}
