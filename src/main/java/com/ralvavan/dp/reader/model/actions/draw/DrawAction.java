package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;

/**
 * One command for a drawing element, parsed from a generic action.
 */
public class DrawAction {

    public enum DrawActionType {
        CHANGE_BRUSH, ERASER, FILL, NEXT, PREVIOUS, SNAPSHOT, RESET, RESET_ALL, CHOOSE_OVERLAY;

        /**
         * Decodes an action name such as "changeBrush", "change_brush" or "resetAll" (case and
         * underscores ignored); null for an unknown name.
         */
        public static DrawActionType fromName(String name) {
            // Null gives null instead of throwing, so callers treat a missing name like an unknown
            // one.
            if (name == null) {
                return null;
            }
            // Underscores are removed from both sides of the comparison. For example, "reset_all"
            // becomes "resetall", which matches RESET_ALL once case is ignored. Only the ends of
            // the string are trimmed.
            String key = name.replace("_", "").trim();
            for (DrawActionType t : values()) {
                if (t.name().replace("_", "").equalsIgnoreCase(key)) {
                    return t;
                }
            }
            // Callers must check for null before using the result.
            return null;
        }
    }

    private DrawActionType _type;
    private LEDrawDescription.Brush _brush;
    /**
     * Defaults to 0 when the action does not give one.
     */
    private int _overlayIndex;
    private String _title;
    private String _message;

    /**
     * Leaves the type null until setType is called.
     */
    public DrawAction() {
    }

    public DrawAction(DrawActionType type) {
        _type = type;
    }

    public DrawActionType getType() {
        return _type;
    }

    public void setType(DrawActionType type) {
        _type = type;
    }

    /** Brush of CHANGE_BRUSH and ERASER actions. */
    public LEDrawDescription.Brush getBrush() {
        return _brush;
    }

    public void setBrush(LEDrawDescription.Brush brush) {
        _brush = brush;
    }

    /** Overlay index of CHOOSE_OVERLAY actions. */
    public int getOverlayIndex() {
        return _overlayIndex;
    }

    public void setOverlayIndex(int overlayIndex) {
        _overlayIndex = overlayIndex;
    }

    /** Title of the dialog shown after a SNAPSHOT. */
    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /** Message of the dialog shown after a SNAPSHOT. */
    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }
}
