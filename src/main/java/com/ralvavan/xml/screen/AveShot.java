package com.ralvavan.xml.screen;

import android.graphics.RectF;

/**
 * A shot (panel) of a scene. Its bounds are fractions of the scene's bounds (0..1), so a shot
 * covering the whole scene is 0,0,1,1.
 */
public class AveShot {
    private String _shotID;
    private RectF _shotBounds;

    public AveShot() {
        // Covers the whole scene until bounds are set.
        _shotBounds = new RectF(0, 0, 1, 1);
    }

    public String getShotID() {
        return _shotID;
    }

    public void setShotID(String shotID) {
        _shotID = shotID;
    }

    /**
     * Fractions of the scene. With scene 0,0,1200,600, shot 0,0,0.5,1 covers pixels 0,0,600,600.
     */
    public RectF getShotBounds() {
        return _shotBounds;
    }

    public void setShotBounds(RectF shotBounds) {
        _shotBounds = shotBounds;
    }

    @Override
    public String toString() {
        return "shot " + _shotID + " " + _shotBounds;
    }
}
