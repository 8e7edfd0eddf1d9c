/*
 * Action data holder whose constructor types it TYPE_GOTO_MARKER, one of the negative codes (-21);
 * its only payload is the marker id, which is null until set.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Scrolls a sub-layout to one of its markers.
 */
public class AveActionGoToMarker extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _markerId;

    public AveActionGoToMarker() {
        super(TYPE_GOTO_MARKER);
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        _markerId = markerId;
    }
}
