/*
 * Motion composer action of the JavaScript type, named "goTo", that moves to a slide index and a
 * state index and optionally pauses there.
 */
package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * "goTo": moves the composition to a slide and state, optionally pausing there.
 */
public class MCActionGoTo extends MotionComposerAction {

    private int _slideIndex;
    private int _stateIndex;
    private boolean _andPause;

    public MCActionGoTo() {
        super(TYPE_JAVASCRIPT, "goTo");
    }

    public int getSlideIndex() {
        return _slideIndex;
    }

    public void setSlideIndex(int slideIndex) {
        _slideIndex = slideIndex;
    }

    public int getStateIndex() {
        return _stateIndex;
    }

    public void setStateIndex(int stateIndex) {
        _stateIndex = stateIndex;
    }

    public boolean isAndPause() {
        return _andPause;
    }

    public void setAndPause(boolean andPause) {
        _andPause = andPause;
    }

    /**
     * Builds the argument text by joining the three fields with commas, so slide 2, state 0 and
     * pause true give "2,0,true". The boolean is written as the literal true or false.
     */
    @Override
    protected String getJSArguments() {
        return _slideIndex + "," + _stateIndex + "," + _andPause;
    }
}
