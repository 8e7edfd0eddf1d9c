/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.GoogleMap, 2013-era API),
 * which no public repository serves. Only the members the app calls exist. The map keeps its
 * type, camera and markers and has its MapView draw them plainly; camera moves take effect at
 * once, their listeners and callbacks are told on the main thread right after. "My location"
 * follows the LocationManager's enabled providers while the view is resumed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    static final double MAX_LATITUDE = 85.05112878;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView _mapView;
    private final UiSettings _uiSettings;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<Marker> _markers = new ArrayList<Marker>();

    private int _mapType;
    private CameraPosition _camera;
    private InfoWindowAdapter _infoWindowAdapter;
    private OnCameraChangeListener _onCameraChangeListener;
    private OnMyLocationChangeListener _onMyLocationChangeListener;

    private CancelableCallback _pendingCallback;
    private Runnable _pendingFinish;

    private boolean _myLocationEnabled;
    private boolean _locationUpdatesOn;
    private Location _myLocation;

    private final LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(MapView mapView, GoogleMapOptions options) {
        _mapView = mapView;
        _uiSettings = new UiSettings(mapView);
        _mapType = options != null ? options.getMapType() : MAP_TYPE_NORMAL;
        CameraPosition camera = options != null ? options.getCamera() : null;
        _camera = clamp(camera != null ? camera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM));
    }

    public void setMapType(int type) {
        _mapType = type;
        _mapView.invalidate();
    }

    public int getMapType() {
        return _mapType;
    }

    /**
     * No thread check is made in this stub, whereas the real GoogleMap throws an
     * IllegalStateException when it is called off the main thread.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _markers.add(marker);
        _mapView.invalidate();
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        _infoWindowAdapter = adapter;
    }

    /** Removes every marker (and its info window). */
    public void clear() {
        _markers.clear();
        _mapView.hideInfoWindow();
        _mapView.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
        if (enabled && _mapView.isResumed()) {
            startLocationUpdates();
        } else if (!enabled) {
            stopLocationUpdates();
        }
        _mapView.updateControls();
        _mapView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    /** @return the last position received while "my location" is on, or null */
    public Location getMyLocation() {
        return _myLocationEnabled ? _myLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        _onMyLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _onCameraChangeListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Moves at once; the callback gets onFinish right after, or onCancel when another camera move
     * comes first.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        cancelPendingCallback();
        setCamera(update.apply(_camera));
        if (callback != null) {
            _pendingCallback = callback;
            _pendingFinish = new Runnable() {
                @Override
                public void run() {
                    _pendingCallback = null;
                    _pendingFinish = null;
                    callback.onFinish();
                }
            };
            _handler.post(_pendingFinish);
        }
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingCallback();
        setCamera(update.apply(_camera));
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    // ----- used by the stand-in MapView ----- //

    List<Marker> getMarkers() {
        return _markers;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return _infoWindowAdapter;
    }

    /** Camera move from a gesture on the view. */
    void moveByGesture(CameraPosition camera) {
        cancelPendingCallback();
        setCamera(camera);
    }

    void startLocationUpdates() {
        if (!_myLocationEnabled || _locationUpdatesOn) {
            return;
        }
        LocationManager manager = (LocationManager) _mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (_myLocation == null || last.getTime() > _myLocation.getTime())) {
                    setMyLocation(last);
                }
                manager.requestLocationUpdates(provider, 2000L, 5.0f, _locationListener, Looper.getMainLooper());
                _locationUpdatesOn = true;
            }
        } catch (SecurityException e) {
            // No location permission: no position.
        } catch (IllegalArgumentException e) {
            // Provider gone meanwhile.
        }
    }

    void stopLocationUpdates() {
        if (!_locationUpdatesOn) {
            return;
        }
        _locationUpdatesOn = false;
        LocationManager manager = (LocationManager) _mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(_locationListener);
        }
    }

    void release() {
        cancelPendingCallback();
        stopLocationUpdates();
        _handler.removeCallbacksAndMessages(null);
        _markers.clear();
    }

    private void setMyLocation(final Location location) {
        _myLocation = location;
        _mapView.updateControls();
        _mapView.invalidate();
        if (_onMyLocationChangeListener != null) {
            _onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    private void setCamera(CameraPosition camera) {
        _camera = clamp(camera);
        _mapView.onCameraMoved();
        final CameraPosition moved = _camera;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_onCameraChangeListener != null) {
                    _onCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    private void cancelPendingCallback() {
        if (_pendingCallback != null) {
            CancelableCallback callback = _pendingCallback;
            _handler.removeCallbacks(_pendingFinish);
            _pendingCallback = null;
            _pendingFinish = null;
            callback.onCancel();
        }
    }

    private static CameraPosition clamp(CameraPosition camera) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, camera.target.latitude));
        // Zoom is clamped to fixed bounds here, whereas the real map's maximum zoom depends on the
        // map type and the area shown.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        return new CameraPosition(new LatLng(lat, camera.target.longitude), zoom);
    }
}
