package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralvavan.utils.widgets.RemoveableFrameLayout;

/**
 * Veil laid over a {@link LayoutContainer} around the zone being read in guided reading. It is
 * drawn smoothly while at rest and cheaply while the page moves ({@link #disableQuality()}).
 */
@SuppressLint("ViewConstructor")
public class ReadingMotionMask extends RemoveableFrameLayout {

    private final Paint _maskPaint = new Paint();

    /**
     * @param layoutContainer the container the mask covers
     */
    public ReadingMotionMask(Context context, LayoutContainer layoutContainer) {
        super(context);
        // Alpha 120 of 255 gives a black veil that is about 47% opaque.
        _maskPaint.setColor(Color.argb(120, 0, 0, 0));
        _maskPaint.setAntiAlias(true);
        // A FrameLayout skips onDraw by default, so without this the veil would never be painted.
        setWillNotDraw(false);
    }

    /**
     * Draws without anti-aliasing until the next display of the mask.
     */
    public void disableQuality() {
        // Only the first call during a motion invalidates; later calls cost nothing.
        if (_maskPaint.isAntiAlias()) {
            _maskPaint.setAntiAlias(false);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every new display starts smooth again, which ends the effect of disableQuality.
        _maskPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), _maskPaint);
    }
}
