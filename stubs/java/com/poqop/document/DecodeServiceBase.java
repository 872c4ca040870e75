/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): the
 * DecodeService over one CodecContext (here PdfContext). Keeps the last few drawn pages.
 */
package com.poqop.document;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.poqop.document.codec.CodecContext;
import com.poqop.document.codec.CodecDocument;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DecodeServiceBase implements DecodeService {

    private static final int CACHED_PAGES = 4;

    private final CodecContext codecContext;
    private ContentResolver contentResolver;
    private View containerView;
    private CodecDocument document;
    private final LinkedHashMap<String, Bitmap> drawn = new LinkedHashMap<String, Bitmap>(8, 0.75f, true);

    public DecodeServiceBase(CodecContext codecContext) {
        this.codecContext = codecContext;
    }

    @Override
    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    @Override
    public void open(Uri fileUri) {
        try {
            InputStream in = fileUri.getScheme() == null || "file".equals(fileUri.getScheme())
                    ? new FileInputStream(fileUri.getPath())
                    : contentResolver.openInputStream(fileUri);
            try {
                document = codecContext.openDocument(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't open " + fileUri, e);
        }
    }

    @Override
    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    @Override
    public int getPageHeight(int pageIndex) {
        int width = containerView == null ? 0 : containerView.getWidth();
        if (pageIndex < 0 || pageIndex >= getPageCount() || width <= 0) return 0;
        float w = document.getPageWidth(pageIndex);
        return w <= 0 ? 0 : Math.round(width * document.getPageHeight(pageIndex) / w);
    }

    @Override
    public int getEffectivePagesHeight() {
        return getPageHeight(0);
    }

    /**
     * Each page is drawn synchronously on the caller's thread, which is the UI thread when called
     * from DocumentView.onDraw. VuDroid's DecodeServiceBase instead decodes on a background
     * executor and hands the result to a callback.
     */
    @Override
    public synchronized Bitmap decodePage(int pageIndex, int width) {
        if (pageIndex < 0 || pageIndex >= getPageCount() || width <= 0) return null;
        String key = pageIndex + "@" + width;
        Bitmap bitmap = drawn.get(key);
        if (bitmap == null) {
            float w = document.getPageWidth(pageIndex);
            int height = Math.max(1, Math.round(width * document.getPageHeight(pageIndex) / w));
            bitmap = document.renderPage(pageIndex, width, height);
            drawn.put(key, bitmap);
            Iterator<Map.Entry<String, Bitmap>> it = drawn.entrySet().iterator();
            while (drawn.size() > CACHED_PAGES && it.hasNext()) {
                it.next().getValue().recycle();
                it.remove();
            }
        }
        return bitmap;
    }

    @Override
    public synchronized void recycle() {
        for (Bitmap b : drawn.values()) b.recycle();
        drawn.clear();
        if (document != null) {
            document.recycle();
            document = null;
        }
    }
}
