package com.ralvavan.dp.reader.model.layoutelements;

/**
 * A video: a sound description (file, auto play, loop, caption) plus its display options.
 */
public class LEVideoDescription extends LESoundDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Both options are on unless the description turns them off.
     */
    private boolean _fullScreenAllowed = true;
    private boolean _controlsShowed = true;

    public boolean isFullScreenAllowed() {
        return _fullScreenAllowed;
    }

    public void setFullScreenAllowed(boolean fullScreenAllowed) {
        _fullScreenAllowed = fullScreenAllowed;
    }

    public boolean isControlsShowed() {
        return _controlsShowed;
    }

    public void setControlsShowed(boolean controlsShowed) {
        _controlsShowed = controlsShowed;
    }
}
