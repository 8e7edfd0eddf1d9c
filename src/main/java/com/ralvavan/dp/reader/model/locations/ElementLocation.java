package com.ralvavan.dp.reader.model.locations;

/**
 * Starts at the page (and scene) holding a layout element.
 */
public class ElementLocation extends ReaderLocation {

    private static final long serialVersionUID = 1L;

    /**
     * Null with the no-argument constructor until set.
     */
    private String _elementId;

    public ElementLocation() {
    }

    public ElementLocation(String elementId) {
        _elementId = elementId;
    }

    public String getElementID() {
        return _elementId;
    }

    public void setElementID(String elementId) {
        _elementId = elementId;
    }
}
