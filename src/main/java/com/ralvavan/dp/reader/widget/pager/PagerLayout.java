package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

import java.util.ArrayList;
import java.util.List;

/**
 * The scrolling view of a pager: its screens sit side by side (or one above the other) with a
 * margin between them, and it scrolls among them when dragged through its
 * {@link PagerLayoutEventWell} or moved by code.
 * <p>
 * Screens are numbered in reading order. With inversed reading (horizontal only) screen 0 is the
 * rightmost one; {@link #getLogicalScroll()} still grows with the screen index, screen i starting at
 * i * {@link #getPageSize()}.
 */
public class PagerLayout extends ViewGroup {

    /**
     * Every begin call is followed by one switched call when the move completes. A move cut short
     * by setCurrentScreen or by a new drag gets no switched call.
     */
    public interface OnScreenSwitchListener {
        /** A drag or an animated move away from {@code screen} starts. */
        void onScreenBeginSwitching(PagerLayout sender, int screen, ITouchEventWell event);

        /** The pager came to rest on {@code screen} (possibly the one it started from). */
        void onScreenSwitched(PagerLayout sender, int screen, ITouchEventWell event);
    }

    /**
     * Layout params holding the screen index of a child.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Index in reading order; layoutScreen turns it into a physical slot.
         */
        public int screen;

        public LayoutParams(int screen) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.screen = screen;
        }
    }

    /**
     * About one frame at 60 frames per second between settle steps.
     */
    private static final int FRAME_DELAY_MS = 16;
    /**
     * A settle takes 500 ms per page of distance, capped at 500. Anything under 30% of a page gets
     * this 150 ms minimum (0.3 × 500 = 150).
     */
    private static final int MIN_SETTLE_DURATION_MS = 150;
    private static final int MAX_SETTLE_DURATION_MS = 500;
    /** Fling speed, in pixels per second, that turns the page whatever the drag distance. */
    private static final float MIN_FLING_VELOCITY = 600f;

    private final Scroller _scroller;
    /**
     * The main looper runs the settle frames on the UI thread, where scrollTo has to be called.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<OnScreenSwitchListener> _switchListeners = new ArrayList<OnScreenSwitchListener>();
    private final List<EffectDecorator> _effects = new ArrayList<EffectDecorator>();
    private final PagerLayoutEventWell _eventWell;
    private final Paint _scrollBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _scrollBarRect = new RectF();

    private boolean _isHorizontal = true;
    private boolean _isInversed;
    private int _screenCount;
    private int _currentScreen;
    private int _margin;
    private boolean _isScrollEnabled = true;
    private boolean _isSnapOneScreen = true;
    private boolean _showScrollBars = true;

    private boolean _isDragging;
    private int _dragStartScreen;
    private float _flingVelocity;
    private boolean _isSettling;
    /**
     * The event of the move in progress, handed to onScreenSwitched and then cleared.
     */
    private ITouchEventWell _switchEvent;

    private final Runnable _settleFrame = new Runnable() {
        @Override
        public void run() {
            // Guards against a frame that still runs after the move was stopped.
            if (!_isSettling) {
                return;
            }
            if (_scroller.computeScrollOffset()) {
                scrollToPhysical(_isHorizontal ? _scroller.getCurrX() : _scroller.getCurrY());
                _handler.postDelayed(this, FRAME_DELAY_MS);
            } else {
                // Ends on the exact final position, then reports the arrival.
                scrollToPhysical(_isHorizontal ? _scroller.getFinalX() : _scroller.getFinalY());
                onSettled();
            }
        }
    };

    public PagerLayout(Context context) {
        super(context);
        _scroller = new Scroller(context, new DecelerateInterpolator());
        _eventWell = new PagerLayoutEventWell(this);
        _scrollBarPaint.setColor(Color.argb(120, 128, 128, 128));
        setWillNotDraw(false);
    }

    public PagerLayoutEventWell getEventWell() {
        return _eventWell;
    }

    public void addOnScreenSwitchListener(OnScreenSwitchListener listener) {
        // Null and duplicates are ignored, so each listener is called once per event.
        if (listener != null && !_switchListeners.contains(listener)) {
            _switchListeners.add(listener);
        }
    }

    /**
     * 0 lays the screens out horizontally, anything else vertically.
     */
    public void setOrientation(int orientation) {
        _isHorizontal = orientation == 0;
        requestLayout();
        // The scroll offset depends on the axis, so it is recomputed at once. This also cancels a
        // drag or settle without telling the listeners.
        setCurrentScreen(_currentScreen);
    }

    public boolean isHorizontal() {
        return _isHorizontal;
    }

    public void setInversedReading(boolean inversed) {
        _isInversed = inversed;
        requestLayout();
        setCurrentScreen(_currentScreen);
    }

    /**
     * True when screens go from right to left.
     */
    public boolean isInversed() {
        // Inversion applies only horizontally; a vertical pager ignores the flag.
        return _isInversed && _isHorizontal;
    }

    /**
     * SWIPE turns one screen per drag, SCROLL lets a fling run over several screens, NONE
     * disables dragging.
     */
    public void setNavigationMode(AVEDocument.NavigationModeType mode) {
        // Only SCROLL lets a fling cross several screens. With NONE no drag starts, but
        // animateToScreen still works.
        _isScrollEnabled = mode != AVEDocument.NavigationModeType.NONE;
        _isSnapOneScreen = mode != AVEDocument.NavigationModeType.SCROLL;
    }

    public boolean isScrollEnabled() {
        return _isScrollEnabled && _screenCount > 0;
    }

    public void addEffect(EffectDecorator.EffectType type) {
        _effects.add(new EffectDecorator(type));
    }

    public void showScrollBars(boolean show) {
        _showScrollBars = show;
        invalidate();
    }

    public void setMarginViews(int margin) {
        // Negative margins become 0, so screens never overlap.
        _margin = Math.max(0, margin);
        requestLayout();
        setCurrentScreen(_currentScreen);
    }

    public void setScreenCount(int count) {
        _screenCount = Math.max(0, count);
        requestLayout();
    }

    public int getScreenCount() {
        return _screenCount;
    }

    public int getCurrentScreen() {
        return _currentScreen;
    }

    /**
     * Distance between the starts of two neighbouring screens.
     */
    public int getPageSize() {
        // For example, width 1080 and margin 20 give 1100, so screen 2 starts at 2200.
        return (_isHorizontal ? getWidth() : getHeight()) + _margin;
    }

    private int physicalIndex(int screen) {
        // With 5 inversed screens, screen 0 sits in slot 4 and screen 4 in slot 0. The mapping is
        // its own inverse.
        return isInversed() ? _screenCount - 1 - screen : screen;
    }

    private int maxPhysicalScroll() {
        // The start of the last slot, or 0 with zero or one screen. With zero screens (−1) × page
        // would be negative.
        return Math.max(0, (_screenCount - 1) * getPageSize());
    }

    private int getPhysicalScroll() {
        return _isHorizontal ? getScrollX() : getScrollY();
    }

    private void scrollToPhysical(int position) {
        if (_isHorizontal) {
            scrollTo(position, 0);
        } else {
            scrollTo(0, position);
        }
    }

    /**
     * Scroll position in reading order: screen i starts at i * getPageSize().
     */
    public int getLogicalScroll() {
        return toLogicalScroll(getPhysicalScroll());
    }

    /**
     * Logical value of a physical scroll position along the pager axis.
     */
    public int toLogicalScroll(int physical) {
        // Mirrors the position: with a maximum of 2200, physical 2200 is logical 0.
        return isInversed() ? maxPhysicalScroll() - physical : physical;
    }

    /**
     * Index of the screen nearest to the current scroll position.
     */
    public int getNearestScreen() {
        int pageSize = getPageSize();
        // Before the first layout (size 0) or with no screens, the last known screen is kept,
        // which also avoids dividing by zero.
        if (pageSize <= 0 || _screenCount == 0) {
            return _currentScreen;
        }
        // Rounds to the nearest screen: with a page of 1100, logical 1700 gives 1.55, which is
        // screen 2.
        int screen = Math.round(getLogicalScroll() / (float) pageSize);
        return Math.max(0, Math.min(_screenCount - 1, screen));
    }

    /**
     * Puts {@code screen} in view at once, without telling the listeners.
     */
    public void setCurrentScreen(int screen) {
        stopSettling();
        _isDragging = false;
        _currentScreen = screen;
        // Before the first layout the width is 0, so only the index is stored and onSizeChanged
        // scrolls to it later. Indexes out of range are stored but not scrolled to.
        if (getWidth() > 0 && screen >= 0 && screen < _screenCount) {
            scrollToPhysical(physicalIndex(screen) * getPageSize());
        }
    }

    /**
     * Scrolls to {@code screen}; the listeners hear the start and the arrival.
     */
    public void animateToScreen(int screen, ITouchEventWell event) {
        if (screen < 0 || screen >= _screenCount) {
            return;
        }
        // Begin is reported before the move, while _currentScreen is still the screen being left.
        notifyBeginSwitching(event);
        settleTo(screen, event);
    }

    /**
     * Adds the view of a screen. When the size of this layout is known the view is measured and
     * laid out at once, so it knows its size before being loaded.
     */
    public void addScreenView(View view, int screen) {
        addView(view, new LayoutParams(screen));
        // Without this, a view added after layout would have size 0 until the next layout pass.
        if (getWidth() > 0 && getHeight() > 0) {
            view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layoutScreen(view, screen, getWidth(), getHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // onLayout casts the params of every child to this class.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params lands on screen 0.
        return new LayoutParams(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is given exactly this view's size, so one screen fills the pager.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            layoutScreen(child, ((LayoutParams) child.getLayoutParams()).screen, width, height);
        }
    }

    private void layoutScreen(View child, int screen, int width, int height) {
        // Children sit one page size apart in physical order; moving between screens scrolls this
        // view and never moves the children.
        int offset = physicalIndex(screen) * ((_isHorizontal ? width : height) + _margin);
        if (_isHorizontal) {
            child.layout(offset, 0, offset + width, height);
        } else {
            child.layout(0, offset, width, offset + height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The old scroll offset was a multiple of the old page size, so it would land between
        // screens at the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        // Keep the current screen in view (rotation).
        setCurrentScreen(_currentScreen);
    }

    /*
     * Dragging, driven by PagerLayoutEventWell.
     */

    /**
     * True when a drag in that direction would move the pager: the current position is between
     * two screens, or a screen lies that way, or an effect lets the pager stretch past its end.
     */
    public boolean canScrollToward(ITouchEventWell.GestureDirection direction) {
        if (!isScrollEnabled()) {
            return false;
        }
        int physical = getPhysicalScroll();
        int pageSize = getPageSize();
        // While settling, or when resting between two screens (page 1100, scroll 550), the pager
        // takes the drag in either direction.
        if (_isSettling || (pageSize > 0 && physical % pageSize != 0)) {
            return true;
        }
        boolean towardEnd;
        if (_isHorizontal) {
            // Left (horizontal) and Top (vertical) lead toward higher physical scroll. Directions
            // on the other axis never move the pager.
            if (direction == ITouchEventWell.GestureDirection.Left) {
                towardEnd = true;
            } else if (direction == ITouchEventWell.GestureDirection.Right) {
                towardEnd = false;
            } else {
                return false;
            }
        } else {
            if (direction == ITouchEventWell.GestureDirection.Top) {
                towardEnd = true;
            } else if (direction == ITouchEventWell.GestureDirection.Bottom) {
                towardEnd = false;
            } else {
                return false;
            }
        }
        boolean possible = towardEnd ? physical < maxPhysicalScroll() : physical > 0;
        // With any effect, a drag can pull past either end, even from the first or last screen.
        return possible || !_effects.isEmpty();
    }

    public void beginDrag(ITouchEventWell event) {
        // A drag cuts short a settle in progress, which then gets no switched call.
        stopSettling();
        _isDragging = true;
        _flingVelocity = 0;
        // In one-screen mode, endDrag keeps the target within one screen of this start.
        _dragStartScreen = _currentScreen;
        notifyBeginSwitching(event);
    }

    public boolean isDragging() {
        return _isDragging;
    }

    /**
     * Moves by a drag step (positive: toward the following physical screen).
     */
    public void dragBy(float distance) {
        if (!_isDragging) {
            return;
        }
        int max = maxPhysicalScroll();
        float position = getPhysicalScroll();
        // Negative before the start, positive past the end and 0 inside; the effects use it to
        // resist pulling past the ends.
        float overScroll = position < 0 ? position : (position > max ? position - max : 0);
        float step = distance;
        for (EffectDecorator effect : _effects) {
            // Effects are chained in the order they were added, each taking the previous step.
            step = effect.decorateScroll(step, overScroll, getPageSize());
        }
        float target = position + step;
        if (_effects.isEmpty()) {
            // Without effects the position stops at the ends. With effects it may go past them,
            // and endDrag's clamped target brings it back.
            target = Math.max(0, Math.min(max, target));
        }
        scrollToPhysical(Math.round(target));
    }

    /**
     * Velocity of the finger along the pager axis, in pixels per second.
     */
    public void setFlingVelocity(float velocity) {
        _flingVelocity = velocity;
    }

    /**
     * Ends a drag: the pager settles on the screen chosen from the position and the fling.
     */
    public void endDrag(ITouchEventWell event) {
        if (!_isDragging) {
            return;
        }
        _isDragging = false;
        int pageSize = getPageSize();
        int targetPhysical;
        if (pageSize <= 0) {
            targetPhysical = physicalIndex(_currentScreen);
        } else if (_isSnapOneScreen) {
            int startPhysical = physicalIndex(_dragStartScreen);
            int position = getPhysicalScroll();
            if (Math.abs(_flingVelocity) > MIN_FLING_VELOCITY) {
                // A fling finishes the move in its own direction: finger going left (negative
                // velocity) goes on to the following physical screen.
                float exact = position / (float) pageSize;
                // With page 1100 and position 1300 (1.18), a fling left ends on slot 2 and a fling
                // right on slot 1.
                targetPhysical = (int) (_flingVelocity < 0 ? Math.ceil(exact) : Math.floor(exact));
            } else {
                targetPhysical = Math.round(position / (float) pageSize);
            }
            // Limited to one screen either side of the drag start, however long the drag was.
            targetPhysical = Math.max(startPhysical - 1, Math.min(startPhysical + 1, targetPhysical));
        } else {
            // Free scrolling: the fling carries on with a projected distance.
            float projected = getPhysicalScroll() - _flingVelocity * 0.3f;
            targetPhysical = Math.round(projected / pageSize);
        }
        // Still a physical slot here; physicalIndex, being its own inverse, turns it back into a
        // screen, and settleTo maps it again.
        targetPhysical = Math.max(0, Math.min(_screenCount - 1, targetPhysical));
        settleTo(physicalIndex(targetPhysical), event);
    }

    private void settleTo(int screen, ITouchEventWell event) {
        stopSettling();
        _switchEvent = event;
        int from = getPhysicalScroll();
        int to = physicalIndex(screen) * getPageSize();
        int distance = to - from;
        // At least 1, so the duration does not divide by zero before layout.
        int pageSize = Math.max(1, getPageSize());
        // With page 1100, a distance of 550 takes 250 ms, 220 takes 150 ms (the minimum), and 3300
        // is capped at 500 ms.
        int duration = (int) (MAX_SETTLE_DURATION_MS * Math.min(1f, Math.abs(distance) / (float) pageSize));
        duration = Math.max(MIN_SETTLE_DURATION_MS, duration);
        _isSettling = true;
        // Already in place: the arrival is reported at once, inside this call.
        if (distance == 0) {
            onSettled();
            return;
        }
        if (_isHorizontal) {
            _scroller.startScroll(from, 0, distance, 0, duration);
        } else {
            _scroller.startScroll(0, from, 0, distance, duration);
        }
        // The first frame runs on a later pass of the main loop, and each following one
        // FRAME_DELAY_MS after the last.
        _handler.post(_settleFrame);
    }

    private void stopSettling() {
        if (_isSettling) {
            _isSettling = false;
            // The scroll stays where the last frame put it; the scroller's final position is not
            // applied.
            _scroller.abortAnimation();
            _handler.removeCallbacks(_settleFrame);
        }
    }

    public boolean isSettling() {
        return _isSettling;
    }

    private void onSettled() {
        _isSettling = false;
        _handler.removeCallbacks(_settleFrame);
        // The screen is taken from where the scroll actually ended.
        _currentScreen = getNearestScreen();
        ITouchEventWell event = _switchEvent;
        _switchEvent = null;
        // Iterates over a copy, so a listener can add listeners while it is being called.
        for (OnScreenSwitchListener listener : new ArrayList<OnScreenSwitchListener>(_switchListeners)) {
            listener.onScreenSwitched(this, _currentScreen, event);
        }
    }

    private void notifyBeginSwitching(ITouchEventWell event) {
        for (OnScreenSwitchListener listener : new ArrayList<OnScreenSwitchListener>(_switchListeners)) {
            listener.onScreenBeginSwitching(this, _currentScreen, event);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_showScrollBars && _screenCount > 1) {
            drawScrollBar(canvas);
        }
    }

    /**
     * A thin thumb along the bottom (or right) edge showing where the view is among the screens.
     */
    private void drawScrollBar(Canvas canvas) {
        int viewSize = _isHorizontal ? getWidth() : getHeight();
        // Total length without the trailing margin: 3 screens of 1080 with a margin of 20 give
        // 3280.
        float extent = _screenCount * getPageSize() - _margin;
        if (viewSize <= 0 || extent <= 0) {
            return;
        }
        float thickness = 4 * getResources().getDisplayMetrics().density;
        // Thumb length in proportion to the visible share, at least twice its thickness: 1080 ×
        // 1080 / 3280 ≈ 356.
        float length = Math.max(thickness * 2, viewSize * viewSize / extent);
        // extent − viewSize equals the maximum scroll (2200 in the example above), so the thumb
        // reaches the end exactly at the last slot. It follows the physical scroll, so with
        // inversed reading it moves with the screens as seen.
        float position = getPhysicalScroll() * (viewSize - length) / Math.max(1f, extent - viewSize);
        if (_isHorizontal) {
            // The canvas is in scrolled coordinates, so the scroll is added to keep the bar fixed
            // on screen.
            float left = getScrollX() + position;
            // Leaves a gap of one thickness between the bar and the edge.
            float top = getScrollY() + getHeight() - thickness * 2;
            _scrollBarRect.set(left, top, left + length, top + thickness);
        } else {
            float left = getScrollX() + getWidth() - thickness * 2;
            float top = getScrollY() + position;
            _scrollBarRect.set(left, top, left + thickness, top + length);
        }
        canvas.drawRoundRect(_scrollBarRect, thickness / 2, thickness / 2, _scrollBarPaint);
    }
}
