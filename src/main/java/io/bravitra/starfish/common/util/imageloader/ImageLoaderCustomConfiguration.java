/*
 * Installs the configuration of the shared StarfishImageLoader the first time it is checked, and
 * looks up cached image files on disk. The disk cache depends on whether an SD card is present.
 */
package io.bravitra.starfish.common.util.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.config.FileSystem;

import java.io.File;
import java.io.IOException;

public class ImageLoaderCustomConfiguration {

    /**
     * 设置磁盘文件存储的可用空间大小 , 50M
     */
    private static final long DIS_CACHE_LIMIT_SIZE = 50 * 1024 * 1024L;

    /**
     * 检测查看图片加载环境的运行情况，如果imageloader没有初始化完成的话，
     * 则根据情况初始化imageloader。最大线程池缓存大小设置为5，并限制磁盘文件
     * 存储可用空间大小为50M。
     *
     * @param context 上下文环境
     */
    public static void checkImageLoaderConfiguration(Context context) {

        // Skipped once the loader is initialized, so repeated calls are cheap and the first
        // configuration stays.
        if (!ImageLoaderUtil.checkImageLoader()) {
            // Five worker threads run below normal priority, and LIFO order serves the newest
            // requests first. The downloader gets the application context, not the context passed
            // in.
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(5)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(new AuthImageDownloader(StarfishSDKApplication.getContext()))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple());

            // With an SD card, the cache is an LRU disk cache in the image path, capped at 50 MB.
            // If creating it throws, the error is logged and no custom disk cache is set.
            if (FileSystem.isSdCardExist()) {
                try {
                    builder.diskCache(new LruDiscCache(new File(FileSystem.getImagePath()), DefaultConfigurationFactory.createFileNameGenerator(), DIS_CACHE_LIMIT_SIZE));
                } catch (IOException e) {
                    Logger.logException(e);
                }
            } else {
                // The hash-code name generator is set last and replaces the MD5 one, and the cache
                // is limited to 100 files.
                builder.discCacheFileNameGenerator(new Md5FileNameGenerator())
                        .discCacheFileCount(100)
                        .discCacheFileNameGenerator(new HashCodeFileNameGenerator());
            }

            StarfishImageLoader.getInstance().init(builder.build());
        }
    }

    /***
     * 获取磁盘上文件缓存路径
     * @param url 图片地址
     * @return 返回磁盘缓存路径，如果为空的话，返回空字符串表示
     */
    public static String getDiskCacheFilePath(String url) {
        // A URL with no cached file gives "" rather than null. The cache is queried twice, once
        // for the check and once for the path.
        return StarfishImageLoader.getInstance().getDiskCache().get(url) == null ? "" : StarfishImageLoader.getInstance().getDiskCache().get(url).getAbsolutePath();
    }
}
