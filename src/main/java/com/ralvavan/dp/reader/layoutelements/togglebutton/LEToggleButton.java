/*
 * Shows a toggle button image that switches between a default and a selected bitmap, and can draw
 * a tinted overlay bitmap on top. Each image sits in a BitmapWrapper that onPreload creates,
 * onLoad activates, and unload, pause or destroy release as the element and activity lifecycles
 * run. The wrappers report back through onValidBitmap and onInvalidBitmap, which choose the image
 * to show and update the load state. A static table shared by all instances maps each channel to
 * the one button selected on it, so selecting a button deselects the previous holder.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.OnColorChannelModified;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.events.DispatchListenersManager;

import java.util.Hashtable;

public class LEToggleButton extends LayoutElement<LEToggleButtonDescription>
						    implements BitmapWrapper.BitmapWrapperListener, OnColorChannelModified{
	
	/**
	 * Shared by every instance: the key is a channel ID and the value is the button currently
	 * selected on that channel; channel -1 is never stored.
	 */
	private static Hashtable<Integer, LEToggleButton> _currentSelection = new Hashtable<Integer, LEToggleButton>();
	
	private BitmapWrapper _defaultImage, _selectedImage = null, _colorOverlay = null;
	private ImageView _imageView;
	private LEToggleButtonEventWellListener _gestureDetector;
	/**
	 * Used only to draw the overlay bitmap. The color filter carries the tint and the xfermode the
	 * blend mode; onPreload sets both and onColorChannelModified replaces the tint.
	 */
	private Paint _paint;
	
	public LEToggleButton(Context context) {
		super(context);
		_gestureDetector = new LEToggleButtonEventWellListener(this);
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		buildUI();
	}

	protected void buildUI() {
		_imageView = new ImageView(getContext());		
		_imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(_imageView);
	}
	
	protected void applyBitmap(final Bitmap bitmap) {
		// Bitmaps arrive from the loader thread, so the drawable is swapped through the view's
		// queue, which holds it until the view is attached.
		post(new Runnable() {
			@Override
			public void run() {
				// A new drawable is made on every call, so any color filter set on the previous
				// one is dropped and the overlay rectangle is recomputed on the first draw.
				_imageView.setImageDrawable(new CustomBitmapDrawable(getResources(), bitmap));
			}
		});
	}
	
	/**
	 * Acts only on the drawable shown now; does nothing if no bitmap has been applied yet.
	 */
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		if (_imageView.getDrawable() != null) {
			_imageView.getDrawable().setColorFilter(color, mode);
			_imageView.invalidate();
		}
	}
	
	public void disableColorFilter() {
		// NOTE: Pass null to completly remove color filter.
		if (_imageView.getDrawable() != null) {
			_imageView.getDrawable().setColorFilter(null);
			_imageView.invalidate();
		}
	}

	//===================================================================
    // Implemented methods Layout Element

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return _gestureDetector;
	}
	
//===================================================================
    // Methods

	public void onSelectionChange(boolean selected) {
		// Selecting claims the channel first, which may deselect another button. If a selected
		// image exists but has not loaded, nothing is applied, and the default image is not used
		// as a fallback. Deselecting shows the default image but does not release the channel.
		if (selected) {
			subscribeChannelAccess(_layoutElementDescription.getChannel(), this);
			if (_selectedImage != null) {
				if (_selectedImage.loaded()) {
					applyBitmap(_selectedImage.get());	
				}
			} else if (_defaultImage != null && _defaultImage.loaded()) {	
				applyBitmap(_defaultImage.get());
			}
		} else if (_defaultImage != null && _defaultImage.loaded()) {
			applyBitmap(_defaultImage.get());
		}
	}

	/**
	 * Example: button A holds channel 3 and B subscribes to 3. A.onSelectionChange(false) runs,
	 * which puts A back on its default image, and then B replaces A in the table.
	 */
	protected static void subscribeChannelAccess(int channelID, LEToggleButton layoutElement) {
		if (channelID != -1) {
			// Deselect the element that previously held this channel
			if (_currentSelection.get(channelID) != null && _currentSelection.get(channelID) != layoutElement) {
				_currentSelection.get(channelID).onSelectionChange(false);
			}
			_currentSelection.put(channelID, layoutElement);	
		}
	}

	/**
	 * Only the current holder can remove its entry, so a button that was already displaced cannot
	 * clear the new holder.
	 */
	protected static void unsubscribeChannelAccess(int channelID, LEToggleButton layoutElement) {
		if ((channelID != -1) && 
				(_currentSelection.get(channelID) != null) && 
				(_currentSelection.get(channelID) == layoutElement)) {
			_currentSelection.remove(channelID);	
		}
	}
	
	protected static boolean isChannelAccessSubscribed(int channelID, LEToggleButton layoutElement) {
		boolean isSubscribed = false;
		if ((channelID != -1) && 
				(_currentSelection.get(channelID) != null) && 
				(_currentSelection.get(channelID) == layoutElement)) {
			isSubscribed = true;	
		}
		return isSubscribed;
	}
	
	//======================================================================
    // Implemented methods from parent's abstract class

	@Override
	public void onPreload() {
		// The wrappers are built from absolute file paths. preload starts loading without making a
		// wrapper active, so a bitmap that finishes early sends no callback; load() later finds it
		// loaded and notifies at once.
		if (_layoutElementDescription.getDefaultImage() != null) {		
			_defaultImage = new BitmapWrapper(getContext(), _layoutElementDescription.getDefaultImage().getAbsoluteFilePath(), this);
			_defaultImage.preload();
		}
		if (_layoutElementDescription.getSelectedImage() != null) {
			_selectedImage = new BitmapWrapper(getContext(), _layoutElementDescription.getSelectedImage().getAbsoluteFilePath(), this);
			_selectedImage.preload();
		}
		// The overlay is set up only when both the overlay description and its file exist. The
		// SRC_ATOP filter keeps the overlay's alpha and replaces its color with the tint.
		if (_layoutElementDescription.getColorOverlay() != null && _layoutElementDescription.getColorOverlay().getOverlay() != null) {
			DispatchListenersManager.getInstance(). addListener(OnColorChannelModified.class, this);
			_paint.setColorFilter(new PorterDuffColorFilter(_layoutElementDescription.getColorOverlay().getColor(), PorterDuff.Mode.SRC_ATOP));
			_paint.setXfermode(new PorterDuffXfermode(_layoutElementDescription.getColorOverlay().getBlendMode()));
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Before HONEYCOMB the overlay is drawn semi-transparent.
				_paint.setAlpha(192);
			}
			_colorOverlay = new BitmapWrapper(getContext(), _layoutElementDescription.getColorOverlay().getOverlay().getAbsoluteFilePath(), this);
			_colorOverlay.preload();
		}
		// Stays Loading until checkLoadContentState finds every created wrapper loaded.
		setLoadContentState(Status.LoadState.Loading);		
	}
	
	@Override
	public void onLoad() {
		// load() makes each wrapper active. A wrapper that is already loaded notifies at once;
		// otherwise it queues a load and its callback can arrive on the loader thread.
		if (_defaultImage != null) {
			_defaultImage.load();
		}
		if (_selectedImage != null) {
			_selectedImage.load();
		}
		if (_colorOverlay != null) {
			_colorOverlay.load();
		}
	}

	@Override
	public void onUnload() {
		// unload releases a bitmap only when the cache is near its limit; otherwise the bitmap
		// stays for the next load().
		if (_defaultImage != null) {
			_defaultImage.unload();
		}
		if (_selectedImage != null) {
			_selectedImage.unload();
		}
		if (_colorOverlay != null) {
			_colorOverlay.unload();
		}
	}

	@Override
	public void onDestroy() {
		// The channel is released before the images, so no other button keeps deselecting this
		// one.
		unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);
		if (_layoutElementDescription.getColorOverlay() != null) {
			DispatchListenersManager.getInstance(). removeListener(OnColorChannelModified.class, this);
		}
		if (_defaultImage != null) {
			_defaultImage.destroy();
		}
		if (_selectedImage != null) {
			_selectedImage.destroy();
		}
		if (_colorOverlay != null) {
			_colorOverlay.destroy();
		}
	}
	
	@Override
	public void onStart() {
		//LEToggleButton has nothing to do on onStart cycle
	} 
	
	@Override
	public void onPause() {
		//LEToggleButton has nothing to do on onPause cycle
	}
	
	/**
	 * on activity going to background, release the images
	 */
	@Override
	public void onActivityPause() {
		// pause runs destroy while the wrapper is still active, so onInvalidBitmap can still fire
		// here and clear the image.
		if (_defaultImage != null) {
			_defaultImage.pause();
		}
		if (_selectedImage != null) {
			_selectedImage.pause();
		}
		if (_colorOverlay != null) {
			_colorOverlay.pause();
		}
	}
	
	/**
	 * and resume them otherwise.
	 */
	@Override
	public void onActivityResume() {
		// resume reactivates each wrapper and reloads it. Once a load finishes, onValidBitmap
		// picks the image again from the initial-selection flag, not from the state before the
		// pause.
		if (_defaultImage != null) {
			_defaultImage.resume();
		}
		if (_selectedImage != null) {
			_selectedImage.resume();
		}
		if (_colorOverlay != null) {
			_colorOverlay.resume();
		}
	}
	
	//======================================================================
    // Implemented methods from Bitmap Wrapper listener Delegate

	@Override
	public void onValidBitmap(BitmapWrapper curBitmap, Bitmap createdBitmap) {
		// Without an overlay, each image is shown as soon as its own bitmap arrives. An initially
		// selected button reacts to the selected image, or to any bitmap if there is none. An
		// unselected button reacts only to the default image. With an overlay, nothing is shown
		// until the overlay is loaded, and the needed image is checked with loaded() because the
		// callbacks come in any order. Example: overlay first, then default: the first callback
		// shows nothing, the second shows the default.
		if (_colorOverlay == null) {
			if (_layoutElementDescription.isInitialySelected() && (curBitmap == _selectedImage || _selectedImage == null)) {
				onSelectionChange(true);
			} else if (!_layoutElementDescription.isInitialySelected() && curBitmap == _defaultImage) {
				onSelectionChange(false);
			}
		} else if (_colorOverlay.loaded()) {
			// Without a selected image, a button that starts selected shows its default image.
			if (_layoutElementDescription.isInitialySelected() && (_selectedImage == null || _selectedImage.loaded())) {
				onSelectionChange(true);
			} else if (!_layoutElementDescription.isInitialySelected() && _defaultImage != null && _defaultImage.loaded()) {
				onSelectionChange(false);
			}
		}
		checkLoadContentState();
	}
	
	/**
	 * Reports Loaded only when every wrapper that exists is loaded; a missing image does not hold
	 * it back.
	 */
	private void checkLoadContentState() {
		Status.LoadState result = Status.LoadState.Loaded;
		if (_defaultImage != null && !_defaultImage.loaded()) {
			result = Status.LoadState.Loading;
		}
		if (_selectedImage != null && !_selectedImage.loaded()) {
			result = Status.LoadState.Loading;
		}
		if (_colorOverlay != null && !_colorOverlay.loaded()) {
			result = Status.LoadState.Loading;
		}
		setLoadContentState(result);
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper curBitmap, Throwable cause) {
		// getHandler() is null while the view is detached, and then the image is not cleared. Any
		// failure, including the unload notice from destroy, still sets Loaded, so the element
		// never waits on an image that failed.
		if (getHandler() != null) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					_imageView.setImageResource(android.R.color.transparent);
				}
			});
		}

		setLoadContentState(Status.LoadState.Loaded);
	}

	@Override
	public void onColorChannelModified(int channel, int color) {
		// The listener is registered only when an overlay exists, so the overlay description is
		// present here. Only the tint changes; the blend mode and alpha set in onPreload stay.
		if (channel == _layoutElementDescription.getColorOverlay().getColorChannel()) {
			_paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			_imageView.invalidate();
		}
	}
	
	private class CustomBitmapDrawable extends BitmapDrawable {
		
		private boolean _applyGravity = true;
		private Rect _dstRect = new Rect();
		
		public CustomBitmapDrawable(Resources ressources, Bitmap bitmap) {
			super(ressources, bitmap);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& android.os.Build.VERSION.SDK_INT <= 1000
				&& LEToggleButton.this.isHardwareAccelerated()) {
				// Force software rendering on hardware-accelerated views
				LEToggleButton.this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			// Drawing a recycled bitmap throws, so if the wrapper has recycled this bitmap the
			// drawable draws nothing until a new one is applied.
			if(!getBitmap().isRecycled()) {
				super.draw(canvas);
				if (_colorOverlay != null && _colorOverlay.loaded())
				{
					// Places the overlay at its own pixel size inside the bounds using the
					// drawable's gravity. The result is cached in _dstRect until onBoundsChange
					// sets the flag again.
					if (_applyGravity) {
						copyBounds(_dstRect);
						Gravity.apply(getGravity(), _colorOverlay.get().getWidth(), _colorOverlay.get().getHeight(), getBounds(), _dstRect);
						_applyGravity = false;
					}
					canvas.drawBitmap(_colorOverlay.get(), null, _dstRect, _paint);
				}
			}
		}
		
		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			_applyGravity = true;
		}
	};
}
