/*
 * Displays a list of image descriptions one at a time in two stacked ImageViews. The front view
 * shows the current index, and the back view receives the incoming image during a slide, a fade or
 * a finger drag. swapViews exchanges the two when the animation ends. The slideshow runnable and
 * the content-index, drag and lifecycle methods all update the index together with caption, dots
 * and super.changeContentIndex. requestBitmaps keeps the current image and its two wrapped
 * neighbours decoded, using a static executor, and posts results through _handler. _generation
 * drops results that arrive after onUnload.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A collection of images shown one at a time: swiped by hand (when the description allows it),
 * run as a slideshow (swipe or fade effect) and opened in full screen by a tap
 * ({@link LEImagesCollectionFullScreenActivity}, request {@link #REQUEST_FULL_SCREEN}, whose
 * result ReaderView turns into a change of content index). Optional caption and page dots.
 * <p>
 * The current image and its neighbours are decoded on a worker thread; each image description's
 * status carries its load state and memory, which the collection's description adds up.
 */
public class LEImagesCollection extends LayoutElement<LEImageCollectionDescription> {

    /** Request code of the full-screen activity (handled by ReaderView). */
    public static final int REQUEST_FULL_SCREEN = 4900;

    /**
     * Intent extra keys for the description and the current index handed to the full-screen
     * activity.
     */
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    public static final String EXTRA_INDEX = "ExtraDiaporamaIndex";

    /**
     * Cap used by maxBitmapSize; half of it is the fallback size when no size is known.
     */
    private static final int MAX_BITMAP_SIZE = 2048;
    private static final long DEFAULT_IMAGE_DURATION = 3000;
    private static final long DEFAULT_TRANSITION_DURATION = 500;
    private static final long SWIPE_DURATION = 250;

    /**
     * Static, so decodes from every collection run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private boolean _isFullScreenMode;

    private ImageView _frontView;
    private ImageView _backView;
    private TextView _captionView;
    private PageControlView _pageControl;

    /**
     * Index of the image on the front view, or the one it will show once a running transition
     * ends.
     */
    private int _index;
    /** The index was given (action, restored state) before the start index applied. */
    private boolean _isIndexSet;
    /**
     * Index of the image prepared on the back view, or -1 while the back view is hidden.
     */
    private int _backIndex = -1;
    /**
     * Decoded bitmaps keyed by image index; _loading marks indexes with a decode in flight, so no
     * index is queued twice.
     */
    private final SparseArray<Bitmap> _bitmaps = new SparseArray<Bitmap>();
    private final SparseArray<Boolean> _loading = new SparseArray<Boolean>();
    /** Incremented on unload, so late decodes are dropped. */
    private int _generation;

    /**
     * True between onStart and onPause; the slideshow only runs while it is set.
     */
    private boolean _isStarted;
    /**
     * True while a slide or fade runs. Scrolls are refused meanwhile, and finishAnimation jumps
     * straight to the end.
     */
    private boolean _isAnimating;
    /**
     * Finger offset in pixels since the drag began; negative while pulled left toward the next
     * image.
     */
    private float _dragOffset;
    /**
     * Horizontal fling speed of the current drag, which endDrag uses to decide whether a short
     * drag still changes image.
     */
    private float _flingVelocity;

    private final Runnable _slideshowRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because the runnable may fire after a pause. Each run advances one
            // image, wrapping from the last to the first, and schedules the next step.
            if (_isStarted && getImages().size() > 1) {
                int effect = _layoutElementDescription.getSlideshowEffect();
                // The swipe effect slides the next image in from the right; any other effect fades
                // it in.
                transitionTo(wrap(_index + 1), 1, effect == LEImageCollectionDescription.SLIDESHOW_EFFET_SWYPE, transitionDuration());
                scheduleSlideshow();
            }
        }
    };

    private final LayoutElementEventWellListener<LEImagesCollection> _eventWellListener = new LayoutElementEventWellListener<LEImagesCollection>(this) {

        // Set only when this listener accepted a horizontal scroll, so later scroll, fling and end
        // events act only on a drag it started.
        private boolean _isDragging;

        @Override
        public boolean isHandledScroll(GestureType type, GestureDirection direction) {
            // A drag is refused while a transition runs, with fewer than two images, or when
            // scrolling is off for the current mode.
            if (type != GestureType.ScrollHorizontal || !canScroll() || _isAnimating) {
                return false;
            }
            // Dragging left shows the next image, so it is allowed only before the last one;
            // unlike the slideshow, a drag never wraps.
            if (direction == GestureDirection.Left) {
                return _index < getImages().size() - 1;
            }
            if (direction == GestureDirection.Right) {
                return _index > 0;
            }
            return false;
        }

        @Override
        public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
            if (!super.beginGesture(type, direction, startLocation)) {
                return false;
            }
            if (type == GestureType.ScrollHorizontal && isHandledScroll(type, direction)) {
                _isDragging = true;
                beginDrag();
                return true;
            }
            // In full-screen mode a tap does nothing here, so the activity does not open itself
            // again.
            if (type == GestureType.SingleTapUpConfirmed && !_isFullScreenMode && _layoutElementDescription.isFullScreen()) {
                startFullscreen();
                return true;
            }
            return false;
        }

        @Override
        public ScrollReturn scrollHorizontal(MotionEvent firstEvent, float horizontalDistance) {
            if (!_isDragging) {
                return ScrollReturn.NotHandled;
            }
            // Stays Handled while drag finds an image in the pulled direction, or the move is
            // zero.
            return drag(-horizontalDistance) ? ScrollReturn.Handled : ScrollReturn.NotHandled;
        }

        @Override
        public boolean fling(float velocityX, float velocityY) {
            if (!_isDragging) {
                return false;
            }
            // Only stored; endDrag combines it with the offset when the finger lifts.
            _flingVelocity = velocityX;
            return true;
        }

        @Override
        public boolean endGesture(GestureType type, GestureDirection direction) {
            // Ending the drag decides between completing the image change and springing back.
            if (type == GestureType.ScrollHorizontal && _isDragging) {
                _isDragging = false;
                endDrag();
                return true;
            }
            return false;
        }
    };

    public LEImagesCollection(Context context) {
        super(context);
    }

    /**
     * Full-screen mode (the full-screen activity): the full-screen options of the description
     * apply and a tap does not open full screen again.
     */
    void setFullScreenMode(boolean fullScreenMode) {
        _isFullScreenMode = fullScreenMode;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreload() {
        // Runs once. The description's start index applies only if no index was given earlier, by
        // an action or a restored state. wrap keeps an out-of-range start inside the list: a start
        // of 5 with 3 images gives 2.
        if (!_isIndexSet && !getImages().isEmpty()) {
            _isIndexSet = true;
            _index = wrap(_layoutElementDescription.getStartIndex());
            super.changeContentIndex(_index);
        }
    }

    @Override
    public void onLoad() {
        // The views survive onUnload and are rebuilt only after onDestroy has cleared them.
        if (_frontView == null) {
            buildViews();
        }
        // Shows the current index without animation, which also starts decoding it and its
        // neighbours.
        showImmediately(_index);
    }

    @Override
    public void onStart() {
        _isStarted = true;
        scheduleSlideshow();
    }

    @Override
    public void onPause() {
        _isStarted = false;
        _handler.removeCallbacks(_slideshowRunnable);
    }

    @Override
    public void onUnload() {
        // Stops the slideshow first so it cannot advance over released bitmaps.
        onPause();
        // A decode already running will find a different generation when its result is posted, and
        // drops it.
        _generation++;
        // Each held image's status goes back to None with zero memory before the map is cleared.
        for (int i = 0; i < _bitmaps.size(); i++) {
            releaseStatus(_bitmaps.keyAt(i));
        }
        _bitmaps.clear();
        _loading.clear();
        if (_frontView != null) {
            _frontView.animate().cancel();
            _backView.animate().cancel();
            _frontView.setImageDrawable(null);
            _backView.setImageDrawable(null);
        }
        _isAnimating = false;
    }

    @Override
    public void onDestroy() {
        onUnload();
        // onUnload has to run before the views are removed, since it uses them.
        removeAllViews();
        _frontView = null;
        _backView = null;
        _captionView = null;
        _pageControl = null;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }

    @Override
    protected long onComputeMemorySize() {
        // Sum of the bitmaps currently held: at most the current image, its two neighbours and the
        // back image.
        long size = 0;
        for (int i = 0; i < _bitmaps.size(); i++) {
            size += BitmapUtils.getByteCount(_bitmaps.valueAt(i));
        }
        return size;
    }

    private void buildViews() {
        int cellColor = _layoutElementDescription.getCellBackgroundColor();
        _backView = createImageView(cellColor);
        // The back view is added first so the front draws above it; the dots and caption, added
        // later, sit above both.
        _frontView = createImageView(cellColor);
        _backView.setVisibility(View.INVISIBLE);
        addView(_backView);
        addView(_frontView);

        _pageControl = new PageControlView(getContext());
        // A 16dp strip of dots at the bottom; updateDecorations lifts it above the caption when
        // the caption shows.
        FrameLayout.LayoutParams dotsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(getContext(), 16), Gravity.BOTTOM);
        addView(_pageControl, dotsParams);

        _captionView = new TextView(getContext());
        _captionView.setTextColor(Color.WHITE);
        // Semi-transparent black, so the white caption stays readable over any image.
        _captionView.setBackgroundColor(0x99000000);
        int padding = Pixels.convertDipsToPixels(getContext(), 6);
        _captionView.setPadding(padding, padding, padding, padding);
        addView(_captionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    private ImageView createImageView(int backgroundColor) {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A zero color leaves the view with no background.
        if (backgroundColor != 0) {
            view.setBackgroundColor(backgroundColor);
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Content index
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Shows the image at that index (wrapping around the collection), sliding toward it when the
     * element is on screen.
     */
    @Override
    public void changeContentIndex(int index) {
        int count = getImages().size();
        if (count == 0) {
            return;
        }
        // The direction comes from the raw index, before wrapping. At index 2 of 3 images, index 3
        // wraps to 0 but still slides in from the right.
        int target = wrap(index);
        int direction = index >= _index ? 1 : -1;
        // Marks the index as given, so onPreload does not later replace it with the start index.
        _isIndexSet = true;
        super.changeContentIndex(target);
        // Before the views exist, or for the image already shown, only the index is stored; onLoad
        // shows it later.
        if (_frontView == null || target == _index) {
            _index = target;
            return;
        }
        // Only a visible, laid-out element animates; otherwise the change happens at once.
        if (isShown() && getWidth() > 0) {
            transitionTo(target, direction, true, SWIPE_DURATION);
        } else {
            showImmediately(target);
        }
        // Restarts the slideshow delay so the new image gets its full display time.
        if (_isStarted) {
            scheduleSlideshow();
        }
    }

    @Override
    public void startFullscreen() {
        // Opening full screen needs an Activity to start for a result and at least one image. It
        // is not available inside the full-screen activity itself.
        if (!(getContext() instanceof Activity) || getImages().isEmpty() || _isFullScreenMode) {
            return;
        }
        DispatchListenersManager.getInstance().perform(
                new DispatchEvent<OnLEImagesCollectionFullScreenListener>(OnLEImagesCollectionFullScreenListener.class) {
                    @Override
                    public void dispatch(OnLEImagesCollectionFullScreenListener listener) {
                        listener.onLEImagesCollectionFullScreen(LEImagesCollection.this);
                    }
                });
        Intent intent = new Intent(getContext(), LEImagesCollectionFullScreenActivity.class);
        intent.putExtra(EXTRA_DESCRIPTION, _layoutElementDescription);
        // The activity starts at the current image; its result comes back under
        // REQUEST_FULL_SCREEN.
        intent.putExtra(EXTRA_INDEX, _index);
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_FULL_SCREEN);
    }

    private List<LEImageDescription> getImages() {
        return _layoutElementDescription.getLayoutElementsImageDescription();
    }

    private int wrap(int index) {
        int count = getImages().size();
        if (count == 0) {
            return 0;
        }
        // Modulo that also maps negative values into range: with 4 images, -1 gives ((-1 % 4) + 4)
        // % 4 = 3, and 5 gives 1.
        return ((index % count) + count) % count;
    }

    private boolean canScroll() {
        // With one image or none there is nothing to scroll to.
        if (getImages().size() < 2) {
            return false;
        }
        return _isFullScreenMode ? _layoutElementDescription.isCanScrollFullScreen() : _layoutElementDescription.isCanScroll();
    }

    private long transitionDuration() {
        long duration = _layoutElementDescription.getSlideshowTransitionMsDuration();
        // A zero or negative duration falls back to the default; scheduleSlideshow applies the
        // same rule to the image duration.
        return duration > 0 ? duration : DEFAULT_TRANSITION_DURATION;
    }

    private void scheduleSlideshow() {
        // Removing first keeps at most one slideshow step pending.
        _handler.removeCallbacks(_slideshowRunnable);
        // No automatic slideshow in full-screen mode or with fewer than two images.
        if (_isStarted && !_isFullScreenMode && _layoutElementDescription.isSlideshowAutomatic() && getImages().size() > 1) {
            long duration = _layoutElementDescription.getSlideshowImageMsDuration();
            _handler.postDelayed(_slideshowRunnable, duration > 0 ? duration : DEFAULT_IMAGE_DURATION);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Display
    // /////////////////////////////////////////////////////////////////////////

    private void showImmediately(int index) {
        _index = index;
        if (_frontView == null) {
            return;
        }
        // Running animations are cancelled and the front view's offset and alpha reset, since a
        // slide or fade may have stopped midway.
        _frontView.animate().cancel();
        _backView.animate().cancel();
        _isAnimating = false;
        _frontView.setTranslationX(0);
        _frontView.setAlpha(1f);
        // Null when this index is not decoded yet; load sets the bitmap on the view when the
        // decode arrives.
        _frontView.setImageBitmap(_bitmaps.get(index));
        _backView.setVisibility(View.INVISIBLE);
        _backIndex = -1;
        updateDecorations();
        requestBitmaps();
    }

    /**
     * Brings the image at target in: sliding from the side of direction (1: from the right), or
     * fading in.
     */
    private void transitionTo(final int target, int direction, boolean slide, long duration) {
        if (_frontView == null || getImages().isEmpty()) {
            return;
        }
        // A running transition is completed first, so the back view is free to take the new image.
        finishAnimation();
        int width = getWidth();
        prepareBack(target);
        _isAnimating = true;
        if (slide && width > 0) {
            _backView.setAlpha(1f);
            // A direction of 1 puts the incoming image one width to the right and pushes the old
            // one left by the same amount; -1 mirrors this.
            _backView.setTranslationX(direction * width);
            _frontView.animate().translationX(-direction * width).setDuration(duration).start();
            // Only the back view's end action swaps the views, since both animations last the same
            // time.
            _backView.animate().translationX(0).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    swapViews(target);
                }
            }).start();
        } else {
            _backView.setTranslationX(0);
            _backView.setAlpha(0f);
            // For a fade the back view is raised above the front view, then the dots and caption
            // above it.
            _backView.bringToFront();
            _pageControl.bringToFront();
            _captionView.bringToFront();
            _backView.animate().alpha(1f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    swapViews(target);
                }
            }).start();
        }
        // The index changes when the animation starts, so caption, dots and decode requests
        // already follow the new image.
        _index = target;
        super.changeContentIndex(target);
        updateDecorations();
        requestBitmaps();
    }

    private void prepareBack(int index) {
        _backIndex = index;
        _backView.setImageBitmap(_bitmaps.get(index));
        _backView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a running transition at once.
     */
    private void finishAnimation() {
        // With no back image there is nothing to complete.
        if (_isAnimating && _backIndex >= 0) {
            _frontView.animate().cancel();
            _backView.animate().cancel();
            swapViews(_backIndex);
        }
    }

    private void swapViews(int index) {
        if (_frontView == null) {
            return;
        }
        ImageView old = _frontView;
        // The views swap roles instead of copying bitmaps. The incoming view becomes the front,
        // and the old front is hidden and emptied for the next transition.
        _frontView = _backView;
        _backView = old;
        _frontView.setTranslationX(0);
        _frontView.setAlpha(1f);
        _backView.setVisibility(View.INVISIBLE);
        _backView.setTranslationX(0);
        _backView.setAlpha(1f);
        _backView.setImageDrawable(null);
        _backIndex = -1;
        // Front view above the other, decorations on top.
        _frontView.bringToFront();
        _pageControl.bringToFront();
        _captionView.bringToFront();
        _isAnimating = false;
        _index = index;
    }

    private void updateDecorations() {
        if (_captionView == null) {
            return;
        }
        List<LEImageDescription> images = getImages();
        // An index beyond the list gives no caption instead of throwing.
        String caption = _index < images.size() ? images.get(_index).getCaption() : null;
        boolean showCaption = (_isFullScreenMode ? _layoutElementDescription.isShowCaptionFullScreen() : _layoutElementDescription
                .isShowCaption()) && caption != null && caption.length() > 0;
        _captionView.setText(caption);
        _captionView.setVisibility(showCaption ? View.VISIBLE : View.GONE);

        boolean showDots = (_isFullScreenMode ? _layoutElementDescription.isShowPageControlFullScreen() : _layoutElementDescription
                .isShowPageControl()) && images.size() > 1;
        _pageControl.setVisibility(showDots ? View.VISIBLE : View.GONE);
        _pageControl.setPages(images.size(), _index);
        FrameLayout.LayoutParams dotsParams = (FrameLayout.LayoutParams) _pageControl.getLayoutParams();
        if (showCaption) {
            // Measured at the element's width, at least 1 so that a layout not done yet still
            // gives a valid spec, so the dots sit just above the caption.
            _captionView.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            dotsParams.bottomMargin = _captionView.getMeasuredHeight();
        } else {
            dotsParams.bottomMargin = 0;
        }
        _pageControl.setLayoutParams(dotsParams);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Drag
    // /////////////////////////////////////////////////////////////////////////

    private void beginDrag() {
        // A drag cancels the pending slideshow step and completes any running transition; endDrag
        // schedules the slideshow again.
        _handler.removeCallbacks(_slideshowRunnable);
        finishAnimation();
        _dragOffset = 0;
        _flingVelocity = 0;
    }

    /**
     * @return false when there is no image that way
     */
    private boolean drag(float dx) {
        if (_frontView == null) {
            return false;
        }
        // Offsets add up over the scroll events: -30 then -20 gives -50, that is 50 pixels toward
        // the next image.
        float offset = _dragOffset + dx;
        // Neighbours are not wrapped, so pulling past the first or the last image resets the
        // offset to 0.
        int neighbour = offset < 0 ? _index + 1 : _index - 1;
        if (offset != 0 && (neighbour < 0 || neighbour >= getImages().size())) {
            offset = 0;
        }
        _dragOffset = offset;
        int width = getWidth();
        _frontView.setTranslationX(offset);
        if (offset != 0) {
            if (_backIndex != neighbour) {
                prepareBack(neighbour);
            }
            // The back view sits one width beside the front and moves with it: at an offset of -50
            // on a 400-pixel view it is at 350.
            _backView.setTranslationX(offset < 0 ? offset + width : offset - width);
        } else {
            _backView.setVisibility(View.INVISIBLE);
            _backIndex = -1;
        }
        // False when a non-zero move leaves the offset at 0, which includes pulling toward a
        // missing image; a zero move counts as handled.
        return offset != 0 || dx == 0;
    }

    private void endDrag() {
        if (_frontView == null) {
            return;
        }
        int width = getWidth();
        // The fling threshold is 500 dp converted to pixels with the display density.
        float velocityThreshold = getResources().getDisplayMetrics().density * 500;
        // The image changes when it is dragged past a quarter of the width or flung fast enough
        // that way. On a 400-pixel view an offset of -120 moves to the next image; -60 does so
        // only with a fling past the threshold.
        boolean toNext = _dragOffset < 0 && (_dragOffset < -width / 4f || _flingVelocity < -velocityThreshold);
        boolean toPrevious = _dragOffset > 0 && (_dragOffset > width / 4f || _flingVelocity > velocityThreshold);
        // Also requires a prepared back image, which drag set up for the neighbour.
        if ((toNext || toPrevious) && _backIndex >= 0) {
            final int target = _backIndex;
            int direction = toNext ? 1 : -1;
            _isAnimating = true;
            _frontView.animate().translationX(-direction * width).setDuration(SWIPE_DURATION).start();
            _backView.animate().translationX(0).setDuration(SWIPE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    swapViews(target);
                }
            }).start();
            _index = target;
            super.changeContentIndex(target);
            updateDecorations();
            requestBitmaps();
        } else {
            // Otherwise both views spring back, the back view to one width aside. _backIndex stays
            // set, so requestBitmaps keeps its bitmap.
            _frontView.animate().translationX(0).setDuration(SWIPE_DURATION).start();
            if (_backIndex >= 0) {
                _backView.animate().translationX(_dragOffset < 0 ? width : -width).setDuration(SWIPE_DURATION).start();
            }
        }
        _dragOffset = 0;
        // The slideshow timer restarts after every drag, whether the image changed or not.
        scheduleSlideshow();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Bitmaps
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Keeps the bitmaps of the current image and its neighbours, decoding the missing ones.
     */
    private void requestBitmaps() {
        int count = getImages().size();
        if (count == 0) {
            return;
        }
        SparseArray<Boolean> wanted = new SparseArray<Boolean>();
        // At most three wanted indexes: with two images both neighbours are the same, and with one
        // image all three are.
        wanted.put(_index, Boolean.TRUE);
        wanted.put(wrap(_index + 1), Boolean.TRUE);
        wanted.put(wrap(_index - 1), Boolean.TRUE);
        for (int i = _bitmaps.size() - 1; i >= 0; i--) {
            int key = _bitmaps.keyAt(i);
            // Bitmaps outside the set are dropped, except the one on the back view, which a
            // transition or drag may still show.
            if (wanted.get(key) == null && key != _backIndex) {
                _bitmaps.removeAt(i);
                releaseStatus(key);
            }
        }
        // Decodes are queued for the current image first, then the next, then the previous.
        int[] order = { _index, wrap(_index + 1), wrap(_index - 1) };
        for (int index : order) {
            if (_bitmaps.get(index) == null && _loading.get(index) == null) {
                load(index);
            }
        }
    }

    private void load(final int index) {
        final LEImageDescription image = getImages().get(index);
        final String path = image.getFilePath();
        // Captured now, to compare when the result arrives after a possible unload.
        final int generation = _generation;
        // Computed on the calling thread because it reads view and resource state.
        final int maxSize = maxBitmapSize();
        _loading.put(index, Boolean.TRUE);
        image.getStatus().setState(Status.LoadState.Loading);
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                if (path != null) {
                    try {
                        // A failure to open or decode the file, or running out of memory, leaves
                        // the result null.
                        decoded = BitmapUtils.getOptimizedBitmap(path, InputStreamFactory.getInstance().createInputStream(path), maxSize);
                    } catch (IOException e) {
                        decoded = null;
                    } catch (OutOfMemoryError e) {
                        decoded = null;
                    }
                }
                final Bitmap bitmap = decoded;
                // The result is posted through _handler before the maps, statuses or views are
                // touched.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result from before the latest onUnload is discarded without touching
                        // any state.
                        if (generation != _generation) {
                            return;
                        }
                        _loading.remove(index);
                        if (bitmap == null) {
                            // A failed decode is still reported Loaded and is not kept in
                            // _loading, so the next requestBitmaps that wants this index tries
                            // again.
                            image.getStatus().setState(Status.LoadState.Loaded);
                            return;
                        }
                        _bitmaps.put(index, bitmap);
                        image.getStatus().setMemorySize(BitmapUtils.getByteCount(bitmap));
                        image.getStatus().setState(Status.LoadState.Loaded);
                        if (_frontView != null) {
                            // During a transition the new index is on the back view, so only that
                            // view takes the bitmap, not the front.
                            if (index == _index && _backIndex != index) {
                                _frontView.setImageBitmap(bitmap);
                            }
                            if (index == _backIndex) {
                                _backView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    private void releaseStatus(int index) {
        List<LEImageDescription> images = getImages();
        // Indexes outside the list are ignored.
        if (index >= 0 && index < images.size()) {
            images.get(index).getStatus().setMemorySize(0);
            images.get(index).getStatus().setState(Status.LoadState.None);
        }
    }

    private int maxBitmapSize() {
        int size;
        // Full-screen decodes use the larger screen dimension; otherwise the larger side of the
        // bounds is used, then that of the view.
        if (_isFullScreenMode) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            size = Math.max(metrics.widthPixels, metrics.heightPixels);
        } else {
            size = (int) Math.max(_bounds.size.width, _bounds.size.height);
            if (size <= 0) {
                size = Math.max(getWidth(), getHeight());
            }
        }
        if (size <= 0) {
            // With no known size, half the cap is used. The result is always capped, so a
            // 3000-pixel screen gives 2048.
            size = MAX_BITMAP_SIZE / 2;
        }
        return Math.min(size, MAX_BITMAP_SIZE);
    }

    /**
     * Dots showing the current image among the others.
     */
    private static class PageControlView extends View {

        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int _count;
        private int _selected;

        PageControlView(Context context) {
            super(context);
        }

        void setPages(int count, int selected) {
            _count = count;
            _selected = selected;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (_count < 2) {
                return;
            }
            // Dots are sized from the strip's height: on a 40-pixel strip the radius is 8 and the
            // centres are 24 apart, with the row centred horizontally.
            float radius = getHeight() / 5f;
            float spacing = radius * 3;
            float startX = getWidth() / 2f - (_count - 1) * spacing / 2f;
            float y = getHeight() / 2f;
            for (int i = 0; i < _count; i++) {
                // The selected dot is opaque white and the others are half-transparent white.
                _paint.setColor(i == _selected ? Color.WHITE : 0x80FFFFFF);
                canvas.drawCircle(startX + i * spacing, y, radius, _paint);
            }
        }
    }
}
