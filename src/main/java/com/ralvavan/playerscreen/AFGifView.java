package com.ralvavan.playerscreen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * An animated GIF, drawn at the frame of a given time. Where the platform cannot decode the
 * animation (android.graphics.Movie), its first frame is kept as a still image.
 */
public class AFGifView {
    private Movie _movie;
    private Bitmap _still;
    private int _interval = 0;

    public AFGifView() {
    }

    /**
     * Reads the whole GIF from the stream, and closes it.
     */
    public void setGif(InputStream in) throws IOException {
        byte[] data;
        try {
            // The whole stream is buffered, because both decoders below read the same bytes.
            data = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
        _movie = null;
        try {
            Movie movie = Movie.decodeByteArray(data, 0, data.length);
            // A Movie of zero width or height counts as no animation.
            if (movie != null && movie.width() > 0 && movie.height() > 0) {
                _movie = movie;
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w("AFGifView", "No GIF animation: " + e);
        }
        // The still is decoded only when there is no animation, so at most one of the two is set.
        _still = (_movie == null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (_movie == null && _still == null) {
            // After this throw both fields are null, so draw does nothing and the size reads 0.
            throw new IOException("Not a GIF image");
        }
    }

    /**
     * Time step (ms) between two shown frames; 0 follows the clock exactly.
     */
    public void setInterval(int interval) {
        _interval = Math.max(0, interval);
    }

    public int getWidth() {
        return _movie != null ? _movie.width() : (_still != null ? _still.getWidth() : 0);
    }

    public int getHeight() {
        return _movie != null ? _movie.height() : (_still != null ? _still.getHeight() : 0);
    }

    /**
     * Draws the frame shown elapsedMs after the animation started, its top left corner at x, y.
     */
    public void draw(Canvas canvas, float x, float y, long elapsedMs) {
        if (_movie != null) {
            int duration = _movie.duration();
            long time = elapsedMs;
            if (_interval > 0) {
                // Rounds down to a multiple of the interval. With interval 100, 1250 ms shows the
                // frame at 1200 ms.
                time -= time % _interval;
            }
            // Loops the animation. With duration 1000, 2300 ms shows time 300. A duration of 0
            // keeps the first frame.
            _movie.setTime(duration > 0 ? (int) (time % duration) : 0);
            _movie.draw(canvas, x, y);
        } else if (_still != null) {
            canvas.drawBitmap(_still, x, y, null);
        }
    }
}
