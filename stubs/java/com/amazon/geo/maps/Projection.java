/*
 * STAND-IN for the Amazon Maps API v1 (com.amazon.geo.maps.Projection), which no public
 * repository serves. Minimal: only what MapAmazonMapView uses. Web Mercator, 256dp tiles, from
 * the map view's current center and zoom.
 */
package com.amazon.geo.maps;

import android.graphics.Point;

public class Projection {

    private final MapView _mapView;

    Projection(MapView mapView) {
        _mapView = mapView;
    }

    /**
     * @return the pixel of the point in the map view (written into out when it is not null)
     */
    public Point toPixels(GeoPoint point, Point out) {
        double[] center = _mapView.toWorld(_mapView.getMapCenter());
        double[] world = _mapView.toWorld(point);
        Point result = out != null ? out : new Point();
        result.x = (int) Math.round(_mapView.getWidth() / 2.0 + world[0] - center[0]);
        result.y = (int) Math.round(_mapView.getHeight() / 2.0 + world[1] - center[1]);
        return result;
    }

    public GeoPoint fromPixels(int x, int y) {
        double[] center = _mapView.toWorld(_mapView.getMapCenter());
        return _mapView.fromWorld(center[0] + x - _mapView.getWidth() / 2.0, center[1] + y - _mapView.getHeight() / 2.0);
    }
}
