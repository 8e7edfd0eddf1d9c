/*
 * Action data holder typed TYPE_GOTO_WEB (800) by its constructor. It carries the URL to open, an
 * extern-mode flag and the four texts of the confirmation dialog: title, message, confirm label
 * and cancel label. All strings start null and the flag starts false, so a freshly built action is
 * not in extern mode.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Opens a URL, in the internal web view or (extern mode) in the system browser after a
 * confirmation dialog.
 */
public class AveActionGoToWeb extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _url;
    private boolean _externMode;
    /**
     * Nothing here ties these dialog texts to the extern flag; they are stored whether or not
     * extern mode is set, and none is checked for null.
     */
    private String _warningTitle;
    private String _warningMessage;
    private String _validLabel;
    private String _cancelLabel;

    public AveActionGoToWeb() {
        super(TYPE_GOTO_WEB);
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public boolean isExternMode() {
        return _externMode;
    }

    public void setExternMode(boolean externMode) {
        _externMode = externMode;
    }

    public String getWarningTitle() {
        return _warningTitle;
    }

    public void setWarningTitle(String warningTitle) {
        _warningTitle = warningTitle;
    }

    public String getWarningMessage() {
        return _warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        _warningMessage = warningMessage;
    }

    public String getValidLabel() {
        return _validLabel;
    }

    public void setValidLabel(String validLabel) {
        _validLabel = validLabel;
    }

    public String getCancelLabel() {
        return _cancelLabel;
    }

    public void setCancelLabel(String cancelLabel) {
        _cancelLabel = cancelLabel;
    }
}
