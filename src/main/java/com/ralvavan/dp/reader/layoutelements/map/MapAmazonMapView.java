/*
 * Wraps the Amazon v1 map view behind the IMapView calls used by the map element. The caller runs
 * initialize or onCreate to install the marker and location overlays, then forwards the host's
 * resume, pause and destroy. Coordinates come in as degrees and are kept as microdegree GeoPoints;
 * camera state goes back out as a MapCameraPosition. This map has no camera listener, so
 * MarkerOverlay.draw, run on each redraw, compares center and zoom with the last values and posts
 * a change report. The location overlay's callback serves the deferred go-to-my-location request
 * and feeds the location listener.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.Overlay;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of an IMapView with the Amazon Maps SDK (v1 API: a standard and a satellite
 * view, overlays, no camera listener). Camera changes are found while drawing; markers are an
 * overlay of coloured pins whose tap opens a {@link MapMarkerInfoWindow}.
 */
@SuppressLint("ViewConstructor")
public class MapAmazonMapView extends MapView implements IMapView {

    private static final String LOG_TAG = "MapAmazonMapView";

    /** Zoom used when going to the user's position */
    private static final int MY_LOCATION_ZOOM = 13;

    /**
     * Kept so getCameraPosition can tell satellite, hybrid and terrain apart, since the view
     * itself only holds a satellite flag.
     */
    private LEMapDescription.LEMapType _mapType = LEMapDescription.LEMapType.STANDARD;

    private MapOnCameraChangeListener _onCameraChangeListener;

    private MapOnMyLocationChangeListener _onMyLocationChangeListener;

    private final MarkerOverlay _markerOverlay = new MarkerOverlay();

    private final MyLocationOverlay _myLocationOverlay;

    /** The camera at the last change reported */
    private GeoPoint _lastCenter;
    /**
     * -1 is never a zoom level and _lastCenter starts null, so the first draw always counts as a
     * change and is reported.
     */
    private int _lastZoom = -1;

    /** Move to the user's position as soon as it is known */
    private boolean _goToMyLocationOnFix;

    /** The user's position is followed while the map is shown */
    private boolean _geolocWanted;

    private PopupWindow _infoWindow;

    public MapAmazonMapView(Context context, String apiKey) {
        super(context, apiKey);
        // Subclassed so each fix, besides updating the overlay, first serves a pending go-to
        // request and then reaches the location listener.
        _myLocationOverlay = new MyLocationOverlay(context, this) {
            @Override
            public void onLocationChanged(Location location) {
                super.onLocationChanged(location);
                if (_goToMyLocationOnFix) {
                    // Cleared before the move, so only the first fix after the request moves the
                    // camera.
                    _goToMyLocationOnFix = false;
                    goToMyLocation();
                }
                if (_onMyLocationChangeListener != null) {
                    _onMyLocationChangeListener.onMyLocationChanged(location);
                }
            }
        };
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Installs the marker and location overlays (again if they were removed).
     */
    @Override
    public void initialize(Context context) {
        List<Overlay> overlays = getOverlays();
        // The contains checks keep a repeated initialize, such as the one onCreate makes, from
        // adding an overlay twice.
        if (!overlays.contains(_markerOverlay)) {
            overlays.add(_markerOverlay);
        }
        if (!overlays.contains(_myLocationOverlay)) {
            overlays.add(_myLocationOverlay);
        }
        setClickable(true);
    }

    /**
     * The v1 map view needs no creation step; the overlays are installed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initialize(getContext());
    }

    /**
     * Follows the user's position again when it was followed before the pause.
     */
    @Override
    public void onResume() {
        // onPause turns location off but keeps _geolocWanted, so location is restored here. After
        // onDestroy or setGeolocalisation(false) the flag is false and nothing restarts.
        if (_geolocWanted) {
            _myLocationOverlay.enableMyLocation();
        }
    }

    /**
     * Stops following the user's position while hidden.
     */
    @Override
    public void onPause() {
        dismissInfoWindow();
        _myLocationOverlay.disableMyLocation();
    }

    @Override
    public void onDestroy() {
        dismissInfoWindow();
        _geolocWanted = false;
        _myLocationOverlay.disableMyLocation();
        // Removes both overlays from the view; a later initialize adds them back.
        getOverlays().clear();
        _markerOverlay.clear();
    }

    /**
     * The Amazon map has one other view than the standard one: satellite, hybrid and terrain all
     * show it.
     */
    @Override
    public void changeMapType(LEMapDescription.LEMapType type) {
        if (type == null) {
            return;
        }
        _mapType = type;
        // Example: HYBRID turns the satellite view on and stays in _mapType, so getCameraPosition
        // still reports HYBRID.
        setSatellite(type != LEMapDescription.LEMapType.STANDARD);
    }

    @Override
    public void addMapMarker(double latitude, double longitude, String name, String description, MapAnnotationDescription.MapPinColor pinColor) {
        _markerOverlay.add(new MarkerItem(toGeoPoint(latitude, longitude), name, description, pinColor));
        invalidate();
    }

    @Override
    public void clearAllMarkers() {
        dismissInfoWindow();
        _markerOverlay.clear();
        invalidate();
    }

    /**
     * @param goToMyLocation there is no location button on this map: the camera goes to the
     *            user's position instead, now or at the first fix
     */
    @Override
    public void setGeolocalisation(boolean enable, boolean goToMyLocation) {
        _geolocWanted = enable;
        if (enable) {
            _myLocationOverlay.enableMyLocation();
            if (goToMyLocation) {
                // With a fix already known the camera moves now. Otherwise the flag makes the
                // overlay's onLocationChanged move it once, at the next fix.
                if (_myLocationOverlay.getLastFix() != null) {
                    goToMyLocation();
                } else {
                    _goToMyLocationOnFix = true;
                }
            }
        } else {
            _goToMyLocationOnFix = false;
            _myLocationOverlay.disableMyLocation();
        }
    }

    @Override
    public void goToMyLocation() {
        // Falls back to the location manager's last known position when the overlay has no fix
        // yet.
        Location location = getMyLocation();
        if (location != null) {
            // The zoom is set before the animation, so the camera ends at level 13 centered on the
            // user.
            getController().setZoom(MY_LOCATION_ZOOM);
            getController().animateTo(toGeoPoint(location.getLatitude(), location.getLongitude()));
        } else {
            Log.d(LOG_TAG, "Location value is null");
        }
    }

    /**
     * @return the overlay's last fix, or else the last known position of the best provider
     */
    @Override
    public Location getMyLocation() {
        Location location = _myLocationOverlay.getLastFix();
        if (location != null) {
            return location;
        }
        try {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Because enabledOnly is false, a disabled provider can be chosen, and its last known
            // position may be null.
            String provider = manager.getBestProvider(new Criteria(), false);
            return provider != null ? manager.getLastKnownLocation(provider) : null;
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean isMyLocationAvailable() {
        // Counts only the overlay's own fix, not the location manager fallback that getMyLocation
        // uses. This can be false while getMyLocation still returns a position.
        return _myLocationOverlay.getLastFix() != null;
    }

    @Override
    public boolean isGeolocEnabled() {
        return _myLocationOverlay.isMyLocationEnabled();
    }

    @Override
    public void animateCameraTo(double latitude, double longitude) {
        getController().animateTo(toGeoPoint(latitude, longitude));
    }

    @Override
    public void animateCameraTo(double latitude, double longitude, float zoom) {
        // The v1 controller takes integer zoom levels, so a float such as 12.6 becomes 13.
        getController().setZoom(Math.round(zoom));
        getController().animateTo(toGeoPoint(latitude, longitude));
    }

    @Override
    public void moveCameraTo(double latitude, double longitude) {
        // Jumps to the point without the animation used by animateCameraTo.
        getController().setCenter(toGeoPoint(latitude, longitude));
    }

    @Override
    public void moveCameraTo(double latitude, double longitude, float zoom) {
        getController().setZoom(Math.round(zoom));
        getController().setCenter(toGeoPoint(latitude, longitude));
    }

    /**
     * The v1 map pans and zooms together, while clickable: it is when either is asked. It never
     * rotates nor tilts.
     */
    @Override
    public void setMapGesturesSettings(boolean enableZoomGest, boolean enableRotateGest, boolean enableScrollGest, boolean enableTiltGest) {
        // Example: (false, true, true, false) leaves the map clickable because scrolling is asked.
        // Only when both zoom and scroll are false does it stop taking touches.
        setClickable(enableZoomGest || enableScrollGest);
    }

    /**
     * Zoom buttons only: the map has no compass, and the location button is replaced as in
     * {@link #setGeolocalisation(boolean, boolean)}.
     */
    @Override
    public void setMapControlsSettings(boolean enableZoomControl, boolean enableCompass, boolean enableGeolocButton) {
        setBuiltInZoomControls(enableZoomControl);
        // Acts only when location is already on. It then asks for an immediate or deferred go-to
        // in place of showing a button.
        if (enableGeolocButton && isGeolocEnabled()) {
            setGeolocalisation(true, true);
        }
    }

    @Override
    public MapCameraPosition getCameraPosition() {
        LEMapDescription.LEMapType type;
        // The view only knows satellite or not, so the stored type names the non-standard view. If
        // satellite is on while _mapType is STANDARD, SATELLITE is reported.
        if (!isSatellite()) {
            type = LEMapDescription.LEMapType.STANDARD;
        } else {
            type = _mapType != LEMapDescription.LEMapType.STANDARD ? _mapType : LEMapDescription.LEMapType.SATELLITE;
        }
        GeoPoint center = getMapCenter();
        // Microdegrees back to degrees: a latitude E6 of 45500000 gives 45.5.
        return new MapCameraPosition(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6, getZoomLevel(), type);
    }

    @Override
    public void setOnMyLocationChangeListener(MapOnMyLocationChangeListener listener) {
        _onMyLocationChangeListener = listener;
    }

    @Override
    public void setOnCameraChangeListener(MapOnCameraChangeListener listener) {
        _onCameraChangeListener = listener;
    }

    /**
     * Reports a camera change seen while drawing, after the drawing.
     */
    private void checkCameraChange() {
        GeoPoint center = getMapCenter();
        int zoom = getZoomLevel();
        // Returns early when the zoom matches and the center equals the last one, so only a moved
        // camera is reported.
        if (zoom == _lastZoom && center.equals(_lastCenter)) {
            return;
        }
        _lastCenter = center;
        _lastZoom = zoom;
        // A camera move would leave the popup at a stale pixel position, so it is closed.
        dismissInfoWindow();
        // Posted rather than called directly, so the listener runs after the current draw pass and
        // not inside it.
        post(new Runnable() {
            @Override
            public void run() {
                if (_onCameraChangeListener != null) {
                    _onCameraChangeListener.onCameraChanged(getCameraPosition());
                }
            }
        });
    }

    private void showInfoWindow(MarkerItem marker) {
        dismissInfoWindow();
        MapMarkerInfoWindow content = new MapMarkerInfoWindow(getContext());
        // false lets the title and snippet wrap instead of cutting them to one line.
        content.addInfoWindow(marker._title, marker._snippet, false);
        content.setBackgroundColor(Color.WHITE);
        // Measured before showing so its width and height can place it centered above the pin.
        content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        _infoWindow = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _infoWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the transparent background drawable set, a touch outside the popup dismisses it.
        _infoWindow.setOutsideTouchable(true);

        Point p = getProjection().toPixels(marker._point, null);
        int[] onScreen = new int[2];
        getLocationOnScreen(onScreen);
        int x = onScreen[0] + p.x - content.getMeasuredWidth() / 2;
        // Example: pin at pixel (200, 300) in a view at screen (0, 100), content 120x60, density
        // 2: x = 0 + 200 - 60 = 140 and y = 100 + 300 - 60 - 24 = 316.
        int y = onScreen[1] + p.y - content.getMeasuredHeight() - (int) (12 * getResources().getDisplayMetrics().density);
        _infoWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
    }

    private void dismissInfoWindow() {
        if (_infoWindow != null) {
            _infoWindow.dismiss();
            _infoWindow = null;
        }
    }

    private static GeoPoint toGeoPoint(double latitude, double longitude) {
        // Degrees to rounded microdegrees: 2.35222 gives 2352220. The int range covers every valid
        // latitude and longitude at this scale.
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    private static int pinColor(MapAnnotationDescription.MapPinColor pinColor) {
        if (pinColor == MapAnnotationDescription.MapPinColor.GREEN) {
            return Color.rgb(0, 170, 0);
        } else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET) {
            return Color.rgb(140, 60, 200);
        }
        // Any other colour, including null, gives the red pin.
        return Color.rgb(220, 30, 30);
    }

    private static class MarkerItem {
        final GeoPoint _point;
        final String _title;
        final String _snippet;
        final int _color;

        MarkerItem(GeoPoint point, String title, String snippet, MapAnnotationDescription.MapPinColor pinColor) {
            _point = point;
            _title = title;
            _snippet = snippet;
            // The colour is resolved when the marker is made, so draw reads only the int.
            _color = pinColor(pinColor);
        }
    }

    /**
     * The markers, drawn as pins; it also watches the camera, since it is drawn on every change.
     */
    private class MarkerOverlay extends Overlay {

        private final List<MarkerItem> _markers = new ArrayList<MarkerItem>();

        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        void add(MarkerItem marker) {
            _markers.add(marker);
        }

        void clear() {
            _markers.clear();
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Overlays are drawn twice per frame, first with shadow true. The pins and the camera
            // check run only on the second pass.
            if (shadow) {
                return;
            }
            // Pin sizes are in dp scaled by density. At density 2 the stem is 28 px long and the
            // head, 36 px above the point, has a 12 px radius.
            float density = getResources().getDisplayMetrics().density;
            Point p = new Point();
            for (MarkerItem marker : _markers) {
                mapView.getProjection().toPixels(marker._point, p);
                // A pin: a line up from the point, a round head.
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setStrokeWidth(2 * density);
                _paint.setColor(Color.DKGRAY);
                canvas.drawLine(p.x, p.y, p.x, p.y - 14 * density, _paint);
                _paint.setStyle(Paint.Style.FILL);
                _paint.setColor(marker._color);
                canvas.drawCircle(p.x, p.y - 18 * density, 6 * density, _paint);
            }
            // Runs after the pins on every drawn frame, so each redraw also checks the camera,
            // since this map reports no camera changes itself.
            checkCameraChange();
        }

        @Override
        public boolean onTap(GeoPoint point, MapView mapView) {
            float density = getResources().getDisplayMetrics().density;
            Point tap = mapView.getProjection().toPixels(point, null);
            Point p = new Point();
            MarkerItem found = null;
            // Only pins within 24 dp of the tap count. The limit shrinks to each closer hit, so
            // the nearest pin wins.
            double best = 24 * density;
            for (MarkerItem marker : _markers) {
                mapView.getProjection().toPixels(marker._point, p);
                // The pin's head is above its point.
                double distance = Math.hypot(tap.x - p.x, tap.y - (p.y - 12 * density));
                // With <=, the later of two pins at the same distance wins, which is the one drawn
                // on top.
                if (distance <= best) {
                    best = distance;
                    found = marker;
                }
            }
            if (found == null) {
                // A tap away from every pin closes any open popup and returns false, so the map
                // handles the tap.
                dismissInfoWindow();
                return false;
            }
            showInfoWindow(found);
            return true;
        }
    }
}
