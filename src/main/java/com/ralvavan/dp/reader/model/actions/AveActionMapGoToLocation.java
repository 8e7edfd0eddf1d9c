/*
 * Action data holder typed TYPE_MAP_GOTO_LOCATION (-22) by its constructor. It carries a target
 * camera position as double-precision latitude and longitude, a float zoom, and a map type from
 * the LEMapType enum of LEMapDescription.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * Moves a map element's camera to a location, zoom and map type.
 */
public class AveActionMapGoToLocation extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Unset coordinates and zoom default to 0, and the map type defaults to null; no range is
     * checked, so any value passes through as given.
     */
    private double _latitude;
    private double _longitude;
    private float _zoom;
    private LEMapDescription.LEMapType _mapType;

    public AveActionMapGoToLocation() {
        super(TYPE_MAP_GOTO_LOCATION);
    }

    public double getLatitude() {
        return _latitude;
    }

    public void setLatitude(double latitude) {
        _latitude = latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public void setLongitude(double longitude) {
        _longitude = longitude;
    }

    public float getZoom() {
        return _zoom;
    }

    public void setZoom(float zoom) {
        _zoom = zoom;
    }

    public LEMapDescription.LEMapType getMapType() {
        return _mapType;
    }

    public void setMapType(LEMapDescription.LEMapType mapType) {
        _mapType = mapType;
    }
}
