package com.ralvavan.playerscreen.screenview.sprites;

import android.graphics.Canvas;

import com.ralvavan.playerscreen.AFGifView;

/**
 * An animated GIF at (x, y); it plays between start() and stop() and shows its first frame
 * otherwise.
 */
public class AFGifSprite {
    public float x;
    public float y;
    public float width;
    public float height;

    private AFGifView _movie;
    private boolean _running;
    private long _startTime;

    public AFGifSprite() {
    }

    /**
     * Takes the GIF and its size; a null GIF draws nothing.
     */
    public void setMovie(AFGifView movie) {
        _movie = movie;
        width = movie != null ? movie.getWidth() : 0;
        height = movie != null ? movie.getHeight() : 0;
    }

    /**
     * Calling again while running keeps the first start time, so the animation does not restart;
     * after stop() it restarts from the first frame.
     */
    public void start() {
        if (!_running) {
            _running = true;
            _startTime = System.currentTimeMillis();
        }
    }

    public void stop() {
        _running = false;
    }

    public boolean isRunning() {
        return _running;
    }

    public void draw(Canvas canvas) {
        if (_movie != null) {
            // Time 0 while stopped, so the first frame shows.
            _movie.draw(canvas, x, y, _running ? System.currentTimeMillis() - _startTime : 0);
        }
    }
}
