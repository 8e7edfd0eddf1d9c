package com.ralvavan.dp.reader.layoutelements.image;

/**
 * Told (through DispatchListenersManager) when an image element is opened full screen.
 */
public interface OnLEImageFullScreenListener {

    /**
     * Dispatched before the full-screen popup action is performed.
     */
    public void onLEImageFullScreen(LEImage leImage);
}
