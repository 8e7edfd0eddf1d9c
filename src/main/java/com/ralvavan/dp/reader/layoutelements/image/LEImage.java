/*
 * Shows one picture for a page element. onPreload decodes the description's file on the shared
 * TileLoader thread, at a size taken from the bounds, the view or the screen. It then shows the
 * bitmap on the main thread and reports Loaded. The content state moves from Loading to Loaded
 * through setLoadContentState, and onDestroy frees the bitmap and goes back to None. A nested
 * listener handles taps: it runs the click actions and may open the full-screen popup on a copy of
 * the description.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.image.tile.TileLoader;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.Task;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.List;

/**
 * Image of a page: the description's file, decoded on the {@link TileLoader} thread at about the
 * element's size and stretched over it. A tap runs the click actions; a full-screen image opens in
 * the full-screen popup.
 */
public class LEImage extends LayoutElement<LEImageDescription> {

    private static final String LOG_TAG = "LEImage";

    private ImageView _imageView;
    private Bitmap _bitmap;
    private Task<String, Bitmap> _loadTask;
    private LEImageEventWellListener _eventWell;

    public LEImage(Context context) {
        super(context);
        _imageView = new ImageView(context);
        _imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the bitmap to the view's box without keeping its aspect ratio; the
        // decode only ensures the bitmap is at least the target size.
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView);
        // Created once per element and handed out by getEventWellListener.
        _eventWell = new LEImageEventWellListener(this);
    }

    @Override
    public void onPreload() {
        final String path = _layoutElementDescription.getFilePath();
        // With no file there is nothing to decode, so the element reports Loaded at once and any
        // waiting container is released.
        if (path == null) {
            setLoadContentState(Status.LoadState.Loaded);
            return;
        }
        setLoadContentState(Status.LoadState.Loading);
        // Computed on the calling thread because it reads view state; the background decode only
        // gets the resulting numbers.
        final Point targetSize = getTargetSize();
        // A decode still queued from an earlier preload is cancelled, so only the newest task sets
        // the bitmap and the state.
        cancelLoading();
        _loadTask = new Task<String, Bitmap>(path) {
            @Override
            public Bitmap doInBackground() {
                return decode(_data, targetSize.x, targetSize.y);
            }

            @Override
            public void postExecute(Bitmap result) {
                // Clearing the reference means a later cancelLoading has nothing left to cancel.
                _loadTask = null;
                // A null result (no stream, out of memory) leaves the bitmap already shown in
                // place but still reports Loaded, so waiters are not held.
                if (result != null) {
                    setImageBitmap(result);
                }
                setLoadContentState(Status.LoadState.Loaded);
            }
        };
        // Runs on the single TileLoader thread, so it queues behind other image decodes and PDF
        // tile renders.
        TileLoader.getInstance().load(_loadTask);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
        // The memory is freed before the state goes to None.
        recycleImageBitmap();
        setLoadContentState(Status.LoadState.None);
    }

    @Override
    public void cancelLoading() {
        // Only a task still referenced is cancelled; a finished one has already cleared the field
        // in postExecute.
        if (_loadTask != null) {
            _loadTask.cancel();
            _loadTask = null;
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWell;
    }

    /**
     * Shows the bitmap (any thread); it is recycled by {@link #recycleImageBitmap()}.
     */
    public void setImageBitmap(final Bitmap bitmap) {
        // Posted so that callers on any thread reach the ImageView and the field on the main
        // thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _bitmap = bitmap;
                _imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Removes the shown bitmap and frees it.
     */
    public void recycleImageBitmap() {
        // The field is cleared before recycling, so onComputeMemorySize and later calls no longer
        // see the freed bitmap.
        Bitmap bitmap = _bitmap;
        _bitmap = null;
        // The view drops its reference before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        _imageView.setImageBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Opens the image in the full-screen popup (action 803, or a tap on a full-screen image).
     */
    @Override
    public void startFullscreen() {
        // Nothing can be opened before a description is set.
        if (_layoutElementDescription == null) {
            return;
        }
        // Listeners are told before the popup action runs.
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLEImageFullScreenListener>(OnLEImageFullScreenListener.class) {
            @Override
            public void dispatch(OnLEImageFullScreenListener listener) {
                listener.onLEImageFullScreen(LEImage.this);
            }
        });
        // The popup gets a clone with the full-screen flag off, so tapping the image inside the
        // popup does not open it again, and the page's description stays unchanged.
        LEImageDescription content = (LEImageDescription) _layoutElementDescription.clone();
        content.setFullScreen(false);
        AveActionShowPopup showPopup = new AveActionShowPopup();
        showPopup.setPopupType(AveActionShowPopup.POPUP_FULLSCREEN);
        showPopup.setContent(content);
        performOnAveAction(showPopup);
    }

    @Override
    protected long onComputeMemorySize() {
        Bitmap bitmap = _bitmap;
        // An absent or recycled bitmap counts as zero bytes.
        return bitmap != null && !bitmap.isRecycled() ? bitmap.getByteCount() : 0;
    }

    /** Decode size: the bounds, else the view size, else the screen. */
    private Point getTargetSize() {
        if (!_bounds.isEmpty()) {
            // Bound sizes are rounded up so the decode never falls below the laid-out size: 300.2
            // by 199.5 gives 301 by 200.
            return new Point((int) Math.ceil(_bounds.size.width), (int) Math.ceil(_bounds.size.height));
        }
        if (getWidth() > 0 && getHeight() > 0) {
            return new Point(getWidth(), getHeight());
        }
        return DeviceUtils.getDisplaySize(getContext());
    }

    /**
     * Decodes the image with the largest power-of-two reduction that keeps it at least as large as
     * the target.
     */
    private static Bitmap decode(String path, int targetWidth, int targetHeight) {
        InputStream stream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills options.outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            stream = InputStreamFactory.getInstance().createImageInputStream(path);
            if (stream == null) {
                return null;
            }
            BitmapFactory.decodeStream(stream, null, options);
            // The bounds pass has consumed this stream, so the real decode opens a fresh one.
            IOUtils.closeQuietly(stream);

            int sampleSize = 1;
            // A zero or negative target keeps the full resolution, with a sample size of 1.
            if (targetWidth > 0 && targetHeight > 0) {
                // The sample size doubles while one more halving still covers the target on both
                // axes. For a 4000 by 3000 image and a 900 by 600 target: 2000 by 1500 passes,
                // then 1000 by 750 passes, then 500 fails. The sample size is 4, so the decode is
                // about 1000 by 750.
                while (options.outWidth / (sampleSize * 2) >= targetWidth && options.outHeight / (sampleSize * 2) >= targetHeight) {
                    sampleSize *= 2;
                }
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            stream = InputStreamFactory.getInstance().createImageInputStream(path);
            if (stream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Out of memory decoding " + path);
            return null;
        } finally {
            // Closes whichever stream is open last, including the first one when an early return
            // or error cut the bounds pass short.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Taps: click actions, then full screen for a full-screen image.
     */
    private static class LEImageEventWellListener extends LayoutElementEventWellListener<LEImage> {

        LEImageEventWellListener(LEImage image) {
            super(image);
        }

        @Override
        public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point start) {
            // The base class decides first, and a hidden element never handles the gesture.
            boolean handled = super.beginGesture(type, direction, start) && getLayoutElement().getVisibility() == View.VISIBLE;
            if (!handled) {
                return false;
            }
            LEImageDescription description = getLayoutElement().getLayoutElementDescription();
            List<AveActionDescription> actions = description.getAveActions(AveActionDescription.TriggerType.Click);
            // The element only claims taps when it has click actions or opens full screen, so taps
            // on a plain image go to other handlers.
            boolean reacts = !actions.isEmpty() || description.isFullScreen();
            // Actions run only on a confirmed single tap, in the description's order, and before
            // the full-screen popup opens.
            if (type == GestureType.SingleTapUpConfirmed) {
                for (AveActionDescription action : actions) {
                    getLayoutElement().performOnAveAction(action);
                }
                if (description.isFullScreen()) {
                    getLayoutElement().startFullscreen();
                }
                return reacts;
            }
            // Down and touch-up give the same answer as the tap, so the element claims the whole
            // tap sequence it will act on.
            if (type == GestureType.OnDown || type == GestureType.TouchUp) {
                return reacts;
            }
            return false;
        }

        @Override
        public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
            // Never takes scrolls, so the page can still be scrolled over the image.
            return false;
        }
    }
}
