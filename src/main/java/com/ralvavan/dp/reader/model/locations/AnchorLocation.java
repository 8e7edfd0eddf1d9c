/*
 * Reader location naming an anchor by string. The no-argument constructor leaves the name null
 * until setAnchorName is called.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * Starts at a named anchor of the document.
 */
public class AnchorLocation extends ReaderLocation {

    private static final long serialVersionUID = 1L;

    private String _anchorName;

    public AnchorLocation() {
    }

    public AnchorLocation(String anchorName) {
        _anchorName = anchorName;
    }

    public String getAnchorName() {
        return _anchorName;
    }

    public void setAnchorName(String anchorName) {
        _anchorName = anchorName;
    }
}
