/*
 * Shows a palette image scaled to fit its view and turns a tap position into the color of the
 * pixel under it, then broadcasts that color with the channel from its description. Lifecycle
 * calls drive a BitmapWrapper: onPreload creates and preloads it, and the other callbacks load,
 * unload, pause, resume or destroy it, so onPreload must run first. The wrapper reports back
 * through onValidBitmap or onInvalidBitmap, and both mark the content as Loaded.
 * LEColorPickerEventWell passes taps, already converted to view-local coordinates, into
 * performNotifyForCoords.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.OnColorChannelModified;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.togglebutton.BitmapWrapper;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;

/**
 * A {@link LEColorPicker} handle the display of a color picker picture.
 * 
 */
public class LEColorPicker extends LayoutElement<LEColorPickerDescription> implements BitmapWrapper.BitmapWrapperListener {
	
	/** event well */
	private LEColorPickerEventWell _eventWell;
	/** view that contains picture */
	private ImageView _view;
	/** bitmap corresponding to the picture */
	private BitmapWrapper _palette;
	
	public LEColorPicker(Context context) {
		super(context);
		
		buildUI();
		
		_eventWell = new LEColorPickerEventWell(this);
	}

	private void buildUI() {
		_view = new ImageView(getContext());
		_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(_view);
	}
	
	@Override
	public void onPreload() {
		setLoadContentState(Status.LoadState.Loading);
		
		// The wrapper reads the image file named in the description; _palette stays null until
		// this runs, which is why the later lifecycle calls depend on it.
		_palette = new BitmapWrapper(getContext(), _layoutElementDescription.getImage().getAbsoluteFilePath(), this);
		_palette.preload();
	}

	@Override
	public void onLoad() {
		_palette.load();
	}

	@Override
	public void onStart() {}

	@Override
	public void onPause() {}

	@Override
	public void onUnload() {
		_palette.unload();
	}

	@Override
	public void onDestroy() {
		_palette.destroy();
	}

	@Override
	public void onActivityPause() {
		_palette.pause();
	}

	@Override
	public void onActivityResume() {
		_palette.resume();
	}

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return _eventWell;
	}

	@Override
	public void onValidBitmap(BitmapWrapper wrapper, final Bitmap result) {
		// The callback may run off the UI thread, so the view update is posted to the view.
		post(new Runnable() {
			@Override
			public void run() {
				_view.setImageBitmap(result);
			}
		});
		
		setLoadContentState(Status.LoadState.Loaded);
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) {
		// getHandler returns null while the view is detached; in that case the image reset is
		// skipped, but the state still moves to Loaded.
		if (getHandler() != null) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					_view.setImageResource(android.R.color.transparent);
				}
			}); 
		}
		
		// A failed palette still counts as Loaded, so the element does not stay in the Loading
		// state.
		setLoadContentState(Status.LoadState.Loaded);
	}
	
	/**
	 * Perform action for the given coords.
	 */
	public void performNotifyForCoords(int x, int y) {
		// Taps that arrive before the bitmap has loaded are ignored.
		if (_palette.loaded()) {
			// get the touch point according to LEColorPicker and Image ratio
			Matrix m = new Matrix();
			// Inverting the image matrix maps view coordinates back to bitmap pixels: with a
			// FIT_CENTER scale of 2 and a vertical offset of 50, view point (40, 150) maps to
			// bitmap pixel (20, 50).
			_view.getImageMatrix().invert(m);
			
			float[] point = new float[] { x, y };
			m.mapPoints(point);
			
			// ignore touches outside of the picture
			Bitmap bitmap = _palette.get();
			int px = (int)point[0];
			int py = (int)point[1];
			// Points in the empty margins around the fitted image map outside the bitmap, and
			// getPixel would throw on them, so they are dropped.
			if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight()) {
				return;
			}
			
			// find pixel color in bitmap
			int color = bitmap.getPixel(px, py);
			
			// perform DispatchEvent
			if (Color.alpha(color) > 9) {
				// Only pixels with alpha above 9 are broadcast, so transparent areas of the
				// palette do nothing; each OnColorChannelModified listener receives the
				// description's channel and the full ARGB color.
				DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnColorChannelModified, Integer, Integer>(OnColorChannelModified.class) {
					@Override
					public void dispatch(OnColorChannelModified listener, Integer channel, Integer pColor) {
						listener.onColorChannelModified(channel, pColor);
					}
				}, _layoutElementDescription.getColorChannel(), color);
			}
		}
	}
}
