package com.ralvavan.xml.zave;

import android.graphics.RectF;

/**
 * A shot that shows text (AFAveScene.hasTextShot looks for them).
 */
public class AFAveTextShot extends AFAveSceneShot {

    public AFAveTextShot(RectF shotRect) {
        // Adds no state; only its type marks a shot as text.
        super(shotRect);
    }
}
