/*
 * Callback for adjusted page changes and the document's page count.
 */
package com.velrotra.pdf;

public interface PDFPageChangeListener {
	public void pageChange(int pageIndex);
	public void pageCount(int pageCount);
}
