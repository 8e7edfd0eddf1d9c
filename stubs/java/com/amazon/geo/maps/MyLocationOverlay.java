/*
 * STAND-IN for the Amazon Maps API v1 (com.amazon.geo.maps.MyLocationOverlay), which no public
 * repository serves. Minimal: only what MapAmazonMapView uses. While enabled it follows the
 * LocationManager's enabled providers and draws the last fix as a blue dot.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final Context _context;

    private final MapView _mapView;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean _enabled;

    private Location _lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        _context = context;
        _mapView = mapView;
        _paint.setColor(Color.rgb(51, 136, 255));
    }

    /** @return true when a provider could be listened to */
    public boolean enableMyLocation() {
        if (_enabled) {
            return true;
        }
        LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (_lastFix == null || last.getTime() > _lastFix.getTime())) {
                    _lastFix = last;
                }
                manager.requestLocationUpdates(provider, 2000L, 5.0f, this, Looper.getMainLooper());
                _enabled = true;
            }
        } catch (SecurityException e) {
            // No location permission.
        } catch (IllegalArgumentException e) {
            // Provider gone meanwhile.
        }
        _mapView.invalidate();
        return _enabled;
    }

    public void disableMyLocation() {
        if (!_enabled) {
            return;
        }
        _enabled = false;
        LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(this);
        }
        _mapView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return _enabled;
    }

    public Location getLastFix() {
        return _lastFix;
    }

    @Override
    public void onLocationChanged(Location location) {
        _lastFix = location;
        _mapView.invalidate();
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

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !_enabled || _lastFix == null) {
            return;
        }
        GeoPoint point = new GeoPoint((int) (_lastFix.getLatitude() * 1E6), (int) (_lastFix.getLongitude() * 1E6));
        Point p = mapView.getProjection().toPixels(point, null);
        canvas.drawCircle(p.x, p.y, 6 * mapView.getResources().getDisplayMetrics().density, _paint);
    }
}
