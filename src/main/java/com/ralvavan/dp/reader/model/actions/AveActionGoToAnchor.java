/*
 * Action data holder whose constructor types it TYPE_GOTO_ANCHOR (820); its only payload is the
 * anchor name to go to, which stays null until set.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Navigates to a named anchor of the document.
 */
public class AveActionGoToAnchor extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _anchorName;

    public AveActionGoToAnchor() {
        super(TYPE_GOTO_ANCHOR);
    }

    public String getAnchorName() {
        return _anchorName;
    }

    public void setAnchorName(String anchorName) {
        _anchorName = anchorName;
    }
}
