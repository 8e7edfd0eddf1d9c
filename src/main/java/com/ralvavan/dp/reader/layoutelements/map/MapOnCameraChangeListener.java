package com.ralvavan.dp.reader.layoutelements.map;

/**
 * Told when the camera of an {@link IMapView} has moved.
 */
public interface MapOnCameraChangeListener {
    /**
     * MapAmazonMapView calls this on the main thread, posted after a draw where the center or zoom
     * changed.
     */
    void onCameraChanged(MapCameraPosition cameraPosition);
}
