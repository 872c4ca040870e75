/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): opens a
 * document through a codec and gives the DocumentView its pages, sized to the width of the
 * container view.
 */
package com.poqop.document;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

public interface DecodeService {

    void setContentResolver(ContentResolver contentResolver);

    void setContainerView(View containerView);

    /** Throws when the document can't be read. */
    void open(Uri fileUri);

    int getPageCount();

    /** The page's height in pixels at the container's width; 0 for no such page or before layout. */
    int getPageHeight(int pageIndex);

    /** The first page's height at the container's width: the height one page takes on screen. */
    int getEffectivePagesHeight();

    /** The page drawn at the given width (pixels), or null for no such page. */
    Bitmap decodePage(int pageIndex, int width);

    void recycle();
}
