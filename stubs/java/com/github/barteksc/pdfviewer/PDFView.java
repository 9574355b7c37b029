/*
 * Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), a PDF renderer no
 * registry serves in a form this build can use. Plain: it renders nothing of the document. load()
 * reads the file, checks the "%PDF-" header, counts the page objects and reports to the listeners
 * (loadComplete, then onPageChanged with the default page) on the main looper; the view draws a
 * blank page with "page x / n". A missing or non-PDF file is only logged, as the real viewer does
 * when no error listener is set.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        int pad = getWidth() / 20;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(pad, pad, getWidth() - pad, getHeight() - pad, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(pad, pad, getWidth() - pad, getHeight() - pad, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getResources().getDisplayMetrics().density * 14);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
    }

    private static int countPages(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF file: " + file);
        }
        int count = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            count++;
        }
        // Page objects packed in compressed object streams are not visible; count one page then.
        return Math.max(count, 1);
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        /** No page ever fails to draw here: the stand-in renders no page content. */
        public Configurator onPageError(OnPageErrorListener listener) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            final int pages;
            try {
                pages = countPages(file);
            } catch (IOException e) {
                Log.e(TAG, "load pdf error", e);
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                pageCount = pages;
                currentPage = Math.min(Math.max(defaultPage, 0), pages - 1);
                invalidate();
                if (onLoadCompleteListener != null) {
                    onLoadCompleteListener.loadComplete(pages);
                }
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChanged(currentPage, pages);
                }
            });
        }
    }
}
