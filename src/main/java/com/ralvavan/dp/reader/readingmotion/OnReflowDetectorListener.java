/*
 * A reflow detector uses this callback to report a detected reflow, passing the container, its
 * reading motion, the point and the type of gesture involved.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Listener of a {@link ReflowDetector}.
 */
public interface OnReflowDetectorListener {

    public void onReflowDetected(LayoutContainer layoutContainer, ReadingMotion readingMotion, Constants.Point point,
            ITouchEventWell.GestureType gestureType);
}
