/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.GoogleMapOptions), which
 * no public repository serves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

    private int _mapType = GoogleMap.MAP_TYPE_NORMAL;

    private CameraPosition _camera;

    public GoogleMapOptions mapType(int mapType) {
        _mapType = mapType;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        _camera = camera;
        return this;
    }

    public int getMapType() {
        return _mapType;
    }

    public CameraPosition getCamera() {
        return _camera;
    }
}
