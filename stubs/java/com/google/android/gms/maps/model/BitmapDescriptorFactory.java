/*
 * STAND-IN for the Google Maps Android API
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory), which no public repository serves.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    /**
     * Three of the real API's hue constants.
     */
    public static final float HUE_RED = 0.0f;

    public static final float HUE_GREEN = 120.0f;

    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0.0f || hue >= 360.0f) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}
