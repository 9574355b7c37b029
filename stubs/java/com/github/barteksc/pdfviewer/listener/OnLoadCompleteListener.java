/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), a PDF renderer no registry serves
 * in a form this build can use: told once the document is opened, with its page count.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
