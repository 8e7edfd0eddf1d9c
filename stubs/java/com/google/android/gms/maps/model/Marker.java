/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.model.Marker), which no
 * public repository serves. A marker keeps what its options gave it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * Fixed at creation; the real Marker can be moved and retitled.
     */
    private final LatLng _position;

    private final String _title;

    private final String _snippet;

    private final float _hue;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set");
        }
        _position = options.getPosition();
        _title = options.getTitle();
        _snippet = options.getSnippet();
        _hue = options.getIcon() != null ? options.getIcon().getHue() : BitmapDescriptorFactory.HUE_RED;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    /** Stand-in only: hue of the dot the marker is drawn as. */
    public float getHue() {
        return _hue;
    }
}
