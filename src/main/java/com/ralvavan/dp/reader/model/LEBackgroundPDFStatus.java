/*
 * Extends the element status with a separate load state for the preview image of a PDF background,
 * so listeners on one status object can follow the preview apart from the element's own state. The
 * setter stores the new value before firing, so a listener calling getPreviewState sees the new
 * state.
 */
package com.ralvavan.dp.reader.model;

/**
 * Status of a PDF background element, with the state of its rendered preview image.
 */
public class LEBackgroundPDFStatus extends LayoutElementStatus {

    private static final long serialVersionUID = 1L;

    /**
     * Names of the properties this status adds; toString gives the name listeners register under.
     */
    public enum Properties {
        PREVIEW_STATE("previewState");

        private final String _text;

        private Properties(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    /**
     * Starts at None.
     */
    private Status.LoadState _previewState = Status.LoadState.None;

    public LEBackgroundPDFStatus() {
        super();
    }

    public LEBackgroundPDFStatus(Object source) {
        super(source);
    }

    public Status.LoadState getPreviewState() {
        return _previewState;
    }

    /** Fires PREVIEW_STATE with LoadState values. */
    public void setPreviewState(Status.LoadState previewState) {
        Status.LoadState old = _previewState;
        _previewState = previewState;
        firePropertyChange(Properties.PREVIEW_STATE.toString(), old, previewState);
    }
}
