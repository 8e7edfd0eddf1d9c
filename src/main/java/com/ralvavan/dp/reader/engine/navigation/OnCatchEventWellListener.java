package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Told when a {@link LayoutContainer} takes a gesture and when that gesture ends.
 */
public interface OnCatchEventWellListener {

    /**
     * start is the point where the taken gesture began; the end call carries no point.
     */
    void onCatchBeginGesture(LayoutContainer layoutContainer, ITouchEventWell.GestureType type,
            ITouchEventWell.GestureDirection direction, Constants.Point start);

    void onCatchEndGesture(LayoutContainer layoutContainer, ITouchEventWell.GestureType type,
            ITouchEventWell.GestureDirection direction);
}
