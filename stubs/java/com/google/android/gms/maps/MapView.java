/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.MapView), which no public
 * repository serves. Only the members the app calls exist. Instead of map tiles it draws plainly
 * what its GoogleMap keeps: a background colour per map type with a grid of 256dp tiles (Web
 * Mercator, so the grid moves with the camera), markers as coloured dots, the user's position as
 * a blue dot, and the camera target and zoom as text. Its gestures follow the UiSettings: drag
 * pans, pinch and double tap zoom, a tap on a marker opens its info window (built through the
 * InfoWindowAdapter); zoom controls and the my-location button are plain widgets. Nothing is
 * drawn before onCreate.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class MapView extends FrameLayout {

    private final GoogleMap _map;
    private final float _density;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleDetector;
    private final ZoomControls _zoomControls;
    private final Button _myLocationButton;

    private boolean _created;
    private boolean _resumed;
    private boolean _touchFollowed;

    private Marker _infoMarker;
    private View _infoWindow;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        _density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        _map = new GoogleMap(this, options);

        // Main-thread handlers: pages build their elements on a loader thread without a looper.
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!_map.getUiSettings().isScrollGesturesEnabled() || _scaleDetector.isInProgress()) {
                    return false;
                }
                CameraPosition camera = _map.getCameraPosition();
                PointF center = toWorld(camera.target, camera.zoom);
                LatLng target = fromWorld(center.x + distanceX, center.y + distanceY, camera.zoom);
                _map.moveByGesture(new CameraPosition(target, camera.zoom));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = findMarker(e.getX(), e.getY());
                if (marker != null) {
                    // A marker tap only opens its info window here. By default the real map also
                    // moves the camera so that the marker is centered.
                    showInfoWindow(marker);
                } else {
                    hideInfoWindow();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!_map.getUiSettings().isZoomGesturesEnabled()) {
                    return false;
                }
                zoomBy(1.0f);
                return true;
            }
        }, new Handler(Looper.getMainLooper()));
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!_map.getUiSettings().isZoomGesturesEnabled()) {
                    return false;
                }
                // The zoom here keeps the camera target fixed, whereas the real map keeps the
                // point under the pinch fixed.
                zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2.0)));
                return true;
            }
        }, new Handler(Looper.getMainLooper()));

        _zoomControls = new ZoomControls(context);
        _zoomControls.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        _zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.animateCamera(CameraUpdateFactory.newLatLngZoom(_map.getCameraPosition().target, _map.getCameraPosition().zoom + 1));
            }
        });
        _zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _map.animateCamera(CameraUpdateFactory.newLatLngZoom(_map.getCameraPosition().target, _map.getCameraPosition().zoom - 1));
            }
        });
        addView(_zoomControls);

        _myLocationButton = new Button(context);
        _myLocationButton.setText("\u25CE");
        _myLocationButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        _myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = _map.getMyLocation();
                if (location != null) {
                    _map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        });
        addView(_myLocationButton);
        updateControls();
    }

    public GoogleMap getMap() {
        // This stub never returns null, whereas the real getMap returns null when the map is not
        // ready, for instance when Google Play services is not available.
        return _map;
    }

    public void onCreate(Bundle savedInstanceState) {
        // The bundle is ignored in this stub, whereas the real view restores its map state from
        // the saved instance state.
        _created = true;
        updateControls();
        invalidate();
    }

    public void onResume() {
        _resumed = true;
        _map.startLocationUpdates();
    }

    public void onPause() {
        _resumed = false;
        _map.stopLocationUpdates();
    }

    public void onDestroy() {
        _resumed = false;
        _created = false;
        hideInfoWindow();
        _map.release();
        updateControls();
        invalidate();
    }

    // ----- used by GoogleMap and UiSettings ----- //

    boolean isResumed() {
        return _resumed;
    }

    void updateControls() {
        UiSettings ui = _map.getUiSettings();
        _zoomControls.setVisibility(_created && ui.isZoomControlsEnabled() ? VISIBLE : GONE);
        _myLocationButton.setVisibility(_created && ui.isMyLocationButtonEnabled() && _map.isMyLocationEnabled() ? VISIBLE : GONE);
    }

    void onCameraMoved() {
        positionInfoWindow();
        invalidate();
    }

    void hideInfoWindow() {
        if (_infoWindow != null) {
            removeView(_infoWindow);
            _infoWindow = null;
            _infoMarker = null;
        }
    }

    // ----- drawing ----- //

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!_created) {
            canvas.drawColor(Color.rgb(224, 224, 224));
            return;
        }
        int width = getWidth();
        int height = getHeight();
        CameraPosition camera = _map.getCameraPosition();
        canvas.drawColor(backgroundColor(_map.getMapType()));

        // Tile grid
        float tile = 256 * _density;
        PointF center = toWorld(camera.target, camera.zoom);
        float originX = width / 2f - center.x;
        float originY = height / 2f - center.y;
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(1);
        _paint.setColor(gridColor(_map.getMapType()));
        for (float x = mod(originX, tile); x < width; x += tile) {
            canvas.drawLine(x, 0, x, height, _paint);
        }
        for (float y = mod(originY, tile); y < height; y += tile) {
            canvas.drawLine(0, y, width, y, _paint);
        }

        // Markers
        float radius = 8 * _density;
        for (Marker marker : _map.getMarkers()) {
            PointF p = toScreen(marker.getPosition());
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.HSVToColor(new float[] { marker.getHue(), 1f, 0.9f }));
            canvas.drawCircle(p.x, p.y, radius, _paint);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(2 * _density);
            _paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, radius, _paint);
        }

        // User's position
        Location location = _map.getMyLocation();
        if (location != null) {
            PointF p = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.rgb(51, 136, 255));
            canvas.drawCircle(p.x, p.y, 6 * _density, _paint);
        }

        // Camera
        _paint.setStyle(Paint.Style.FILL);
        _paint.setTextSize(12 * _density);
        _paint.setColor(textColor(_map.getMapType()));
        String text = String.format(Locale.US, "%.5f, %.5f  zoom %.1f", camera.target.latitude, camera.target.longitude, camera.zoom);
        canvas.drawText(text, 6 * _density, height - 6 * _density, _paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        positionInfoWindow();
    }

    // ----- touches ----- //

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_created) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            UiSettings ui = _map.getUiSettings();
            // Touches the map has no use for are left to the views under it.
            _touchFollowed = ui.isScrollGesturesEnabled() || ui.isZoomGesturesEnabled() || _infoWindow != null
                    || findMarker(event.getX(), event.getY()) != null;
        }
        if (!_touchFollowed) {
            return false;
        }
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    // ----- helpers ----- //

    private void zoomBy(float delta) {
        CameraPosition camera = _map.getCameraPosition();
        _map.moveByGesture(new CameraPosition(camera.target, camera.zoom + delta));
    }

    private Marker findMarker(float x, float y) {
        float best = 20 * _density;
        Marker found = null;
        for (Marker marker : _map.getMarkers()) {
            PointF p = toScreen(marker.getPosition());
            float distance = (float) Math.hypot(p.x - x, p.y - y);
            if (distance <= best) {
                best = distance;
                found = marker;
            }
        }
        return found;
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        GoogleMap.InfoWindowAdapter adapter = _map.getInfoWindowAdapter();
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = adapter != null ? adapter.getInfoContents(marker) : null;
            if (contents == null) {
                contents = defaultContents(marker);
            }
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(getContext());
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke(Math.max(1, (int) _density), Color.GRAY);
            background.setCornerRadius(4 * _density);
            frame.setBackground(background);
            int padding = (int) (6 * _density);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(contents);
            window = frame;
        }
        window.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        _infoMarker = marker;
        _infoWindow = window;
        // The adapter's view is added as a live child here. The real API draws the info window as
        // a static image, so views inside it do not respond to touches there.
        addView(window);
        positionInfoWindow();
    }

    private View defaultContents(Marker marker) {
        if (TextUtils.isEmpty(marker.getTitle())) {
            return null;
        }
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        layout.addView(title);
        if (!TextUtils.isEmpty(marker.getSnippet())) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            layout.addView(snippet);
        }
        return layout;
    }

    /** Puts the info window above its marker. */
    private void positionInfoWindow() {
        if (_infoWindow == null || _infoMarker == null) {
            return;
        }
        _infoWindow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        PointF p = toScreen(_infoMarker.getPosition());
        _infoWindow.setTranslationX(p.x - _infoWindow.getMeasuredWidth() / 2f);
        _infoWindow.setTranslationY(p.y - _infoWindow.getMeasuredHeight() - 10 * _density);
    }

    private PointF toScreen(LatLng latLng) {
        CameraPosition camera = _map.getCameraPosition();
        PointF center = toWorld(camera.target, camera.zoom);
        PointF point = toWorld(latLng, camera.zoom);
        return new PointF(getWidth() / 2f + point.x - center.x, getHeight() / 2f + point.y - center.y);
    }

    /** Web Mercator pixel coordinates at this zoom (256dp tiles). */
    private PointF toWorld(LatLng latLng, float zoom) {
        double size = 256 * _density * Math.pow(2, zoom);
        double lat = Math.max(-GoogleMap.MAX_LATITUDE, Math.min(GoogleMap.MAX_LATITUDE, latLng.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (latLng.longitude + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new PointF((float) x, (float) y);
    }

    private LatLng fromWorld(double x, double y, float zoom) {
        double size = 256 * _density * Math.pow(2, zoom);
        double lng = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }

    private static float mod(float value, float modulus) {
        float result = value % modulus;
        return result < 0 ? result + modulus : result;
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
        case GoogleMap.MAP_TYPE_NORMAL:
            return Color.rgb(236, 232, 220);
        case GoogleMap.MAP_TYPE_SATELLITE:
            return Color.rgb(46, 74, 58);
        case GoogleMap.MAP_TYPE_HYBRID:
            return Color.rgb(62, 90, 74);
        case GoogleMap.MAP_TYPE_TERRAIN:
            return Color.rgb(216, 208, 176);
        // For MAP_TYPE_NONE this stub still draws a grey background and the grid, whereas the real
        // map shows no base tiles for that type.
        default:
            return Color.rgb(204, 204, 204);
        }
    }

    private static int gridColor(int mapType) {
        return mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.argb(80, 255, 255, 255) : Color.argb(60, 0, 0, 0);
    }

    private static int textColor(int mapType) {
        return mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.WHITE : Color.BLACK;
    }
}
