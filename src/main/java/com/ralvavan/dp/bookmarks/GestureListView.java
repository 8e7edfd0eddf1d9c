/*
 * Passes every touch through the list to a GestureDetector before normal dispatch, and maps
 * detected taps and horizontal flings to the row under the finger. Thresholds are scaled from the
 * system's ViewConfiguration when the view is built, and all three constructors go through init.
 * Results go to one optional listener. With none set, the detector consumes no tap or fling, and
 * the list behaves as a plain ListView.
 */
package com.ralvavan.dp.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView telling which row was swiped (a horizontal fling) or tapped, with the row's view and
 * item.
 */
public class GestureListView extends ListView {

    public enum SwipeDirection {
        LEFT, RIGHT
    }

    public interface OnItemSimpleGestureListener {
        /**
         * @param senderRowView the row's view.
         */
        void onSwipped(Object senderRowView, Object item, int position, SwipeDirection direction);

        void onSingleTap(Object sender, Object item, int position);
    }

    private OnItemSimpleGestureListener _onItemSimpleGestureListener;
    private GestureDetector _gestureDetector;
    private int _minSwipeDistance;
    private int _minSwipeVelocity;

    public GestureListView(Context context) {
        super(context);
        init(context);
    }

    public GestureListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Four times the touch slop, e.g. a slop of 24 px needs 96 px of horizontal travel; the
        // fling velocity threshold is doubled likewise.
        _minSwipeDistance = configuration.getScaledTouchSlop() * 4;
        _minSwipeVelocity = configuration.getScaledMinimumFlingVelocity() * 2;
        _gestureDetector = new GestureDetector(context, _gestureListener);
    }

    public void setOnItemSimpleGestureListener(OnItemSimpleGestureListener listener) {
        _onItemSimpleGestureListener = listener;
    }

    /**
     * Field initializers run before the constructor body, so this is already set when init passes
     * it to the detector.
     */
    private final GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down keeps the detector tracking the gesture, so it can report the
            // later tap or fling.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int position = pointToPosition((int) e.getX(), (int) e.getY());
            // A tap outside any row, e.g. below the last one, gives INVALID_POSITION and is
            // ignored.
            if (_onItemSimpleGestureListener == null || position == INVALID_POSITION) {
                return false;
            }
            _onItemSimpleGestureListener.onSingleTap(getRowView(position), getItemAtPosition(position), position);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event can be null when the detector did not see the down event.
            if (e1 == null || _onItemSimpleGestureListener == null) {
                return false;
            }
            // E.g. with a 96 px minimum, dx 120 and dy 50 pass, since 120 is at least 100; dy 70
            // fails, since 120 is less than 140.
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Horizontal enough, long enough and fast enough.
            if (Math.abs(dx) < _minSwipeDistance || Math.abs(dx) < Math.abs(dy) * 2 || Math.abs(velocityX) < _minSwipeVelocity) {
                return false;
            }
            // The row where the finger went down.
            int position = pointToPosition((int) e1.getX(), (int) e1.getY());
            if (position == INVALID_POSITION) {
                return false;
            }
            _onItemSimpleGestureListener.onSwipped(getRowView(position), getItemAtPosition(position), position,
                    dx > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT);
            return true;
        }
    };

    private View getRowView(int position) {
        // Children are only the visible rows, so the index is relative, e.g. position 12 with
        // first visible 10 gives child 2.
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Seen here, the gesture is detected whether the rows or the list take the touches.
        _gestureDetector.onTouchEvent(ev);
        // The detector's result is ignored, so the list still scrolls and handles clicks as usual.
        return super.dispatchTouchEvent(ev);
    }
}
