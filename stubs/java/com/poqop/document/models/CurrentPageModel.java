/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): the index of
 * the page shown; its listeners hear each change.
 */
package com.poqop.document.models;

import com.poqop.document.events.CurrentPageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CurrentPageModel {

    private final List<CurrentPageListener> listeners = new CopyOnWriteArrayList<CurrentPageListener>();
    private int currentPageIndex = -1;

    public void addEventListener(CurrentPageListener listener) {
        listeners.add(listener);
    }

    public void setCurrentPageIndex(int index) {
        if (index == currentPageIndex) return;
        currentPageIndex = index;
        for (CurrentPageListener l : listeners) l.currentPageChanged(index);
    }

    public int getCurrentPageIndex() {
        return Math.max(0, currentPageIndex);
    }
}
