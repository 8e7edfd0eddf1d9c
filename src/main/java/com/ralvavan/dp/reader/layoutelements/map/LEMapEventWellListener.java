package com.ralvavan.dp.reader.layoutelements.map;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Touch receiver of a {@link LEMap}. The map view takes the touches it handles (pan, zoom,
 * markers) itself; this receiver gets the others and runs the element's click actions on a tap.
 */
public class LEMapEventWellListener extends LayoutElementEventWellListener<LEMap> {

    public LEMapEventWellListener(LEMap layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        boolean isHandled = super.beginGesture(gestureType, gestureDirection, point);
        isHandled &= (getLayoutElement().getVisibility() == View.VISIBLE);

        if (isHandled) {
            List<AveActionDescription> actions = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
            if (gestureType == ITouchEventWell.GestureType.SingleTapUpConfirmed) {
                for (AveActionDescription action : actions) {
                    getLayoutElement().performOnAveAction(action);
                }
                isHandled = actions.size() > 0;
            } else if (gestureType == ITouchEventWell.GestureType.OnDown || gestureType == ITouchEventWell.GestureType.TouchUp) {
                isHandled = actions.size() > 0;
            } else {
                isHandled = false;
            }
        }
        return isHandled;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
