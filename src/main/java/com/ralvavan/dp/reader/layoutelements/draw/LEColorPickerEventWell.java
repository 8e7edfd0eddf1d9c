/*
 * Sends confirmed single taps on a visible LEColorPicker to its performNotifyForCoords, after
 * converting screen coordinates into the picker's own coordinates.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * The event well for a {@link LEColorPicker}, it handles single taps to notify the color under the tap on the color channel of the picker.
 * 
 */
public class LEColorPickerEventWell extends LayoutElementEventWellListener<LEColorPicker> {

    /**
     * The Constructor
     */
    public LEColorPickerEventWell(LEColorPicker view) {
        super(view);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point screenCoords) {
    	boolean result = super.beginGesture(type, direction, screenCoords);
    	
        // The base result is kept only while the picker is visible, so a hidden picker neither
        // reacts to a gesture nor claims it.
        result &= (getLayoutElement().getVisibility() == View.VISIBLE);
        
        if (result && type == ITouchEventWell.GestureType.SingleTapUpConfirmed) {
        	Constants.Rect screenBounds = _layoutElement.getRectInScreenPhone();
        	
        	// Subtracting the picker's screen origin gives local coordinates: a tap at (300, 500)
        	// on a picker whose origin is (100, 200) becomes (200, 300).
        	int x = (int)(screenCoords.x - screenBounds.origin.x);
        	int y = (int)(screenCoords.y - screenBounds.origin.y);
        	
			getLayoutElement().performNotifyForCoords(x, y); 
        }
        
        return result;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        return false;
    }
}
