package com.ralvavan.playerscreen.screenview.sprites;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The border of a shot the reader can zoom to, in screen coordinates. Hidden until display(),
 * then it fades in and stays.
 */
public class AFShotBorderSprite {
    private static final long FADE_DURATION = 400;

    private Rect _bounds;
    private Paint _paint;
    private boolean _displayed;
    private long _startTime;

    public AFShotBorderSprite(Rect bounds) {
        // Copied, so later changes to the caller's rect don't move the border; getBounds() returns
        // this copy.
        _bounds = new Rect(bounds);
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(5);
        _paint.setColor(Color.rgb(255, 235, 115));
    }

    public Rect getBounds() {
        return _bounds;
    }

    public void display() {
        _displayed = true;
        _startTime = System.currentTimeMillis();
    }

    /**
     * Returns true while fading in.
     */
    public boolean draw(Canvas canvas) {
        if (!_displayed) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - _startTime;
        boolean fading = elapsed < FADE_DURATION;
        // At 100 ms the alpha is 255 * 100 / 400 = 63.
        _paint.setAlpha(fading ? (int) (255 * elapsed / FADE_DURATION) : 255);
        canvas.drawRect(_bounds, _paint);
        // False after the fade although the border is still drawn, so the caller can stop
        // redrawing for it.
        return fading;
    }
}
