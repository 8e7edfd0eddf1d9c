/*
 * Keeps the reading state of one open document in the shared Persistor. It listens to page changes
 * of the bound reader view and stores the article and page index under one entry. It also writes
 * drawing bitmaps of layout elements as PNG files in a hidden folder of the document, with one
 * Persistor entry per element mapping overlay index to file path. One instance exists at a time;
 * getInstance replaces it, unregistering the old listener, whenever the view or document differs.
 * Drawing maps are loaded lazily per element and cached, and each change writes the map back and
 * saves.
 */
package com.ralvavan.dp.reader.persistance;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reading state of the open document, kept in the document's Persistor file: the last page read
 * (saved on every page change of the bound ReaderView) and the drawings of persistent draw
 * elements (PNG files in the document's persistence folder).
 */
public class ReaderPersistance implements OnPageChangeListener {

    private static final String LOG_TAG = "ReaderPersistance";

    private static final String ENTRY_POSITION = "com.ralvavan.dp.reader.persistance.ReaderPersistance.position";

    /**
     * Prefix to which the element id is appended; for example, element "el1" uses this key
     * followed by "el1".
     */
    private static final String ENTRY_DRAWS = "com.ralvavan.dp.reader.persistance.ReaderPersistance.draws.";

    private static final String KEY_ARTICLE = "articleIndex";

    private static final String KEY_PAGE = "pageIndex";

    private static ReaderPersistance _instance;

    private ReaderView _readerView;

    private AVEDocument _document;

    private Context _context;

    /** Drawings by element id: overlay index → PNG path. */
    private Map<String, Map<Integer, String>> _draws = new HashMap<String, Map<Integer, String>>();

    private ReaderPersistance(ReaderView readerView, AVEDocument document) {
        _readerView = readerView;
        _document = document;
        // A null view leaves the context null and registers no listener.
        _context = readerView != null ? readerView.getContext() : null;
        if (_readerView != null) {
            _readerView.addPageChangeListener(this);
        }
    }

    /**
     * Binds the state to the reader view and its document (a new instance when they changed).
     */
    public static synchronized ReaderPersistance getInstance(ReaderView readerView, AVEDocument document) {
        // Comparison is by identity: the same view and document keep the instance, and any other
        // pair unbinds it and creates a new one, dropping the cached drawing maps.
        if (_instance != null && (_instance._readerView != readerView || _instance._document != document)) {
            _instance.unbind();
            _instance = null;
        }
        if (_instance == null) {
            _instance = new ReaderPersistance(readerView, document);
        }
        return _instance;
    }

    /**
     * @return the current instance, null when none is bound
     */
    public static synchronized ReaderPersistance getInstance() {
        return _instance;
    }

    public static synchronized void releaseInstance() {
        if (_instance != null) {
            _instance.unbind();
            _instance = null;
        }
    }

    private void unbind() {
        if (_readerView != null) {
            _readerView.removePageChangeListener(this);
        }
    }

    private Persistor getPersistor() {
        return Persistor.getInstance(_context);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Last page read
    // /////////////////////////////////////////////////////////////////////////

    public int getArticleIndex() {
        // A negative stored index is clamped to 0, and 0 is also the result when nothing was
        // saved.
        return Math.max(0, getPersistor().getEntry(ENTRY_POSITION, KEY_ARTICLE, Integer.valueOf(0)));
    }

    public int getPageIndex() {
        return Math.max(0, getPersistor().getEntry(ENTRY_POSITION, KEY_PAGE, Integer.valueOf(0)));
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture,
            ReaderViewAbs.NavigationDirection direction) {
        // For a document that doesn't keep its last page read, nothing is written; with a null
        // document, every change is saved.
        if (_document != null && !_document.isLastPageReadSaved()) {
            return;
        }
        Map<String, String> entry = new HashMap<String, String>();
        entry.put(KEY_ARTICLE, String.valueOf(articleIndex));
        entry.put(KEY_PAGE, String.valueOf(pageIndex));
        // Locks the class object, the same monitor as the static synchronized methods, so a save
        // doesn't overlap getInstance or releaseInstance.
        synchronized (ReaderPersistance.class) {
            Persistor persistor = getPersistor();
            persistor.addEntry(ENTRY_POSITION, entry);
            persistor.save();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Drawings
    // /////////////////////////////////////////////////////////////////////////

    /**
     * @return the drawings of that element (overlay index → PNG path); the caller may change the
     *         map
     */
    public synchronized Map<Integer, String> getDraws(String layoutElementId) {
        // The first call for an element builds its map from the Persistor entry; later calls
        // return the same map object, so callers and setDraw share it.
        Map<Integer, String> draws = _draws.get(layoutElementId);
        if (draws == null) {
            draws = new HashMap<Integer, String>();
            Map<String, String> entry = getPersistor().getEntry(ENTRY_DRAWS + layoutElementId);
            if (entry != null) {
                for (Map.Entry<String, String> draw : entry.entrySet()) {
                    try {
                        // Keys that aren't integers are skipped, and paths whose file no longer
                        // exists are dropped, so the next saveDraws also removes them from the
                        // stored entry.
                        String path = String.valueOf(draw.getValue());
                        if (new File(path).exists()) {
                            draws.put(Integer.valueOf(draw.getKey()), path);
                        }
                    } catch (NumberFormatException e) {
                        // not an overlay index
                    }
                }
            }
            _draws.put(layoutElementId, draws);
        }
        return draws;
    }

    /**
     * Writes the drawing of an overlay as PNG and records it.
     *
     * @return the PNG path, null when it could not be written
     */
    public synchronized String setDraw(String layoutElementId, int overlayIndex, Bitmap bitmap) {
        // The name is built from the element id's MD5 hash and the overlay index, for example
        // "draw_<hash>_2.png", so the same element and overlay always overwrite the same file.
        File file = new File(getDrawFolder(), "draw_" + MD5.getHashString(layoutElementId) + "_" + overlayIndex + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't save the drawing " + file + " : " + e);
            // On a write failure, the map and the Persistor entry stay unchanged and null is
            // returned.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        String path = file.getAbsolutePath();
        // getDraws runs before the put, so stored drawings are loaded first and kept alongside the
        // new one.
        getDraws(layoutElementId).put(overlayIndex, path);
        saveDraws(layoutElementId);
        return path;
    }

    /**
     * Deletes every drawing of that element.
     */
    public synchronized void resetDraw(String layoutElementId) {
        Map<Integer, String> draws = getDraws(layoutElementId);
        for (String path : draws.values()) {
            // Each file is deleted, then the map is cleared and the emptied entry saved.
            new File(path).delete();
        }
        draws.clear();
        saveDraws(layoutElementId);
    }

    /**
     * Rebuilds the whole entry from the cached map, with the integer keys written as text, and
     * saves the file.
     */
    private void saveDraws(String layoutElementId) {
        Map<String, String> entry = new HashMap<String, String>();
        for (Map.Entry<Integer, String> draw : getDraws(layoutElementId).entrySet()) {
            entry.put(String.valueOf(draw.getKey()), draw.getValue());
        }
        Persistor persistor = getPersistor();
        persistor.addEntry(ENTRY_DRAWS + layoutElementId, entry);
        persistor.save();
    }

    private File getDrawFolder() {
        // The hidden ".AFDPPersistance" folder under the document path is created, with any
        // missing parents, when absent.
        File folder = new File(_document.getDocumentPath() + File.separator + ".AFDPPersistance");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
