/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), a PDF renderer: its page scroll
 * handle. Plain: the stand-in viewer shows one page at a time and draws no handle.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.View;

public class DefaultScrollHandle extends View {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
