/*
 * Holds one map pin as serializable data: its position, title, subtitle, whether its call-out
 * shows, and its colour. The setters for position and colour turn null into a default value, so
 * getLatLng and getPinColor never return null and toString can print both without a null check.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

/**
 * A pin of a map element.
 */
public class MapAnnotationDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant keeps its integer XML code; getValue returns that code and getPinColor maps a
     * code back to a constant.
     */
    public enum MapPinColor {
        RED(0), GREEN(1), VIOLET(2);

        private int _value;

        MapPinColor(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Decodes the XML colour code: 1 green, 2 violet, anything else red.
         */
        public static MapPinColor getPinColor(int value) {
            // Only 1 and 2 are matched, so 0, -1 or 7 all fall through to RED, the same colour as
            // the field default.
            if (value == 1) {
                return GREEN;
            } else if (value == 2) {
                return VIOLET;
            }
            return RED;
        }
    }

    private MapLatLng _latLng = new MapLatLng();
    private String _title;
    private String _subTitle;
    private boolean _callOutShowed = true;
    private MapPinColor _pinColor = MapPinColor.RED;

    /** @return the position, never null */
    public MapLatLng getLatLng() {
        return _latLng;
    }

    public void setLatLng(MapLatLng latLng) {
        // A null position becomes a new MapLatLng at 0, 0 instead of being stored.
        _latLng = latLng == null ? new MapLatLng() : latLng;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getSubTitle() {
        return _subTitle;
    }

    public void setSubTitle(String subTitle) {
        _subTitle = subTitle;
    }

    /** @return true when the pin is shown with its call-out */
    public boolean isCallOutShowed() {
        return _callOutShowed;
    }

    public void setCallOutShowed(boolean callOutShowed) {
        _callOutShowed = callOutShowed;
    }

    /** @return the pin colour, never null */
    public MapPinColor getPinColor() {
        return _pinColor;
    }

    public void setPinColor(MapPinColor pinColor) {
        // Null falls back to RED, keeping the never-null rule of the getter.
        _pinColor = pinColor == null ? MapPinColor.RED : pinColor;
    }

    @Override
    public String toString() {
        return "MapAnnotationDescription [latLng=" + _latLng + ", title=" + _title + ", subTitle=" + _subTitle + ", pinColor=" + _pinColor + "]";
    }
}
