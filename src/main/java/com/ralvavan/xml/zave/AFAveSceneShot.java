package com.ralvavan.xml.zave;

import android.graphics.RectF;

/**
 * A shot of a scene; its rect is in fractions (0..1) of the scene rect.
 */
public class AFAveSceneShot {
    private RectF _shotRect;

    public AFAveSceneShot(RectF shotRect) {
        // The rect is kept, not copied: a later change made through the caller's reference moves
        // this shot too.
        _shotRect = shotRect;
    }

    public RectF getShotRect() {
        return _shotRect;
    }

    public void setShotRect(RectF shotRect) {
        _shotRect = shotRect;
    }

    @Override
    public String toString() {
        return "shot " + _shotRect;
    }
}
