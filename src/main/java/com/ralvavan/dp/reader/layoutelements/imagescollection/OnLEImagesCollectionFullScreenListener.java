package com.ralvavan.dp.reader.layoutelements.imagescollection;

/**
 * Told (through DispatchListenersManager) when an image collection opens in full screen.
 */
public interface OnLEImagesCollectionFullScreenListener {

    /**
     * The argument is the collection that is opening in full screen.
     */
    public void onLEImagesCollectionFullScreen(LEImagesCollection leImagesCollection);
}
