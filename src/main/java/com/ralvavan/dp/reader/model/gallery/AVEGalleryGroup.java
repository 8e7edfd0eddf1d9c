/*
 * Holds the look of one gallery group header: a text, a color, a text color, a header image, a
 * separator image and a clear-group button flag, all set through plain setters with no checks.
 * AVEGallery.getGroupOf returns one of these by group rank modulo the group count, so one instance
 * can skin several groups.
 */
package com.ralvavan.dp.reader.model.gallery;

import java.io.Serializable;

/**
 * Skin of one group header of the gallery.
 */
public class AVEGalleryGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _text;
    private int _color;
    private String _image;
    private String _separator;
    private int _textColor;
    /**
     * This flag is false unless the skin sets it.
     */
    private boolean _clearGroupButton;

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    /** @return the absolute path of the group image */
    public String getImage() {
        return _image;
    }

    public void setImage(String image) {
        _image = image;
    }

    /** @return the absolute path of the separator image */
    public String getSeparator() {
        return _separator;
    }

    public void setSeparator(String separator) {
        _separator = separator;
    }

    public int getTextColor() {
        return _textColor;
    }

    public void setTextColor(int textColor) {
        _textColor = textColor;
    }

    public boolean isClearGroupButton() {
        return _clearGroupButton;
    }

    public void setClearGroupButton(boolean clearGroupButton) {
        _clearGroupButton = clearGroupButton;
    }
}
