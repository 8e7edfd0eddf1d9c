package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Pool of bitmaps no longer shown, kept so that a decode or render of the same size can reuse
 * their memory (BitmapFactory.Options.inBitmap). Thread safe.
 */
public class ReusedBitmapCache {

    /**
     * Pool size cap; on the seventh add, the oldest bitmap is dropped, first in first out.
     */
    private static final int MAX_BITMAPS = 6;

    private static ReusedBitmapCache _sinstance;

    private final LinkedList<Bitmap> _bitmaps = new LinkedList<Bitmap>();

    public static synchronized ReusedBitmapCache getInstance() {
        if (_sinstance == null) {
            _sinstance = new ReusedBitmapCache();
        }
        return _sinstance;
    }

    public static synchronized void releaseInstance() {
        if (_sinstance != null) {
            // The pool is emptied before the reference goes, so a later getInstance starts with an
            // empty pool.
            _sinstance.clear();
        }
        _sinstance = null;
    }

    /**
     * Adds a bitmap to the pool; null, recycled or immutable bitmaps are ignored. The oldest entry
     * is dropped when the pool is full.
     */
    public synchronized void add(Bitmap bitmap) {
        // Reuse through inBitmap needs a mutable bitmap. The contains check stops one bitmap from
        // being pooled twice and handed to two callers.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || _bitmaps.contains(bitmap)) {
            return;
        }
        _bitmaps.addLast(bitmap);
        if (_bitmaps.size() > MAX_BITMAPS) {
            // The dropped bitmap is only unreferenced here, not recycled.
            _bitmaps.removeFirst();
        }
    }

    /**
     * Takes a pooled bitmap of exactly that size out of the pool.
     *
     * @return the bitmap, or null when none fits.
     */
    public synchronized Bitmap remove(int width, int height) {
        Iterator<Bitmap> it = _bitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            // Bitmaps their owner recycled after pooling them are pruned during the scan.
            if (bitmap.isRecycled()) {
                it.remove();
            } else if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                it.remove();
                return bitmap;
            }
        }
        return null;
    }

    private synchronized void clear() {
        _bitmaps.clear();
    }
}
