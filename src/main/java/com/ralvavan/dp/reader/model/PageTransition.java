/*
 * Holds the transition type applied when leaving a page, SCROLL by default.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Transition used when leaving a page.
 */
public class PageTransition implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TransitionType {
        SCROLL, PUSH
    }

    private TransitionType _type = TransitionType.SCROLL;

    public PageTransition() {
    }

    public PageTransition(TransitionType type) {
        setType(type);
    }

    public TransitionType getType() {
        return _type;
    }

    public void setType(TransitionType type) {
        // Null maps back to SCROLL, so getType never returns null, including after the
        // one-argument constructor.
        _type = type != null ? type : TransitionType.SCROLL;
    }
}
