/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): told the index
 * of the page now shown at the top of the DocumentView.
 */
package com.poqop.document.events;

public interface CurrentPageListener {

    void currentPageChanged(int pageIndex);
}
