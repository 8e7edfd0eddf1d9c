/*
 * Holds how a reading motion's overlay is drawn: whether it is shown, its background, border and
 * shadow colours, border width, shadow blur and offset, plus a stat tag. It is serializable, and
 * no setter checks or converts its value.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Style of a reading motion's overlay (the mask drawn around the zone being read) and its stat
 * tag.
 */
public class ReadingMotionDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private String _statTag;
    /**
     * The overlay is shown unless turned off; all colours and sizes start at zero.
     */
    private boolean _showOverlay = true;
    /**
     * Colours are kept as the ints given, with no format conversion here.
     */
    private int _backgroundColor;
    private int _borderColor;
    private int _shadowColor;
    /**
     * Width, blur and offsets are floats with no range checks; negative values are stored as
     * given.
     */
    private float _borderWidth;
    private float _shadowBlur;
    private float _shadowOffsetX;
    private float _shadowOffsetY;

    public String getStatTag() {
        return _statTag;
    }

    public void setStatTag(String statTag) {
        _statTag = statTag;
    }

    public boolean isShowOverlay() {
        return _showOverlay;
    }

    public void setShowOverlay(boolean showOverlay) {
        _showOverlay = showOverlay;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    public int getBorderColor() {
        return _borderColor;
    }

    public void setBorderColor(int borderColor) {
        _borderColor = borderColor;
    }

    public int getShadowColor() {
        return _shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        _shadowColor = shadowColor;
    }

    public float getBorderWidth() {
        return _borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        _borderWidth = borderWidth;
    }

    public float getShadowBlur() {
        return _shadowBlur;
    }

    public void setShadowBlur(float shadowBlur) {
        _shadowBlur = shadowBlur;
    }

    public float getShadowOffsetX() {
        return _shadowOffsetX;
    }

    public void setShadowOffsetX(float shadowOffsetX) {
        _shadowOffsetX = shadowOffsetX;
    }

    public float getShadowOffsetY() {
        return _shadowOffsetY;
    }

    public void setShadowOffsetY(float shadowOffsetY) {
        _shadowOffsetY = shadowOffsetY;
    }
}
