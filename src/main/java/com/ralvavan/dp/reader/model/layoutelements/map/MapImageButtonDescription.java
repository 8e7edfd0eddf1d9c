/*
 * Wraps the file source of one map button image so it can be serialized with the map element;
 * after the no-argument constructor the source stays null until setFileSource is called.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.FileSource;

import java.io.Serializable;

/**
 * Image of a map element button (toolbar, enter / quit full screen).
 */
public class MapImageButtonDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private FileSource _fileSource;

    public MapImageButtonDescription() {
    }

    public MapImageButtonDescription(FileSource fileSource) {
        _fileSource = fileSource;
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }
}
