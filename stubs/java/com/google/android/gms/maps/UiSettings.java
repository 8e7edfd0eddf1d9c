/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.UiSettings), which no
 * public repository serves. The stand-in MapView reads these flags: zoom and scroll gestures pan
 * and zoom it, zoom controls show +/- buttons, the compass draws an "N", the location button
 * moves to the user's position. Rotate and tilt are kept only (the stand-in map is flat).
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView _mapView;

    private boolean _zoomControlsEnabled = true;
    private boolean _compassEnabled = true;
    private boolean _myLocationButtonEnabled = true;
    private boolean _scrollGesturesEnabled = true;
    private boolean _zoomGesturesEnabled = true;
    private boolean _rotateGesturesEnabled = true;
    private boolean _tiltGesturesEnabled = true;

    UiSettings(MapView mapView) {
        _mapView = mapView;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
        _mapView.updateControls();
    }

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
        _mapView.updateControls();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
        _mapView.updateControls();
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        _scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        _zoomGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        _rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        _tiltGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        _scrollGesturesEnabled = enabled;
        _zoomGesturesEnabled = enabled;
        _rotateGesturesEnabled = enabled;
        _tiltGesturesEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return _zoomControlsEnabled;
    }

    public boolean isCompassEnabled() {
        return _compassEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return _myLocationButtonEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return _scrollGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return _zoomGesturesEnabled;
    }

    public boolean isRotateGesturesEnabled() {
        return _rotateGesturesEnabled;
    }

    public boolean isTiltGesturesEnabled() {
        return _tiltGesturesEnabled;
    }
}
