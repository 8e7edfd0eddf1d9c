package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Where an element's content comes from: a file or folder of the document (relative and
 * absolute path), a URL or a stream.
 */
public class FileSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _absoluteFilePath;
    private String _relativePath;
    /**
     * A new source counts as a file until setType says otherwise.
     */
    private Constants.FileSourceType _type = Constants.FileSourceType.File;

    public FileSource() {
    }

    public String getAbsoluteFilePath() {
        return _absoluteFilePath;
    }

    public void setAbsoluteFilePath(String absoluteFilePath) {
        _absoluteFilePath = absoluteFilePath;
    }

    public String getRelativePath() {
        return _relativePath;
    }

    public void setRelativePath(String relativePath) {
        _relativePath = relativePath;
    }

    public Constants.FileSourceType getType() {
        return _type;
    }

    public void setType(Constants.FileSourceType type) {
        _type = type;
    }

    @Override
    public String toString() {
        // Shows the absolute path when one is set, else the relative one; with neither set the
        // path part reads "null".
        return _type + ":" + (_absoluteFilePath != null ? _absoluteFilePath : _relativePath);
    }
}
