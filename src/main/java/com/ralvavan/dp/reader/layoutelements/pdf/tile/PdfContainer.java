package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.crypto.AESUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PDF renderer (PdfBox-Android): {@link #open(String)} makes a file the current document,
 * {@link #getPageBitmap} renders a window of one of its pages. The last few documents opened stay
 * open. Documents of an encrypted zave are read through the decrypted block given by
 * {@link InputStreamFactory}. Thread safe (one render at a time).
 */
public class PdfContainer {

    private static final String LOG_TAG = "PdfContainer";

    /** How many documents stay open. */
    private static final int MAX_OPEN_DOCUMENTS = 3;

    private static PdfContainer _instance;

    /**
     * Access order: get and put move a path to the end, so iteration starts at the least recently
     * used document, which trim closes first.
     */
    private final LinkedHashMap<String, OpenDocument> _documents = new LinkedHashMap<String, OpenDocument>(8, 0.75f, true);

    private OpenDocument _current;

    private static class OpenDocument {
        PDDocument document;
        PDFRenderer renderer;
    }

    /**
     * Package-private so PdfContainerNewLib can hold its own instance beside the singleton.
     */
    PdfContainer() {
    }

    public static synchronized PdfContainer getInstance() {
        if (_instance == null) {
            _instance = new PdfContainer();
        }
        return _instance;
    }

    /**
     * Closes every open document and drops the instance.
     */
    public static synchronized void releaseInstance() {
        if (_instance != null) {
            _instance.closeAll();
        }
        _instance = null;
    }

    /**
     * Makes the file the current document, opening it unless it is already open. On failure there
     * is no current document and renders return null.
     */
    public synchronized void open(String pdfPath) {
        // Cleared first, so a null path or a failed load leaves no current document instead of the
        // previous one.
        _current = null;
        if (pdfPath == null) {
            return;
        }
        OpenDocument open = _documents.get(pdfPath);
        if (open == null) {
            try {
                open = new OpenDocument();
                open.document = load(pdfPath);
                open.renderer = new PDFRenderer(open.document);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot open " + pdfPath + ": " + e);
                return;
            }
            // The new entry is last in access order, so trim closes older documents, possibly the
            // one that was current before this call.
            _documents.put(pdfPath, open);
            trim();
        }
        _current = open;
    }

    /**
     * Renders part of a page of the current document. The page is scaled to w x h pixels and the
     * window starting at (x, y) of that scaled page is drawn: the window has the size of
     * {@code reuse} (drawn into it when it is mutable), or (w - x) x (h - y) in a new bitmap.
     *
     * @return the bitmap drawn into, or null (no document, bad page or size, render failure)
     */
    public synchronized Bitmap getPageBitmap(Bitmap reuse, int pageIndex, int x, int y, int w, int h) {
        // Page and document are checked here, so getPageSize below cannot return null.
        if (_current == null || pageIndex < 0 || pageIndex >= _current.document.getNumberOfPages() || w <= 0 || h <= 0) {
            return null;
        }
        Bitmap target = reuse;
        if (target == null || target.isRecycled() || !target.isMutable()) {
            // An unusable reuse bitmap only gives its size. With none, the window runs to the
            // right and bottom edges: w = 1000 and x = 200 give 800 pixels wide.
            int width = reuse != null ? reuse.getWidth() : w - x;
            int height = reuse != null ? reuse.getHeight() : h - y;
            if (width <= 0 || height <= 0) {
                return null;
            }
            target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Constants.Size pageSize = getPageSize(pageIndex);
        try {
            // A reused bitmap still holds its previous window.
            target.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(target);
            // Moves the window's corner (x, y) to the bitmap origin. Content outside the bitmap is
            // clipped.
            canvas.translate(-x, -y);
            // PdfBox fills the page with this paint before drawing the content.
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // Scale from points to pixels on each axis: a 612-point wide page at w = 1224 is drawn
            // at 2 pixels per point.
            _current.renderer.renderPageToGraphics(pageIndex, paint, canvas, (float) (w / pageSize.width), (float) (h / pageSize.height));
            return target;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot render page " + pageIndex + ": " + e);
            return null;
        }
    }

    /**
     * @return the displayed size of a page of the current document in points (crop box, with the
     *         page rotation applied), or null.
     */
    synchronized Constants.Size getPageSize(int pageIndex) {
        if (_current == null || pageIndex < 0 || pageIndex >= _current.document.getNumberOfPages()) {
            return null;
        }
        PDPage page = _current.document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        // A page turned 90 or 270 degrees shows its crop box turned, so width and height swap. A
        // rotation of -90 gives -90 % 180 = -90 and swaps too.
        if (page.getRotation() % 180 != 0) {
            return new Constants.Size(box.getHeight(), box.getWidth());
        }
        return new Constants.Size(box.getWidth(), box.getHeight());
    }

    /**
     * PdfBox reads its fonts and cmaps from the app assets. Views init it with their context;
     * callers without one (PdfRendererService) get the application through ActivityThread.
     */
    private static void initResources() {
        if (PDFBoxResourceLoader.isReady()) {
            return;
        }
        try {
            // A failure here is only logged, and loading goes on.
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application instanceof Context) {
                PDFBoxResourceLoader.init((Context) application);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "PdfBox resources not initialized: " + e);
        }
    }

    private static PDDocument load(String pdfPath) throws IOException {
        initResources();
        InputStreamFactory factory = InputStreamFactory.getInstance();
        // Size 0 means the file is read as plain from disk. A null key does the same.
        int encryptedSize = factory.isZaveCrypted() ? factory.getSizeCryptedOf(pdfPath) : 0;
        if (encryptedSize > 0 && factory.getKey() != null) {
            // Only one block of the file is encrypted; the stream gives the whole file in clear.
            byte[] key = AESUtils.base64Decode(factory.getKey().toCharArray());
            InputStream stream = AESUtils.decryptFile(pdfPath, factory.getPdfOffsetCrypted(pdfPath), encryptedSize, key);
            if (stream == null) {
                throw new IOException("Cannot decrypt " + pdfPath);
            }
            try {
                return PDDocument.load(stream);
            } finally {
                // Closed whether or not the load succeeds.
                stream.close();
            }
        }
        return PDDocument.load(new File(pdfPath));
    }

    private void trim() {
        Iterator<Map.Entry<String, OpenDocument>> it = _documents.entrySet().iterator();
        // The size is checked before each removal, so only the excess is closed: opening a fourth
        // document closes one.
        while (_documents.size() > MAX_OPEN_DOCUMENTS && it.hasNext()) {
            OpenDocument eldest = it.next().getValue();
            it.remove();
            close(eldest);
        }
    }

    /**
     * Called from releaseInstance under the class lock, then takes the instance lock.
     */
    private synchronized void closeAll() {
        for (OpenDocument open : _documents.values()) {
            close(open);
        }
        _documents.clear();
        _current = null;
    }

    /**
     * A failing close is only logged. The entry is dropped anyway.
     */
    private static void close(OpenDocument open) {
        try {
            open.document.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "close: " + e);
        }
    }
}
