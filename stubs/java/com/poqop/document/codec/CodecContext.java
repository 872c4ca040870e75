/*
 * Stand-in for the VuDroid-style PDF viewer (com.poqop.document, not served here): a document
 * format; opens a document from its bytes.
 */
package com.poqop.document.codec;

import java.io.IOException;
import java.io.InputStream;

public interface CodecContext {

    CodecDocument openDocument(InputStream in) throws IOException;
}
