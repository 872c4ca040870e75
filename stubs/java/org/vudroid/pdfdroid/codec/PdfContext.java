/*
 * Stand-in for the VuDroid-style viewer's PDF codec (org.vudroid.pdfdroid, not served here). It
 * hands on to Apache PDFBox (org.apache.pdfbox:pdfbox, served): PDFBox reads the document, its page
 * count and page sizes (crop box, turned by the page's rotation), and draws a page, whose pixels
 * become an Android bitmap.
 */
package org.vudroid.pdfdroid.codec;

import android.graphics.Bitmap;

import com.poqop.document.codec.CodecContext;
import com.poqop.document.codec.CodecDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PdfContext implements CodecContext {

    @Override
    public CodecDocument openDocument(InputStream in) throws IOException {
        final PDDocument document = Loader.loadPDF(new RandomAccessReadBuffer(in));
        final PDFRenderer renderer = new PDFRenderer(document);
        return new CodecDocument() {
            @Override
            public int getPageCount() {
                return document.getNumberOfPages();
            }

            @Override
            public float getPageWidth(int index) {
                return turned(index) ? box(index).getHeight() : box(index).getWidth();
            }

            @Override
            public float getPageHeight(int index) {
                return turned(index) ? box(index).getWidth() : box(index).getHeight();
            }

            @Override
            public Bitmap renderPage(int index, int width, int height) {
                try {
                    BufferedImage image = renderer.renderImage(index, width / getPageWidth(index), ImageType.RGB);
                    int w = image.getWidth(), h = image.getHeight();
                    int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                } catch (IOException e) {
                    throw new IllegalStateException("Can't draw page " + index, e);
                }
            }

            @Override
            public void recycle() {
                try {
                    document.close();
                } catch (IOException ignored) {
                }
            }

            private PDRectangle box(int index) {
                return document.getPage(index).getCropBox();
            }

            private boolean turned(int index) {
                PDPage page = document.getPage(index);
                return page.getRotation() % 180 != 0;
            }
        };
    }
}
