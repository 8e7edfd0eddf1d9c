package com.ralvavan.dp.reader.layoutelements.map;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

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
        // Click actions are the only gesture this element handles itself.
        return beginClickActionsGesture(gestureType, point);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        // Claims no scroll, so swipes stay with the map view, which pans by itself.
        return false;
    }
}
