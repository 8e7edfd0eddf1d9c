/*
 * Layout element that fills itself with its description's colour, tracks which part of itself the
 * parent currently shows, and runs the description's actions when activated or deactivated. A
 * trigger that arrives while no description is set is recorded in a pending flag, and
 * setLayoutElementDescription replays it once a description arrives. Markers sort by order
 * position; order, start and end positions stay -1 until set.
 */
package com.ralvavan.dp.reader.layoutelements.marker;

import android.content.Context;
import android.graphics.Rect;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

public class LEMarker extends LayoutElement<LEMarkerDescription> implements Comparable<LEMarker>
{

    private final static boolean DEBUG_TRIGGER = false;
    private int _orderPosition = -1;
    private int _startPosition = -1;
    private int _endPosition = -1;
    private boolean _shouldTriggerActivateAction = false;
    private boolean _shouldTriggerDeactivateAction = false;
    /**
     * Visible part of this element in its own coordinates, recomputed on each parent visible-rect
     * change; an empty rect means nothing of the element is shown.
     */
    private Rect _currentVisibleRect = new Rect();

    public LEMarker(Context context)
    {
        super(context);
    }

    @Override
    public void onPreload()
    {
        setBackgroundColor(_layoutElementDescription.getColor());
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onUnload()
    {
    }

    @Override
    public void onDestroy()
    {
        // With the description cleared, later triggers only set pending flags until a new
        // description is set.
        _layoutElementDescription = null;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
    {
        return null;
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect visibleRect, Constants.Rect taskViewVisibleRect)
    {
        super.onParentVisibleRectChange(visibleRect, taskViewVisibleRect);
        // Update current visible rect
        int origX = (int)(Math.max(0, visibleRect.origin.x + (-_bounds.origin.x)) + 0.5f);
        int origY = (int)(Math.max(0, visibleRect.origin.y + (-_bounds.origin.y)) + 0.5f);
        int right = (int)(Math.min((visibleRect.origin.x + (-_bounds.origin.x) + taskViewVisibleRect.size.width), _bounds.size.width) + 0.5f);
        int bottom = (int)(Math.min((visibleRect.origin.y + (-_bounds.origin.y) + taskViewVisibleRect.size.height), _bounds.size.height) + 0.5f);
        _currentVisibleRect.set(origX, origY, right, bottom);
    }

    /**
     * Check for visibility from currently visible parent rect.
     *
     * @return true if some part of LE is visible from parent, false otherwise.
     */
    public boolean isVisibleFromParentRect()
    {
        return !_currentVisibleRect.isEmpty();
    }

    public void trigerActivatedMarker()
    {
        if (_layoutElementDescription != null)
        {
            // The flag is cleared before running actions, so a later description change does not
            // run them a second time.
            _shouldTriggerActivateAction = false;
            // Activation runs every action of the description; deactivation only runs the on-leave
            // ones.
            for (AveActionDescription aveAction : _layoutElementDescription.getAllAveActions())
            {
                performOnAveAction(aveAction);
            }
        }
        else
        {
            _shouldTriggerActivateAction = true;
        }
    }

    public void trigerDeactivatedMarker()
    {
        if (_layoutElementDescription != null)
        {
            _shouldTriggerDeactivateAction = false;

            for (AveActionDescription aveAction : _layoutElementDescription.getOnLeaveMarkerActions())
            {
                performOnAveAction(aveAction);
            }
        }
        else
        {
            _shouldTriggerDeactivateAction = true;
        }
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
    {
        super.setLayoutElementDescription(layoutElementDescription);

        // When both triggers are pending, activation actions run before deactivation actions.
        if (_shouldTriggerActivateAction)
        {
            trigerActivatedMarker();
        }

        if (_shouldTriggerDeactivateAction)
        {
            trigerDeactivatedMarker();
        }
    }

    public int getOrderPosition()
    {
        return _orderPosition;
    }

    public void setOrderPosition(int orderPosition)
    {
        _orderPosition = orderPosition;
    }

    public int getStartPosition()
    {
        return _startPosition;
    }

    public void setStartPosition(int startPosition)
    {
        _startPosition = startPosition;
    }

    public int getEndPosition()
    {
        return _endPosition;
    }

    public void setEndPosition(int endPosition)
    {
        _endPosition = endPosition;
    }

    @Override
    protected long onComputeMemorySize()
    {
        return 0;
    }

    @Override
    public int compareTo(LEMarker another)
    {
        // Ascending order position, so markers whose position was never set (-1) sort first.
        return Integer.valueOf(_orderPosition).compareTo(another.getOrderPosition());
    }
}
