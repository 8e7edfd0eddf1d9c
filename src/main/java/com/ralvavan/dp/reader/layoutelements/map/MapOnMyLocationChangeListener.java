package com.ralvavan.dp.reader.layoutelements.map;

import android.location.Location;

/**
 * Told when an {@link IMapView} gets a new position of the user.
 */
public interface MapOnMyLocationChangeListener {
    /**
     * MapAmazonMapView calls this after the overlay has handled the fix and after any pending move
     * to it.
     */
    void onMyLocationChanged(Location location);
}
