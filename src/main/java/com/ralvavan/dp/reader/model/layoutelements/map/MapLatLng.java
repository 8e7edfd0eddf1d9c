/*
 * Mutable latitude and longitude holder. The no-argument constructor leaves both at 0.0, which the
 * map annotation and start position use as their default when no position is given.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

/**
 * A serializable latitude / longitude pair, in degrees.
 */
public class MapLatLng implements Serializable {

    private static final long serialVersionUID = 1L;

    private double _latitude;
    private double _longitude;

    public MapLatLng() {
    }

    public MapLatLng(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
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

    @Override
    public String toString() {
        // Prints as "(latitude, longitude)", so 1.5 and -2.0 give "(1.5, -2.0)", which the
        // annotation and start position embed in their own toString.
        return "(" + _latitude + ", " + _longitude + ")";
    }
}
