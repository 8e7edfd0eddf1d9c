package com.ralvavan.dp.reader.model.gui;

/**
 * Page slider of PDF documents. The no-arg constructor gives the default bar: dark translucent,
 * with arrows, full-screen button and thumbnail popup.
 */
public class SpreadBarDescription extends BrowseBarDescription {

    private static final long serialVersionUID = 1L;

    /** Height in pixels of the thumbnail popup. */
    private int _popUpSize = 200;
    private boolean _useArrows = true;
    private boolean _canUseFullScreen = true;
    private boolean _usePopup = true;
    /**
     * Same default as the menu bar color: opaque, 0x22 for each of red, green and blue.
     */
    private int _color = 0xFF222222;
    private boolean _translucent = true;
    /** 0 redraws the slider thumb on each progress change. */
    private int _paintMode;

    /**
     * Inherits a 44-dip bar at the bottom that is not always visible.
     */
    public SpreadBarDescription() {
        super();
    }

    public int getPopUpSize() {
        return _popUpSize;
    }

    public void setPopUpSize(int popUpSize) {
        _popUpSize = popUpSize;
    }

    public boolean useArrows() {
        return _useArrows;
    }

    public void setUseArrows(boolean useArrows) {
        _useArrows = useArrows;
    }

    public boolean canUseFullScreen() {
        return _canUseFullScreen;
    }

    public void setCanUseFullScreen(boolean canUseFullScreen) {
        _canUseFullScreen = canUseFullScreen;
    }

    public boolean usePopup() {
        return _usePopup;
    }

    public void setUsePopup(boolean usePopup) {
        _usePopup = usePopup;
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    public boolean isTranslucent() {
        return _translucent;
    }

    public void setTranslucent(boolean translucent) {
        _translucent = translucent;
    }

    public int getPaintMode() {
        return _paintMode;
    }

    public void setPaintMode(int paintMode) {
        _paintMode = paintMode;
    }
}
