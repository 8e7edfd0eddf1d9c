/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.CameraUpdate), which no
 * public repository serves. A move to a target, with a zoom or keeping the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng _target;

    /** NaN keeps the current zoom */
    private final float _zoom;

    CameraUpdate(LatLng target, float zoom) {
        _target = target;
        _zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        float zoom = Float.isNaN(_zoom) ? current.zoom : _zoom;
        return new CameraPosition(_target != null ? _target : current.target, zoom);
    }
}
