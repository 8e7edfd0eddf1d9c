/*
 * Routes scroll gestures along the pager's axis into a PagerLayout. beginGesture claims a gesture
 * only when three things hold: it is the scroll type of the pager's orientation, it starts inside
 * the pager's on-screen bounds, and the pager can scroll toward its direction. When it claims one,
 * it calls beginDrag. After that, and only while isDragging is true, scroll steps go to dragBy and
 * the fling velocity along the axis goes to setFlingVelocity, until endGesture calls endDrag.
 * Scrolls that arrive without a claimed gesture return NotHandled.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * Touch receiver of a {@link PagerLayout}: it takes the scrolls along the pager axis that start
 * over the pager and can move it, drags the pager with them and lets it settle when they end.
 */
public class PagerLayoutEventWell implements ITouchEventWell {

    private final PagerLayout _pagerLayout;
    /**
     * Reused buffer for getLocationOnScreen, so each hit test allocates nothing.
     */
    private final int[] _location = new int[2];

    public PagerLayoutEventWell(PagerLayout pagerLayout) {
        _pagerLayout = pagerLayout;
    }

    public PagerLayout getPagerLayout() {
        return _pagerLayout;
    }

    /**
     * A horizontal pager accepts ScrollHorizontal, any other accepts ScrollVertical.
     */
    private GestureType axisType() {
        return _pagerLayout.isHorizontal() ? GestureType.ScrollHorizontal : GestureType.ScrollVertical;
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction) {
        return type == axisType() && _pagerLayout.canScrollToward(direction);
    }

    @Override
    public boolean isContainsGesture(Constants.Point location) {
        // A hidden pager never claims a gesture, whatever the point.
        if (location == null || !_pagerLayout.isShown()) {
            return false;
        }
        _pagerLayout.getLocationOnScreen(_location);
        // The bounds are half-open and compared in screen coordinates, e.g. left 0 and width 100
        // accept x from 0 up to, but not including, 100.
        return location.x >= _location[0] && location.x < _location[0] + _pagerLayout.getWidth()
                && location.y >= _location[1] && location.y < _location[1] + _pagerLayout.getHeight();
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
        // isHandledScroll repeats the type check; all three tests must pass before beginDrag is
        // called.
        if (type == axisType() && isContainsGesture(startLocation) && isHandledScroll(type, direction)) {
            _pagerLayout.beginDrag(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        // Returns false when no drag is in progress, for example when beginGesture refused the
        // gesture.
        if (type == axisType() && _pagerLayout.isDragging()) {
            _pagerLayout.endDrag(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean scale(float factor, float focusX, float focusY) {
        return false;
    }

    @Override
    public ScrollReturn scrollHorizontal(MotionEvent firstEvent, float horizontalDistance) {
        // Steps on the other axis, or before a drag began, are refused.
        if (_pagerLayout.isHorizontal() && _pagerLayout.isDragging()) {
            _pagerLayout.dragBy(horizontalDistance);
            return ScrollReturn.Handled;
        }
        return ScrollReturn.NotHandled;
    }

    @Override
    public ScrollReturn scrollVertical(MotionEvent firstEvent, float verticalDistance) {
        if (!_pagerLayout.isHorizontal() && _pagerLayout.isDragging()) {
            _pagerLayout.dragBy(verticalDistance);
            return ScrollReturn.Handled;
        }
        return ScrollReturn.NotHandled;
    }

    @Override
    public boolean fling(float velocityX, float velocityY) {
        if (_pagerLayout.isDragging()) {
            // Only the velocity component along the pager's axis is kept.
            _pagerLayout.setFlingVelocity(_pagerLayout.isHorizontal() ? velocityX : velocityY);
            return true;
        }
        return false;
    }
}
