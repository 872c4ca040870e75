/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): counts the
 * pages being decoded; its listeners hear each change.
 */
package com.poqop.document.models;

import com.poqop.document.events.DecodingProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DecodingProgressModel {

    private final List<DecodingProgressListener> listeners = new CopyOnWriteArrayList<DecodingProgressListener>();
    private int currentlyDecoding;

    public void addEventListener(DecodingProgressListener listener) {
        listeners.add(listener);
    }

    public void increase() {
        changed(++currentlyDecoding);
    }

    public void decrease() {
        changed(--currentlyDecoding);
    }

    private void changed(int count) {
        for (DecodingProgressListener l : listeners) l.decodingProgressChanged(count);
    }
}
