package com.velrotra.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.velrotra.R;

/**
 * 图片加载（Universal Image Loader）：网络图片和本地图片，内存和磁盘缓存。
 */
public class ImageLoadUtil {
    private final ImageLoader imageLoader;

    public ImageLoadUtil(Context context) {
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    private static DisplayImageOptions options(int defaultResId) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultResId)
                .showImageForEmptyUri(defaultResId)
                .showImageOnFail(defaultResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * 加载网络图片，地址为空或加载失败时显示默认图
     */
    public void LoadImg(ImageView imageView, String url) {
        imageLoader.displayImage(toUri(url), imageView, options(R.drawable.logo));
    }

    /**
     * 加载图片到指定的 ImageAware（本地路径自动加上 file://）
     */
    public void displayImage(String path, ImageAware imageAware, int defaultResId) {
        imageLoader.displayImage(toUri(path), imageAware, options(defaultResId));
    }

    private static String toUri(String path) {
        if (TextUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }
}
