/*
 * Draws a text message over a background bitmap stretched to fit it, with alpha driven by
 * wall-clock time. display() stores the start time, and each draw() call turns the elapsed
 * milliseconds into an alpha through fade-in, stay and fade-out phases. drawMessage() then sizes a
 * padded box around the text and paints the box and the text. Subclasses can reuse drawMessage()
 * with their own timing.
 */
package com.ralvavan.playerscreen.screenview.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A short message on a background image, centred horizontally on (x, y) (its top). display()
 * shows it: it fades in, stays, then fades out.
 */
public class AFInfoSprite {
    /**
     * Phase lengths in milliseconds; one display lasts 300 + 1500 + 500 = 2300 ms.
     */
    private static final long FADE_IN = 300;
    private static final long STAY = 1500;
    private static final long FADE_OUT = 500;

    protected Bitmap _background;
    protected String _message;
    protected Paint _textPaint;
    protected Paint _backgroundPaint;
    protected float _padding;
    protected int _x;
    protected int _y;
    private boolean _displayed;
    private long _startTime;

    public AFInfoSprite(Context context, Bitmap background, String message) {
        float density = context.getResources().getDisplayMetrics().density;
        _background = background;
        _message = message;
        // Padding and text size are in dp: at density 2, padding is 16 px and text 32 px.
        _padding = 8 * density;
        _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _textPaint.setColor(Color.WHITE);
        _textPaint.setTextSize(16 * density);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public void setMessage(String message) {
        _message = message;
    }

    public void setPosition(int x, int y) {
        _x = x;
        _y = y;
    }

    public void display() {
        _displayed = true;
        _startTime = System.currentTimeMillis();
    }

    /**
     * Returns true while it is shown (so the caller keeps redrawing).
     */
    public boolean draw(Canvas canvas) {
        if (!_displayed) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - _startTime;
        int alpha;
        if (elapsed < FADE_IN) {
            // At 150 ms, alpha = 255 * 150 / 300 = 127; multiplying before dividing keeps the long
            // division from truncating to zero.
            alpha = (int) (255 * elapsed / FADE_IN);
        } else if (elapsed < FADE_IN + STAY) {
            alpha = 255;
        } else if (elapsed < FADE_IN + STAY + FADE_OUT) {
            // Counts down to 0 at 2300 ms; at 2050 ms, 255 * 250 / 500 = 127.
            alpha = (int) (255 * (FADE_IN + STAY + FADE_OUT - elapsed) / FADE_OUT);
        } else {
            // Once finished the sprite hides itself until display() is called again.
            _displayed = false;
            return false;
        }
        drawMessage(canvas, _message, alpha);
        return true;
    }

    protected void drawMessage(Canvas canvas, String text, int alpha) {
        Paint.FontMetrics metrics = _textPaint.getFontMetrics();
        float textWidth = _textPaint.measureText(text);
        float textHeight = metrics.descent - metrics.ascent;
        // Text width plus padding on each side, centred on _x; _y is the top edge.
        RectF box = new RectF(_x - textWidth / 2 - _padding, _y, _x + textWidth / 2 + _padding, _y + textHeight + 2 * _padding);
        _backgroundPaint.setAlpha(alpha);
        _textPaint.setAlpha(alpha);
        if (_background != null && !_background.isRecycled()) {
            canvas.drawBitmap(_background, new Rect(0, 0, _background.getWidth(), _background.getHeight()), box, _backgroundPaint);
        }
        // Ascent is negative, so subtracting it places the baseline one ascent below the padded
        // top.
        canvas.drawText(text, _x, _y + _padding - metrics.ascent, _textPaint);
    }
}
