package com.ralvavan.utils.media;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container for the controls of a media player. Only its listener type is used so far.
 */
public class MediaControllerView extends FrameLayout {

    /**
     * Implemented by the views that play a media, so the controls and the stats can read where
     * playback is.
     */
    public interface MediaPlayerViewListener {

        /**
         * @return the current playback position, in milliseconds.
         */
        int getMediaCurrentPosition();
    }

    public MediaControllerView(Context context) {
        super(context);
    }
}
