package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Second PDF renderer, used for page previews: same engine as {@link PdfContainer} with its own
 * open documents, so preview renders do not change the current document of the tile renderer.
 */
public class PdfContainerNewLib {

    private static PdfContainerNewLib _instance;

    /**
     * A separate instance with its own lock, open documents and current document. A file open in
     * both is loaded twice.
     */
    private final PdfContainer _engine = new PdfContainer();

    private PdfContainerNewLib() {
    }

    public static synchronized PdfContainerNewLib getInstance() {
        if (_instance == null) {
            _instance = new PdfContainerNewLib();
        }
        return _instance;
    }

    public void open(String pdfPath) {
        _engine.open(pdfPath);
    }

    /**
     * @return the page size in points, or null when no document is open or the index is out of
     *         range.
     */
    public Constants.Size GetPageSize(int pageIndex) {
        return _engine.getPageSize(pageIndex);
    }

    /**
     * Renders the page scaled to w x h pixels, from (x, y) of the scaled page, into a new
     * (w - x) x (h - y) bitmap.
     */
    public Bitmap getPageBitmap(int pageIndex, int x, int y, int w, int h) {
        // No reuse bitmap, so a new one is made on each call. The result is null when x >= w or y
        // >= h.
        return _engine.getPageBitmap(null, pageIndex, x, y, w, h);
    }
}
