/*
 * STAND-IN for the Amazon Maps API v1 (com.amazon.geo.maps.Overlay), which no public repository
 * serves. Minimal: only what MapAmazonMapView uses. Overlays are drawn in list order over the
 * map; taps are offered to them from the last to the first.
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** @return true when the tap was used */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
