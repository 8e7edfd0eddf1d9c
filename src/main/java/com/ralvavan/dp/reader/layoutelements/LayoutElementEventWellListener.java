package com.ralvavan.dp.reader.layoutelements;

import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Touch receiver of a layout element, registered with the EventWellLayout. The defaults claim
 * nothing but the start of a gesture that begins on the element while it accepts interaction;
 * subclasses AND their own decision with {@link #beginGesture}.
 */
public abstract class LayoutElementEventWellListener<T extends LayoutElement<?>> implements ITouchEventWell {

    protected T _layoutElement;

    public LayoutElementEventWellListener(T layoutElement) {
        _layoutElement = layoutElement;
    }

    public T getLayoutElement() {
        return _layoutElement;
    }

    /**
     * @return true when the gesture starts inside the element on screen, the element has a
     *         description that allows user interaction and its gestures are not blocked.
     */
    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
        return startsOnElement(startLocation);
    }

    private boolean startsOnElement(Constants.Point startLocation) {
        // A missing element or description means no gesture is claimed, and this check keeps the
        // calls below from dereferencing null.
        if (_layoutElement == null || _layoutElement.getLayoutElementDescription() == null) {
            return false;
        }
        // The bounds test runs last and only when interaction is enabled and gestures are not
        // blocked.
        return _layoutElement.getLayoutElementDescription().isUserInteractionEnable() && !_layoutElement.isBlockGesture()
                && isContainsGesture(startLocation);
    }

    /**
     * For elements whose own view takes the touches it handles: the start of a gesture on the
     * shown element is kept only when the element has click actions, and a confirmed tap runs them.
     */
    protected boolean beginClickActionsGesture(GestureType type, Constants.Point startLocation) {
        // Visibility is checked only on this path; the default beginGesture does not check it.
        if (!startsOnElement(startLocation) || _layoutElement.getVisibility() != View.VISIBLE) {
            return false;
        }
        List<AveActionDescription> actions = _layoutElement.getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
        // The click actions run in list order, and only on a confirmed tap, so a tap runs them
        // once.
        if (type == GestureType.SingleTapUpConfirmed) {
            for (AveActionDescription action : actions) {
                _layoutElement.performOnAveAction(action);
            }
        } else if (type != GestureType.OnDown && type != GestureType.TouchUp) {
            return false;
        }
        // True when there is at least one click action, so an element with none lets the gesture
        // pass on.
        return actions.size() > 0;
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        return false;
    }

    @Override
    public boolean scale(float factor, float focusX, float focusY) {
        return false;
    }

    @Override
    public ScrollReturn scrollHorizontal(MotionEvent firstEvent, float horizontalDistance) {
        return ScrollReturn.NotHandled;
    }

    @Override
    public ScrollReturn scrollVertical(MotionEvent firstEvent, float verticalDistance) {
        return ScrollReturn.NotHandled;
    }

    @Override
    public boolean fling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean isContainsGesture(Constants.Point location) {
        // The location is taken in screen coordinates. A null location or element is never
        // contained.
        return location != null && _layoutElement != null && _layoutElement.getRectInScreenPhone().contains(location);
    }
}
