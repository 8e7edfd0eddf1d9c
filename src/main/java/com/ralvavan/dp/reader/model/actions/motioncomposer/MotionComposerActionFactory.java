package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * Builds the motion composer action matching an action name.
 */
public final class MotionComposerActionFactory {

    private MotionComposerActionFactory() {
    }

    /**
     * "callAction" gives an MCActionCall, "goTo" an MCActionGoTo, "ready" (or "isReady",
     * "compositionReady") the ready signal, and any other name a call of the composition's
     * JavaScript function of that name.
     */
    public static MotionComposerAction CreateAction(String actionName) {
        // A null name becomes the empty string and is trimmed, so null or blank names fall through
        // to a JavaScript action with an empty function name.
        String name = actionName == null ? "" : actionName.trim();
        // "callAction" and "goTo" match case-sensitively; only the ready names ignore case.
        if (name.equals("callAction")) {
            return new MCActionCall();
        } else if (name.equals("goTo")) {
            return new MCActionGoTo();
        } else if (name.equalsIgnoreCase("ready") || name.equalsIgnoreCase("isReady") || name.equalsIgnoreCase("compositionReady")) {
            // The ready action keeps the trimmed name as written, whatever its case.
            return new MotionComposerAction(MotionComposerAction.TYPE_READY, name);
        }
        return new MotionComposerAction(MotionComposerAction.TYPE_JAVASCRIPT, name);
    }
}
