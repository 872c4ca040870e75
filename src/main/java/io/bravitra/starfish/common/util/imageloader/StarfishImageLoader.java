package io.bravitra.starfish.common.util.imageloader;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The SDK's own Universal Image Loader instance, configured by ImageLoaderCustomConfiguration and
 * kept apart from the app's ImageLoader.getInstance().
 */
public class StarfishImageLoader extends ImageLoader {
    private static volatile StarfishImageLoader instance;

    protected StarfishImageLoader() {
    }

    public static StarfishImageLoader getInstance() {
        if (instance == null) {
            synchronized (StarfishImageLoader.class) {
                if (instance == null) {
                    instance = new StarfishImageLoader();
                }
            }
        }
        return instance;
    }
}
