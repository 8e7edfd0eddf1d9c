package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.utils.DeviceUtils;

/**
 * The event well for a {@link LEDraw}
 * It handles all gesture (scroll, pen, etc).
 * 
 */
public class LEDrawEventWell extends LayoutElementEventWellListener<LEDraw> {
    /** handle if the gesture is in progress */
    private boolean _inGesture;
    /** screen coords of the LE */
    private int _lePos[];
    /** touch coords transformed in relation to the LE */
    private Constants.Point _lePoint;

    /**
     * The Constructor
     */
    public LEDrawEventWell(LEDraw view) {
        super(view);

        _inGesture = false;
        _lePos = new int[2];
        _lePoint = new Constants.Point();
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point screenCoords) {
        boolean result = super.beginGesture(type, direction, screenCoords);
        
        result &= (getLayoutElement().getVisibility() == View.VISIBLE);

        if (result) {
            // The on-screen origin is read at each gesture start because the view may have moved
            // since the last gesture.
            _layoutElement.getLocationOnScreen(_lePos);
            updateLEPoint(screenCoords);
            
            // When the element is zoomed to nearly full screen, touches are left to the container,
            // e.g. for panning.
            if (ignorePointers()) {
                result = false;
            } else if (type == ITouchEventWell.GestureType.Scale) {
                // A pinch ends any stroke in progress and is not consumed.
                result = _inGesture = false;
                _layoutElement.brushStop();
            } else if (type == ITouchEventWell.GestureType.OnDown && brushMode()) {
                // The gesture is kept only when the brush accepts the start point; later scroll
                // events draw only while _inGesture is true.
                result = _inGesture = _layoutElement.brushInit(_lePoint);
            } else if (type == ITouchEventWell.GestureType.SingleTapUp) {
            	switch (_layoutElement.getTool()) {
                case BRUSH :
                case ERASER :
                    // will handle brush down = pen dot
                    _layoutElement.brushStampAt(_lePoint);
                    break;
					
				case FILL :
					_layoutElement.fill(_lePoint);
					break;

                default :
                    // intentional
                    break;
                }
            } else if (type == ITouchEventWell.GestureType.TouchUp) {
                // stop in-screen gesture
                _layoutElement.brushStop();
                _inGesture = false;
            }
        }

        return result;
    }

    @Override
    public ITouchEventWell.ScrollReturn scrollHorizontal(MotionEvent event, float decalX) {
        // Scroll is reported as handled even when no stroke is active.
        if (_inGesture && brushMode()) {
            // Event coordinates are treated as screen coordinates, offset by the origin saved at
            // gesture start.
            updateLEPoint(event.getX(), event.getY());

            _layoutElement.brushUpdate(_lePoint);
        }

        return ITouchEventWell.ScrollReturn.Handled;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        return false;
    }

    /**
     * Update LE touch point given a touch point in <b>screen coordinates</b>.
     * 
     * @post LE point is updated.
     */
    private void updateLEPoint(Constants.Point point) {
        updateLEPoint(point.x, point.y);
    }

    /**
     * Update LE touch point given a touch point in <b>screen coordinates</b>.
     * 
     * @post LE point is updated.
     */
    private void updateLEPoint(double x, double y) {
        _lePoint.x = (int)(x - _lePos[0]);
        _lePoint.y = (int)(y - _lePos[1]);
    }

    /**
     * Whether to ignore a pointer, i.e. no tool being applied.
     * 
     * @return true iff the LE is scaled and covers more than 95% of the screen.
     */
    private boolean ignorePointers() {
        // At scale 1.0 pointers are never ignored.
        boolean result = (_layoutElement.getScale() != 1.0);

        if (result) {
            final Point dpSize = DeviceUtils.getDisplaySize(_layoutElement.getContext());
            final Constants.Rect screenBounds = new Constants.Rect(_layoutElement.getBounds().origin.x - _lePos[0], _layoutElement.getBounds().origin.y - _lePos[1], dpSize.x,
                    dpSize.y);
            final Constants.Rect LEBounds = new Constants.Rect(_layoutElement.getBounds().origin.x, _layoutElement.getBounds().origin.y, _layoutElement.getWidth(),
                    _layoutElement.getHeight());

            final double percent = screenBounds.percentSurface(LEBounds);

            // Threshold is strictly above 95 percent of the screen area.
            result = (percent > 95.0);
        }

        return result;
    }

    private boolean brushMode() {
        // Brush and eraser both draw strokes; other tools act on a single tap.
        return _layoutElement.getTool() == LEDrawDescription.Tool.BRUSH || _layoutElement.getTool() == LEDrawDescription.Tool.ERASER;
    }
}
