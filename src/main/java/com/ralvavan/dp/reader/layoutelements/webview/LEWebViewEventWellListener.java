package com.ralvavan.dp.reader.layoutelements.webview;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

/**
 * Touch receiver of a {@link LEWebView}. Touches the page takes itself never reach the reader's
 * event well; this receiver gets the others (gestures off, or blocked) and runs the element's
 * click actions on a tap. {@link WebViewTouch} asks it whether the page may take a touch.
 */
public class LEWebViewEventWellListener extends LayoutElementEventWellListener<LEWebView> {

    public LEWebViewEventWellListener(LEWebView layoutElement) {
        super(layoutElement);
    }

    /**
     * @return true when the web page may handle touches now: the element is shown, its gestures
     *         are not blocked and its description lets the user interact, scroll or zoom.
     */
    public boolean isWebViewTouchAllowed() {
        LEWebViewDescription description = _layoutElement.getLayoutElementDescription();
        // Without a description, with gestures blocked or with the element not visible, touches go
        // to the reader's event well.
        if (description == null || _layoutElement.isBlockGesture() || _layoutElement.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Any one of the three permissions is enough.
        return description.isUserInteractionEnable() || description.canScroll() || description.canScale();
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        // The gesture direction is not used here.
        return beginClickActionsGesture(gestureType, point);
    }

    /**
     * Scrolls reaching the well are left to the page container.
     */
    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
