package com.ralvavan.dp.reader.model;

/**
 * Progressive-download state of a whole document.
 */
public class AVEDocumentStatus extends Status {

    private static final long serialVersionUID = 1L;

    public enum Properties {
        RESOURCESAVAILABLE("resourcesAvailable"), RESOURCESPROGRESS("resourcesProgress");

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
    private boolean _isResourcesAvailable = true;
    private int _resourcesProgress = 100;

    public AVEDocumentStatus() {
        super();
    }

    public AVEDocumentStatus(Object source) {
        super(source);
    }

    public boolean isResourcesAvailable() {
        return _isResourcesAvailable;
    }

    /** Fires RESOURCESAVAILABLE with Boolean values. */
    public void setResourcesAvailable(boolean isResourcesAvailable) {
        boolean old = _isResourcesAvailable;
        _isResourcesAvailable = isResourcesAvailable;
        firePropertyChange(Properties.RESOURCESAVAILABLE.toString(), Boolean.valueOf(old), Boolean.valueOf(isResourcesAvailable));
    }

    /** Download progress of the document, 0..100. */
    public int getResourcesProgress() {
        return _resourcesProgress;
    }

    /** Fires RESOURCESPROGRESS with Integer values. */
    public void setResourcesProgress(int resourcesProgress) {
        int old = _resourcesProgress;
        _resourcesProgress = resourcesProgress;
        firePropertyChange(Properties.RESOURCESPROGRESS.toString(), Integer.valueOf(old), Integer.valueOf(resourcesProgress));
    }
}
