package com.ralvavan.playerscreen.screenview;

/**
 * Told when the background decoding of a page image ends.
 */
public interface AFOnLoadPageListener {
    void pageLoadedWithSuccess(boolean replacePage);

    /**
     * @param status the decoder status (LoadPageThread.DECODE_ERROR, DECODE_OUT_OF_MEMORY, or
     *               DECODE_INIT when the image could not be read)
     */
    void pageLoadedWithError(int status);
}
