package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.ralvavan.utils.crypto.MD5;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide LRU memory cache of bitmaps, sized in bytes, with an optional disk cache behind it.
 * Listeners registered for a key are told when its bitmap is evicted or replaced; they are held
 * weakly and dropped once the entry leaves the cache.
 */
public class BitmapCache {

    /**
     * One instance per process, until releaseInstance.
     */
    private static BitmapCache _sinstance;

    private final LruCache<String, Bitmap> _memoryCache;
    private final HashMap<String, Set<OnEntryRemovedListener>> _listeners = new HashMap<String, Set<OnEntryRemovedListener>>();

    private File _diskCacheDir;
    private long _diskCacheMaxBytes;
    private ExecutorService _diskWriter;

    /**
     * The context is not used. All callers share one instance.
     */
    public static synchronized BitmapCache getInstance(Context context) {
        if (_sinstance == null) {
            _sinstance = new BitmapCache();
        }
        return _sinstance;
    }

    /**
     * Drops the instance without evicting: bitmaps still shown are left alone. Pending disk writes
     * still complete.
     */
    public static synchronized void releaseInstance() {
        // shutdown lets queued writes finish. Later puts on the old instance skip the disk (see
        // writeToDisk).
        if (_sinstance != null && _sinstance._diskWriter != null) {
            _sinstance._diskWriter.shutdown();
        }
        _sinstance = null;
    }

    private BitmapCache() {
        // An eighth of the heap, as bytes of bitmap pixels.
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        _memoryCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in bytes, so maxSize is in bytes. A cached bitmap must keep its size,
                // or the cache accounting drifts.
                return bitmap.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
                onEntryRemoved(evicted, key, oldBitmap, newBitmap);
            }
        };
    }

    /**
     * Backs the memory cache with files in dir/name, trimmed to maxBytes (oldest files first).
     */
    public synchronized void initDiskCache(String dir, String name, int maxBytes) {
        File cacheDir = new File(dir, name);
        // When the directory cannot be made, the previous disk setup, or none, stays in place.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            return;
        }
        _diskCacheDir = cacheDir;
        _diskCacheMaxBytes = maxBytes;
        // A single thread runs the writes and trims one at a time, in submission order.
        if (_diskWriter == null) {
            _diskWriter = Executors.newSingleThreadExecutor();
        }
    }

    public Bitmap get(String key) {
        Bitmap bitmap = _memoryCache.get(key);
        if (bitmap == null) {
            File file = getDiskFile(key);
            if (file != null && file.exists()) {
                // Decoded on the calling thread. A disk hit goes back to memory only, not to disk
                // again.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    // This put can evict other entries and notify their listeners.
                    _memoryCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Same as {@link #get(String)}, and registers the listener for the key, hit or miss.
     */
    public Bitmap get(String key, OnEntryRemovedListener listener) {
        addListener(key, listener);
        return get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        _memoryCache.put(key, bitmap);
        writeToDisk(key, bitmap);
    }

    public void put(String key, Bitmap bitmap, OnEntryRemovedListener listener) {
        // Registered first, so this listener is also told when this put replaces an existing
        // bitmap.
        addListener(key, listener);
        put(key, bitmap);
    }

    public void remove(String key) {
        // remove() raises a non-evicted removal with no new bitmap, which onEntryRemoved skips.
        // The listeners are then dropped here.
        _memoryCache.remove(key);
        synchronized (_listeners) {
            _listeners.remove(key);
        }
    }

    /**
     * Evicts every entry from memory (listeners are told); the disk cache is kept.
     */
    public void clear() {
        _memoryCache.evictAll();
    }

    /**
     * @return true when the memory cache is filled to 80% or more.
     */
    public boolean isNearLimit() {
        // For example, a 32 MB cache is near its limit from 25.6 MB.
        return _memoryCache.size() >= _memoryCache.maxSize() * 0.8;
    }

    /**
     * @return the bytes of bitmaps held in memory.
     */
    public long size() {
        return _memoryCache.size();
    }

    private void addListener(String key, OnEntryRemovedListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (_listeners) {
            Set<OnEntryRemovedListener> set = _listeners.get(key);
            if (set == null) {
                // Weak set: the caller must keep its own reference to a listener, or it is dropped
                // at garbage collection.
                set = Collections.newSetFromMap(new WeakHashMap<OnEntryRemovedListener, Boolean>());
                _listeners.put(key, set);
            }
            set.add(listener);
        }
    }

    /**
     * Evictions and replacements reach the listeners; a plain remove (no new bitmap, not evicted)
     * is asked for by a caller and is not reported.
     */
    private void onEntryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
        // Putting the same bitmap again is not reported as a change.
        if (!evicted && (newBitmap == null || newBitmap == oldBitmap)) {
            return;
        }
        List<OnEntryRemovedListener> listeners;
        synchronized (_listeners) {
            // An eviction ends the entry and drops its listeners. A replacement keeps them for the
            // new bitmap.
            Set<OnEntryRemovedListener> set = evicted ? _listeners.remove(key) : _listeners.get(key);
            if (set == null) {
                return;
            }
            // Copied so the listeners run outside the lock and may call back into the cache.
            listeners = new ArrayList<OnEntryRemovedListener>(set);
        }
        for (OnEntryRemovedListener listener : listeners) {
            listener.onEntryRemoved(evicted, key, oldBitmap, newBitmap);
        }
    }

    private synchronized File getDiskFile(String key) {
        // The key goes through MD5.getHashString, so arbitrary key strings never form the path.
        return _diskCacheDir == null ? null : new File(_diskCacheDir, MD5.getHashString(key));
    }

    private synchronized void writeToDisk(final String key, final Bitmap bitmap) {
        final File file = getDiskFile(key);
        if (file == null || _diskWriter.isShutdown()) {
            return;
        }
        // Captured now, so the task uses the settings from the time of the put, even if
        // initDiskCache changes them later.
        final File dir = _diskCacheDir;
        final long maxBytes = _diskCacheMaxBytes;
        _diskWriter.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    // PNG keeps transparency; opaque images are smaller as JPEG.
                    bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    // The bitmap was recycled meanwhile.
                    file.delete();
                } finally {
                    IOUtils.closeQuietly(os);
                }
                // Trims after every write, including failed ones.
                trimDisk(dir, maxBytes);
            }
        });
    }

    private static void trimDisk(File dir, long maxBytes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= maxBytes) {
            return;
        }
        // Least recently modified first. A file read often but written long ago still goes first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Stops once under the limit. The file just written is newest, so it goes last.
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
