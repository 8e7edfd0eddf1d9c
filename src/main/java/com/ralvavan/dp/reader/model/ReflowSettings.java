/*
 * Holds a document's reading-mode options: which mode applies, guided navigation or reflow, plus
 * flags for the menu bar button, reflow to zoomed PDF, chained scenes, scene highlight and page
 * overlay, and the highlight colour. Setters store values without checks, and the class is not
 * serializable.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Color;

/**
 * Reading-mode options of a document: guided navigation over the reading motions, or reflow of
 * the text into a web view.
 */
public class ReflowSettings {

    /**
     * Only 0 and 1 have names here, and the reading mode is compared against these values.
     */
    public static int GUIDED_NAVIGATION_MODE = 0;
    public static int REFLOW_MODE = 1;

    private int _readingMode = GUIDED_NAVIGATION_MODE;
    private boolean _isMenuBarButtonEnabled = false;
    /**
     * This is the only flag that starts enabled; the other flags default to false.
     */
    private boolean _isReflowToPDFZoomedEnabled = true;
    private boolean _isChainedSceneUsed = false;
    private boolean _isSceneHighlightEnabled = false;
    private boolean _isPageOverlayEnabled = false;
    /**
     * The default is yellow with alpha 64 of 255, so it is about 25% opaque.
     */
    private int _sceneHighlightColor = Color.argb(64, 255, 255, 0);

    public int getReadingMode() {
        return _readingMode;
    }

    /**
     * Accepts any int, including values other than the two named modes.
     */
    public void setReadingMode(int readingMode) {
        _readingMode = readingMode;
    }

    public boolean isMenuBarButtonEnabled() {
        return _isMenuBarButtonEnabled;
    }

    public void setMenuBarButtonEnabled(boolean isMenuBarButtonEnabled) {
        _isMenuBarButtonEnabled = isMenuBarButtonEnabled;
    }

    public boolean isReflowToPDFZoomedEnabled() {
        return _isReflowToPDFZoomedEnabled;
    }

    public void setReflowToPDFZoomedEnabled(boolean isReflowToPDFZoomedEnabled) {
        _isReflowToPDFZoomedEnabled = isReflowToPDFZoomedEnabled;
    }

    public boolean isChainedSceneUsed() {
        return _isChainedSceneUsed;
    }

    public void setChainedSceneUsed(boolean isChainedSceneUsed) {
        _isChainedSceneUsed = isChainedSceneUsed;
    }

    public boolean isSceneHighlightEnabled() {
        return _isSceneHighlightEnabled;
    }

    public void setSceneHighlightEnabled(boolean isSceneHighlightEnabled) {
        _isSceneHighlightEnabled = isSceneHighlightEnabled;
    }

    public boolean isPageOverlayEnabled() {
        return _isPageOverlayEnabled;
    }

    public void setPageOverlayEnabled(boolean isPageOverlayEnabled) {
        _isPageOverlayEnabled = isPageOverlayEnabled;
    }

    public int getSceneHighlightColor() {
        return _sceneHighlightColor;
    }

    public void setSceneHighlightColor(int sceneHighlightColor) {
        _sceneHighlightColor = sceneHighlightColor;
    }
}
