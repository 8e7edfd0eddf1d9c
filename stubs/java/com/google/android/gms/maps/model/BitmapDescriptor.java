/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptor),
 * which no public repository serves. It only keeps the hue of a default marker.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float _hue;

    BitmapDescriptor(float hue) {
        _hue = hue;
    }

    /** Stand-in only: the hue (0-360) the marker is drawn with. */
    public float getHue() {
        return _hue;
    }
}
