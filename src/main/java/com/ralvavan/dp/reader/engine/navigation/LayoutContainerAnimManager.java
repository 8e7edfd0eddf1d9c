package com.ralvavan.dp.reader.engine.navigation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.AnimationMultiple;

/**
 * Animates a {@link LayoutContainer}: moves and zooms to a position or to a zone of the page, free
 * flings after a drag, and snaps onto a page of a spread. One animation runs at a time; starting
 * one replaces the previous. The listener hears this manager as sender; the values passed on each
 * step are the bounds origin x, y and the scale.
 */
public class LayoutContainerAnimManager {

    /**
     * About 60 frames per second.
     */
    private static final int FRAME_DELAY_MS = 16;
    private static final int MOVE_DURATION_MS = 300;
    private static final int SNAP_DURATION_MS = 250;
    /** Fling speed (pixels per second) under which the fling stops. */
    private static final double FLING_MIN_VELOCITY = 30;
    /** Velocity decay of a fling, per second (the speed halves in about 0.15 s). */
    private static final double FLING_DECAY = 4.6;
    /** Fling speed that makes a snap go to the next or previous page. */
    private static final double SNAP_MIN_VELOCITY = 600;

    private enum Kind {
        NONE, MOVE, SNAP, FLING
    }

    private final LayoutContainer _layoutContainer;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Interpolator _interpolator = new DecelerateInterpolator();
    private AnimationMultiple.AnimationMultipleListener _listener;

    private Kind _kind = Kind.NONE;
    private long _startTime;
    private long _lastFrameTime;
    private int _duration;
    private boolean _isLimitDisabled;
    private double _fromX, _fromY, _fromScale;
    private double _toX, _toY, _toScale;
    private double _velocityX, _velocityY;

    private final Runnable _frameRunnable = new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    };

    public LayoutContainerAnimManager(LayoutContainer layoutContainer) {
        _layoutContainer = layoutContainer;
    }

    public void setAnimationMultipleListener(AnimationMultiple.AnimationMultipleListener listener) {
        _listener = listener;
    }

    public boolean isRunning() {
        return _kind != Kind.NONE;
    }

    public boolean animationIsAlreadySnapping() {
        return _kind == Kind.SNAP;
    }

    public void stopAnimationFling() {
        if (_kind == Kind.FLING) {
            stop(true);
        }
    }

    public void stopAnimationSnap() {
        if (_kind == Kind.SNAP) {
            stop(true);
        }
    }

    public void stopAnimationNavigation() {
        if (_kind == Kind.MOVE) {
            stop(true);
        }
    }

    /**
     * Moves the bounds origin to (x, y) while zooming to an absolute scale. With ignoreLimit the
     * scroll limits are lifted during the move and applied at its end.
     */
    public void startAnimationMoveTo(float x, float y, float scale, boolean ignoreLimit) {
        startMove(Kind.MOVE, x, y, scale, MOVE_DURATION_MS, ignoreLimit);
    }

    public void startAnimationMoveToRect(Constants.Rect relativeRect, double scale) {
        startAnimationMoveToRect(relativeRect, scale, MOVE_DURATION_MS);
    }

    /**
     * Zooms to the scale and brings a zone of the page (coordinates relative to the page, 0..1)
     * into view: centred on an axis where it fits, from its start otherwise.
     */
    public void startAnimationMoveToRect(Constants.Rect relativeRect, double scale, int durationMs) {
        Constants.Size originalSize = _layoutContainer.getOriginalSize();
        // The padding is in unscaled page units, so it is added before scaling, together with the
        // zone offset.
        double zoneX = (_layoutContainer.getPageHorizontalPadding() + relativeRect.origin.x * originalSize.width) * scale;
        double zoneY = (_layoutContainer.getPageVerticalPadding() + relativeRect.origin.y * originalSize.height) * scale;
        double zoneWidth = relativeRect.size.width * originalSize.width * scale;
        double zoneHeight = relativeRect.size.height * originalSize.height * scale;
        Constants.Rect parentBounds = _layoutContainer.getParentBounds();
        // Example: parent width 1000, zone at 1200 with width 400 gives x = 500 - 1400 = -900,
        // which centres the zone. A zone wider than the parent gets x = -zoneX, which puts its
        // start at the left edge.
        double x = zoneWidth <= parentBounds.size.width ? parentBounds.size.width / 2.0 - (zoneX + zoneWidth / 2.0) : -zoneX;
        double y = zoneHeight <= parentBounds.size.height ? parentBounds.size.height / 2.0 - (zoneY + zoneHeight / 2.0) : -zoneY;
        startMove(Kind.MOVE, x, y, scale, durationMs, false);
    }

    /**
     * Snaps the container onto a page of its spread: the next page for a fling toward the left,
     * the page on the left for a fling toward the right, otherwise the page mostly in view (a drag
     * a third of a page long in the given direction is enough).
     */
    public void startAnimationSnap(float velocityX, float velocityY, ITouchEventWell.GestureDirection direction) {
        Page page = _layoutContainer.getPageModel();
        if (!(page instanceof Spread) || ((Spread) page).getPages().isEmpty()) {
            _layoutContainer.applyLimit();
            return;
        }
        Spread spread = (Spread) page;
        int count = spread.getPages().size();
        // Converts spread coordinates into current pixels.
        double fitScale = _layoutContainer.getScreenFitScale() * _layoutContainer.getScale();
        double position = -_layoutContainer.getBounds().origin.x;

        int pageIndex = 0;
        for (int i = 0; i < count; i++) {
            // Keeps the last page whose start is at or left of the view's left edge. The 0.5 px
            // tolerance absorbs rounding.
            if (spread.getXPositionForPage(i) * fitScale <= position + 0.5) {
                pageIndex = i;
            }
        }
        double pageStart = spread.getXPositionForPage(pageIndex) * fitScale;
        double pageWidth = spread.getPages().get(pageIndex).getSize().width * fitScale;
        // Share of the current page scrolled past. Example: position 450, pageStart 0, width 600
        // gives 0.75.
        double progress = pageWidth > 0 ? (position - pageStart) / pageWidth : 0;

        int target;
        // A negative velocity is a fling toward the left.
        if (velocityX < -SNAP_MIN_VELOCITY) {
            target = pageIndex + 1;
        } else if (velocityX > SNAP_MIN_VELOCITY) {
            // When the view sits on a page start (within 1 px), it goes back one page. Otherwise
            // it returns to the start of the page partly in view.
            target = position - pageStart < 1 ? pageIndex - 1 : pageIndex;
        } else {
            double threshold = 0.5;
            if (direction == ITouchEventWell.GestureDirection.Left) {
                // Dragging toward the left needs 30 % of a page to move on. Toward the right, the
                // drag must come back past 70 %.
                threshold = 0.3;
            } else if (direction == ITouchEventWell.GestureDirection.Right) {
                threshold = 0.7;
            }
            target = progress > threshold ? pageIndex + 1 : pageIndex;
        }
        // Clamped so a fling past the first or last page stays on that page.
        target = Math.max(0, Math.min(count - 1, target));
        double x = -spread.getXPositionForPage(target) * fitScale;
        // Only x animates. The y position and scale are kept.
        startMove(Kind.SNAP, x, _layoutContainer.getBounds().origin.y, _layoutContainer.getScale(), SNAP_DURATION_MS, false);
    }

    /**
     * Carries a drag on with a decelerating speed, stopping at the scroll limits.
     */
    public void startAnimationFling(float velocityX, float velocityY) {
        // Replacing an animation does not call onAnimationMultipleStopped.
        stop(false);
        _kind = Kind.FLING;
        _velocityX = velocityX;
        _velocityY = velocityY;
        // The first frame measures its elapsed time from here.
        _lastFrameTime = SystemClock.uptimeMillis();
        start();
    }

    private void startMove(Kind kind, double x, double y, double scale, int durationMs, boolean ignoreLimit) {
        stop(false);
        _kind = kind;
        Constants.Rect bounds = _layoutContainer.getBounds();
        _fromX = bounds.origin.x;
        _fromY = bounds.origin.y;
        _fromScale = _layoutContainer.getScale();
        _toX = x;
        _toY = y;
        _toScale = scale;
        // At least 1 ms, so the division in onFrame never uses zero.
        _duration = Math.max(1, durationMs);
        _isLimitDisabled = ignoreLimit;
        if (ignoreLimit) {
            // cleanUp turns the limits back on and applies them.
            _layoutContainer.disableLimit();
        }
        _startTime = SystemClock.uptimeMillis();
        start();
    }

    private void start() {
        // Quality stays lowered for the whole animation. cleanUp restores it.
        _layoutContainer.disableQuality();
        if (_listener != null) {
            _listener.onAnimationMultipleStarted(this);
        }
        _handler.post(_frameRunnable);
    }

    private void onFrame() {
        // A frame that was queued before a stop does nothing.
        if (_kind == Kind.NONE) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        boolean finished;
        if (_kind == Kind.FLING) {
            // Example: a 16 ms frame at 1000 px/s moves 16 px, and the decay factor exp(-4.6 ×
            // 0.016) ≈ 0.93.
            double seconds = Math.max(0, now - _lastFrameTime) / 1000.0;
            _lastFrameTime = now;
            // addMoveX moves the content against its argument, so a positive velocity is a
            // negative distance. A move stopped by a limit ends that direction.
            if (_velocityX != 0 && !_layoutContainer.addMoveX((float) (-_velocityX * seconds))) {
                _velocityX = 0;
            }
            if (_velocityY != 0 && !_layoutContainer.addMoveY((float) (-_velocityY * seconds))) {
                _velocityY = 0;
            }
            _layoutContainer.updateBounds();
            double decay = Math.exp(-FLING_DECAY * seconds);
            _velocityX *= decay;
            _velocityY *= decay;
            // Ends when both speeds are under 30 px/s. A direction zeroed by a limit counts as
            // stopped.
            finished = Math.abs(_velocityX) < FLING_MIN_VELOCITY && Math.abs(_velocityY) < FLING_MIN_VELOCITY;
            notifyChanged();
        } else {
            // t is capped at 1, so the last frame lands exactly on the target.
            float t = Math.min(1f, (now - _startTime) / (float) _duration);
            double eased = _interpolator.getInterpolation(t);
            double scale = _fromScale + (_toScale - _fromScale) * eased;
            if (Math.abs(scale - _layoutContainer.getScale()) > 1e-9) {
                _layoutContainer.setScaleFromOrigin(scale);
            }
            Constants.Rect bounds = _layoutContainer.getBounds();
            bounds.origin.x = _fromX + (_toX - _fromX) * eased;
            bounds.origin.y = _fromY + (_toY - _fromY) * eased;
            // With limits lifted, the position is not clamped during the move.
            if (_isLimitDisabled) {
                _layoutContainer.updateBounds();
            } else {
                _layoutContainer.applyLimit();
            }
            finished = t >= 1f;
            notifyChanged();
        }
        if (finished) {
            finish();
        } else {
            _handler.postDelayed(_frameRunnable, FRAME_DELAY_MS);
        }
    }

    private void notifyChanged() {
        if (_listener != null) {
            Constants.Rect bounds = _layoutContainer.getBounds();
            _listener.onAnimationMultipleChanged(this, new float[] { (float) bounds.origin.x, (float) bounds.origin.y,
                    (float) _layoutContainer.getScale() });
        }
    }

    private void finish() {
        Kind kind = _kind;
        // Cleaned up before the listeners run, so they see isRunning() false and may start a new
        // animation.
        cleanUp();
        if (kind == Kind.SNAP) {
            _layoutContainer.notifyPageIndexChangeListener(_layoutContainer.getCurrentPageIndexInSpread());
        }
        if (_listener != null) {
            _listener.onAnimationMultipleEnded(this);
        }
    }

    /**
     * Stops the running animation where it is; notify tells the listener it was stopped.
     */
    private void stop(boolean notify) {
        if (_kind == Kind.NONE) {
            return;
        }
        cleanUp();
        if (notify && _listener != null) {
            _listener.onAnimationMultipleStopped(this);
        }
    }

    private void cleanUp() {
        _kind = Kind.NONE;
        // Removes a frame already posted so it cannot run after the stop.
        _handler.removeCallbacks(_frameRunnable);
        if (_isLimitDisabled) {
            _isLimitDisabled = false;
            _layoutContainer.enableLimit();
            _layoutContainer.applyLimit();
        }
        _layoutContainer.enableQuality();
    }
}
