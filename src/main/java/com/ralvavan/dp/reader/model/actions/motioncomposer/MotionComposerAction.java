package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * One command exchanged with a motion composer composition. Type 0 calls an action list of the
 * description, type 1 tells the composition is ready, any other type runs getJSAction() in the
 * composition's web view.
 */
public class MotionComposerAction {

    public static final int TYPE_CALL_ACTION = 0;
    public static final int TYPE_READY = 1;
    public static final int TYPE_JAVASCRIPT = 2;

    private int _typeAction;
    private String _name;

    public MotionComposerAction(int typeAction, String name) {
        _typeAction = typeAction;
        _name = name;
    }

    public int getTypeAction() {
        return _typeAction;
    }

    public String getName() {
        return _name;
    }

    /**
     * @return a "javascript:" URL calling the composition function named after the action
     */
    public String getJSAction() {
        // For example, the name goTo with no arguments gives javascript:goTo();.
        return "javascript:" + _name + "(" + getJSArguments() + ");";
    }

    /**
     * Comma separated arguments of the JavaScript call; none by default.
     */
    protected String getJSArguments() {
        // Subclasses override this, and the text is placed between the parentheses as is.
        return "";
    }
}
