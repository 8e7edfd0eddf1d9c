/*
 * STAND-IN for the Amazon Maps API v1 (com.amazon.geo.maps.MapView), which no public repository
 * serves. Minimal: only what MapAmazonMapView uses. Instead of tiles it draws a background colour
 * (standard or satellite) with a 256dp tile grid (Web Mercator, moving with the map), then its
 * overlays, then the center and zoom as text. While clickable, a drag pans and a double tap zooms
 * in; single taps go to the overlays. Built-in zoom controls are a ZoomControls widget.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private final String _apiKey;
    private final float _density;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Overlay> _overlays = new ArrayList<Overlay>();
    private final MapController _controller = new MapController(this);
    private final Projection _projection = new Projection(this);
    private final ZoomControls _zoomControls;
    private final GestureDetector _gestureDetector;

    private GeoPoint _center = new GeoPoint(0, 0);
    private int _zoom = MIN_ZOOM;
    private boolean _satellite;

    public MapView(Context context, String apiKey) {
        super(context);
        _apiKey = apiKey;
        _density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);

        _zoomControls = new ZoomControls(context);
        _zoomControls.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        _zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controller.zoomIn();
            }
        });
        _zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _controller.zoomOut();
            }
        });
        _zoomControls.setVisibility(GONE);
        addView(_zoomControls);

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                double[] center = toWorld(_center);
                setCenterAndZoom(fromWorld(center[0] + distanceX, center[1] + distanceY), _zoom);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                _controller.zoomIn();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                GeoPoint point = _projection.fromPixels((int) e.getX(), (int) e.getY());
                for (int i = _overlays.size() - 1; i >= 0; i--) {
                    if (_overlays.get(i).onTap(point, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public MapController getController() {
        return _controller;
    }

    public List<Overlay> getOverlays() {
        return _overlays;
    }

    public Projection getProjection() {
        return _projection;
    }

    public GeoPoint getMapCenter() {
        return _center;
    }

    public int getZoomLevel() {
        return _zoom;
    }

    public void setSatellite(boolean satellite) {
        _satellite = satellite;
        invalidate();
    }

    public boolean isSatellite() {
        return _satellite;
    }

    public void setBuiltInZoomControls(boolean enabled) {
        _zoomControls.setVisibility(enabled ? VISIBLE : GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(_satellite ? Color.rgb(46, 74, 58) : Color.rgb(236, 232, 220));

        float tile = 256 * _density;
        double[] center = toWorld(_center);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(1);
        _paint.setColor(_satellite ? Color.argb(80, 255, 255, 255) : Color.argb(60, 0, 0, 0));
        float startX = mod((float) (width / 2.0 - center[0]), tile);
        float startY = mod((float) (height / 2.0 - center[1]), tile);
        for (float x = startX; x < width; x += tile) {
            canvas.drawLine(x, 0, x, height, _paint);
        }
        for (float y = startY; y < height; y += tile) {
            canvas.drawLine(0, y, width, y, _paint);
        }

        for (Overlay overlay : new ArrayList<Overlay>(_overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }

        _paint.setStyle(Paint.Style.FILL);
        _paint.setTextSize(12 * _density);
        _paint.setColor(_satellite ? Color.WHITE : Color.BLACK);
        String text = String.format(Locale.US, "%.5f, %.5f  zoom %d", _center.getLatitudeE6() / 1E6, _center.getLongitudeE6() / 1E6, _zoom);
        canvas.drawText(text, 6 * _density, height - 6 * _density, _paint);
    }

    // ----- used by MapController and Projection ----- //

    void setCenterAndZoom(GeoPoint center, int zoom) {
        int lat = (int) Math.max(-MAX_LATITUDE * 1E6, Math.min(MAX_LATITUDE * 1E6, center.getLatitudeE6()));
        int lng = center.getLongitudeE6();
        if (lng < -180000000 || lng >= 180000000) {
            lng = (int) ((((long) lng + 180000000L) % 360000000L + 360000000L) % 360000000L - 180000000L);
        }
        _center = new GeoPoint(lat, lng);
        _zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
    }

    /** Web Mercator pixel coordinates at the current zoom (256dp tiles). */
    double[] toWorld(GeoPoint point) {
        double size = 256 * _density * Math.pow(2, _zoom);
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1E6));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (point.getLongitudeE6() / 1E6 + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] { x, y };
    }

    GeoPoint fromWorld(double x, double y) {
        double size = 256 * _density * Math.pow(2, _zoom);
        double lng = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
    }

    private static float mod(float value, float modulus) {
        float result = value % modulus;
        return result < 0 ? result + modulus : result;
    }
}
