/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): the zoom of
 * the DocumentView (1 = page width fits the view); its listeners hear each change.
 */
package com.poqop.document.models;

import com.poqop.document.events.ZoomListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZoomModel {

    private final List<ZoomListener> listeners = new CopyOnWriteArrayList<ZoomListener>();
    private float zoom = 1.0f;

    public void addEventListener(ZoomListener listener) {
        listeners.add(listener);
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float newZoom) {
        float old = zoom;
        zoom = Math.max(0.25f, newZoom);
        if (zoom != old) {
            for (ZoomListener l : listeners) l.zoomChanged(zoom, old);
        }
    }
}
