package com.ralvavan.dp.reader.model.gui;

import java.io.Serializable;

/**
 * Base description of the browse bar of a layout (spread bar for PDF, stack bar for magazines).
 */
public class BrowseBarDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int POSITION_BOTTOM = 0;
    /**
     * setPosition does not check range; only 0 and 1 are defined.
     */
    public static final int POSITION_TOP = 1;

    /** Height in dips. */
    private int _height = 44;
    /**
     * Subclasses inherit a 44-dip bar at the bottom unless set otherwise.
     */
    private int _position = POSITION_BOTTOM;
    /**
     * Defaults to false.
     */
    private boolean _alwaysVisible;

    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        _height = height;
    }

    /**
     * @return 0 bottom, 1 top
     */
    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

    public boolean isAlwaysVisible() {
        return _alwaysVisible;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        _alwaysVisible = alwaysVisible;
    }
}
