/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.model.MarkerOptions),
 * which no public repository serves.
 */
package com.google.android.gms.maps.model;

/**
 * Only position, title, snippet and icon can be set here, unlike the Maps API class, which also
 * offers marker options such as anchor, alpha and visibility.
 */
public final class MarkerOptions {

    private LatLng _position;

    private String _title;

    private String _snippet;

    private BitmapDescriptor _icon;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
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

    public BitmapDescriptor getIcon() {
        return _icon;
    }
}
