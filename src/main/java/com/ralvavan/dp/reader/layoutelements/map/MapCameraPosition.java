/*
 * Holds a map camera (center in degrees, zoom and map type) as a Serializable value that is set
 * once in the constructor and read through getters.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.io.Serializable;

/**
 * Where a map looks and how it is drawn; travels between the inline map and its full-screen
 * activity (extra "ExtraCameraPosition").
 */
public class MapCameraPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    private double _lat;

    private double _lng;

    /**
     * A float, so fractional levels such as 12.5 are kept here. The Amazon view reports integer
     * levels and rounds on the way back in.
     */
    private float _zoom;

    private LEMapDescription.LEMapType _mapType;

    public MapCameraPosition(double lat, double lng, float zoom, LEMapDescription.LEMapType mapType) {
        _lat = lat;
        _lng = lng;
        _zoom = zoom;
        _mapType = mapType;
    }

    public double getLat() {
        return _lat;
    }

    public double getLng() {
        return _lng;
    }

    public float getZoom() {
        return _zoom;
    }

    public LEMapDescription.LEMapType getMapType() {
        return _mapType;
    }

    @Override
    public String toString() {
        return "MapCameraPosition[" + _lat + ", " + _lng + ", zoom " + _zoom + ", " + _mapType + "]";
    }
}
