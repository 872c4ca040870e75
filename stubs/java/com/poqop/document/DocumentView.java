/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): the pages of
 * the document one under the other, each as wide as the view times the zoom, scrolled by dragging.
 * The page at the top of the view is the current page (told to the CurrentPageModel); pages are
 * drawn by the DecodeService when they come into view (counted in the DecodingProgressModel).
 */
package com.poqop.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.poqop.document.events.ZoomListener;
import com.poqop.document.models.CurrentPageModel;
import com.poqop.document.models.DecodingProgressModel;
import com.poqop.document.models.ZoomModel;

public class DocumentView extends View implements ZoomListener {

    private static final int PAGE_GAP = 4;

    private final ZoomModel zoomModel;
    private final DecodingProgressModel progressModel;
    private final CurrentPageModel currentPageModel;
    private DecodeService decodeService;
    private boolean shown;
    private int pageToGoTo = -1;
    private float lastX, lastY;
    private final Rect target = new Rect();

    public DocumentView(Context context, ZoomModel zoomModel, DecodingProgressModel progressModel,
                        CurrentPageModel currentPageModel) {
        super(context);
        this.zoomModel = zoomModel;
        this.progressModel = progressModel;
        this.currentPageModel = currentPageModel;
        setBackgroundColor(Color.GRAY);
    }

    public void setDecodeService(DecodeService decodeService) {
        this.decodeService = decodeService;
    }

    /** Throws when the decode service holds no readable document. */
    public void checkPdf() {
        if (decodeService == null || decodeService.getPageCount() <= 0) {
            throw new IllegalStateException("The document has no pages");
        }
    }

    public void showDocument() {
        shown = true;
        if (pageToGoTo < 0) pageToGoTo = 0;
        applyPageToGoTo();
        invalidate();
    }

    /** Scrolls the page to the top of the view; before the first layout, once laid out. */
    public void goToPage(int pageIndex) {
        pageToGoTo = Math.max(0, Math.min(pageIndex, pageCount() - 1));
        applyPageToGoTo();
    }

    public int getCurrentPage() {
        return currentPageModel.getCurrentPageIndex();
    }

    @Override
    public void zoomChanged(float newZoom, float oldZoom) {
        pageToGoTo = getCurrentPage();
        applyPageToGoTo();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && pageToGoTo < 0 && shown) pageToGoTo = getCurrentPage();
        applyPageToGoTo();
    }

    private void applyPageToGoTo() {
        if (!shown || pageToGoTo < 0 || getWidth() <= 0 || pageHeight(0) <= 0) return;
        int page = pageToGoTo;
        pageToGoTo = -1;
        int y = Math.min(pageTop(page), maxScrollY());
        if (y == getScrollY()) {
            currentPageModel.setCurrentPageIndex(pageAt(y));
        } else {
            scrollTo(getScrollX(), y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (shown) currentPageModel.setCurrentPageIndex(pageAt(t));
    }

    /**
     * Only dragging scrolls here: a finger lift goes to View, so the pages never fling. VuDroid's
     * DocumentView keeps scrolling after the finger lifts, through a Scroller fed by a
     * VelocityTracker.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int x = getScrollX() + (int) (lastX - event.getX());
                int y = getScrollY() + (int) (lastY - event.getY());
                lastX = event.getX();
                lastY = event.getY();
                scrollTo(Math.max(0, Math.min(x, contentWidth() - getWidth())), Math.max(0, Math.min(y, maxScrollY())));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown || decodeService == null) return;
        int top = getScrollY(), bottom = top + getHeight();
        for (int i = 0, y = 0; i < pageCount() && y < bottom; i++) {
            int h = pageHeight(i);
            if (y + h > top) {
                progressModel.increase();
                Bitmap page = decodeService.decodePage(i, contentWidth());
                progressModel.decrease();
                if (page != null) {
                    target.set(0, y, contentWidth(), y + h);
                    canvas.drawBitmap(page, null, target, null);
                }
            }
            y += h + PAGE_GAP;
        }
    }

    private int pageCount() {
        return decodeService == null ? 0 : decodeService.getPageCount();
    }

    private int contentWidth() {
        return Math.round(getWidth() * zoomModel.getZoom());
    }

    private int pageHeight(int index) {
        return Math.round(decodeService.getPageHeight(index) * zoomModel.getZoom());
    }

    private int pageTop(int index) {
        int y = 0;
        for (int i = 0; i < index; i++) y += pageHeight(i) + PAGE_GAP;
        return y;
    }

    private int pageAt(int y) {
        int top = 0;
        for (int i = 0; i < pageCount(); i++) {
            top += pageHeight(i) + PAGE_GAP;
            if (y < top) return i;
        }
        return Math.max(0, pageCount() - 1);
    }

    /** The last page may scroll up to the top of the view. */
    private int maxScrollY() {
        return pageTop(Math.max(0, pageCount() - 1));
    }
}
