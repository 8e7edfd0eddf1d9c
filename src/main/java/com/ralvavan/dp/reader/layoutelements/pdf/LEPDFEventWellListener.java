/*
 * Handles touches for PDF layout elements. It claims a gesture only when the base listener accepts
 * it, the element is visible, and its description has at least one Click action. A confirmed
 * single tap performs every Click action in list order. OnDown and TouchUp only report whether
 * such actions exist, so the element claims those events without acting on them. Gesture ends and
 * scrolls are never consumed.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Used in LEPDF to manage touches events.
 * 
 */
public class LEPDFEventWellListener extends LayoutElementEventWellListener<AbsLEPDF<?>>
{

	public LEPDFEventWellListener(AbsLEPDF<?> layoutElement)
	{
		super(layoutElement);
	}

	@Override
	public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point touchPoint)
	{
		boolean isHandled = super.beginGesture(gestureType, gestureDirection, touchPoint);
		// An invisible or gone element never claims a gesture, whatever the base listener decided.
		isHandled &= (getLayoutElement().getVisibility() == View.VISIBLE);

		if (isHandled)
		{
			// Reset, so every gesture type other than the three below returns false.
			isHandled = false;
			if (gestureType == ITouchEventWell.GestureType.SingleTapUpConfirmed)
			{
				List<AveActionDescription> arrayAction = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
				for (AveActionDescription action : arrayAction)
				{
					getLayoutElement().performOnAveAction(action);
				}
				// With an empty action list the tap does nothing and is not claimed.
				isHandled = arrayAction.size() > 0;
			}
			else if (gestureType == ITouchEventWell.GestureType.OnDown)
			{
				List<AveActionDescription> arrayAction = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
				// An element with Click actions claims the touch from its start, so the later tap
				// reaches it.
				isHandled = arrayAction.size() > 0 ? true : false;
			}
			else if (gestureType == ITouchEventWell.GestureType.TouchUp)
			{
				List<AveActionDescription> arrayAction = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
				isHandled = arrayAction.size() > 0 ? true : false;
			}
		}
		return isHandled;
	}

	@Override
	public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		// Ends of gestures are left for other listeners.
		return false;
	}

	@Override
	public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		// Scrolls are never consumed, so scrolling passes through the element.
		return false;
	}

}
