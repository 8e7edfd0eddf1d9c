/*
 * Turns touch gestures on a toggle button into selection and click actions. beginGesture first
 * checks the base listener and visibility. On OnDown it marks a press and fires actions for
 * OnTouch buttons; on a later TouchUp it fires them for OnRelease buttons. The grey press tint is
 * set on down and cleared on up, and a rejected gesture clears both the press mark and the tint.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.graphics.PorterDuff;
import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

import java.util.List;

public class LEToggleButtonEventWellListener extends LayoutElementEventWellListener<LEToggleButton>
{
	/**
	 * Set on an accepted OnDown; TouchUp acts only while it is set, and a rejected gesture clears
	 * it.
	 */
	private boolean _clicked = false;
	
	public LEToggleButtonEventWellListener(LEToggleButton layoutElement)
	{
		super(layoutElement);
	}

	@Override
	public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point position)
	{
		boolean toggleButtonResult = super.beginGesture(gestureType, gestureDirection, position);
		toggleButtonResult = toggleButtonResult && getLayoutElement().getVisibility() == View.VISIBLE;
		if (toggleButtonResult) {
			// Starts false so a gesture is claimed only by a branch that acted. Example: OnDown on
			// an OnRelease button without greying returns false.
			toggleButtonResult = false;
			if (gestureType == ITouchEventWell.GestureType.OnDown) {
				if (getLayoutElement().getLayoutElementDescription().getTouchType() == LEToggleButtonDescription.LEToggleTouchType.OnTouch) {
					toggleButtonResult = performAveActions();
				}				
				if (getLayoutElement().getLayoutElementDescription().isGrayedWhenPressed()) {
					// Darkens the shown drawable while pressed; TouchUp or a rejected gesture
					// removes it.
					getLayoutElement().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
					toggleButtonResult = true;
				}
				_clicked = true;
			} else if (gestureType == ITouchEventWell.GestureType.TouchUp && _clicked) {
				if (getLayoutElement().getLayoutElementDescription().getTouchType() == LEToggleButtonDescription.LEToggleTouchType.OnRelease) {
					toggleButtonResult = performAveActions();
				}
				if (getLayoutElement().getLayoutElementDescription().isGrayedWhenPressed()) {
					getLayoutElement().disableColorFilter();
					toggleButtonResult = true;
				}
			} else if (gestureType == ITouchEventWell.GestureType.SingleTapUpConfirmed) {
				// Claims confirmed taps without acting again, since the action already ran on down
				// or up.
				toggleButtonResult = true;
			}
		} else {
			_clicked = false;
			getLayoutElement().disableColorFilter();
		}
		return toggleButtonResult;
	}
	
	@Override
	public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		return false;
	}
	
	/**
	 * Selection always changes, even with no actions. The result is true only when at least one
	 * Click action ran, so a button without actions claims the gesture only through greying.
	 */
	private boolean performAveActions() {
		getLayoutElement().onSelectionChange(true);
		List<AveActionDescription> avelist = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
		for(AveActionDescription actionDesc : avelist) {
			getLayoutElement().performOnAveAction(actionDesc);
		}
		return avelist.size() > 0;
	}

	@Override
	public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		return false;
	}
}
