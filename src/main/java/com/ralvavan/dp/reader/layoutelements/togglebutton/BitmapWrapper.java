package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one bitmap, addressed by a resource id or a file path, shared through the BitmapCache
 * under the same key; a static count of wrappers per key decides when the bitmap may be recycled.
 */
public class BitmapWrapper implements OnEntryRemovedListener {

	private static BlockingQueue<Runnable> sWorkQueue;
	private static ThreadPoolExecutor sExecutor;
	private static final int MIN_MAXSIZE = 256;
	private static final int DEFAULT_MAXSIZE = 2048;

	// This HashMap simply count the use of one key to the given Bitmap
	private static HashMap<String, AtomicInteger> _sReferences;

	static {
		sWorkQueue = new LinkedBlockingQueue<Runnable>();
		// The queue is unbounded, so the pool never grows past its single core thread; loads run
		// one at a time, and the 5 and 200 ms settings have no effect.
		sExecutor = new ThreadPoolExecutor(1, 5, 200, TimeUnit.MILLISECONDS, sWorkQueue);
		_sReferences = new HashMap<String, AtomicInteger>();
	}

	private BitmapCache _cache;
	private Context _context;
	private boolean _active = false;
	private int _curMaxSize = DEFAULT_MAXSIZE;
	private BitmapWrapperListener _listener;
	private Bitmap _bitmap = null;
	private AsyncLoader _loader = null;
	private boolean _referenced = true;
	/**
	 * The key is the path, or the resource id as text, so wrappers for the same source share one
	 * cache entry and one reference count.
	 */
	private String _path = null, _key;
	private int _res = 0;

	public BitmapWrapper(Context context, int res, BitmapWrapperListener listener) {
		this._res = res;
		this._key = String.valueOf(res);
		init(context, listener);
	}

	public BitmapWrapper(Context context, String path, BitmapWrapperListener listener) {
		this._path = path;
		this._key = path;
		init(context, listener);
	}

	private void init(Context context, BitmapWrapperListener listener) {
		_cache = BitmapCache.getInstance(context);
		this._context = context;
		// Passing this registers the wrapper to be told when the cache replaces or evicts the
		// entry.
		_bitmap = _cache.get(_key, this);
		// We remove the bitmap if it is already recycled
		if (_bitmap != null && _bitmap.isRecycled()) {
			_bitmap = null;
			_cache.remove(_key);
		}
		this._listener = listener;
		// Every wrapper adds one to the count for its key, even when the bitmap is not yet loaded;
		// destroy takes it back.
		synchronized (_sReferences) {
			if (_sReferences.get(_key) == null) {
				_sReferences.put(_key, new AtomicInteger(1));
			} else {
				_sReferences.get(_key).incrementAndGet();
			}
		}
	}

	/**
	 * Get the bitmap, but it could be null, for example, if the cache has
	 * shrunk it, the truth is that the bitmap could have been recycled so DO
	 * NOT USE THIS METHOD WHOLESALE.
	 */
	public Bitmap get() {
		return _bitmap;
	}

	/**
	 * Explicitly ask to check if there is a bitmap loaded, don't register for
	 * callback.(ommit loaded texture)
	 */
	public void preload() {
		check();
	}

	/**
	 * Kind of like the renderer's texture creation, explicitly ask the system
	 * to get the bitMap (or load it) and register for callback.(loaded texture)
	 */
	public void load() {
		this._active = true;
		// An already loaded bitmap is reported at once; otherwise the listener hears from the
		// loader thread once decoding ends.
		if (loaded()) {
			notifyValid();
		} else {
			check();
		}
	}

	/**
	 * Kind of like the renderer's texture removal, explicitly ask the system to
	 * dereference the resource from now on. (near limit unloaded texture)
	 */
	public void unload() {
		this._active = false;
		// Check if time is to clean some resourcers.
		if (_cache.isNearLimit()) {
			destroy();
		}
	}

	/**
	 * Destroy the bitmap
	 */
	public void destroy() {
		// Guarded by the reference flag so a second destroy does not decrement the count twice.
		if (_bitmap != null) {
			if (_referenced) {
				_referenced = false;
				_sReferences.get(_key).decrementAndGet();
			}
			// Only the last wrapper on a key recycles the shared bitmap, so recycling never pulls
			// it from under another wrapper that still holds it.
			if (loaded() && _sReferences.get(_key).get() == 0) {
				_bitmap.recycle();
				_cache.remove(_key);
			}
			_bitmap = null;
			// Reaches the listener only while active; pause calls destroy before clearing the
			// flag, so the listener still gets this.
			notifyInvalid(new BitmapUnloadedException());
		}
	}

	/**
	 * Clients of the BitmapWrapper shall call this throughout their pause life
	 * cycle, unless unload has been explicitly called sooner.
	 */
	public void pause() {
		destroy();
		this._active = false;
	}

	/**
	 * Clients of the BitmapWrapper shall call this throughout their resume life
	 * cycle, only resumed the resources if a previous call to pause has been
	 * seen.
	 */
	public void resume() {
		this._active = true;
		// Restart loading the BitMap
		check();
	}

	public long memorySize() {
		if (loaded()) {
			return BitmapUtils.getByteCount(_bitmap);
		}

		return 0;
	}

	public boolean loaded() {
		return _bitmap != null && !_bitmap.isRecycled();
	}

	public void setMaxSize(int maxSize) {
		this._curMaxSize = maxSize;
	}

	/**
	 * Callback method when a Bitmap will be remove from the cache. When
	 * evicted, the associated bitmapwrapper goes invalid. Otherwise the new
	 * bitmap is taken over.
	 */
	@Override
	@Deprecated
	public void onEntryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
		if (evicted) {
			// destroy already reports invalid when it held a bitmap, so an active listener can be
			// told twice.
			destroy();
			notifyInvalid(new BitmapUnloadedException());
		} else {
			// A replaced entry is taken over without touching the reference count.
			_bitmap = newBitmap;
			notifyValid();
		}
	}

	// ======== INTERFACE / ABSTRACT ======== //

	public static interface BitmapWrapperListener {
		public void onValidBitmap(BitmapWrapper curBitmap, Bitmap createdBitmap);

		public void onInvalidBitmap(BitmapWrapper curBitmap, Throwable cause);
	}

	// =========================== SPECIAL EXCEPTION =============================== //
	public class BitmapUnloadedException extends RuntimeException {
		private static final long serialVersionUID = 7422867540123569859L;
	}

	/**
	 * Clearing the loader afterwards lets check start a fresh load if this one failed or the
	 * bitmap is later lost.
	 */
	private class AsyncLoader implements Runnable {
		@Override
		public void run() {
			loadBitmap(_curMaxSize);
			_loader = null;
		}
	}

	// =========================== PRIVATE =============================== //

	private void notifyValid() {
		if (_active) {
			_listener.onValidBitmap(this, _bitmap);
		}
	}

	private void notifyInvalid(Throwable error) {
		if (_active) {
			_listener.onInvalidBitmap(this, error);
		}
	}

	/**
	 * Runs on the executor thread, so listener callbacks from here arrive off the UI thread.
	 */
	private void loadBitmap(int maxSize) {
		try {
			if (_path != null) {
				if (InputStreamFactory.getInstance().isZaveCrypted()) {
					InputStream is = InputStreamFactory.getInstance().createInputStream(_path);
					_bitmap = BitmapUtils.getOptimizedBitmap(_path, is, maxSize);
				} else {
					_bitmap = BitmapUtils.getOptimizedBitmap(_path, maxSize);
				}
			} else {
				_bitmap = BitmapUtils.getOptimizedBitmap(_context.getResources(), _res, maxSize);
			}
			
			if(_bitmap != null) 	{
				_cache.put(_key, _bitmap, this);
				// Keeps the size that worked, so later loads start at the reduced size rather than
				// the default.
				_curMaxSize = maxSize;
				notifyValid();
			}
			else 	{
				notifyInvalid(new UnknownError());
			}
		} 
		catch(OutOfMemoryError e) {
			// On out of memory the whole shared cache is emptied to free room before retrying.
			_cache.clear();
			_bitmap = null;
			// Retry with half the size until the minimum size is reached
			if (maxSize > MIN_MAXSIZE) {
				loadBitmap(maxSize / 2);
			} else {
				notifyInvalid(e);
			}
		}
		 catch(IOException e)	{
			 _bitmap = null;
			 notifyInvalid(e);
		 }
	}

	private void check() {
		if (!_referenced) {
			_referenced = true;
			_sReferences.get(_key).incrementAndGet();
		}
		// Starts at most one pending load per wrapper.
		if (!loaded() && _loader == null) {
			_loader = new AsyncLoader();
			sExecutor.execute(_loader);
		}
	}

}
