package com.ralvavan.playerscreen.screenview.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * The page image, drawn with its top left corner at (x, y) and scaled by zoom.
 *
 * During a pinch the view adds a temporary factor (getZoomInFreeMode, 1 otherwise) that scales the
 * whole drawing about the view's origin; the view moves x, y so the pinch's anchor stays still, and
 * folds the factor into x, y and zoom when the pinch ends.
 */
public class AFPageSprite {
    public float x;
    public float y;
    public float zoom = 1;
    public float width;
    public float height;

    private Bitmap _bitmap;
    private Paint _paint;
    private float _zoomInFreeMode = 1;

    public AFPageSprite(Bitmap bitmap) {
        _bitmap = bitmap;
        // The bitmap must not be null; width and height are its size before zoom.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public void recycleBitmap() {
        if (_bitmap != null && !_bitmap.isRecycled()) {
            _bitmap.recycle();
        }
    }

    public float getZoomInFreeMode() {
        return _zoomInFreeMode;
    }

    /**
     * Adds delta to the pinch factor. The anchor center (see convertPointScreenToPage) is kept
     * still by the view, which moves x, y.
     */
    public void setZoomInFreeMode(float delta, Point center) {
        _zoomInFreeMode += delta;
    }

    public void resetZoomInFreeMode() {
        _zoomInFreeMode = 1;
    }

    /**
     * A screen point in the sprite's drawing space, before the pinch factor is applied.
     */
    public Point convertPointScreenToPage(Point point) {
        // Undoes only the pinch factor: at factor 2 the screen point (32, 20) gives (16, 10),
        // rounded to whole pixels.
        return new Point(Math.round(point.x / _zoomInFreeMode), Math.round(point.y / _zoomInFreeMode));
    }

    /**
     * Turns off bitmap filtering, for speed while animating.
     */
    public void disableQuality() {
        _paint.setFilterBitmap(false);
    }

    public void enableQuality() {
        _paint.setFilterBitmap(true);
    }

    public void setAlpha(int alpha) {
        // Values outside 0..255 are clamped, so -10 gives 0.
        _paint.setAlpha(Math.max(0, Math.min(255, alpha)));
    }

    public void draw(Canvas canvas) {
        if (_bitmap == null || _bitmap.isRecycled()) {
            return;
        }
        // The pinch factor is applied outermost, so a page pixel p lands at factor * (x + zoom *
        // p): factor 2, x 10, zoom 1.5 and p 4 give 32.
        canvas.save();
        if (_zoomInFreeMode != 1) {
            canvas.scale(_zoomInFreeMode, _zoomInFreeMode);
        }
        canvas.translate(x, y);
        canvas.scale(zoom, zoom);
        canvas.drawBitmap(_bitmap, 0, 0, _paint);
        canvas.restore();
    }
}
