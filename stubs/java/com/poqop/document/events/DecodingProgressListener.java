/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): told how many
 * pages are being decoded now (0 when none).
 */
package com.poqop.document.events;

public interface DecodingProgressListener {

    void decodingProgressChanged(int currentlyDecoding);
}
