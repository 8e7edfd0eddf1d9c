package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Forwards the reading motions touched on a {@link LayoutContainer} (tap, double tap, long press)
 * to the reflow listener, while the container is started.
 */
public class ReflowDetector {

    private OnReflowDetectorListener _onReflowDetectorListener;
    private boolean _isActivated;

    public ReflowDetector() {
        // Starts deactivated: nothing is forwarded until setReflowDetectorActivation(true) is
        // called.
        _isActivated = false;
    }

    /**
     * Reports a reading motion touched at the given point; ignored while deactivated or without
     * listener.
     */
    public void detectReadingMotion(LayoutContainer layoutContainer, ReadingMotion readingMotion, Constants.Point point,
            ITouchEventWell.GestureType gestureType) {
        // The listener is read once, so the null check and the call below use the same reference
        // even if removeOnReflowListener runs in between.
        OnReflowDetectorListener listener = _onReflowDetectorListener;
        // A null reading motion is never forwarded.
        if (_isActivated && listener != null && readingMotion != null) {
            listener.onReflowDetected(layoutContainer, readingMotion, point, gestureType);
        }
    }

    public void setOnReflowDetectorListener(OnReflowDetectorListener listener) {
        _onReflowDetectorListener = listener;
    }

    public void removeOnReflowListener() {
        _onReflowDetectorListener = null;
    }

    public void setReflowDetectorActivation(boolean isActivated) {
        _isActivated = isActivated;
    }
}
