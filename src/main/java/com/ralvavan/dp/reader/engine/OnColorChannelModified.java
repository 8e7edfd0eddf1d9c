package com.ralvavan.dp.reader.engine;

/**
 * Told when a colour picker sets the colour of a channel; elements bound to that channel follow
 * it.
 */
public interface OnColorChannelModified {

    void onColorChannelModified(int channel, int color);
}
