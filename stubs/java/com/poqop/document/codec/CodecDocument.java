/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): one open
 * document: its pages' count and sizes (in points) and a page drawn into a bitmap.
 */
package com.poqop.document.codec;

import android.graphics.Bitmap;

public interface CodecDocument {

    int getPageCount();

    float getPageWidth(int index);

    float getPageHeight(int index);

    Bitmap renderPage(int index, int width, int height);

    void recycle();
}
