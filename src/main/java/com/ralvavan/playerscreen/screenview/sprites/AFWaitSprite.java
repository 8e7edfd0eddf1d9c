/*
 * Reuses AFInfoSprite's box-and-text drawing for a waiting indicator: display() starts a clock,
 * and every draw() appends zero to three dots, cycling every 400 ms, always fully opaque and
 * without the parent's fade.
 */
package com.ralvavan.playerscreen.screenview.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A waiting message whose trailing dots count up ("Loading", "Loading.", ...) from display() on.
 */
public class AFWaitSprite extends AFInfoSprite {
    private static final long DOT_INTERVAL = 400;

    private boolean _waiting;
    private long _waitStart;

    public AFWaitSprite(Context context, Bitmap background, String message) {
        super(context, background, message);
    }

    @Override
    public void display() {
        _waiting = true;
        _waitStart = System.currentTimeMillis();
    }

    /**
     * Returns true while shown: the dots keep moving.
     */
    @Override
    public boolean draw(Canvas canvas) {
        if (!_waiting) {
            return false;
        }
        // Elapsed time in 400 ms steps, modulo 4: at 1300 ms, 1300 / 400 = 3 dots; at 1700 ms, 4 %
        // 4 = 0.
        int dots = (int) (((System.currentTimeMillis() - _waitStart) / DOT_INTERVAL) % 4);
        StringBuilder text = new StringBuilder(_message);
        for (int i = 0; i < dots; i++) {
            text.append('.');
        }
        drawMessage(canvas, text.toString(), 255);
        return true;
    }
}
