/*
 * STAND-IN for the Amazon Maps API v1 (com.amazon.geo.maps.MapController), which no public
 * repository serves. Minimal: only what MapAmazonMapView uses. Moves take effect at once.
 */
package com.amazon.geo.maps;

public class MapController {

    private final MapView _mapView;

    MapController(MapView mapView) {
        _mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        _mapView.setCenterAndZoom(point, _mapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** @return the zoom level set (clamped to 1..21) */
    public int setZoom(int zoomLevel) {
        _mapView.setCenterAndZoom(_mapView.getMapCenter(), zoomLevel);
        return _mapView.getZoomLevel();
    }

    public boolean zoomIn() {
        int before = _mapView.getZoomLevel();
        return setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = _mapView.getZoomLevel();
        return setZoom(before - 1) != before;
    }
}
