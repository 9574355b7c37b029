/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), a PDF renderer: told which page
 * is shown (0-based) and how many there are.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
