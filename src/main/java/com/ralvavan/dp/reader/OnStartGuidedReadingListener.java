package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Listener told when the guided navigation arrives on a new {@link ReadingMotion}; dispatched by
 * {@link GuidedNavigationController} through the DispatchListenersManager.
 */
public interface OnStartGuidedReadingListener {

    public void OnStartGuidedReading(ReadingMotion readingMotion);
}
