package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

/**
 * Told when a {@link BitmapCache} entry it registered for is evicted (evicted true, newBitmap
 * null) or replaced by a new bitmap under the same key (evicted false).
 */
public interface OnEntryRemovedListener {

    /**
     * oldBitmap is the bitmap leaving the cache under that key.
     */
    void onEntryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap);
}
