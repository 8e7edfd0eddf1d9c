/*
 * Action data holder typed TYPE_READ_MODAL_AVE (810) by its constructor, whose only payload is the
 * FileSource of the document to open; it stays null until setFileSource is called.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * Opens another document in a modal reader.
 */
public class AveActionReadModalAVE extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private FileSource _fileSource;

    public AveActionReadModalAVE() {
        super(TYPE_READ_MODAL_AVE);
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }
}
