package com.ralvavan.dp.reader.model.actions;

/**
 * Shows, hides or toggles the targeted elements.
 */
public class AveActionHideElement extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Values for _hidden. setHidden accepts any int, and any value other than SHOW or HIDE
     * toggles.
     */
    public static final int SHOW = 0;
    public static final int HIDE = 1;
    public static final int TOGGLE = 2;

    /** 0 show, 1 hide, any other value toggles. */
    private int _hidden = TOGGLE;
    /** When true (and grouped) the resulting state is kept for the group. */
    private boolean _persistent;

    public AveActionHideElement() {
        super(TYPE_HIDE_ELEMENT);
    }

    public int getHidden() {
        return _hidden;
    }

    public void setHidden(int hidden) {
        _hidden = hidden;
    }

    public boolean isPersistent() {
        return _persistent;
    }

    public void setPersistent(boolean persistent) {
        _persistent = persistent;
    }
}
