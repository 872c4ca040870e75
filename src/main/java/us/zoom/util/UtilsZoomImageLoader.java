package us.zoom.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shows a picture from a URL; defaultPic is shown while loading, for an empty URL and on failure.
 * The image loader is set up with its defaults the first time it is needed.
 */
public class UtilsZoomImageLoader {

    public static void disPlay(String uri, ImageView imageView, int defaultPic, ImageLoadingListener listener) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(imageView.getContext().getApplicationContext()));
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultPic)
                .showImageForEmptyUri(defaultPic)
                .showImageOnFail(defaultPic)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader.displayImage(uri, imageView, options, listener);
    }
}
