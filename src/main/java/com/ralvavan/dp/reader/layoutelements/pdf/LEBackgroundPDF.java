/*
 * Shows a PDF page's background by decoding bitmaps off the main thread. After preload, a posted
 * runnable checks the description's preview state. If the preview is Loaded it decodes the PDF
 * preview image; otherwise it decodes the background image in two passes, first reading the bounds
 * and then the pixels. A listener on the preview-state property cancels any background decode and
 * switches to the preview once that state becomes Loaded. Both decodes try to reuse a same-sized
 * bitmap from a shared cache, and onDestroy returns both bitmaps to that cache.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LEBackgroundPDF extends AbsLEPDF<LEBackgroundPDFDescription> implements PropertyChangeListener
{
	/**
	 * Static, so the decodes of every instance queue on this one executor.
	 */
	private static SingleThreadExecutor _previewLoader = new SingleThreadExecutor();
	private Task<LEBackgroundPDFDescription, Bitmap> _readBackgroundTask;
	private Task<LEBackgroundPDFDescription, Bitmap> _readPreviewTask;
	/**
	 * Each decode kind has its own options, so cancelling the background decode leaves a preview
	 * decode running.
	 */
	private BitmapFactory.Options _bitmapFactoryOptions = new BitmapFactory.Options();
	private BitmapFactory.Options _bitmapFactoryBackgroundOptions = new BitmapFactory.Options();

	protected Bitmap _previewBackground;

	@SuppressLint("NewApi")
	public LEBackgroundPDF(Context context)
	{
		super(context);
		// Decoded bitmaps are made mutable so that, once returned to the cache, they can later
		// serve as inBitmap decode targets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			_bitmapFactoryOptions.inMutable = true;
			_bitmapFactoryOptions.inSampleSize = 1;
			_bitmapFactoryBackgroundOptions.inMutable = true;
			_bitmapFactoryBackgroundOptions.inSampleSize = 1;
		}

	}

	public synchronized void onPreload()
	{
		super.onPreload();
		// Posting defers the choice between preview and background to the handler's thread and
		// lets onDestroy withdraw it.
		_handler.post(_loadPreviewsRunnable);
	}

	public void setLayoutElementDescription(final LayoutElementDescription layoutElementDescription)
	{
		super.setLayoutElementDescription(layoutElementDescription);
		// Only preview-state changes are observed; onDestroy removes this listener again.
		_layoutElementDescription.getStatus().addPropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		// Only a change to Loaded triggers anything; other new values are ignored.
		if (event.getPropertyName().equals(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString()) && event.getNewValue() == Status.LoadState.Loaded)
		{
			cancelBackground();
			loadPreview();
		}
	}

	private void cancelBackground()
	{
		if (_readBackgroundTask != null)
		{
			_readBackgroundTask.cancel();
		}
		// A decodeStream call still in flight with these options may stop early and return null,
		// which postExecute then receives.
		_bitmapFactoryBackgroundOptions.requestCancelDecode();
	}

	private void loadBackground()
	{
		// At most one background task runs at a time, and none starts when the description has no
		// background image path.
		if (_readBackgroundTask == null && !TextUtils.isEmpty(_layoutElementDescription.getBackgroundImagePath()))
		{
			_readBackgroundTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription)
			{
				@Override
				public void postExecute(Bitmap result)
				{
					// The element is marked Loaded even when the decode returned null.
					setLoadContentState(Status.LoadState.Loaded);
					_previewBackground = result;
					if (_previewBackground != null)
					{
						_previewImageView.setImageBitmap(_previewBackground);
					}
					// Clearing the field lets a later loadBackground start a new task.
					_readBackgroundTask = null;
				}

				@Override
				@SuppressLint("NewApi")
				public Bitmap doInBackground()
				{
					InputStream isDecode = null;
					InputStream is = null;
					try
					{
						// First pass: with inJustDecodeBounds set, decodeStream only fills
						// outWidth and outHeight. That stream is consumed, so a second stream is
						// opened for the pixels.
						_bitmapFactoryBackgroundOptions.inJustDecodeBounds = true;

						isDecode = InputStreamFactory.getInstance().createFileInputStream(_layoutElementDescription.getBackgroundImagePath());
						BitmapFactory.decodeStream(isDecode, null, _bitmapFactoryBackgroundOptions);

						is = InputStreamFactory.getInstance().createFileInputStream(_layoutElementDescription.getBackgroundImagePath());

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							// Looks for a cached bitmap with the measured size; for example, a
							// 1024x768 image asks for remove(1024, 768).
							Bitmap reuseBitmap = ReusedBitmapCache.getInstance().remove(_bitmapFactoryBackgroundOptions.outWidth, _bitmapFactoryBackgroundOptions.outHeight);
							if (reuseBitmap != null)
							{
								_bitmapFactoryBackgroundOptions.inBitmap = reuseBitmap;
							}
						}

						// This must be reset, or the second pass would also return bounds only and
						// no bitmap.
						_bitmapFactoryBackgroundOptions.inJustDecodeBounds = false;

						return BitmapFactory.decodeStream(is, null, _bitmapFactoryBackgroundOptions);
					}
					finally
					{
						IOUtils.closeQuietly(isDecode);
						IOUtils.closeQuietly(is);
					}
				}
			};
			_readBackgroundTask.executeOnExecutor(_previewLoader);
		}
	}

	/**
	 * The decode runs only while no preview task is pending; postExecute clears the field.
	 */
	private void loadPreview()
	{
		if (_readPreviewTask == null)
		{
			_readPreviewTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription)
			{
				@Override
				public void postExecute(Bitmap result)
				{
					_preview = result;
					if (_preview != null)
					{
						_previewImageView.setImageBitmap(_preview);
					}
					_readPreviewTask = null;
					setLoadContentState(Status.LoadState.Loaded);
				}

				@Override
				@SuppressLint("NewApi")
				public Bitmap doInBackground()
				{
					InputStream previewStream = null;
					try
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							// The reuse lookup uses the preview size stored in the description,
							// not a bounds pass.
							Bitmap reuseBitmap = ReusedBitmapCache.getInstance().remove(_layoutElementDescription.getPreviewWidth(),
									_layoutElementDescription.getPreviewHeight());
							if (reuseBitmap != null)
							{
								_bitmapFactoryOptions.inBitmap = reuseBitmap;
							}
						}
						// Opened directly rather than through InputStreamFactory. A missing file
						// prints the trace and yields null, and postExecute still marks the
						// element Loaded.
						previewStream = new FileInputStream(_layoutElementDescription.getPDFPreviewPath());
						return BitmapFactory.decodeStream(previewStream, null, _bitmapFactoryOptions);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					finally
					{
						IOUtils.closeQuietly(previewStream);
					}
					return null;
				}

			};
			_readPreviewTask.executeOnExecutor(_previewLoader);
		}
	}

	public void onAllTilesLoaded(PDFTileView pdfTileView)
	{

	}

	/**
	 * Used when the element has no description: builds an empty one from the frame and binds it to
	 * the PDF view. Width, height, gravity and margins all start at zero.
	 */
	public void initWithoutDescription(Constants.Rect relativeFrame, Constants.Size originalPageModelSize)
	{
		_layoutElementDescription = new LEBackgroundPDFDescription();
		_layoutElementDescription.setRelativeFrame(relativeFrame, originalPageModelSize);
		_pdfView.setDataSource(_layoutElementDescription);

		FrameLayout.LayoutParams newElasticLayoutParams = new FrameLayout.LayoutParams(0, 0, 0);
		newElasticLayoutParams.setMargins(0, 0, 0, 0);
		setLayoutParams(newElasticLayoutParams);
	}

	public void onStart()
	{

	}

	public void onUnload()
	{
		super.onUnload();
	}

	public void onDestroy()
	{
		if (_layoutElementDescription != null)
		{
			_layoutElementDescription.getStatus().removePropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
		}
		// Hands both bitmaps to the shared cache so later decodes of the same size can reuse them.
		ReusedBitmapCache.getInstance().add(_preview);
		ReusedBitmapCache.getInstance().add(_previewBackground);
		// Stops any decode still running with either options object.
		_bitmapFactoryBackgroundOptions.requestCancelDecode();
		_bitmapFactoryOptions.requestCancelDecode();
		// Drops a pending preview/background choice so it cannot run after destruction.
		_handler.removeCallbacks(_loadPreviewsRunnable);
		super.onDestroy();
	}

	/**
	 * Loads the preview when its state is already Loaded and the background otherwise, so an image
	 * shows before the preview is ready.
	 */
	Runnable _loadPreviewsRunnable = new Runnable()
	{
		public void run()
		{
			Status.LoadState previewState = _layoutElementDescription.getStatus().getPreviewState();
			if (previewState.equals(Status.LoadState.Loaded))
			{
				loadPreview();
			}
			else
			{
				loadBackground();
			}
		}
	};
}
