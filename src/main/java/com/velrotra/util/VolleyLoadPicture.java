/*
 * Builds a Volley ImageLoader with its own in-memory bitmap cache on top of one request queue that
 * all instances share. It also builds a listener that puts each loaded bitmap into the ImageView
 * given to the constructor. Callers take both objects from the two getters to start a load.
 */
package com.velrotra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 用 Volley 加载一张网络图片到 ImageView（广告页）。
 */
public class VolleyLoadPicture {
    private final ImageLoader mImageLoader;
    private final ImageLoader.ImageListener one_listener;
    /**
     * Created on first use and kept for the life of the process. It is built from the application
     * context, so it holds no reference to an activity.
     */
    private static RequestQueue sQueue;

    private static synchronized RequestQueue getQueue(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }

    public VolleyLoadPicture(Context context, final ImageView imageView) {
        RequestQueue queue = getQueue(context);
        mImageLoader = new ImageLoader(queue, new BitmapCache());
        one_listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // onResponse can arrive without a bitmap, for example the immediate call made
                // before a network load has finished. In that case the view is left as it was.
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only printed, so the view keeps whatever image it had before.
                error.printStackTrace();
            }
        };
    }

    public ImageLoader getmImageLoader() {
        return mImageLoader;
    }

    public ImageLoader.ImageListener getOne_listener() {
        return one_listener;
    }

    /**
     * 内存缓存，最多 4MB
     */
    private static class BitmapCache implements ImageLoader.ImageCache {
        /**
         * The limit is counted in bytes because sizeOf returns each bitmap's byte size (row bytes
         * × height). For example, a 400×300 ARGB_8888 bitmap takes 1600 × 300 = 480,000 bytes, so
         * about eight fit. Each VolleyLoadPicture instance has its own cache.
         */
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };

        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }
}
