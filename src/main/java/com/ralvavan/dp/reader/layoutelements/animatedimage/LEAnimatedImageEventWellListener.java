/*
 * Routes touch gestures from the event well to an animated image element. beginGesture first
 * defers to the superclass. When accepted, a confirmed single tap plays the element and runs its
 * Click actions, and a scroll along the configured axis, or any touch-down when a direction is
 * set, becomes a synthetic ACTION_DOWN passed to the view's onDown. Scrolls are forwarded only
 * along the configured axis, flings are always forwarded, and end, scale and isHandledScroll
 * decline.
 */
package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;

import java.util.List;

public class LEAnimatedImageEventWellListener extends LayoutElementEventWellListener<LEAnimatedImage> {

    public LEAnimatedImageEventWellListener(LEAnimatedImage animatedImage) {
        super(animatedImage);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point p) {
        // If the superclass rejects the gesture, false is returned untouched.
        boolean result = super.beginGesture(gestureType, gestureDirection, p);
        if (result) {
            result = false;
            if (gestureType == GestureType.SingleTapUpConfirmed) {
                _layoutElement.click();
                List<AveActionDescription> list = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
                for (AveActionDescription description : list) {
                    getLayoutElement().performOnAveAction(description);
                }
                // The tap is claimed only when Click actions exist, e.g. two actions give true. A
                // synthetic event below replaces this with onDown's answer.
                result = list.size() > 0;
            }

            MotionEvent motionEvent = null;

            if ((gestureType == GestureType.ScrollHorizontal && getLayoutElement().getLayoutElementDescription().getDirection() == LEAnimatedImageDescription.DIRECTION_HORIZONTAL) ||
                    (gestureType == GestureType.ScrollVertical && getLayoutElement().getLayoutElementDescription().getDirection() == LEAnimatedImageDescription.DIRECTION_VERTICAL)) {
                if (getLayoutElement().getLayoutElementDescription().getDirection() != LEAnimatedImageDescription.DIRECTION_NONE) {
                    // No event is made when the scroll would run past an end: at the first image
                    // moving Right, or the last image moving Left. The vertical branch does the
                    // same with Bottom and Top. In those cases result keeps its value and the
                    // scroll is not claimed.
                    if (gestureType == GestureType.ScrollHorizontal &&
                            !(getLayoutElement().getAnimatedView().isAtFirstImage() &&
                                    gestureDirection.equals(GestureDirection.Right)) &&
                            !(getLayoutElement().getAnimatedView().isAtLastImage() &&
                                    gestureDirection.equals(GestureDirection.Left))) {
                        // Both down and event time are now, at the gesture point, with pressure
                        // and size 1.
                        motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 1, 1, 0, 0, 0, 0, 0);
                    } else if (gestureType == GestureType.ScrollVertical &&
                            !(getLayoutElement().getAnimatedView().isAtFirstImage() &&
                                    gestureDirection.equals(GestureDirection.Bottom)) &&
                            !(getLayoutElement().getAnimatedView().isAtLastImage() &&
                                    gestureDirection.equals(GestureDirection.Top))) {
                        motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                                System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 1, 1, 0, 0, 0, 0, 0);
                    }
                }
            } else if (gestureType == GestureType.OnDown && getLayoutElement().getLayoutElementDescription().getDirection() != LEAnimatedImageDescription.DIRECTION_NONE) {
                motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                        System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 1, 1, 0, 0, 0, 0, 0);
            }
            if (motionEvent != null) {
                // The event is recycled right after onDown since obtain takes it from the platform
                // pool.
                result = getLayoutElement().getAnimatedView().onDown(motionEvent);
                motionEvent.recycle();
            }
        }
        return result;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {
        // Never claims the end of a gesture.
        return false;
    }

    @Override
    public ITouchEventWell.ScrollReturn scrollHorizontal(MotionEvent motionEvent, float decal) {
        if (getLayoutElement().getLayoutElementDescription().getDirection() == LEAnimatedImageDescription.DIRECTION_HORIZONTAL) {
            // The same event is passed as both start and current event, with decal as both
            // distances.
            return getLayoutElement().getAnimatedView().onScroll(motionEvent, motionEvent, decal, decal) ? ScrollReturn.Handled : ScrollReturn.NotHandled;
        }
        return ScrollReturn.NotHandled;
    }

    @Override
    public ITouchEventWell.ScrollReturn scrollVertical(MotionEvent motionEvent, float decal) {
        if (getLayoutElement().getLayoutElementDescription().getDirection() == LEAnimatedImageDescription.DIRECTION_VERTICAL) {
            // Vertical scrolls reach the view only when the description's direction is vertical.
            return getLayoutElement().getAnimatedView().onScroll(motionEvent, motionEvent, decal, decal) ? ScrollReturn.Handled : ScrollReturn.NotHandled;
        }
        return ScrollReturn.NotHandled;
    }

    @Override
    public boolean fling(float velocityX, float velocityY) {
        // Flings go to the view whatever the direction, with null events and only the velocities.
        return getLayoutElement().getAnimatedView().onFling(null, null, velocityX, velocityY);
    }

    @Override
    public boolean scale(float scaleFactor, float gapX, float gapY) {
        // Pinch scaling is never handled.
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, GestureDirection direction) {
        return false;
    }
}
