package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;

/**
 * A map shown by {@link LEMap}, whatever SDK draws it.
 */
public interface IMapView {

    /** @return the view to add to the layout */
    View getView();

    /** Prepares the SDK; called before any other setting. */
    void initialize(Context context);

    /**
     * Forwarded from the host activity; the bundle is null on a first start.
     */
    void onCreate(Bundle savedInstanceState);

    /**
     * Forwarded from the host activity's onResume, as are onPause and onDestroy below.
     */
    void onResume();

    void onPause();

    void onDestroy();

    void changeMapType(LEMapDescription.LEMapType type);

    void addMapMarker(double latitude, double longitude, String title, String snippet, MapAnnotationDescription.MapPinColor pinColor);

    void clearAllMarkers();

    /**
     * @param enable shows the user's position and follows it
     * @param goToMyLocation shows the button moving the camera to the user's position
     */
    void setGeolocalisation(boolean enable, boolean goToMyLocation);

    void goToMyLocation();

    /** @return the last known position of the user, or null */
    Location getMyLocation();

    boolean isMyLocationAvailable();

    boolean isGeolocEnabled();

    void animateCameraTo(double latitude, double longitude);

    void animateCameraTo(double latitude, double longitude, float zoom);

    void moveCameraTo(double latitude, double longitude);

    void moveCameraTo(double latitude, double longitude, float zoom);

    /**
     * The flags come in the order zoom, rotate, scroll, tilt; swapping two arguments silently
     * changes which gesture is enabled.
     */
    void setMapGesturesSettings(boolean enableZoomGest, boolean enableRotateGest, boolean enableScrollGest, boolean enableTiltGest);

    /**
     * The flags are the zoom buttons, the compass, then the my-location button.
     */
    void setMapControlsSettings(boolean enableZoomControl, boolean enableCompass, boolean enableGeolocButton);

    MapCameraPosition getCameraPosition();

    void setOnMyLocationChangeListener(MapOnMyLocationChangeListener listener);

    void setOnCameraChangeListener(MapOnCameraChangeListener listener);
}
