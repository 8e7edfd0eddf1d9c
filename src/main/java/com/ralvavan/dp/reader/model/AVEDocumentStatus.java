package com.ralvavan.dp.reader.model;

/**
 * Progressive-download state of a whole document.
 */
public class AVEDocumentStatus extends ResourcesStatus {

    private static final long serialVersionUID = 1L;

    public enum Properties {
        RESOURCESAVAILABLE(RESOURCES_AVAILABLE_PROPERTY), RESOURCESPROGRESS(RESOURCES_PROGRESS_PROPERTY);

        private final String _text;

        private Properties(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    /** A document is complete unless a progressive download says otherwise. */
    public AVEDocumentStatus() {
        this(null);
    }

    public AVEDocumentStatus(Object source) {
        super(source, 100);
    }
}
