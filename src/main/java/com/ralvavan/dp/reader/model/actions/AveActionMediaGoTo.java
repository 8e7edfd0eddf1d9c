/*
 * Action data holder typed TYPE_MEDIA_GOTO (-20) by its constructor, carrying a target position,
 * whether playback runs from there, and whether full screen is allowed.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Moves a media element to a position and sets whether it plays from there.
 */
public class AveActionMediaGoTo extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private int _targetPosition;
    private boolean _playing;
    /**
     * Full screen defaults to allowed, unlike the playing flag, which starts false. The position
     * defaults to 0, and this class does not fix its unit.
     */
    private boolean _allowedFullScreen = true;

    public AveActionMediaGoTo() {
        super(TYPE_MEDIA_GOTO);
    }

    public int getTargetPosition() {
        return _targetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        _targetPosition = targetPosition;
    }

    public boolean isPlaying() {
        return _playing;
    }

    public void setPlaying(boolean playing) {
        _playing = playing;
    }

    public boolean isAllowedFullScreen() {
        return _allowedFullScreen;
    }

    public void setAllowedFullScreen(boolean allowedFullScreen) {
        _allowedFullScreen = allowedFullScreen;
    }
}
