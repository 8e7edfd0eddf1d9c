package com.ralvavan.utils.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvavan.easing.Easing;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.drawable.ScrollBarDrawable;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ImageView Able to animate multiple image sequence in sequence order
 * 
 */
public class MultipleFrameImageView extends ImageView implements AnimationMultiple.AnimationMultipleListener,GestureDetector.OnGestureListener{

	// static variables
	public static final int DIRECTION_NONE = -7;
	public static final int CACHE_MODE_DEFAULT = 0;
	public static final int CACHE_MODE_ALL = 1;
	public static final int CACHE_MODE_NONE = 2;
	public static final int DIRECTION_HORIZONTAL = 0;
	public static final int DIRECTION_VERTICAL = 1;
	private static final int CACHE_MODE_AUTO = -1;
	private static final int MAX_ANIMATED_LOOP = 5;
	private static int SUCCESS_STATE_OK = 0;
	private static int SUCCESS_STATE_NOK = 1;
	private static int SUCCESS_STATE_NOK_OOM = 2;
	private static int SUCCESS_STATE_CANCELED = 3;

	// drawing variables
	private int _currentFrameIndex = 0;
	private boolean _initialized = false;
	private float _scrollStepSize = -1;
	private boolean _loop = false;
	private int _direction = DIRECTION_NONE;
	private float _downCoord = 0.0f;
	private boolean _autoAnim = false;
	private long _animDuration = 0;

	private BitmapFactory.Options _qualityOptions;
	// image source
    private String _folderPath;
	private String[] _fileList;
	private float _frameRate = 1.0f/24.0f; // default framerate (s)

	// cache variables
	private int _cacheMode = CACHE_MODE_AUTO;
	private float _memoryCacheSize = 10000000; 

	private AnimationMultiple _animation;

	private int _imgWidth;
	private int _imgHeight;
	private int _nOfImageInCache = 0;
	private Bitmap.Config _speedBitmapConfig;
	private BitmapFactory.Options _speedOptions;
	private int _useSampleSize = 1;

	private Hashtable<String, Bitmap> _cache = new Hashtable<String, Bitmap>();
	BuildCacheThread _buildCacheThread;

	private boolean _shouldManageEvent = true;

	private boolean canChangeFrame = true;

	private boolean _atFirstImage;

	private boolean _atLastImage;	
	
	private ScrollBarDrawable _scrollBar ;
	private Drawable.Callback _scrollbarCallback ;

	protected GestureDetector _gestureDetector;

	/**
	 * caching thread
	 * 
	 */
	private class BuildCacheThread extends Thread {

		int nOfPictureMax = -1;
		int successState = SUCCESS_STATE_OK;

		public BuildCacheThread(int nOfImageInCache) {
			nOfPictureMax = nOfImageInCache;
		}

		public void cancel() {
			successState = SUCCESS_STATE_CANCELED;
		}

		@Override
		public void run() {
			super.run();
			// The list is read once, since unbindRessources can clear the field while this runs.
			String[] fileList = _fileList != null ? _fileList : new String[0];
			int nOfPicture = fileList.length;
			// A limit of 0 or less means no limit, and the whole list is cached.
			if (nOfPictureMax > 0) {
                nOfPicture = Math.min(nOfPictureMax, fileList.length);
			}
			// Stride over the file list so that a partial cache is spread evenly across the
			// sequence. Example: 100 files with room for 30 gives ceil(100/30) = 4, caching every
			// 4th frame. The loop bound is nOfPicture, not the list length, so with a step above 1
			// only the indices below nOfPicture are visited.
			int step = (int) Math.ceil(fileList.length * 1.0f / nOfPicture);

			Bitmap newBitmap;
			Bitmap b;
			// The loop stops at the first failure or after cancel(), because every failure path
			// sets successState to something other than OK.
			for (int i = 0; i < nOfPicture && successState == SUCCESS_STATE_OK; i += step) {
				b = _cache.get(fileList[i]);

				// Frames already cached and not recycled are skipped, so running the build a
				// second time only fills the gaps.
				if (b == null || b.isRecycled()) {
					newBitmap = null;
					Bitmap tmpB;

					try {
						// load lower bitmap
                        tmpB = BitmapFactory.decodeFile(getAbsoluteImgPath(fileList[i]), _speedOptions);
                        // With a sample size of 1 the decoded bitmap is still at full file size,
                        // so it is scaled down to the computed _imgWidth x _imgHeight. With a
                        // larger sample size it is scaled to that size divided by the sample
                        // size, unless the decoder has already made it no wider.
                        if (tmpB != null && (_useSampleSize == 1 || tmpB.getWidth() > _imgWidth / _useSampleSize)) {
                            // bitmap loaded not scaled
                            newBitmap = BitmapUtils.createScaledBitmapNRecycle(tmpB, Math.max(1, _imgWidth / _useSampleSize), Math.max(1, _imgHeight / _useSampleSize), true);
                        } else {
                            newBitmap = tmpB;
						}
					} catch (Throwable e) {
						DecimalFormat df = new DecimalFormat();
						df.setMaximumFractionDigits(2);
						df.setDecimalSeparatorAlwaysShown(true);
						Log.w("MutipleFrameIV", " OOM : check the memory cache size...  " + df.format(_memoryCacheSize * 1.0 / 1000000) + "Mbts seems to be too much.");
						successState = SUCCESS_STATE_NOK_OOM;
					}

					// The file list and cache can be cleared by unbindRessources while this thread
					// runs. A null bitmap or a missing list marks the build as failed instead of
					// storing the frame.
					if (newBitmap != null && _cache != null && _fileList != null) {
						_cache.put(fileList[i], newBitmap);
						// If the view is showing this frame, it is rendered again from the freshly
						// cached bitmap.
						loaded(i);
					} else {
						successState = SUCCESS_STATE_NOK; // bitmap not loaded or cache
						// no more existing
					}
				}
			}
			// This runs on the cache thread, not the UI thread, for every end state, including
			// cancel and OOM.
			buildCacheEndedWithState(successState);
		}
	}

	public MultipleFrameImageView(Context context) {
		super(context);
		
		// The GestureDetector is built through SafeHandler.postAndWait, so it exists before the
		// constructor returns, whichever thread calls it.
		SafeHandler.getInstance().postAndWait(new Runnable() {		
			@Override
			public void run() {
				_gestureDetector = new GestureDetector(getContext(), MultipleFrameImageView.this);
			}
		});

		_animation = new AnimationMultiple();
		_animation.addAnimationMultipleListener(this);
		// This sets the frame rate on the AnimationMultiple class, which affects every instance,
		// not only this view's animation.
		AnimationMultiple.setFrameRate(24);
		
		setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				startAnimation(getAnimDuration());
			}
		});

		_qualityOptions = computeBitmapOptionsQuality();
		
		_scrollbarCallback = new Drawable.Callback() {
			
			@Override
			public void unscheduleDrawable(Drawable who, Runnable what) {}
			
			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when) {}
			
			@Override
			public void invalidateDrawable(Drawable who) {
				// Redraw only when the scrollbar is actually drawn. Style 0 means it is hidden,
				// and onDraw skips it as well.
				if(_scrollBar.getDrawStyle() != ScrollBarDrawable.DRAW_STYLE_NONE){
				    invalidate();
				}
			}
		};

		_scrollBar = new ScrollBarDrawable(getContext(), false);
		_scrollBar.setCallback(_scrollbarCallback);
	}
	
	@Override
	public void setScaleType(ScaleType scaleType) {
		// Any other scale type is refused and FIT_CENTER is always applied. adjustImgSize computes
		// the cache size on a fit-to-view basis.
		if (scaleType != ScaleType.FIT_CENTER) {
            Log.w("", "warning, scale type isn't compatible with multiple frame image : use FIT_CENTER");
		}
		super.setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Sets the source folder for this image, folder containing all image
	 * sequence, this function automatically set the right file list from the
	 * folder path.
	 * 
	 * @param pathToFolder
	 */
	public void setSourceFolder(String pathToFolder) {
		_folderPath = pathToFolder;
		File folder = new File(_folderPath);
		// folder.list() returns null when the path is not a readable directory, and Arrays.sort
		// would then throw.
		String[] imagesPath = folder.list();
        // sort image, is necessary !
        Arrays.sort(imagesPath);
		setFileList(imagesPath);
	}

	/**
	 * Defines all images for the sequence, the first image is automatically set
	 * to this ImageView.
	 * 
	 * @param list
	 */
	public void setFileList(String[] list) {
		_fileList = list;
		if(_fileList!=null&&_fileList.length!=0) {
            // Only the first frame is shown here. The cache and sizes are computed later in
            // init(), once the view has a size.
            setImageURI(Uri.parse(getAbsoluteImgPath(_fileList[0])));
		}
		initScrollBars();
	}

	public String[] getFileList() {
		return _fileList;
	}

	/**
	 * Getter for frame rate
	 * 
	 * @return the time in second between each frame
	 */
	public float getFrameRate() {
		return _frameRate;
	}

	/**
	 * Define time in second between each frame
	 * 
	 * @param frameRate
	 *            time in second
	 */
	public void setFrameRate(float frameRate) {
		_frameRate = frameRate;
	}

	/**
	 * Getter for cach mode
	 * 
	 * @return cachemode : CACHE_MODE_ALL, CACHE_MODE_DEFAULT, CACHE_MODE_NONE
	 */
	public int getCacheMode() {
		return _cacheMode;
	}

	/**
	 * Setter for cache mode
	 * 
	 * @param cacheMode
	 *            : CACHE_MODE_ALL, CACHE_MODE_DEFAULT, CACHE_MODE_NONE
	 */
	public void setCacheMode(int cacheMode) {
		_cacheMode = cacheMode;
	}

	/**
	 * Getter for memory cache size
	 * 
	 * @return Memory cache Size (absolute units)
	 */
	public float getMemoryCacheSize() {
		return _memoryCacheSize;
	}

    /**
     * Setter for memory cache size.</br> Be careful if this cache size is too
     * much, building the cache may result in a OOM.
     * </br> If yes, you have to use less MCS value.
     * 
     * @param memoryCacheSize
     */
    public void setMemoryCacheSize(float memoryCacheSize) {
        this._memoryCacheSize = memoryCacheSize;
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// init when size exist and file list are loaded
		if (!_initialized) {
			init();
		}

		initScrollBars();
	}

	private void initScrollBars() {
	    // Sizing is skipped until layout gives a width. With an empty or null list, cptFile is 0
	    // and the float division gives Infinity.
	    if (getWidth() != 0) {
    		_scrollBar.setMaxRight(getWidth());
    		_scrollBar.setMaxBottom(getHeight());
    
    		// compute size
    		float size = 1;
    		int cptFile = 0;
    		if (_fileList != null){
    			cptFile = _fileList.length;
    		}
    		if (_scrollBar.isVertical()) {
    			size = 1.0f * getHeight() / cptFile;
    		} else {
    			size = 1.0f * getWidth() / cptFile;
    		}
    		// Rounds to the nearest pixel. Example: a 480 px width with 24 files gives a thumb 20
    		// px long.
    		_scrollBar.setSize((int) (0.5f + size));
	    }
		
	}

	private void init() {
		if (_fileList != null && _fileList.length != 0) { // file list not empty
			computeImgSize();
			// The bitmap config must be set before any computeNeededSize call, since the bytes per
			// pixel come from it.
			_speedBitmapConfig = computeBitmapConfigSpeed();

			// compute cache mode
			if (_cacheMode == CACHE_MODE_AUTO) {
				_cacheMode = computeCacheMode();
			}

			if (_cacheMode == CACHE_MODE_ALL) {
				// In ALL mode every frame is cached, and memory is kept within budget by
				// downsampling instead of by caching fewer frames.
				_useSampleSize = computeMemoryLimitSampleSize();
				_nOfImageInCache = _fileList.length;
			} else if (_cacheMode == CACHE_MODE_DEFAULT) {
				_nOfImageInCache = computeNOfImgInCache();
			}

			// create options
			_speedOptions = new BitmapFactory.Options();
			// These options must be ready before the cache thread starts, because the thread
			// decodes with _speedOptions.
			_speedOptions.inSampleSize = _useSampleSize;
			AFMultiOSWrapper.setBitmapOptionQualityOverSpeed(_speedOptions, false);
			_speedOptions.inPreferredConfig = _speedBitmapConfig;

			// build all cache or part of cache

			// launch caching in a separated thread if cache mode is not
			// CACHE_MODE_NONE.
			if (_cacheMode != CACHE_MODE_NONE) {
                _buildCacheThread = new BuildCacheThread(_nOfImageInCache);
                _buildCacheThread.setPriority(Thread.NORM_PRIORITY - 1);
                _buildCacheThread.start();
                // When caching, an auto animation that does not loop waits for
                // buildCacheEndedWithState to start it. Only a looping one starts at once.
                if (_loop && _autoAnim) {
                    startAnimation(getAnimDuration());
				}
			} else {
				// can play anim without cache
                if (_autoAnim) {
                    startAnimation(getAnimDuration());
				}
			}
			// This is set even when the cache is still building, so onSizeChanged never starts a
			// second build thread.
			_initialized = true;
		} else {
            Log.w("MultipleFrameIV", " source folder not set ! ");
		}
	}

	/**
    * Allow you to stop cache loading if cache loading should be stopped.
    */
    public void cancelCacheLoading() {
        // Switching to NONE also stops later paths from treating the view as cached. The thread
        // stops at its next loop check, not immediately.
        _cacheMode = CACHE_MODE_NONE;
        if (_buildCacheThread != null) {
            _buildCacheThread.cancel();
            _buildCacheThread = null;
		}
	}

	private String getAbsoluteImgPath(String imgPath) {
        // Without a folder, entries in the list are used as full paths on their own.
        return _folderPath != null ? _folderPath + "/" + imgPath : imgPath;
	}

	private BitmapFactory.Options computeBitmapOptionsQuality() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}

	private Bitmap.Config computeBitmapConfigSpeed() {
		// This assumes the context is an Activity. Any other Context throws ClassCastException.
		int pixelFormat = ((Activity) getContext()).getWindow().getAttributes().format;
		Bitmap.Config config = Bitmap.Config.ARGB_8888;

		// Window formats from 0 to 3 keep ARGB_8888. Any other format picks a 16-bit config,
		// depending on whether a PNG is in the list.
		if (pixelFormat != -1 && pixelFormat < 4) {
			if (pixelFormat <= 3) {
				config = Bitmap.Config.ARGB_8888;
			}
		} else {
			// check if there is png images in images folder...
			// if no : get image without alpha
		    if (needTransparency()) {
				config = Bitmap.Config.ARGB_4444;
			} else {
				config = Bitmap.Config.RGB_565;
			}
		}
		return config;
	}

	private boolean needTransparency() {
		boolean result = false;
		for (int i = 0; !result && i < _fileList.length; i++) {
			// Any name ending in "png" counts as possibly transparent. The check is
			// case-sensitive, so ".PNG" is not matched.
			if (_fileList[i].endsWith("png")) {
				result = true;
			}
		}
		return result;
	}

	private void computeImgSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        String finalPath = getAbsoluteImgPath(_fileList[0]);
		// Only the first file's bounds are read. Every frame is assumed to share its dimensions.
		BitmapFactory.decodeFile(finalPath, options);
		_imgWidth = options.outWidth;
		_imgHeight = options.outHeight;

		// resize image if imgWidth or Height greater than the
		// current size widget
		if (getWidth() != 0) {
			adjustImgSize();
		}
	}

	// reajust image size if needed
	private void adjustImgSize() {
		float scale = 1.0f;
		if (_imgWidth > getWidth() || _imgHeight > getHeight()) {
			// if scaling, keep ratio and fit to min side...
		    if (1.0f * getWidth() / getHeight() > 1.0f * _imgWidth / _imgHeight) {
                scale = 1.0f * getHeight() / _imgHeight;
		    } else {
                scale = 1.0f * getWidth() / _imgWidth;
			}
		}
		// Multiplying an int by a float truncates, so the sizes round down.
		_imgWidth *= scale;
		_imgHeight *= scale;
	}

	/**
	 * Return the appropriate mode to load the image by comparing the total
	 * memory needed and the memory cache size
	 * 
	 * @return CACHE_MODE_ALL if memoryNeeded < memoryCacheSize |
	 *         CACHE_MODE_NONE else
	 */
	private int computeCacheMode() {
		int result = CACHE_MODE_NONE;

		int neededSize = computeNeededSize();
		// Needed bytes = width * height * bytes per pixel * frame count. The total is capped at
		// the largest int value for large sequences.
		if (neededSize < _memoryCacheSize) {
			result = CACHE_MODE_ALL;
		} else if (_direction == DIRECTION_NONE) {
			result = CACHE_MODE_NONE;

		}

		return result;
	}

	/**
	 * Return the number max of image to cache
	 * 
	 * @return the number max of images of this current frame sequence that can
	 *         be use with the current memory cache size.
	 */
	private int computeNOfImgInCache() {
		int nOfPicture = 0;
		// Counts how many frames fit strictly under the budget. It returns 0 when even one frame
		// does not fit.
		while (computeNeededSize(nOfPicture + 1) < _memoryCacheSize) {
			nOfPicture++;
		}
		return nOfPicture;
	}

	/**
	 * Returns the sample size that allow you to load all image of a sequence
	 * and show it in screen.
	 * 
	 * @return the sample size to apply in the Options object created for option
	 *         loading image.
	 */
	private int computeMemoryLimitSampleSize() {

		int sampleSize = 1;
		int neededSize = computeNeededSize();

		// The loop divides by the new sample size each time, not by 2, so the estimate falls
		// faster than real decoded memory. Example: 40 MB against a 10 MB budget gives 40/2 = 20,
		// then 20/4 = 5, so the result is 4.
		while (neededSize > _memoryCacheSize) {
			sampleSize *= 2;
			neededSize /= sampleSize;
		}

		return sampleSize;
	}

	/**
	 * @return Total memory needed in memory for loading the file list, function
	 *         compute take into account the size of this view, and colordepth
	 */
	public int computeNeededSize() {
		return computeNeededSize(_fileList.length);
	}
	
	private int computeNeededSize(int nOfPicture) {
		int pixelDepth = getPixelSizeWithConfig(_speedBitmapConfig);
		return (int) Math.min(Integer.MAX_VALUE, (long) _imgWidth *

		_imgHeight * pixelDepth * nOfPicture);
	}

	/**
	 * Method called when caching is ended
	 * 
	 * @param state
	 */
	private void buildCacheEndedWithState(int state) {
		_buildCacheThread = null;
		// A null list means unbindRessources ran during the build, so whatever the thread cached
		// after that is released here.
		if(_fileList==null){
		    unbindRessources();
		}else{
            if (state == SUCCESS_STATE_NOK_OOM) {
                _cache.clear(); // free cache when OOM occurs.
            }
            if (_autoAnim) {
                startAnimation(getAnimDuration());
			}
		}
	}

	private int getPixelSizeWithConfig(Bitmap.Config speedBitmapConfig) {
		// ARGB_8888 and any unknown config count as 4 bytes per pixel.
		int result = 4;
		if (speedBitmapConfig == Bitmap.Config.ALPHA_8) {
			result = 1;
		}
		if (speedBitmapConfig == Bitmap.Config.ARGB_4444 || speedBitmapConfig == Bitmap.Config.RGB_565) {
			result = 2;
		}

		return result;
	}

	/**
	 * Returns if this view should receive and process the motion events, this
	 * variable override the clickable state ...
	 * 
	 * @return true if the view stands for the touch events | false else.
	 */
	public boolean isShouldManageEvent() {
		return _shouldManageEvent;
	}

	/**
	 * Sets if this view should manage the touch events. Set to false if you
	 * want to catch events for a view over this one, using the autoplay
	 * function, set this to false.
	 * 
	 * @param shouldManageEvent
	 */
	public void setShouldManageEvent(boolean shouldManageEvent) {
		_shouldManageEvent = shouldManageEvent;
	}

	/**
	 * Sets the direction of the sequence, use DIRECTION_VERTICAL and
	 * DIRECTION_HORIZONTAL static variables to set the orientation of the
	 * animation sequence.
	 * 
	 * @param direction
	 */
	public void setDirection(int direction) {
		setDirection(direction, ScrollBarDrawable.DRAW_STYLE_DEFAULT);
	}
	
	public void setDirection(int direction, int scrollBarStyle){
		_direction = direction;
		_scrollBar.setVertical(direction == DIRECTION_VERTICAL);
		_scrollBar.setStyle(scrollBarStyle);
	}

	/**
	 * Getter for direction
	 * 
	 * @return DIRECTION_VERTICAL, DIRECTION_HORIZONTAL or DIRECTION_NONE
	 */
	public int getDirection() {
		return _direction;
	}

	/**
	 * Returns if the animation should start automatically
	 * 
	 * @return true if animation starts after initialization
	 */
	public boolean isAutoAnim() {
		return _autoAnim;
	}

	/**
	 * Sets if the animation should start automatically
	 * 
	 * @param autoAnim
	 */
	public void setAutoAnim(boolean autoAnim) {
		this._autoAnim = autoAnim;
	}

	public long getAnimDuration() {
        // When no explicit duration is set, it is frames times seconds per frame. Example: 48
        // files at 1/24 s gives 2000 ms. It throws if the file list is null.
        return _animDuration != 0 ? _animDuration : (long) (_frameRate * _fileList.length * 1000);
	}

	public void setAnimDuration(long animDuration) {
		this._animDuration = animDuration;
	}

	/**
	 * Getter for scroll step Size
	 * 
	 * @return step size
	 */
	public float getScrollStepSize() {
		return _scrollStepSize;
	}

	/**
	 * Sets scroll step size
	 * 
	 * @param scrollStepSize
	 */
	public void setScrollStepSize(float scrollStepSize) {
		_scrollStepSize = scrollStepSize;
	}

	/**
	 * Returns if animation will loop
	 * 
	 * @return true if loop is setted | false else
	 */
	public boolean isLoop() {
		return _loop;
	}

	/**
	 * Sets if the sequence should be played with loop effect
	 * 
	 * @param loop
	 */
	public void setLoop(boolean loop) {
		_loop = loop;
	}

	/**
	 * Decoding can run off the UI thread, for example from the cache thread through loaded(), so
	 * the bitmap is always set on the UI thread.
	 */
	public void setBitmapInUIThread(final Bitmap b) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(b);
			}
		});
	}

	/**
	 * Render frame at index passed in parameters
	 * 
	 * @param frameIndex
	 *            (from 0 to total number of images in file list)
	 */
	public void setFrameIndex(int frameIndex, boolean moreSpeedLessQuality) {
		int applyLimit = applyLimit(frameIndex);
		// Nothing happens when the clamped index equals the current one, so a redraw of the same
		// frame does nothing. That includes the initial index 0.
		if (_currentFrameIndex != applyLimit) {
			BitmapFactory.Options options = _qualityOptions;
			if (moreSpeedLessQuality) {
				options = _speedOptions;
			}

			// The flag is cleared until the next onDraw, so animation ticks skip frames instead of
			// queueing decodes faster than the view draws them.
			canChangeFrame = false;
			Bitmap bitmap = _cache.get(_fileList[applyLimit]);
			
			if (bitmap == null || bitmap.isRecycled()) {
                // A frame that is not cached is decoded synchronously on the calling thread with
                // the chosen options. Quality options are ARGB_8888 and are not scaled.
                bitmap = BitmapFactory.decodeFile(getAbsoluteImgPath(_fileList[applyLimit]), options);
			}
			setBitmapInUIThread(bitmap);
			_currentFrameIndex = applyLimit;
            // Scrollbar position is index / count, so the last frame sits at (n-1)/n, not at 1.
            _scrollBar.setCurrentValue(applyLimit * (1f / _fileList.length));
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//draw scrollbar
		if(_scrollBar.getDrawStyle() != ScrollBarDrawable.DRAW_STYLE_NONE){
			_scrollBar.draw(canvas);
		}
		
		canChangeFrame = true;
	}

	private int getIndexForDistance(float dist) {
		float step = getStep();
		// Rounds the distance to the nearest frame step before clamping or wrapping.
		int tmpIndex = (int) (dist / step + 0.5);
		return applyLimit(tmpIndex);
	}

	/**
	 * When looping, the index wraps and the first/last flags are left unchanged. When not looping,
	 * it clamps to [0, n-1] and updates the flags. A null list always gives 0.
	 */
	private int applyLimit(int frameIndex) {
		int i = 0;
		if (_fileList != null) {

			if (_loop) {
				frameIndex = positiveModulo(frameIndex, _fileList.length);
			} else {
				// if not a loop...
				if (frameIndex <= 0) {
					// ... first image case
					_atFirstImage = true;
					_atLastImage = false;
					frameIndex = 0;
				} else if (frameIndex >= _fileList.length - 1) {
					// ... last image case
					_atLastImage = true;
					_atFirstImage = false;
					frameIndex = _fileList.length - 1;
				} else {
					_atFirstImage = false;
					_atLastImage = false;
				}
			}
			i = frameIndex;
		}
		return i;
	}

	/**
	 * Function called when an image at index index is loaded
	 * 
	 * @param index
	 */
	private void loaded(int index) {
		if (_currentFrameIndex == index) {
			// render again...
			setFrameIndex(index, false);
		}
	}

	/**
	 * Returns the scroller step for each image frame (pixels)
	 * 
	 * @return the number of pixels representing an image increase
	 */
	private float getStep() {
		// get new image step
		float step = _scrollStepSize;
		// -1 is the sentinel for "not set", which makes one full view width span the whole
		// sequence.
		if (step == -1) {
			step = 1.0f * getWidth() / _fileList.length;
		}
		return step;
	}

	public void startAnimation(long animDuration) {
		if (_animation == null || !_animation.isAnimationRunning()) {

			// The start is one step past the current frame, and the run covers exactly one full
			// pass of the sequence.
			int startPosition = (int) (getStep() * (_currentFrameIndex + 1));
			_animation.setAnimationEasing(Easing.LINEAR);
			_animation.startAnimation(startPosition, startPosition + getStep() * _fileList.length, (int) animDuration);
		}
	}

	private void startAnimationFling(int dist) {
		if (_animation == null || !_animation.isAnimationRunning()) {
			int startPosition = (int) (getStep() * _currentFrameIndex);

			_animation.setAnimationEasing(Easing.CUBIC_OUT);
			// A fling plays for a fixed 3000 ms with ease-out, whatever its distance.
			_animation.startAnimation(startPosition, startPosition + dist, 3000);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (_shouldManageEvent) {
			boolean isHandled = false;
			if (event.getPointerCount() == 1) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isHandled |= onUp();
				}
				isHandled |= _gestureDetector.onTouchEvent(event);
			}
			if (super.onTouchEvent(event) || isHandled){
				result = true;
            }
		}
		return result;
	}

	private boolean onUp() {
		// onUP, reset all delta movement to zero
		_downCoord = 0;
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean result = false;

		// if animation playing, we stop it
		if (_animation != null && _animation.isAnimationRunning()) {
			_animation.stopAnimation();
		}

		if (_direction != DIRECTION_NONE) {
			_downCoord = (_direction == DIRECTION_HORIZONTAL) ? e.getX() : e.getY();
			result = true;
		}

		return result;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = true;

		// if direction is not initialized, we don't start tracking
		// anything
		if (_direction == DIRECTION_NONE) {
			result = false;
		} else {
			int direction = -1;

			// A fling never travels more than MAX_ANIMATED_LOOP passes over the sequence. The
			// velocity in px/s is used directly as a distance.
			float maxDist = getStep() * _fileList.length * MAX_ANIMATED_LOOP;
			float dist;

			if (_direction == DIRECTION_HORIZONTAL) {
				if (velocityX < 0)
					direction = 1;
				dist = Math.min(Math.abs(velocityX), maxDist) * direction;
			} else {
				if (velocityY < 0)
					direction = 1;
				dist = Math.min(Math.abs(velocityY), maxDist) * direction;
			}
			startAnimationFling((int) dist);
		}

		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean result;

		// if direction is not initialized, we don't start tracking
		// anything
		if (_direction == DIRECTION_NONE) {
			result = false;
		} else {
			float dist;
			if (_direction == DIRECTION_HORIZONTAL)
				dist = _downCoord - e2.getX();
			else
				dist = _downCoord - e2.getY();
			float step = getStep();
			int frame = _currentFrameIndex;
			// Frames change only after the finger moves more than one step. The anchor is then
			// reset, so the remainder below one step is dropped.
			if (dist > step || dist < -step) {
				// The int cast applies to dist before the division, and the quotient is truncated
				// again by the compound assignment.
				frame += (int) dist / step;
				_downCoord = (_direction == DIRECTION_HORIZONTAL) ? e2.getX() : e2.getY();
			}

			setFrameIndex(frame, true);
			result = true;
		}

		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// DO NOTHING: event should be catched before (onClick)
		return false;
	}

	public void play() {
		startAnimation(getAnimDuration());
	}

	public void pause() {
		if (_animation != null && _animation.isAnimationRunning()) {
			_animation.pauseAnimation();
		}
	}

	public void togglePlayPause() {
		if (_animation != null && _animation.isAnimationRunning()) {
			pause();
		} else {
			play();
		}
	}

	public void gotoPosition(int targetPosition) {
		setFrameIndex(targetPosition, false);
	}

	public void stop() {
		if (_animation != null && _animation.isAnimationRunning()) {
			_animation.stopAnimation();
		}
		setFrameIndex(0, false);
	}

    public static int positiveModulo(int a, int b) {
        // In Java, % keeps the sign of the dividend. Example: -1 % 5 gives -1, which is corrected
        // to 4.
        int res = a % b;
        if (res < 0) {
            res += b;
        }
		return res;
	}

	// CALL THIS METHOD BEFORE ANY DEREFERENCEMENT OF THIS OBJECT, AND BEFORE
	// CALLING finalize()
	public void unbindRessources() {
		if (_animation != null && _animation.isAnimationRunning()) {
			_animation.stopAnimation();
			// The animation is dropped only if it was running. Otherwise it stays referenced.
			_animation = null;
		}
		_autoAnim = false;
		_folderPath = null;
		_fileList = null;

		if (_buildCacheThread != null) {
			cancelCacheLoading();
		}

		freeCache();

	}

	private void freeCache() {
		// The Enumeration comes from a Hashtable, so entries can be removed while iterating.
		// Recycled entries are left in the map.
		Enumeration<String> keys = _cache.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();

			Bitmap bitmap = _cache.get(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                _cache.remove(key);
            }
		}
	}

	@Override
	protected void finalize() throws Throwable {
		unbindRessources();
		super.finalize();
	}

	// Implementation of AnimationMultipleListener
	@Override
	public void onAnimationMultipleStarted(Object sender) {
	}

	@Override
	public void onAnimationMultipleChanged(Object sender, float[] values) {
		int index = getIndexForDistance(values[0]);
		// Changes are skipped until the previous frame has been drawn, which keeps frame decoding
		// in step with drawing.
		if (index != _currentFrameIndex && canChangeFrame) {
			setFrameIndex(index, true);
		}
	}

	@Override
	public void onAnimationMultipleEnded(Object sender) {
        if (_fileList != null) {
            if (_autoAnim && _loop) {
                // we restart the anim if it should loop in auto mode
                startAnimation(getAnimDuration());
            } else {
                // When the animation ends, the current frame is decoded again with quality
                // options. The same-index guard in setFrameIndex means this may do nothing.
                setFrameIndex(_currentFrameIndex, false);
            }
		}
	}

	@Override
	public void onAnimationMultipleStopped(Object sender) {
	}

	public boolean isAtFirstImage() {
		return _atFirstImage;
	}

	public boolean isAtLastImage() {
		return _atLastImage;
	}

}
