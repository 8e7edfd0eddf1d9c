package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

/**
 * Where the camera of a map element starts (and where "go to origin" returns).
 */
public class MapStartPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at (0, 0) and never becomes null; the setter replaces null with (0, 0).
     */
    private MapLatLng _latLng = new MapLatLng();
    /**
     * Zero until set.
     */
    private float _zoom;

    public MapStartPosition() {
    }

    public MapStartPosition(double latitude, double longitude, float zoom) {
        // Builds its own MapLatLng from the two numbers.
        _latLng = new MapLatLng(latitude, longitude);
        _zoom = zoom;
    }

    /** @return the position, never null */
    public MapLatLng getLatLng() {
        return _latLng;
    }

    public void setLatLng(MapLatLng latLng) {
        _latLng = latLng == null ? new MapLatLng() : latLng;
    }

    public float getZoom() {
        return _zoom;
    }

    public void setZoom(float zoom) {
        _zoom = zoom;
    }

    @Override
    public String toString() {
        return "MapStartPosition [latLng=" + _latLng + ", zoom=" + _zoom + "]";
    }
}
