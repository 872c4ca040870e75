/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): told when the
 * ZoomModel's zoom changes.
 */
package com.poqop.document.events;

public interface ZoomListener {

    void zoomChanged(float newZoom, float oldZoom);
}
